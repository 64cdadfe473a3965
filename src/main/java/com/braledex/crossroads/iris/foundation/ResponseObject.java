/*
 * Carries one response as a value object: connection details, timing marks, HTTP headers and
 * cookies, and the payload, all handed to the single constructor. Most fields never change after
 * construction. The exceptions are the workflow node, replaced by setNode or
 * getReferenceAndCount(int), the original data, instance name and logging timestamp set through
 * their setters, and the content type and encoding, filled lazily from the header lines by
 * getHeaderAsByteArray, getType or getCompression. Lists, maps and arrays are kept by reference,
 * so later changes a caller makes to them show through the getters.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.phoenix.common.CommonRequestResponseInterface;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ResponseObject object wraps all the unique features of each response.<br>
 * This class holds the response specific details: connection details, timings,
 * HTTP headers and cookies, and the response data.
 */
public class ResponseObject implements CommonRequestResponseInterface, Serializable{


	/**
	 * Pins the serialization version instead of letting the JVM compute one from the class shape.
	 */
	private static final long serialVersionUID = 27839628660566968L;


	private boolean isDummyResponse;

	private String hostName;
	
	/**
	 * Threshold passed through unchanged to getMinimumSizeToUseCompression; this class compresses
	 * nothing itself.
	 */
	private int minimumCompressionSize;
	private String compressionAlgorithm;
	private String connectionReference;
	private String transactionCount;
	/**
	 * Kept as a String so it can be joined directly into getReferenceAndCount; setNode converts
	 * the int node with Integer.toString.
	 */
	private String workflowNode;

	private boolean isNoLogData;
	private boolean isCloseUponWrite;
	private boolean isTimeoutResponse;
	/**
	 * Timing marks are stored as given; this class does no arithmetic on them and does not fix
	 * their unit.
	 */
	private long timeRequest;
	private long timeTimeout;
	private long timeEndpointSocketWrite;
	private long timeEndpointSocketRead;
	private long timeRequestTransformationStarts;
	private long timeRequestTransformationEnds;
	private long timeResponseTransformationStarts;
	private long timeResponseTransformationEnds;	
	
	private String hostReference;
	private String hostResponse;
	
	private String ipAddress;
	private String portNumber;
	
	private String userAgent;
	private String httpURI;
	private String httpMethod;
	
	private String requestedWith;
	private String correlationId;
	private String messageId;
	private String messageSequence;
	private String returnqueue;
	private ArrayList<String> dspParams;

	/**
	 * Raw header lines, each matched by its leading field name such as "Content-Type:"; they are
	 * emitted unchanged and back to back, so any line endings must already be inside each entry.
	 */
	private ArrayList<String> httpHeader;
	
	private HashMap<String, String> httpCookies;
	private String cookieset;
	
	private byte[] responseData;

	//Copy of the original response data.
	private byte[] originalData;
	
