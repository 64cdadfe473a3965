package com.braledex.crossroads.iris.foundation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ReturnRouteObject holds details related nescessary for returning the response to the correct tcp
 * origin. It also contains variables required for data transformations.
 * 
 */
public class ReturnRouteObject {
	/**
	 * All fields except the two TCP times and the response list are set once in the constructor
	 * and have no setter. Nothing in this class is synchronized.
	 */
	private String enginename = null;
	private String preferredResponse = null;
	private String messageMapName = null;
	private String hostName = null;
	private String ipAddress = null;
	private String portNumber = null;
	private String forwardedFor = null;
	private String userAgent = null;
	private String httpURI = null;
	private String httpMethod = null;
	private String compressionAlgorithm = null;
	private String connectionReference = null;
	private String transactionCount = null;
	private String workflowNode = null;

	private long timeRequest;
	private long timeTimeout;
	private long timeRequestTransformationStarts;
	private long timeRequestTransformationEnds;
	private long timeEndpointSocketWrite;
	/**
	 * This is not a constructor parameter, so it stays 0 until setTCPReadTime is called. A 0 here
	 * cannot be told apart from a read time that was never recorded.
	 */
	private long timeEndpointSocketRead;
	/**
	 * The cookie map, the DSP list and both value maps are stored as passed, not copied. Later
	 * changes by the caller, or through the getters, show up in this object.
	 */
	private HashMap<String, String> httpCookies;
	private int returnQueueIndex;
	private boolean isKeepAlive;
	private String serviceObjectName;

	private int recordsCount;
	private String searchKey;
	private String requestedWith;
	private String maxAllowedPerRequest;
	private String correlationId;
	private String messageId;
	private String messageSequence;
	private String returnqueue;
	private ArrayList<String> dspParams;
	private HashMap<String, String> hsys;
	private HashMap<String, String> hdat;
	/**
	 * Stays null until the first addResponse or addAllResponse call. getResponseSize returns 0 in
	 * that state, but getAllResponse returns the null itself.
	 */
	private ArrayList<byte[]> adata;
	private String hostReference;
	private String hostResponse;
	private String reqsIdTree;
	private String respIdTree;

