/*
 * Holds the settings of one endpoint, set once in the constructor and never changed. There are two
 * parallel groups, deq_ and enq_, each with its own enabled flag, remote ip, user, password, queue
 * and failfast flag, plus a retrieval position and codepage. Through getName and getMessageType it
 * meets EndpointObjectChildImpl, so an EndpointObject can hold it as its child.
 */
package com.braledex.crossroads.iris.foundation;

public class EndpointDTAQObject implements EndpointObjectChildImpl
{

	private String name;
	private String messagetype;
	private boolean deq_enabled;
	private String deq_remoteip;
	private String deq_user;
	private String deq_password;
	private String deq_queue;
	private boolean deq_failfast;
	private boolean enq_enabled;
	private String enq_remoteip;
	private String enq_user;
	private String enq_password;
	private String enq_queue;
	private boolean enq_failfast;
	/**
	 * Stored as given; no range check is made here.
	 */
	private int retrieval_pos;
	private String retrieval_codepage;

	/**
	 * The parameters follow the field order. Several neighbouring ones are Strings, so swapping
	 * two of them, such as deq_user and deq_password, still compiles but stores the values in the
	 * wrong fields.
	 */
	public EndpointDTAQObject(String name, String messagetype, boolean deq_enabled, String deq_remoteip, String deq_user, String deq_password, String deq_queue, boolean deq_failfast, boolean enq_enabled, String enq_remoteip, String enq_user, String enq_password, String enq_queue, boolean enq_failfast, int retrieval_pos, String retrieval_codepage)
	{
		this.name=name;
		this.messagetype=messagetype;
		this.deq_enabled=deq_enabled;
		this.deq_remoteip=deq_remoteip;
		this.deq_user=deq_user;
		this.deq_password=deq_password;
		this.deq_queue=deq_queue;
		this.deq_failfast=deq_failfast;
		this.enq_enabled=enq_enabled;
		this.enq_remoteip=enq_remoteip;
		this.enq_user=enq_user;
		this.enq_password=enq_password;
		this.enq_queue=enq_queue;
		this.enq_failfast=enq_failfast;
		this.retrieval_pos=retrieval_pos;
		this.retrieval_codepage=retrieval_codepage;
	}

	public String getName()
	{
		return name;
	}

	public String getMessageType()
	{
		return messagetype;
	}

	public boolean isDeq_enabled()
	{
		return deq_enabled;
	}

	public String getDeq_remoteip()
	{
		return deq_remoteip;
	}

	public String getDeq_user()
	{
		return deq_user;
	}

	public String getDeq_password()
	{
		return deq_password;
	}

	public String getDeq_queue()
	{
		return deq_queue;
	}

	public boolean isDeq_failfast()
	{
		return deq_failfast;
	}

	public boolean isEnq_enabled()
	{
		return enq_enabled;
	}

	public String getEnq_remoteip()
	{
		return enq_remoteip;
	}

	public String getEnq_user()
	{
		return enq_user;
	}

	public String getEnq_password()
	{
		return enq_password;
	}

	public String getEnq_queue()
	{
		return enq_queue;
	}

	public boolean isEnq_failfast()
	{
		return enq_failfast;
	}

	public int getRetrieval_pos()
	{
		return retrieval_pos;
	}

	public String getRetrieval_codepage()
	{
		return retrieval_codepage;
	}

}