	private String instance_name;
	private long tstm_log;
	private String nextkey;
	private int elemcnt;
	/**
	 * Cache of the Content-Encoding and Content-Type values; the constructor does not set these,
	 * they are filled from httpHeader by getHeaderAsByteArray, getType or getCompression.
	 */
	private String compression;
	private String type;

	
	/**
	 * Creates a ResponseObject holding the given response details.
	 * @param isNoLogData whether the response data must not be logged
	 */
	public ResponseObject(boolean isDummyResponse, String hostName, int minimumCompressionSize, String compressionAlgorithm, String connectionReference, String transactionCount, String workflowNode, boolean isNoLogData, boolean isCloseUponWrite, boolean isTimeoutResponse, long timeRequest, long timeTimeout, long timeEndpointSocketWrite, long timeEndpointSocketRead, long timeRequestTransformationStarts, long timeRequestTransformationEnds, long timeResponseTransformationStarts, long timeResponseTransformationEnds, String hostReference, String hostResponse, String ipAddress, String portNumber, String userAgent, String httpURI, String httpMethod, String requestedWith, String correlationId, String messageId, String messageSequence, String returnqueue, ArrayList<String> dspParams, ArrayList<String> httpHeader, HashMap<String, String> httpCookies, String cookieset, byte[] responseData) {
		// Every argument is stored as given, with no null checks or copies, so null values pass
		// straight through to the getters.
		this.isDummyResponse = isDummyResponse;
		this.hostName = hostName;
		this.minimumCompressionSize = minimumCompressionSize;
		this.compressionAlgorithm = compressionAlgorithm;
		this.connectionReference = connectionReference;
		this.transactionCount = transactionCount;
		this.workflowNode = workflowNode;
		this.isNoLogData = isNoLogData;
		this.isCloseUponWrite = isCloseUponWrite;
		this.isTimeoutResponse = isTimeoutResponse;
		this.timeRequest = timeRequest;
		this.timeTimeout = timeTimeout;
		this.timeEndpointSocketWrite = timeEndpointSocketWrite;
		this.timeEndpointSocketRead = timeEndpointSocketRead;
		this.timeRequestTransformationStarts = timeRequestTransformationStarts;
		this.timeRequestTransformationEnds = timeRequestTransformationEnds;
		this.timeResponseTransformationStarts = timeResponseTransformationStarts;
		this.timeResponseTransformationEnds = timeResponseTransformationEnds;		
		this.hostReference = hostReference;
		this.hostResponse = hostResponse;

		this.ipAddress = ipAddress;
		this.portNumber = portNumber;
		
		this.userAgent = userAgent;
		this.httpURI = httpURI;
		this.httpMethod = httpMethod;

		this.requestedWith = requestedWith;
		this.correlationId = correlationId;
		this.messageId = messageId;
		this.messageSequence = messageSequence;
		this.returnqueue = returnqueue;
		this.dspParams = dspParams;

		this.httpHeader = httpHeader;
		
		this.httpCookies = httpCookies;
		this.cookieset = cookieset;
				
		this.responseData = responseData;
	}

	public final boolean isDummy(){
		return isDummyResponse;
	}

	public final int getMinimumSizeToUseCompression(){
		return minimumCompressionSize;
	}
	
	public final String getSupportedCompression(){
		return compressionAlgorithm;
	}

	public final String getReference(){
		return connectionReference;
	}
	
	public final String getMethod(){
		return httpMethod;
	}

	public final String getCounter(){
		return transactionCount;
	}

	@Override
	public final void setNode(int node){
		// Replaces the node the constructor stored, so the next getReferenceAndCount uses it; node
		// 3 is stored as "3".
		workflowNode = Integer.toString(node);
	}
	
	public final String getNode(){
		return workflowNode;
	}

	public final boolean isClose(){
		return isCloseUponWrite;
	}

	public final boolean isTimeout(){
		return isTimeoutResponse;
	}
	
	public final HashMap<String, String> getCookies(){
		return httpCookies;
	}

	public final String getCookie(String name){
		// Without a cookie map any name yields null instead of a NullPointerException.
		if(httpCookies == null)return null;
		return httpCookies.get(name);
	}

	public final String getSetCookie(){
		return cookieset;
	}

	@Override
	public final String getReferenceAndCount(){
		// Joins reference, counter and node with colons: reference "c1", counter "7" and node "3"
		// give "c1:7:3"; a null part appears as the text "null".
		return getReference()+":"+getCounter()+":"+getNode();
	}

	public final String getReferenceAndCount(int node){
		// Overwrites the stored node before building the key, so the new node also stays for later
		// calls.
		workflowNode = Integer.toString(node);
		return getReferenceAndCount();
	}

	public final ArrayList<String> getHeader(){
		return httpHeader;
	}

	public final String getHeaderAsString(){
		// Header lines are appended with no separator; a null header list gives an empty string.
		StringBuilder sb=new StringBuilder();
		if(httpHeader!=null){
			for(String head: httpHeader){
				sb.append(head);
			}
		}
		return sb.toString();
	}

	//Also picks up the content type and encoding from the headers while writing them.
	public final byte[] getHeaderAsByteArray()throws Exception{
		// 512 is only the starting buffer size; the stream grows as needed.
		ByteArrayOutputStream baos=new ByteArrayOutputStream(512);
		if(httpHeader!=null){
			for(String head: httpHeader){
				// The prefix match is case-sensitive and the value is everything after the first
				// colon, trimmed, so "Content-Type: text/xml" stores "text/xml"; a later matching
				// line overwrites an earlier one.
				if(head.startsWith("Content-Type:")){
					type=head.substring(head.indexOf(":")+1).trim();
				}else if(head.startsWith("Content-Encoding:")){
					compression=head.substring(head.indexOf(":")+1).trim();
				}
				// Every line is written, including the Content-Type and Content-Encoding ones, so
				// the bytes hold the whole header.
				baos.write(StringTools.toByteArray(head));
			}
		}
		return baos.toByteArray();
	}