	/**
	 * Creates the ReturnRouteObject class holding variables nescessary to track the request
	 * 
	 * @param enginename String that holds the name of the Iris Engine
	 * @param preferredResponse String that holds the preferred response of the message map
	 * @param messageMapName String that holds the name of the Message Map
	 * @param hostName String that holds the name of the host where the Iris Engine resides
	 * @param ipAddress String that holds the IP Address
	 * @param portNumber String that holds the Port Number
	 * @param forwardedFor String that holds the forwarding ip address of the request, may be null
	 * @param userAgent String that holds the user agent, may be null
	 * @param httpURI String that holds the URI of the request, may be null
	 * @param httpMethod String that holds the HTTP Method of the request
	 * @param compressionAlgorithm String that declares the compression algorithm
	 * @param connectionReference String that holds the connection reference number of the TCP connection
	 *            handling this request
	 * @param transactionCount String that holds the transaction counter of the TCP connection
	 * @param workflowNode String that holds the workflow node nessecary to identify the reference node,
	 *            counter and node combination
	 * @param timeRequest long that holds the time request was received
	 * @param timeTimeout long that holds the time when this workflow is to time out
	 * @param timeRequestTransformationStarts long that holds the time the transformation process
	 *            starts
	 * @param timeRequestTransformationEnds long that holds the time the transformation process ends
	 * @param timeEndpointSocketWrite long that holds the socket write time of the TCP connection to
	 *            the backend
	 * @param httpCookies HashMap<String,String> that holds a copy of the cookies, if any
	 * @param returnQueueIndex int that declares the index of the acceptor return queue
	 * @param isKeepAlive boolean that declares if the TCP connection to this request was a keep alive
	 *            connection
	 * @param serviceObjectName String that holds the name of the service object used in transformations
	 * @param recordsCount int that holds the maximum number of records to be returned
	 * @param searchKey String that holds the search key
	 * @param requestedWith String that holds the requested-with information if present in the http header
	 * @param maxAllowedPerRequest String that holds the max-allowed-per-request information if present
	 *            in the http header
	 * @param correlationId String that holds the User Defined Correlation ID
	 * @param messageId String that holds the message id
	 * @param messageSequence String that holds the message sequence
	 * @param returnqueue String that holds the name of the return queue
	 * @param dspParams ArrayList of String that holds the original un-mapped DSP parameters
	 * 
	 * @param hsys HashMap containing system values
	 * @param hdat HashMap containing request values
	 * @param hostReference String that determines the host reference counter
	 * @param hostResponse String that determines host response
	 * @param reqsIdTree String that determines the trail the Iris request has traveled
	 * @param respIdTree String that determines the trail the Iris response has traveled
	 * 
	 */
	public ReturnRouteObject(String enginename, String preferredResponse, String messageMapName, String hostName, String ipAddress, String portNumber, String forwardedFor, String userAgent, String httpURI, String httpMethod, String compressionAlgorithm, String connectionReference, String transactionCount, String workflowNode, long timeRequest, long timeTimeout, long timeRequestTransformationStarts, long timeRequestTransformationEnds, long timeEndpointSocketWrite, HashMap<String, String> httpCookies, int returnQueueIndex, boolean isKeepAlive, String serviceObjectName, int recordsCount, String searchKey, String requestedWith, String maxAllowedPerRequest, String correlationId, String messageId, String messageSequence, String returnqueue, ArrayList<String> dspParams, HashMap<String, String> hsys, HashMap<String, String> hdat, String hostReference, String hostResponse, String reqsIdTree, String respIdTree) {
		// Plain positional assignments with no null or range checks. Swapping two adjacent String
		// arguments at a call site still compiles and silently puts values in the wrong fields.
		this.enginename = enginename;
		this.preferredResponse = preferredResponse;
		this.messageMapName = messageMapName;
		this.hostName = hostName;
		this.ipAddress = ipAddress;
		this.portNumber = portNumber;
		this.forwardedFor = forwardedFor;
		this.userAgent = userAgent;
		this.httpURI = httpURI;
		this.connectionReference = connectionReference;
		this.transactionCount = transactionCount;
		this.workflowNode = workflowNode;

		this.returnQueueIndex = returnQueueIndex;
		this.isKeepAlive = isKeepAlive;
		this.compressionAlgorithm = compressionAlgorithm;
		this.httpMethod = httpMethod;
		this.serviceObjectName = serviceObjectName;

		this.timeRequest = timeRequest;
		this.timeTimeout = timeTimeout;
		this.timeRequestTransformationStarts = timeRequestTransformationStarts;
		this.timeRequestTransformationEnds = timeRequestTransformationEnds;
		this.timeEndpointSocketWrite = timeEndpointSocketWrite;
		// Kept by reference. A caller that wants this object to hold its own copy of the cookies
		// has to copy the map before passing it in.
		this.httpCookies = httpCookies;

		this.recordsCount = recordsCount;
		this.dspParams = dspParams;
		this.searchKey = searchKey;
		this.requestedWith = requestedWith;
		this.maxAllowedPerRequest = maxAllowedPerRequest;
		this.correlationId = correlationId;
		this.messageId = messageId;
		this.messageSequence = messageSequence;
		this.returnqueue = returnqueue;
		this.hsys = hsys;
		this.hdat = hdat;
		this.hostReference = hostReference;
		this.hostResponse = hostResponse;
		this.reqsIdTree = reqsIdTree;
		this.respIdTree = respIdTree;
	}

	/**
	 * Returns a string holding the iris engine we are connected to
	 * 
	 * @return returns the enginename as a string
	 */
	public final String getEngineName() {
		return enginename;
	}

	/**
	 * Returns a string that identifies the preferred response for the return route
	 * 
	 * @return returns the preferred response
	 */
	public final String getPreferredResponse() {
		return preferredResponse;
	}

	/**
	 * Returns a string holding the name of the message map
	 * 
	 * @return returns the message map name
	 */
	public final String getMessageMap() {
		return messageMapName;
	}

	/**
	 * Returns a string holding the host name where this message map resides on
	 * 
	 * @return returns the host name
	 */
	public final String getHost() {
		return hostName;
	}

	/**
	 * Returns a string that identifies the client ip for the return route
	 * 
	 * @return returns the ip address of the requesting socket
	 */
	public final String getIp() {
		return ipAddress;
	}

	/**
	 * Returns the client port as an string
	 * 
	 * @return returns a string that contains the sending port
	 */
	public final String getPort() {
		return portNumber;
	}

	/**
	 * Returns the client forward for if supplied, null if not
	 * 
	 * @return returns a string that contains the forward for if any
	 */
	public final String getForwardedFor() {
		return forwardedFor;
	}

	/**
	 * Returns the client user agent string if present, null if not
	 * 
	 * @return returns a string that contains the user agent if any
	 */
	public final String getUserAgent() {
		return userAgent;
	}

	/**
	 * Returns the uri used as part of the response of Iris
	 * 
	 * @return returns a string that contains the workflows URI
	 */
	public final String getURI() {
		return httpURI;
	}

