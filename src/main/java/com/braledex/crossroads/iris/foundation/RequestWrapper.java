package com.braledex.crossroads.iris.foundation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *<p>
 * RequestWrapper object wraps all the unique features of each request.<br>
 *<p>
 * The getAllData() method lets more than one response be collected for the same request.
 *<p>
 */
public class RequestWrapper {

	private HashMap<String, String> hmapSystemValues;
	private HashMap<String, String> hmapDataValues;
	private String messageMapName;
	private String serviceName;
	private String searchKey;
	private String requestedWith;
	private String maxRequestedAllowed;
	private String correlationId;
	private String messageId;
	private String messageSequence;
	/**
	 * Filled only through addResponse, so it stays null until the first response is added.
	 */
	private ArrayList<byte[]> adata;
	private String reqsIdTree;
	private String respIdTree;
	private boolean isDSPHeaderNotPresent;

	private byte[] requestData;
	private HashMap<String, String> requestHashMap;
	private int numberOfRecordsRequested;
	private long timeStartTransform;
	private long timeFinishTransform;
	
	/**
	 * Constructor method.
	 * @param hmapSystemValues as HashMap of name-value pair
	 * @param hmapDataValues as HashMap of name-value pair
	 * @param messageMapName as String containing the message map name
	 * @param serviceName as String containing the name of this service
	 * @param searchKey as String containing this search key
	 * @param requestedWith as String containing who requested this message
	 * @param maxRequestedAllowed as String containing the server value when requesting another message
	 * @param correlationId as String containing the correlation identifier
	 * @param messageId as String containing the unique message identifier
	 * @param messageSequence as String containing the message sequence
	 * @param requestData as byte Array
	 * @param requestHashMap as HashMap of name-value pair
	 * @param numberOfRecordsRequested as int
	 * @param timeStartTransform as long
	 * @param timeFinishTransform as long
	 * @param reqsIdTree as String containing the request identifier tree
	 * @param respIdTree as String containing the response identifier tree
	 */
	public RequestWrapper(HashMap<String, String> hmapSystemValues, HashMap<String, String> hmapDataValues, String messageMapName, String serviceName, String searchKey, String requestedWith, String maxRequestedAllowed, String correlationId, String messageId, String messageSequence, byte[] requestData, HashMap<String, String> requestHashMap, int numberOfRecordsRequested, long timeStartTransform, long timeFinishTransform, String reqsIdTree, String respIdTree){
		this.hmapSystemValues = hmapSystemValues;
		this.hmapDataValues = hmapDataValues;
		this.messageMapName = messageMapName;
		this.serviceName = serviceName;
		this.searchKey = searchKey;
		this.requestedWith = requestedWith;
		this.maxRequestedAllowed = maxRequestedAllowed;
		this.correlationId = correlationId;
		this.messageId = messageId;
		this.messageSequence = messageSequence;
		this.requestData = requestData;
		this.requestHashMap = requestHashMap;
		this.numberOfRecordsRequested = numberOfRecordsRequested;
		this.timeStartTransform = timeStartTransform;
		this.timeFinishTransform = timeFinishTransform;
		this.reqsIdTree = reqsIdTree;
		this.respIdTree = respIdTree;
	}

	public final HashMap<String, String> getSystemValues(){
		return hmapSystemValues;
	}
	
	public final HashMap<String, String> getDataValues(){
		return hmapDataValues;
	}
	
	public final String getMessageMapName(){
		return messageMapName;
	}
	
	public final String getServiceName(){
		return serviceName;
	}
	
	
	/**
	 * Returns the same field as getSearchKey.
	 */
	public final String searchKey(){
		return searchKey;
	}
	
	public final String getRequestedWith(){
		return requestedWith;
	}
	
	public final String getMaxRequestedAllowed(){
		return maxRequestedAllowed;
	}
		
	public final String getCorrelationId(){
		return correlationId;
	}

	public final String getMessageId(){
		return messageId;
	}

	public final String getMessageSequence(){
		return messageSequence;
	}
	
	/**
	 * These are the request bytes. Responses collected for this request are read through
	 * getAllData.
	 */
	public final byte[] getData(){
		return requestData;
	}

	public final HashMap<String, String> getRequestHashMap(){
		return requestHashMap;
	}

	/**
	 * Returns the responses added to this request.
	 * @return a list of byte arrays, or null if none were added
	 */
	public final ArrayList<byte[]> getAllData(){
		return adata;
	}

	public final boolean isDSPHeaderNotPresent(){
		return isDSPHeaderNotPresent;
	}
	
	/**
	 * This is the numberOfRecordsRequested value given to the constructor, not the number of
	 * responses added.
	 */
	public final int getRecordCount(){
		return numberOfRecordsRequested;
	}

	public final long getTimeStartTransform(){
		return timeStartTransform;
	}

	public final long getTimeFinishTransform(){
		return timeFinishTransform;
	}

	public final String getRequestIDTree(){
		return reqsIdTree;
	}

	public final String getResponseIDTree(){
		return respIdTree;
	}

	public final String getSearchKey(){
		return searchKey;
	}

	/**
	 * Adds another response byte array to the current request object.
	 * @param data as a byte array
	 */
	public final void addResponse(byte[] data){
		// The list is made on first use, so a request with no responses keeps a null list rather
		// than an empty one.
		if(adata == null){
			adata = new ArrayList<byte[]>();
		}
		// Responses keep the order they were added in. A null or repeated array is kept as its own
		// entry.
		adata.add(data);
	}
}
