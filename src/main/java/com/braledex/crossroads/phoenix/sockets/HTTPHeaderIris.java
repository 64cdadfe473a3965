/*
 * Stores the custom X- header values shared by request and response objects, together with a
 * reference, counter and node triple used to build an identifying string. Values arrive through
 * the full constructor, or through parseCustomHeader as a subclass feeds it one header entry at a
 * time. Reference, counter, node and the remote address can also be set through setters. The
 * getReferenceAndCount family joins the triple with a separator, and one overload first overwrites
 * the node.
 */
package com.braledex.crossroads.phoenix.sockets;

import com.braledex.crossroads.phoenix.common.CommonRequestResponseInterface;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class HTTPHeaderIris implements CommonRequestResponseInterface, Serializable {

	private static final long serialVersionUID = 8566171974626580702L;
	
	// custom X- headers
	private String xParameters, xReference, xCount, xNode, xRemoteIp;
	private String xRemotePort, xUploadPath, xRequestedWith, xMaxAllowedPerRequest, xMessageSequence;
	private String xSenderInfo, xCorrelationId, xMessageId, xReturnQueue;
	private ArrayList<String> xDSPParams;
	private long xTimestamp, xTimeout;
	
	/**
	 * Creates a new empty object
	 */
	protected HTTPHeaderIris() {
	}

	/**
	 * Reference, counter and node are not taken from arguments and start null; callers set them
	 * afterwards, as HTTPMessage.clone does.
	 */
	protected HTTPHeaderIris(String xParameters, long xTimestamp, long xTimeout, String xRemoteIp, String xRemotePort,
			String xUploadPath, String xRequestedWith, String xMaxAllowedPerRequest, 
			String xSenderInfo, String xCorrelationId, String xMessageId, 
			String xMessageSequence, String xReturnQueue, ArrayList<String> xDSPParams  ) {
		this.xParameters = xParameters;
		this.xTimestamp = xTimestamp;
		this.xTimeout = xTimeout;
		this.xRemoteIp = xRemoteIp;
		this.xRemotePort = xRemotePort;
		this.xUploadPath = xUploadPath;
		this.xRequestedWith = xRequestedWith;
		this.xMaxAllowedPerRequest = xMaxAllowedPerRequest;
		this.xSenderInfo = xSenderInfo;
		this.xCorrelationId = xCorrelationId;
		this.xMessageId = xMessageId;
		this.xMessageSequence = xMessageSequence;
		this.xReturnQueue = xReturnQueue;
		this.xDSPParams = xDSPParams; 
		this.xReference = null;
		this.xCount = null;
		this.xNode = null;
	}
	
	/**
	 * Keys are compared case-sensitively, so "x-parameters" matches nothing and is dropped, as is
	 * any unmatched key not starting with "X-DSP".
	 */
	protected final void parseCustomHeader(String k, String v) {
		if (k.equals("X-Parameters")) {
			xParameters = v;		
		} else if (k.equals("X-Reference")) {
			xReference = v;
		} else if (k.equals("X-Count")) {
			xCount = v;
		} else if (k.equals("X-Node")) {
			xNode = v;
		} else if (k.equals("X-Timestamp")) {
			// A non-numeric value makes Long.parseLong throw NumberFormatException, which ends the
			// caller's header loop; X-Timeout below behaves the same way.
			xTimestamp = Long.parseLong(v);			
		} else if (k.equals("X-Timeout")) {
			xTimeout = Long.parseLong(v);			
		} else if (k.equals("X-Remote-Ip")) {
			xRemoteIp = v;	
		} else if (k.equals("X-Remote-Port")) {
			xRemotePort = v;
		} else if (k.equals("X-UploadedPath")) {
			xUploadPath = v;
		} else if (k.equals("X-Requested-With")) {
			xRequestedWith = v;
		} else if (k.equals("X-Max-Allowed-Per-Request")) {
			xMaxAllowedPerRequest = v;
		} else if (k.equals("X-Sender-Info")) {
			xSenderInfo = v;
		} else if (k.equals("X-Correlation-Id")) {
			xCorrelationId = v;
		} else if (k.equals("X-Message-Id")) {
			xMessageId = v;
		} else if (k.equals("X-Message-Sequence")) {
			xMessageSequence = v;
		} else if (k.equals("X-Return-Queue")) {
			xReturnQueue = v;
		} else if (k.startsWith("X-DSP")) {
			// The list is created on the first X-DSP key, and each entry is stored as one "key:
			// value" string, e.g. "X-DSP-A" with "1" becomes "X-DSP-A: 1". Entries come in the
			// order the caller iterates, which for a HashMap is unspecified.
			if(xDSPParams == null)
				xDSPParams = new ArrayList<String>();
			xDSPParams.add(k + ": " + v);					 
		}
	}
	
	public final String getParameters() {
		return xParameters;
	}
	
	public final void setReference(String xReference) {
		this.xReference = xReference;
	}
	
	public final String getReference() {
		return xReference;
	}
	
	public final void setCounter(String xCount) {
		this.xCount = xCount;
	}

	public final String getCounter() {
		return xCount;
	}
	
	/**
	 * Stores the numeric instance id as its decimal text, so setNode(7) and setNode("7") leave the
	 * same value.
	 */
	@Override
	public final void setNode(int instanceId) {
		this.xNode = Integer.toString(instanceId);
	}

	public final void setNode(String xNode) {
		this.xNode = xNode;
	}
	
	public final String getNode() {
		return xNode;
	}
	
	public final long getTimestamp() {
		return xTimestamp;
	}
	
	public final long getTimeout() {
		return xTimeout;
	}
	
	public final void setRemoteIP(String remoteIP) {
		xRemoteIp = remoteIP;
	}
	
	public final String getRemoteIP() {
		return xRemoteIp;
	}
	
	public final void setRemotePort(String remotePort) {
		xRemotePort = remotePort;
	}

	public final String getRemotePort() {
		return xRemotePort;
	}

	public final String getUploadPath() {
		return xUploadPath;
	}

	public final String getRequestedWith() {
		return xRequestedWith;
	}

	public final String getMaxAllowedPerRequest() {
		return xMaxAllowedPerRequest;
	}
	public final String getSenderInfo() {
		return xSenderInfo;
	}

	public final String getCorrelationId() {
		return xCorrelationId;
	}

	
	public final String getMessageId() {
		return xMessageId;
	}

	public final String getMessageSequence() {
		return xMessageSequence;
	}

	public final String getReturnQueue() {
		return xReturnQueue;
	}

	public final ArrayList<String> getDSPParameters() {
		return xDSPParams;
	}

	@Override
	public final String getReferenceAndCount() {
		// Null parts print as "null": reference "r1", counter null and node "3" give "r1:null:3".
		return getReference() + ":" + getCounter() + ":" + getNode();
	}
	
	@Override
	public final String getReferenceAndCount(int instanceId) {
		// Changes this object's node as a side effect, so later getNode and getReferenceAndCount
		// calls return the new id.
		setNode(Integer.toString(instanceId));
		return getReference() + ":" + getCounter() + ":" + getNode();
	}
	
	/**
	 * Same triple as getReferenceAndCount but joined with dashes, e.g. "r1-5-3".
	 */
	public final String getReferenceAndCountDash() {
		return getReference() + "-" + getCounter() + "-" + getNode();
	}
	
}
