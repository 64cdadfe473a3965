/*
 * Plain serialisable holder for one parsed request summary, filled field by field and then turned
 * into a database insert or sent as serialised bytes.
 */
package com.braledex.crossroads.iris.servers.logger;

import java.io.Serializable;

public class SummaryLogObject implements Serializable {
	private static final long serialVersionUID = 4128009638941751438L;
	
	/**
	 * Start and end as epoch millisecond values; elapsed_ is resp_ minus reqs_.
	 */
	public long reqs_;
	public long resp_;
	
	public String host;
	public String ip;
	public String port;
	public String ref;
	public String tmno;
	public String node;	
	public String href;
	public String hrsp;	
	public String method;
	public String uri;
	public String code;
	
	public long elapsed_;
	public long rqelapsed_;
	public long rselapsed_;
	public long tfelapsed_;
	public long svelapsed_;
	public long helapsed_;
	public long aelapsed_;

	/**
	 * Only set before remote sending.
	 */
	public String instancename;	
	
}