	/**
	 * Returns the reference string used as part of the response of Iris
	 * 
	 * @return returns a string that contains the workflows reference
	 */
	public final String getReference() {
		return connectionReference;
	}

	/**
	 * Returns the counter integer formatted as a string, used as part of the response of Iris
	 * 
	 * @return returns a string that contains the workflows counter
	 */
	public final String getCounter() {
		return transactionCount;
	}

	/**
	 * Returns the node string used as part of the response of Iris
	 * 
	 * @return returns a string that contains the workflows node
	 */
	public final String getNode() {
		return workflowNode;
	}

	/**
	 * Returns the original queue index used to put this ReturnRouteObject onto the queue
	 * 
	 * @return returns the index of the appropriate return queue
	 */
	public final int getReturnQueueIndex() {
		// Returned exactly as passed in. It is not checked against any queue size here.
		return returnQueueIndex;
	}

	/**
	 * Defines if the connection is HTTP keep-alive
	 * 
	 * @return true if the client supports http keep-alive connections, false if not
	 */
	public final boolean isKeepAlive() {
		return isKeepAlive;
	}

	/**
	 * Returns the preferred compression algorithm
	 * 
	 * @return returns the compression algorithm (gzip|deflate) or null for no compression
	 */
	public final String getCompression() {
		return compressionAlgorithm;
	}

	/**
	 * Returns the HTTP Method (GET, POST, etc)
	 * 
	 * @return returns the HTTP Method
	 */
	public final String getMethod() {
		return httpMethod;
	}

	/**
	 * Returns the original message map ServiceObject definition Name if one was defined.
	 * 
	 * @return returns the service object name if set
	 */
	public final String getServiceName() {
		return serviceObjectName;
	}

	/**
	 * Returns the request time
	 * 
	 * @return the request time as unixtimstamp long
	 */
	public final long getRequestTime() {
		return timeRequest;
	}

	/**
	 * Returns the time when this request will timeout
	 * 
	 * @return the timeout time as unixtimstamp long
	 */
	public final long getTimeoutTime() {
		return timeTimeout;
	}

	/**
	 * Returns the time when this request starts translation
	 * 
	 * @return the transformation request start time as unixtimstamp long
	 */
	public final long getRequestTransformationStartsTime() {
		return timeRequestTransformationStarts;
	}

	/**
	 * Returns the time when this request has completed translation
	 * 
	 * @return the transformation request end time as unixtimstamp long
	 */
	public final long getRequestTransformationEndsTime() {
		return timeRequestTransformationEnds;
	}

	/**
	 * Set the tcp endpoint write time
	 * 
	 * @param timeEndpointSocketWrite long that holds the time the request was written to the socket
	 *            connection
	 */
	public final void setTCPWriteTime(long timeEndpointSocketWrite) {
		// The constructor already sets this time, so calling this replaces the earlier value
		// rather than filling an empty one.
		this.timeEndpointSocketWrite = timeEndpointSocketWrite;
	}

	/**
	 * Returns the time when this request was written to TCP
	 * 
	 * @return the tcp write time as unixtimstamp long
	 */
	public final long getTCPWriteTime() {
		return timeEndpointSocketWrite;
	}

	/**
	 * Set the tcp endpoint read time
	 * 
	 * @param timeEndpointSocketRead long that holds the time the response was read by accepting
	 *            acceptor
	 */
	public final void setTCPReadTime(long timeEndpointSocketRead) {
		// This is the only place the read time is set.
		this.timeEndpointSocketRead = timeEndpointSocketRead;
	}

	/**
	 * Returns the time when the response was read from TCP
	 * 
	 * @return the tcp read time as unixtimstamp long
	 */
	public final long getTCPReadTime() {
		return timeEndpointSocketRead;
	}

	/**
	 * Getter returning the cookies if any as a Hashmap
	 * 
	 * @return returns cookie data as a Hashmap
	 */
	public final HashMap<String, String> getCookies() {
		// Returns the live map, or null if null was passed to the constructor.
		return httpCookies;
	}

	/**
	 * returns the maximum number of records reqeusted
	 * 
	 * @return maximum number of records requested as int
	 */
	public final int getRecordsCount() {
		return recordsCount;
	}

	/**
	 * returns the search key requested
	 * 
	 * @return the search key as string
	 */
	public final String getSearchKey() {
		return searchKey;
	}

	/**
	 * Returns the value of the requested-with if defined in the http header. If not, the value will be
	 * null
	 * 
	 * @return the requestedWith value as string
	 */
	public final String getRequestedWith() {
		return requestedWith;
	}

