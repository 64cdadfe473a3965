package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.phoenix.common.ControlObject;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Transform log object is used for TimeStamLog to inform the system the time to process the Log
 * 
 */
public class TransformLogObject implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 2019814623066219795L;
	private String enginename = null;
	private String wstype = null;
	private String subtype = null;
	private String name = null;
	private String messageMapName = null;
	private String overrideName = null;
	private boolean isResponse = false;
	private boolean isTimeout = false;
	private String completionFlag = null;
	private HashMap<String, String> hmap_in = null;
	/**
	 * The byte arrays, maps and host reference list are stored by reference. Changes the caller
	 * makes after construction appear in the logged record.
	 */
	private byte[] data_raw_in = null;
	private byte[] data_raw_out = null;
	private HashMap<String, String> data_hmap_uo = null;
	private String ip = null;
	private String port = null;
	private String forwarded = null;
	private String uri = null;
	private String reference = null;
	private String count = null;
	private String node = null;
	private String requestedWith = null;
	private long xtcpwrite = 0;
	private long xtcpread = 0;
	/**
	 * Serializing this object also writes these fields. A non-null ControlObject or
	 * FormatDefinition that is not Serializable makes serialization fail with
	 * NotSerializableException.
	 */
	private ControlObject controlObject = null;
	private FormatDefinition fd_input = null;
	private FormatDefinition fd_output = null;
	private String cp_in = null;
	private String cp_ou = null;
	private ArrayList<String> ahostref = null;
	/**
	 * Set once in the constructor. It marks when this log object was built, not when its record is
	 * later written anywhere.
	 */
	private long tstm = 0;
	/**
	 * The only field with a setter. It stays null until setInstanceName is called.
	 */
	private String instance_name = null;

	/**
	 * Constructor for the Transform log object to collect data for the record to be posted to database
	 * 
	 * @param enginename engine name as String
	 * @param wstype wstype as String
	 * @param subtype subtype as String
	 * @param name name as String
	 * @param messageMapName messageMapName as String
	 * @param overrideName overrideName as String
	 * @param isResponse declares if this is request or response as boolean
	 * @param isTimeout declares Timeout as boolean
	 * @param completionFlag defines completionFlag as String
	 * @param cp_in defines Data Input CodePage as String
	 * @param data_raw_in defines Data Input as raw byte[]
	 * @param hmap_in defines Data_In Hashmap containing parsed(flat) raw dat
	 * @param cp_ou defines Data Output CodePage as String
	 * @param data_raw_ou defines Data Output as raw byte[]
	 * @param data_hmap_uo defines Data_Out as Hashmap containing xml dat tree or parsed(flat) json
	 *            dat
	 * @param ip ip address as String
	 * @param port port as String
	 * @param forwarded defines forward for info as String
	 * @param uri defines uri as String
	 * @param reference defines reference as String
	 * @param count defines count as String
	 * @param node defines node as String
	 * @param requestedWith defines the requested-with info as String
	 * @param xtcpwrite defines tcpwrite time as long
	 * @param xtcpread defines tcp read time request as long
	 * @param controlObject defines ControlObject
	 * @param fd_input defines FormatDefinition for Input
	 * @param fd_output defines FormatDefinition for Output
	 * @param ahostref defines ArrayList of Strings containing Host References
	 */
	public TransformLogObject(final String enginename, final String wstype, final String subtype, final String name, final String messageMapName, final String overrideName, final boolean isResponse, final boolean isTimeout, final String completionFlag, final String cp_in, final byte[] data_raw_in, final HashMap<String, String> hmap_in, final String cp_ou, final byte[] data_raw_ou, final HashMap<String, String> data_hmap_uo, final String ip, final String port, final String forwarded, final String uri, final String reference, final String count, final String node, final String requestedWith, final long xtcpwrite, final long xtcpread, final ControlObject controlObject, final FormatDefinition fd_input, final FormatDefinition fd_output, final ArrayList<String> ahostref) {
		this.enginename = enginename;
		this.wstype = wstype;
		this.subtype = subtype;
		this.name = name;
		this.messageMapName = messageMapName;
		this.overrideName = overrideName;
		this.isResponse = isResponse;
		this.isTimeout = isTimeout;
		this.completionFlag = completionFlag;
		this.cp_in = cp_in;
		this.data_raw_in = data_raw_in;
		this.hmap_in = hmap_in;
		this.cp_ou = cp_ou;
		// The parameter data_raw_ou fills the field data_raw_out, which getOutputData returns.
		this.data_raw_out = data_raw_ou;
		this.data_hmap_uo = data_hmap_uo;
		this.ip = ip;
		this.port = port;
		this.forwarded = forwarded;
		this.uri = uri;
		this.reference = reference;
		this.count = count;
		this.node = node;
		this.requestedWith = requestedWith;
		// Both times are copied as plain values at construction. Later changes to the source of
		// these times do not reach this object.
		this.xtcpwrite = xtcpwrite;
		this.xtcpread = xtcpread;
		this.controlObject = controlObject;
		this.fd_input = fd_input;
		this.fd_output = fd_output;
		this.ahostref = ahostref;
		// Milliseconds since the epoch, taken from System.currentTimeMillis.
		tstm = System.currentTimeMillis();
	}

	/**
	 * Returns the engine name
	 * 
	 * @return returns String containing the engine name
	 */
	public final String getEngineName() {
		return enginename;
	}

	/**
	 * Returns the WebServiceType
	 * 
	 * @return returns String containing the type of webservice: S (Soap) or R (Rest) or X (Shutdown) or
	 *         U (Unknown)
	 */
	public final String getWebServiceType() {
		// Case-insensitive mapping. For example "soap" gives "S" and "Rest" gives "R", while any
		// other value such as "HTTP" gives "U". A null wstype throws NullPointerException.
		if (wstype.equalsIgnoreCase("SOAP"))
			return "S";
		else if (wstype.equalsIgnoreCase("REST"))
			return "R";
		else if (wstype.equalsIgnoreCase("SHUTDOWN"))
			return "X";
		else
			return "U";
	}

	/**
	 * Returns the SubType of the transform log object
	 * 
	 * @return returns String containing the type of request
	 */
	public final String getSubType() {
		return subtype;
	}

	/**
	 * Returns the name
	 * 
	 * @return returns String containing the name (RequestName, etc)
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Returns the Message Map Name
	 * 
	 * @return returns String containing the name of the Message Map associate with this
	 *         TransformLogObject
	 */
	public final String getMessageMapName() {
		return messageMapName;
	}

	/**
	 * Returns an override name if present
	 * 
	 * @return returns String containing the overriden name
	 */
	public final String getOverrideName() {
		return overrideName;
	}

	/**
	 * Returns if this is a request or a response transaction
	 * 
	 * @return returns boolean true if this is a response
	 */
	public final boolean isResponse() {
		return isResponse;
	}

	/**
	 * Returns if 'isResponse' is because of a timeout or not
	 * 
	 * @return returns boolean true if this is a response due timeout
	 */
	public final boolean isTimeout() {
		// Stored independently of isResponse. The constructor accepts isTimeout true together with
		// isResponse false.
		return isTimeout;
	}

	/**
	 * Returns completion flag
	 * 
	 * @return returns String that holds the completion flag
	 */
	public final String getCompletionFlag() {
		return completionFlag;
	}

	/**
	 * Returns the Input HashMap
	 * 
	 * @return returns Hashmap<String,String> if input data is flat
	 */
	public final HashMap<String, String> getInputHashMap() {
		return hmap_in;
	}

	/**
	 * Returns the Input Data
	 * 
	 * @return returns byte[] Input Data or null if there is none
	 */
	public final byte[] getInputData() {
		return data_raw_in;
	}

	/**
	 * Returns the Output Data
	 * 
	 * @return returns byte[] Output Data or null if there is none
	 */
	public final byte[] getOutputData() {
		return data_raw_out;
	}

	/**
	 * Returns the Input Data CodePage
	 * 
	 * @return returns Input Data CodePage
	 */
	public final String getInputCodePage() {
		return cp_in;
	}

	/**
	 * Returns the Output Data CodePage
	 * 
	 * @return returns Output Data CodePage
	 */
	public final String getOutputCodePage() {
		return cp_ou;
	}

	/**
	 * Returns the Output HashMap
	 * 
	 * @return returns Hashmap<String,String> if output data is non-constructive
	 */
	public final HashMap<String, String> getOutputHashMap() {
		return data_hmap_uo;
	}

	/**
	 * Returns the request IP
	 * 
	 * @return returns ip
	 */
	public final String getIP() {
		return ip;
	}

	/**
	 * Returns the client port
	 * 
	 * @return returns port
	 */
	public final String getPort() {
		return port;
	}

	/**
	 * Returns the client forwarded info
	 * 
	 * @return returns forwarded for info
	 */
	public final String getForwarded() {
		return forwarded;
	}

	/**
	 * Returns the uri
	 * 
	 * @return returns uri
	 */
	public final String getURI() {
		return uri;
	}

	/**
	 * Returns the reference
	 * 
	 * @return returns reference
	 */
	public final String getReference() {
		return reference;
	}

	/**
	 * Returns the count
	 * 
	 * @return returns count
	 */
	public final String getCount() {
		return count;
	}

	/**
	 * Returns the node
	 * 
	 * @return returns node
	 */
	public final String getNode() {
		return node;
	}

	/**
	 * Returns the requested-with info (if any)
	 * 
	 * @return returns the requested with info or null
	 */
	public final String getRequestedWith() {
		return requestedWith;
	}

	/**
	 * Returns the timestamp created on generation of this object
	 * 
	 * @return returns transform log object creation time
	 */
	public final long getTimestamp() {
		return tstm;
	}

	/**
	 * Returns the connection write time for this object recorded when the transformer dispatched the
	 * request to the endpoint
	 * 
	 * @return returns the time when the tcpendpoint member sent the request to the endpoint
	 */
	public final long getTCPWriteTime() {
		return xtcpwrite;
	}

	/**
	 * Returns the connection readtime for this object recorded when the transformer received the
	 * response from the endpoint
	 * 
	 * @return returns the time when the tcpendpoint member reveived the response from the endpoint
	 */
	public final long getTCPReadTime() {
		return xtcpread;
	}

	/**
	 * Returns the transaction controlobject
	 * 
	 * @return returns the transaction controlobject
	 */
	public final ControlObject getControlObject() {
		return controlObject;
	}

	/**
	 * Returns the transaction input formatdefinition
	 * 
	 * @return returns the transaction input formatdefinition
	 */
	public final FormatDefinition getInputFormatDefinition() {
		return fd_input;
	}

	/**
	 * Returns the transaction output formatdefinition
	 * 
	 * @return returns the transaction output formatdefinition
	 */
	public final FormatDefinition getOutputFormatDefinition() {
		return fd_output;
	}

	/**
	 * Returns an ArrayList of String containing the host references
	 * 
	 * @return returns the ArrayList of String reference
	 */
	public final ArrayList<String> getHostReference() {
		// Returns the live list that was passed to the constructor, or null.
		return ahostref;
	}

	/**
	 * This method sets the Name of the TransformLog Object
	 * 
	 * @param instance_name is the instance name as String
	 */
	public final void setInstanceName(final String instance_name) {
		this.instance_name = instance_name;
	}

	/**
	 * returns the Name of this TransformLog Instance
	 * 
	 * @return returns the name of this Transform Log Instance
	 */
	public final String getInstanceName() {
		return instance_name;
	}
}
