/*
 * Extends ReturnRouteObject with the response side of an exchange: response transformation times,
 * payload bytes, a string map, an override service name and a WebServiceObject. It also holds
 * state that several threads share: a response counter, timeout, late-response and DSP-timeout
 * flags and a completion status. Every method on that shared state is synchronized on this object,
 * so reads and updates of it are serialized.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.iris.tables.WebServiceObject;

import java.util.ArrayList;
import java.util.HashMap;

public class EPObject extends ReturnRouteObject
{

	private long timeResponseTransformationStarts;
	private long timeResponseTransformationEnds;
	private HashMap<String,String> hmap;
	private byte[] data;
	private String overrideServiceObjectName;
	private WebServiceObject owebservice;

	/**
	 * Volatile alone would not make ++responseCount atomic; the synchronized methods below provide
	 * that.
	 */
	private volatile int responseCount=0;
	private volatile boolean isTimeout;
	private volatile boolean isLateResponse;
	private volatile boolean isDSPTimeout;
	private volatile String completion;

	public EPObject(String enginename, String preferredResponse, String messageMapName, String hostName, String ipAddress, String portNumber, String forwardedFor, String userAgent, String httpURI, String httpMethod, String compressionAlgorithm, String connectionReference, String transactionCount, String workflowNode, long timeRequest, long timeTimeout, long timeRequestTransformationStarts, long timeRequestTransformationEnds, long timeResponseTransformationStarts, long timeResponseTransformationEnds, long timeEndpointSocketWrite, long timeEndpointSocketRead, HashMap<String,String> httpCookies, byte[] data, HashMap<String,String> hmap, int returnQueueIndex, boolean isKeepAlive, String serviceObjectName, int recordsCount, String searchKey, String requestedWith, String maxAllowedPerRequest, String correlationId, String messageId, String messageSequence, String returnqueue, ArrayList<String> dspParams, HashMap<String,String> hsys, HashMap<String,String> hdat, String hostReference, String hostResponse, String reqsIdTree, String respIdTree, WebServiceObject owebservice)
	{
		// Most arguments go on to the parent, but the two response transformation times, data,
		// hmap and owebservice stay here and are kept only by this class.
		super(enginename, preferredResponse, messageMapName, hostName, ipAddress, portNumber, forwardedFor, userAgent, httpURI, httpMethod, compressionAlgorithm, connectionReference, transactionCount, workflowNode, timeRequest, timeTimeout, timeRequestTransformationStarts, timeRequestTransformationEnds, timeEndpointSocketWrite, httpCookies, returnQueueIndex, isKeepAlive, serviceObjectName, recordsCount, searchKey, requestedWith, maxAllowedPerRequest, correlationId, messageId, messageSequence, returnqueue, dspParams, hsys, hdat, hostReference, hostResponse, reqsIdTree, respIdTree);
		this.timeResponseTransformationStarts=timeResponseTransformationStarts;
		this.timeResponseTransformationEnds=timeResponseTransformationEnds;
		this.data=data;
		this.hmap=hmap;
		this.owebservice=owebservice;
	}
	
	public final void setHashMap(HashMap<String,String> hmap)
	{
		this.hmap=hmap;
	}

	/**
	 * Returns the stored map itself, so a caller's edits change this object's state.
	 */
	public final HashMap<String,String> getHashMap()
	{
		return hmap;
	}

	public final void setData(byte[] data)
	{
		this.data=data;
	}

	public final byte[] getData()
	{
		return data;
	}

	public final void setResponseTransformationStartsTime(long timeResponseTransformationStarts)
	{
		this.timeResponseTransformationStarts=timeResponseTransformationStarts;
	}

	public final long getResponseTransformationStartsTime()
	{
		return timeResponseTransformationStarts;
	}

	public final void setResponseTransformationEndsTime(long timeResponseTransformationEnds)
	{
		this.timeResponseTransformationEnds=timeResponseTransformationEnds;
	}

	public final long getResponseTransformationEndsTime()
	{
		return timeResponseTransformationEnds;
	}

	public final void setOverrideServiceObjectName(String overrideServiceObjectName)
	{
		this.overrideServiceObjectName=overrideServiceObjectName;
	}

	public final String getOverrideServiceObjectName()
	{
		return overrideServiceObjectName;
	}

	public final WebServiceObject getWebServiceObject()
	{
		return owebservice;
	}

	/**
	 * The increment runs under the object lock, so two threads calling at once add two rather than
	 * one.
	 */
	public final synchronized void increaseResponseCount()
	{
		++responseCount;
	}

	public final synchronized int getResponseCount()
	{
		return responseCount;
	}

	/**
	 * One-way switch: only the first call with true while no timeout is set changes the flag and
	 * returns true. If two threads both call setTimeout(true), exactly one gets true, so only that
	 * thread handles the timeout. setTimeout(false) always returns false and never clears the
	 * flag.
	 */
	public final synchronized boolean setTimeout(boolean isTimeout)
	{
		boolean success=false;
		if (!this.isTimeout&&isTimeout)
		{
			this.isTimeout=isTimeout;
			success=true;
		}
		return success;
	}

	public final synchronized boolean isTimeout()
	{
		return isTimeout;
	}

	/**
	 * Unlike setTimeout, this flag can be set and cleared freely and reports nothing.
	 */
	public final synchronized void setDSPTimeout(boolean isDSPTimeout)
	{
		this.isDSPTimeout=isDSPTimeout;
	}

	public final synchronized boolean isDSPTimeout()
	{
		return isDSPTimeout;
	}

	public final synchronized void setLateResponse(boolean isLateResponse)
	{
		this.isLateResponse=isLateResponse;
	}

	public final synchronized boolean isLateResponse()
	{
		return isLateResponse;
	}

	public final synchronized void setCompletionStatus(String completion)
	{
		this.completion=completion;
	}

	public final synchronized String getCompletionStatus()
	{
		// "T" stands in when no status was set, or when the status is empty and a timeout was
		// recorded. Examples: null gives "T", "" with a timeout gives "T", "" without one gives
		// "", and any non-empty status is returned as is. The nested isTimeout() call re-enters
		// the lock this thread already holds.
		return (completion==null||(completion.length()==0&&isTimeout()))?"T":completion;
	}

}