	public final byte[] getData(){
		return responseData;
	}

	public final boolean isNoDataLogging(){
		return isNoLogData;
	}

	public final String getNextKey(){
		return nextkey;
	}

	public final int getElementCount(){
		return elemcnt;
	}

	public final long getRequestTime(){
		return timeRequest;
	}

	public final long getTimeoutTime(){
		return timeTimeout;
	}

	public final long getTCPWriteTime(){
		return timeEndpointSocketWrite;
	}

	public final long getTCPReadTime(){
		return timeEndpointSocketRead;
	}

	public final long getRequestTransformationStartsTime(){
		return timeRequestTransformationStarts;
	}

	public final long getRequestTransformationEndsTime(){
		return timeRequestTransformationEnds;
	}

	public final long getResponseTransformationStartsTime(){
		return timeResponseTransformationStarts;
	}

	public final long getResponseTransformationEndsTime(){
		return timeResponseTransformationEnds;
	}

	public final String getHostReference(){
		return hostReference;
	}

	public final String getHostResponse(){
		return hostResponse;
	}

	//When no type is known yet, it is looked up in the Content-Type header.
	public final String getType(){
		// The header scan runs only while type is null or blank; once a value is cached it is
		// returned without reading the headers again.
		if((type==null || type.trim().length()==0) && httpHeader!=null){
			String head;
			Iterator<String> iterator=httpHeader.iterator();			
			while(iterator.hasNext()){
				head=iterator.next();
				// Both fields are filled in the same pass, so this scan can also set compression.
				if(head.startsWith("Content-Type:")){
					this.type=head.substring(head.indexOf(":")+1).trim();
				}else if(head.startsWith("Content-Encoding:")){
					this.compression=head.substring(head.indexOf(":")+1).trim();
				}
				// The loop stops once both values are known: if compression was already set, that
				// is at the first Content-Type line; otherwise later matching lines keep replacing
				// earlier ones until the end.
				if(type!=null && compression!=null){
					break;
				}
			}
		}
		// Null when there is no header list or no Content-Type line.
		return type;
	}

	//When no compression is known yet, it is looked up in the Content-Encoding header.
	public final String getCompression(){
		// Mirrors getType with the roles swapped: it scans only while compression is null or blank
		// and may fill type on the way.
		if((compression==null || compression.trim().length()==0) && httpHeader!=null){
			String head;
			Iterator<String> iterator=httpHeader.iterator();			
			while(iterator.hasNext()){
				head=iterator.next();
				if(head.startsWith("Content-Type:")){
					this.type=head.substring(head.indexOf(":")+1).trim();
				}else if(head.startsWith("Content-Encoding:")){
					this.compression=head.substring(head.indexOf(":")+1).trim();
				}
				if(type!=null && compression!=null){
					break;
				}
			}
		}
		// Null when there is no header list or no Content-Encoding line.
		return compression;
	}

	public final String getRemoteIP(){
		return ipAddress;
	}

	public final String getRemotePort(){
		return portNumber;
	}

	public final String getUserAgent(){
		return userAgent;
	}
	
	public final String getURI(){
		return httpURI;
	}
	
	public final String getHost(){
		return hostName;
	}

	public final String getRequestedWith(){
		return requestedWith;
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

	public final String getReturnQueue(){
		return returnqueue;
	}
	
	public final ArrayList<String> getDSPParameters(){
		return dspParams;
	}

	/**
	 * Stored by reference beside responseData; setting it does not change what getData returns.
	 */
	public final void setOriginalData(byte[] originalData){
		this.originalData=originalData;
	}
	
	public final byte[] getOriginalData(){
		return originalData;
	}
	
	public final void setInstanceName(String instance_name){
		this.instance_name=instance_name;		
	}
	
	public final String getInstanceName(){
		return this.instance_name;		
	}

	public final void setLoggingTimestamp(long tstm_log){
		this.tstm_log=tstm_log;		
	}
	
	public final long getLoggingTimestamp(){
		return this.tstm_log;		
	}
	
}