	/**
	 * Returns the value of the max-allowed-per-request if defined in the http header. If not, the value
	 * will be null
	 * 
	 * @return the max-allowed-per-request value as string
	 */
	public final String getMaxAllowedPerRequest() {
		return maxAllowedPerRequest;
	}

	/**
	 * Returns the user defined correlation id value if defined in the http header. If not, the value
	 * will be null
	 * 
	 * @return correlationId value as string
	 */
	public final String getCorrelationId() {
		return correlationId;
	}

	/**
	 * Returns the message id value if defined in the http header. If not, the value will be null
	 * 
	 * @return the message id value as string
	 */
	public final String getMessageId() {
		return messageId;
	}

	/**
	 * Returns the message sequence value if defined as part of the message-id HTTP header. If not, the
	 * value will be null
	 * 
	 * @return the message sequence value as string
	 */
	public final String getMessageSequence() {
		return messageSequence;
	}

	/**
	 * Returns the reference to the SYS HashMap
	 * 
	 * @return returns a reference to the system HashMap
	 */
	public final HashMap<String, String> getSystemValues() {
		// Returns the live map. Entries put or removed through it are seen by every later reader
		// of this object.
		return hsys;
	}

	/**
	 * Returns the reference to the DAT HashMap
	 * 
	 * @return returns a reference to the request HashMap
	 */
	public final HashMap<String, String> getDataValues() {
		// Returns the live map, with the same sharing as getSystemValues.
		return hdat;
	}

	/**
	 * Adds a byte[] response to the response list
	 * 
	 * @param data added byte[] that holds response data to the ReturnRouteObject
	 */
	public final void addResponse(byte[] data) {
		// The list is created on first use. Objects that never receive a response keep adata null.
		if (adata == null) {
			adata = new ArrayList<byte[]>();
		}
		// A null array is accepted and stored as an element, and it counts toward getResponseSize.
		adata.add(data);
	}

	/**
	 * Adds all response to the response list
	 * 
	 * @param data ArrayList of added byte[] that holds response data to the ReturnRouteObject
	 */
	public final void addAllResponse(ArrayList<byte[]> data) {
		// Same lazy creation as addResponse.
		if (adata == null) {
			adata = new ArrayList<byte[]>();
		}
		// New arrays are appended after the existing ones, in list order. A null list throws
		// NullPointerException, after the empty adata list has already been created.
		adata.addAll(data);
	}

	/**
	 * returns the count of the response data packages
	 * 
	 * @return returns the number of response arrays
	 */
	public final int getResponseSize() {
		// Counts arrays, not bytes. For example, chunks of 100 and 50 bytes give 2.
		return (adata == null ? 0 : adata.size());
	}

	/**
	 * returns the reference list
	 * 
	 * @return returns the list of responses attached to this return route object
	 */
	public final ArrayList<byte[]> getAllResponse() {
		// Returns the live list, or null if nothing was added. Callers must check for null, and
		// changes made through the list affect this object.
		return adata;
	}

	/**
	 * Returns the worlflow host reference
	 * 
	 * @return the host reference
	 */
	public final String getHostReference() {
		return hostReference;
	}

	/**
	 * Returns the workflow host response
	 * 
	 * @return the host response
	 */
	public final String getHostResponse() {
		return hostResponse;
	}

	/**
	 * Returns the request id tree string
	 * 
	 * @return the request id tree string
	 */
	public final String getRequestIDTree() {
		return reqsIdTree;
	}

	/**
	 * Returns the response id tree string
	 * 
	 * @return the response id tree string
	 */
	public final String getResponseIDTree() {
		return respIdTree;
	}

	/**
	 * Returns the original return queue name for this session
	 * 
	 * @return the return queue name
	 */
	public final String getReturnQueue() {
		return returnqueue;
	}

	/**
	 * Returns the original un-transformed DSP parameters as un-encoded
	 * 
	 * @return an ArrayList of String that holds the original un-transformed un-encoded DSP parameters
	 */
	public final ArrayList<String> getDSPParameters() {
		return dspParams;
	}

	/**
	 * returns the workflow data
	 * 
	 * @return returns a string with reference, counter and node number separated by :
	 */
	public final String getReferenceAndCount() {
		// String.valueOf and StringBuilder.append both turn null into "null". For example,
		// reference "17", counter "4" and node "2" give "17:4:2", and a null reference gives
		// "null:4:2".
		return new StringBuilder(String.valueOf(getReference())).append(":").append(getCounter()).append(":").append(getNode()).toString();
	}
}
