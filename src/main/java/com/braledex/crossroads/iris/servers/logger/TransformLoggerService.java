/*
 * Runs on its own thread to turn transform log objects taken from a queue into a readable entry in
 * a rotating text log, a SQL insert statement with encrypted raw payloads, and a parsed event
 * message. At thread start, createParser builds the one parser that matches the configured subtype
 * and initCipher prepares the shared cipher. Only after both does the loop begin. Each dequeued
 * object is formatted by toString and written to the file. logToDatabase then sends it to
 * logRequest or logResponse, which use parseHashMap and getValue to fill a ParsedLogObject before
 * the matching *ToDatabase method enqueues the row and the event. When isLogLocalDB is false,
 * logRemote sends the serialized object instead, and the database path is used only if that send
 * returns false.
 */
package com.braledex.crossroads.iris.servers.logger;

import com.braledex.crossroads.iris.apostle.foundation.ApostleConstants;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.foundation.beans.BeanEventMessage;
import com.braledex.crossroads.iris.foundation.beans.BeanEventsParsedLog;
import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.TransformLoggerFormatter;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.ControlObject;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.core.TransformationLogWrapper;
import com.braledex.fenghuang.proprietary.SLAAMSParser;
import com.braledex.fenghuang.proprietary.SLABCSParser;
import com.braledex.fenghuang.proprietary.SLGEParser;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every method runs on the service's own thread, so the date formats, the cipher and the parsers
 * are used by one thread only.
 */
public class TransformLoggerService extends ThreadChild
{
	/**
	 * Written into the last value column of every SQL row, and set on each object sent through
	 * logRemote.
	 */
	private String							name_instance						= null;
	private TransformLogQueueImpl			mi									= null;
	private SerializedSQLLogObjectQueueImpl ou									= null;
	private EventQueueImpl					q_events							= null;
	private String							path								= null;
	private String							phoenixpath							= null;
	private String							dftAppCode							= null;
	private boolean							forbidalias							= false;
	/**
	 * Chooses both the parser built in createParser and the branch taken in toString. It is
	 * compared case-insensitively, and a null value matches no branch.
	 */
	private String							subtype								= null;
	/**
	 * Parser settings read by key in createParser. A key that is absent becomes a null constructor
	 * argument.
	 */
	private HashMap<String, String>			hprops								= null;
	private boolean							isdb2								= false;
	private String							dbname								= null;
	/**
	 * Each table id is paired with the field definitions that follow it. The value arrays built in
	 * printControlObject, logRequestToDatabase and logResponseToDatabase must list their values in
	 * the same order as those definitions.
	 */
	private String							tableidctl							= null;
	private ArrayList<FieldDefinition>		afdsctl								= null;
	private String							tableidreq							= null;
	private ArrayList<FieldDefinition>		afdsreq								= null;
	private String							tableidrsp							= null;
	private ArrayList<FieldDefinition>		afdsrsp								= null;

	/**
	 * Chooses which of the two remote helpers and local ports this instance uses.
	 */
	private final boolean					isRequest;

	private java.util.logging.Logger		logger								= null;

	private SLGEParser						geparser							= null;
	private SLAAMSParser					aamsparser							= null;
	private SLMBASEParser					mbaseparser							= null;
	private SLABCSParser					abcsparser							= null;

	private String							sep									= null;

	/**
	 * These are created in run when cipher setup fails, or lazily in logRemote. Only the copy for
	 * the direction given by isRequest is ever set.
	 */
	private RemoteLogHelper					remoteLogger_req					= null;
	private RemoteLogHelper					remoteLogger_rsp					= null;

	/**
	 * A single cipher shared by every encryption on this thread. It is set up once by initCipher
	 * and cleared by finishCipher after the loop ends.
	 */
	private Cipher							encryptCipher						= null;
	/**
	 * Decides whether entries go straight to the database or are first tried remotely. It also
	 * decides whether run builds the remote helpers when cipher setup fails.
	 */
	private boolean							isLogLocalDB						= true;

	/**
	 * SimpleDateFormat is not thread-safe, so these formats are instance fields used only from
	 * this thread. The last three split one timestamp into date, time and millisecond columns.
	 */
	private SimpleDateFormat				DATE_FORMAT_0						= new SimpleDateFormat("[yyyy-MM-dd-HH.mm.ss.SSS]");
	private SimpleDateFormat				DATE_FORMAT_1						= new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat				TIME_FORMAT_1						= new SimpleDateFormat("HHmmss");
	private SimpleDateFormat				TIME_FORMAT_2						= new SimpleDateFormat("SSS");

	/**
	 * Sets up the file logger at construction time, so a bad path or an I/O error stops the
	 * service from being created. The parser and cipher are built later, in run.
	 */
	public TransformLoggerService(ThreadParentImpl parent, String name, String parentInfo, String name_instance, String folderName, TransformLogQueueImpl mi,
			SerializedSQLLogObjectQueueImpl ou, EventQueueImpl q_events, String path, String phoenixpath, String dftAppCode, boolean forbidalias, String subtype,
			HashMap<String, String> hprops, int size, int maxs, boolean isdb2, boolean append, String dbname, String tableidctl,
			ArrayList<FieldDefinition> afdsctl, String tableidreq, ArrayList<FieldDefinition> afdsreq, String tableidrsp, ArrayList<FieldDefinition> afdsrsp,
			boolean isRequest) throws Exception
	{

		super(parent, name, parentInfo);

		this.name_instance = name_instance;
		this.mi = mi;
		this.ou = ou;
		this.q_events = q_events;
		// Makes sure the path ends in a slash so that folderName can be appended directly, for
		// example "logs" becomes "logs/".
		this.path = path.endsWith("/") ? path.trim() : path.trim().concat("/");
		this.phoenixpath = phoenixpath;
		this.dftAppCode = dftAppCode;
		this.forbidalias = forbidalias;
		this.subtype = subtype;
		this.hprops = hprops;
		this.isdb2 = isdb2;
		this.dbname = dbname;
		this.tableidctl = tableidctl;
		this.afdsctl = afdsctl;
		this.tableidreq = tableidreq;
		this.afdsreq = afdsreq;
		this.tableidrsp = tableidrsp;
		this.afdsrsp = afdsrsp;

		this.isRequest = isRequest;

		String dirPath = this.path + folderName;
		// FileHandler cannot create missing parent directories, so the folder has to exist before
		// the handler is opened.
		if (!FileTools.isDirectoryExists(dirPath))
			FileTools.makeDirectory(dirPath);

		// The file is named RS when "-R-" appears in the thread name after the first character,
		// and RQ otherwise. %g is the rotation number. For example, path "logs/", folder "T1" and
		// name "SVC-R-1" write "logs/T1/RS.0.log", which rolls over to RS.1.log once it reaches
		// size bytes, keeping maxs files.
		FileHandler fh = new FileHandler(this.path + folderName + (name.indexOf("-R-") > 0 ? "/RS" : "/RQ") + ".%g.log", size, maxs, append);
		fh.setFormatter(new TransformLoggerFormatter());
		fh.setEncoding("UTF-8");

		// Logger.getLogger returns the same logger for the same name. Two services sharing a name
		// would each add a handler and write every entry twice.
		this.logger = java.util.logging.Logger.getLogger(name);
		this.logger.setLevel(Level.INFO);
		// Keeps entries out of the root logger's handlers, so they go only to this file.
		this.logger.setUseParentHandlers(false);
		this.logger.addHandler(fh);

		this.sep = System.getProperty("line.separator");
	}

	/**
	 * Thread body. It runs setup once, handles one queued object per pass until isEnd is set, and
	 * then releases the cipher and notifies the parent.
	 */
	public void run()
	{

		try
		{
			// Runs one step below normal priority. A failure to change the priority is only
			// logged.
			this.setPriority(Thread.NORM_PRIORITY - 1);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + this.getFullName() + ".");

		try
		{
			// If the parser cannot be built, the loop still runs. Each object that needs the
			// parser then throws inside the loop and is logged and dropped there.
			this.createParser();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		try
		{
			// AES in CBC mode without padding. This is why getEncrypted pads every payload to a
			// multiple of 16 bytes.
			this.initCipher("CHANGE_ME_KEY_16", "AES", "00000000000000000000000000000000", "AES/CBC/NoPadding");
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);

			// Remote helpers are created and initialized here only when cipher setup fails and
			// remote logging is selected. Otherwise logRemote creates them on first use, without
			// calling initialize.
			if (!this.isLogLocalDB)
			{
				if (this.isRequest)
				{
					this.remoteLogger_req = new RemoteLogHelper(ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_TRANSFORM_REQUEST_LOCAL_PORT, false);
					this.remoteLogger_req.initialize();
				}
				else
				{
					this.remoteLogger_rsp = new RemoteLogHelper(ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_TRANSFORM_RESPONSE_LOCAL_PORT, false);
					this.remoteLogger_rsp.initialize();
				}
			}
		}

		while (!this.isEnd)
		{

			try
			{
				TransformLogObject to = null;

				// Waits up to 30 * 4 * 1000 = 120000 ms. When nothing comes back as an object, the
				// pass does nothing and isEnd is checked again.
				to = this.mi.dequeue(30 * 4 * 1000);

				// A web service type of "X", in any case, is a stop marker and is not logged.
				// continue goes straight back to the isEnd test after shutdown.
				if (to != null && to.getWebServiceType().equalsIgnoreCase("X"))
				{
					this.shutdown();
					continue;
				}

				if (to != null)
				{
					// The text entry is written before either database or remote handling, so it
					// appears even when those later steps fail.
					this.logger.info(this.toString(to));

					if (this.isLogLocalDB)
					{
						this.logToDatabase(to);
					}
					else
					{
						// logRemote also returns false for the URIs it filters out. Those objects
						// fall through to logToDatabase, which filters the SQL row again but still
						// emits the event.
						if (!this.logRemote(to))
							this.logToDatabase(to);
					}
				}

			}
			catch (Exception ex)
			{
				// Any failure loses only the current object; the loop carries on with the next
				// one.
				ErrorLogger.log(ex.getMessage(), ex, null);
			}

		}

		// The cipher is cleared only after the loop, because every pass may encrypt.
		this.finishCipher();
		this.shutdownParent();
	}

	/**
	 * Builds one multi-line entry: a REQUEST or RESPONSE tag with the timestamp, then IP, URI and
	 * reference lines, then a body that depends on the subtype, then [END]. With a null or unknown
	 * subtype, the body is empty. The initial capacity is Short.MAX_VALUE - 1 = 32766 characters.
	 */
	private final String toString(TransformLogObject to) throws Exception
	{
		StringBuilder sb = new StringBuilder(Short.MAX_VALUE - 1);

		if (!to.isResponse())
			sb.append("[REQUEST] ");
		else
			sb.append("[RESPONSE] ");

		sb.append(DATE_FORMAT_0.format(to.getTimestamp()) + this.sep);
		sb.append("[IP] " + to.getIP() + ":" + to.getPort() + this.sep);
		sb.append("[URI] " + to.getURI() + this.sep);
		sb.append("[REFERENCE] " + to.getReference() + ":" + to.getCount() + this.sep);

		// Printed only for responses where both times are positive. For example, read 1500 and
		// write 1200 give "[TCPELAPSED] 300ms".
		if ((to.isResponse()) && (to.getTCPReadTime() > 0) && (to.getTCPWriteTime() > 0))
			sb.append("[TCPELAPSED] " + (to.getTCPReadTime() - to.getTCPWriteTime()) + "ms" + this.sep);

		sb.append(this.sep);

		if (this.subtype != null && this.subtype.equalsIgnoreCase("MBASE"))
		{
			if (!to.isResponse())
			{
				// The request map is run through the parser first. The control block is printed
				// from the parsed map, before the map itself.
				TransformationLogWrapper logwrap = this.mbaseparser.getRequest(to.getInputHashMap(), to.getMessageMapName(), true, true, true);
				if (to.getControlObject() != null)
					this.printControlObject(sb, to, this.mbaseparser, logwrap.getHashMap());

				this.printMap(sb, logwrap.getHashMap());

				if (to.getOutputData() != null)
					;
			}
			else
			{
				byte[] data = to.getInputData();
				if (data != null)
				{
					// Response bytes are parsed when present. Otherwise the input hash map is
					// printed as it stands, and nothing is printed if that is null too.
					TransformationLogWrapper logwrap = this.mbaseparser.getResponse(data, true, to.getMessageMapName(), to.getName(), true, true, true);
					this.printMap(sb, logwrap.getHashMap());
				}
				else
				{
					if (to.getInputHashMap() != null)
						this.printMap(sb, to.getInputHashMap());
				}
			}
		}
		else if (this.subtype != null && this.subtype.equalsIgnoreCase("ABCS"))
		{
			if (!to.isResponse())
			{
				TransformationLogWrapper logwrap = this.abcsparser.getRequest(to.getInputHashMap(), to.getMessageMapName(), true, true);
				if (to.getControlObject() != null)
					this.printControlObject(sb, to, this.abcsparser, logwrap.getHashMap());

				this.printMap(sb, logwrap.getHashMap());

				if (to.getOutputData() != null)
					;
			}
			else
			{
				byte[] data = to.getInputData();
				if (data != null)
				{
					TransformationLogWrapper logwrap = this.abcsparser.getResponse(data, true, true, true);
					this.printMap(sb, logwrap.getHashMap());
				}
				else
				{
					if (to.getInputHashMap() != null)
						this.printMap(sb, to.getInputHashMap());
				}
			}
		}
		else if (this.subtype != null && this.subtype.equalsIgnoreCase("AAMS"))
		{
			if (!to.isResponse())
			{
				HashMap<String, String> hmap = to.getInputHashMap();
				// This parser returns the map directly rather than a wrapper. The output data is
				// printed as text after the map.
				hmap = this.aamsparser.getRequest(hmap, to.getMessageMapName(), true, true);

				if (to.getControlObject() != null)
					this.printControlObject(sb, to, this.aamsparser, hmap);

				this.printMap(sb, hmap);
				this.printString(sb, to.getOutputData());
			}
			else
			{
				byte[] data = to.getInputData();

				// The raw response bytes are printed as text before the parsed map.
				this.printString(sb, data);

				HashMap<String, String> hmap = this.aamsparser.getResponse(data, true, to.getMessageMapName(), to.getName(), true, true);

				this.printMap(sb, hmap);
			}
		}
		else if (this.subtype != null && this.subtype.equalsIgnoreCase("GE"))
		{
			if (!to.isResponse())
			{
				TransformationLogWrapper logwrap = this.geparser.getRequest(to.getInputHashMap(), to.getMessageMapName(), true, true, true);
				if (to.getControlObject() != null)
					this.printControlObject(sb, to, this.geparser, logwrap.getHashMap());

				this.printMap(sb, logwrap.getHashMap());
			}
			else
			{
				byte[] data = to.getInputData();

				// This parser also takes the object's override name. Requests print a control
				// block when one is present; responses never do.
				HashMap<String, String> hmap = this.geparser.getResponse(data, true, to.getMessageMapName(), to.getName(), to.getOverrideName(), true, true);

				this.printMap(sb, hmap);
			}
		}

		sb.append("[END]" + this.sep);

		return sb.toString();
	}

	/**
	 * Appends one "key : value" line per entry, skipping entries whose value is null. Line order
	 * follows HashMap iteration, which is unspecified.
	 */
	private void printMap(StringBuilder sb, HashMap<String, String> hmap)
	{
		sb.append("[HASHMAP]" + this.sep);

		Iterator<String> keyIterator = hmap.keySet().iterator();
		while (keyIterator.hasNext())
		{
			String k = keyIterator.next();
			String v = hmap.get(k);
			if (v == null)
				continue;
			sb.append(k + " : " + v + this.sep);
		}

		sb.append(this.sep);
	}

	private void printHex(StringBuilder sb, byte[] data)
	{
		sb.append("[BYTE]" + this.sep);

		char[] hex = (StringTools.unpackHex(data)).toCharArray();

		StringBuilder firstHex = new StringBuilder(hex.length / 2);
		StringBuilder secondHex = new StringBuilder(hex.length / 2);

		for (int i = 0; i < hex.length; i++)
		{
			firstHex.append(hex[i]); // Even indexes
			secondHex.append(hex[++i]); // Odd indexes
		}

		hex = null;

		String firstLine = firstHex.toString();
		String secondLine = secondHex.toString();

		int idx = 0;
		int max = 0;

		while (max < firstLine.length())
		{
			max = idx + 80;
			if (max > firstLine.length())
				max = firstLine.length();

			sb.append(firstLine.substring(idx, max) + this.sep);
			sb.append(secondLine.substring(idx, max) + this.sep);
			sb.append(this.sep);

			idx = max;
		}
	}

	/**
	 * StringTools.toString converts the bytes, and a blank line ends the block.
	 */
	private void printString(StringBuilder sb, byte[] data)
	{
		sb.append("[TEXT]" + this.sep);

		sb.append(StringTools.toString(data) + this.sep);

		sb.append(this.sep);
	}

	/**
	 * Prints and stores the client details only when at least one is present. A field counts when
	 * it is non-null and not blank, and the port counts only if it is also not "0". For example, a
	 * null IP, port "0", a blank user agent and time zone "UTC" set hasData at the time zone
	 * check. Once hasData is true, the remaining fields are read without testing.
	 */
	private void printControlObject(StringBuilder sb, TransformLogObject to, ProprietaryInterface parser, HashMap<String, String> hmap)
	{
		boolean hasData = false;

		ControlObject co = to.getControlObject();
		String cl_ip = co.getClientIP();
		if (cl_ip != null)
		{
			if (cl_ip.trim().length() > 0)
				hasData = true;
		}
		String cl_port = co.getClientPort();
		if (!hasData && cl_port != null)
		{
			if (cl_port.trim().length() > 0 && !cl_port.equalsIgnoreCase("0"))
				hasData = true;
		}
		String cl_ua = co.getClientUserAgent();
		if (!hasData && cl_ua != null)
		{
			if (cl_ua.trim().length() > 0)
				hasData = true;
		}
		String cl_tz = co.getClientTimeZone();
		if (!hasData && cl_tz != null)
		{
			if (cl_tz.trim().length() > 0)
				hasData = true;
		}
		String cl_gps = co.getClientGPSCoordinate();
		if (!hasData && cl_gps != null)
		{
			if (cl_gps.trim().length() > 0)
				hasData = true;
		}
		String cl_uid = co.getClientUniqueID();
		if (!hasData && cl_uid != null)
		{
			if (cl_uid.trim().length() > 0)
				hasData = true;
		}
		String cl_dev = co.getClientDevice();
		if (!hasData && cl_dev != null)
		{
			if (cl_dev.trim().length() > 0)
				hasData = true;
		}

		if (hasData)
		{
			sb.append("[CONTROL]" + this.sep);
			// All seven fields are printed once any one has data. A null field prints as "null".
			sb.append("cl_ip : " + cl_ip + this.sep);
			sb.append("cl_port : " + cl_port + this.sep);
			sb.append("cl_ua : " + cl_ua + this.sep);
			sb.append("cl_tz : " + cl_tz + this.sep);
			sb.append("cl_gps : " + cl_gps + this.sep);
			sb.append("cl_uid : " + cl_uid + this.sep);
			sb.append("cl_dev : " + cl_dev + this.sep);

			sb.append(this.sep);

			try
			{
				// The control row goes to the control table with its own value order: date, time,
				// millis, IP, port, reference, count, the seven client fields, then the instance
				// name.
				this.ou.enqueue(SQLHelper.getSQLInsertStatement(this.isdb2, false, true, this.dbname, this.tableidctl, this.afdsctl, null, new String[]
				{ DATE_FORMAT_1.format(to.getTimestamp()), TIME_FORMAT_1.format(to.getTimestamp()), TIME_FORMAT_2.format(to.getTimestamp()), to.getIP(),
						to.getPort(), to.getReference(), to.getCount(), cl_ip, cl_port, cl_ua, cl_tz, cl_gps, cl_uid, cl_dev, this.name_instance }));
			}
			catch (Exception ex)
			{
				// A failed insert is only logged, so the text entry still completes.
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}
	}

	/**
	 * Returns true only when the helper reports a successful send. Filtered URIs are never sent
	 * and return false, so the caller stores them through the database path.
	 */
	private final boolean logRemote(TransformLogObject to) throws Exception
	{
		boolean isNoLog = false;
		boolean isSuccess = false;

		if (to.getURI().startsWith("/DB2/Get") && to.getURI().endsWith("LogService"))
			isNoLog = true;
		else if (to.getURI().startsWith("/eventsproc.nio"))
			isNoLog = true;
		else if (to.getURI().startsWith("/favicon.ico"))
			isNoLog = true;
		else if (to.getURI().startsWith("/parse.nio"))
			isNoLog = true;

		if (!isNoLog)
		{
			// The instance name is set before serialization so that it travels with the object.
			to.setInstanceName(this.name_instance);

			// The message is the LOGD_MESSAGE prefix followed by the serialized object. The 1 MiB
			// is only an initial capacity, and the buffer grows for larger objects.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1048576);
			baos.write(ApostleConstants.LOGD_MESSAGE);
			baos.write(SerializeTools.getBytes(to));
			byte[] bRemote = baos.toByteArray();
			baos.close();
			baos = null;
			if (this.isRequest)
			{
				// A helper created here is used without calling initialize, unlike the ones built
				// in run.
				if (this.remoteLogger_req == null)
					this.remoteLogger_req = new RemoteLogHelper(ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_TRANSFORM_REQUEST_LOCAL_PORT, false);
				isSuccess = this.remoteLogger_req.sendMessage(bRemote);
			}
			else
			{
				if (this.remoteLogger_rsp == null)
					this.remoteLogger_rsp = new RemoteLogHelper(ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_TRANSFORM_RESPONSE_LOCAL_PORT, false);
				isSuccess = this.remoteLogger_rsp.sendMessage(bRemote);
			}
		}

		return isSuccess;
	}

	/**
	 * The fresh ParsedLogObject is used as it is only for SQL, COMPOSITE and unknown subtypes.
	 * Parser subtypes replace it with the result of parseHashMap.
	 */
	private final void logToDatabase(TransformLogObject to) throws Exception
	{
		ParsedLogObject logobj = new ParsedLogObject();

		if (!to.isResponse())
			this.logRequest(logobj, to);
		else
			this.logResponse(logobj, to);
	}

	/**
	 * Dispatches on the object's own subtype, not the service's subtype field. MBASE and ABCS
	 * therefore need that same parser to have been built by createParser.
	 */
	private final void logRequest(ParsedLogObject logobj, TransformLogObject to) throws Exception
	{
		TransformationLogWrapper logwrap = null;

		if (to.getSubType().equalsIgnoreCase("MBASE"))
		{
			logwrap = this.mbaseparser.getRequest(to.getInputHashMap(), to.getMessageMapName(), true, true, false);

			logobj = this.parseHashMap(logwrap);

			logobj.ws_name = to.getName();

			logobj.host_sid = logwrap.getHashMap().get(this.mbaseparser.getTransactionSourceNode());
			logobj.host_did = logwrap.getHashMap().get(this.mbaseparser.getTransactionDestinationNode());
			logobj.host_txcd = logwrap.getHashMap().get(this.mbaseparser.getTransactionCodeDefaultNode());
			// parseHashMap fills host_txcda from a field marked TRCD. Only when that is null is
			// the parser's alternative transaction code node used.
			if (logobj.host_txcda == null)
				logobj.host_txcda = logwrap.getHashMap().get(this.mbaseparser.getTransactionCodeDefaultAlternativeNode());
		}
		else if (to.getSubType().equalsIgnoreCase("ABCS"))
		{
			logwrap = this.abcsparser.getRequest(to.getInputHashMap(), to.getMessageMapName(), true, true);

			logobj = this.parseHashMap(logwrap);

			logobj.ws_name = to.getName();

			logobj.host_sid = logwrap.getHashMap().get(this.abcsparser.getTransactionSourceNode());
			logobj.host_did = logwrap.getHashMap().get(this.abcsparser.getTransactionDestinationNode());
			logobj.host_txcd = logwrap.getHashMap().get(this.abcsparser.getTransactionCodeDefaultNode());
			if (logobj.host_txcda == null)
				logobj.host_txcda = logwrap.getHashMap().get(this.abcsparser.getTransactionCodeDefaultAlternativeNode());
		}
		else if (to.getSubType().equalsIgnoreCase("SQL"))
		{
			logobj.ws_name = to.getName();
		}
		else if (to.getSubType().equalsIgnoreCase("COMPOSITE"))
		{
			String host_sid = null;
			;
			String host_did = null;
			;
			String host_txcd = null;
			;

			if (to.getInputHashMap() != null)
			{
				// Each header value is looked up under the short key first, then under the longer
				// key. A value that is still null leaves the ParsedLogObject default in place.
				host_sid = to.getInputHashMap().get("message/header/I13SID");
				if (host_sid == null)
					host_sid = to.getInputHashMap().get("message/header/I13SID_sourceID");

				host_did = to.getInputHashMap().get("message/header/I13DID");
				if (host_did == null)
					host_did = to.getInputHashMap().get("message/header/I13DID_destinationID");

				host_txcd = to.getInputHashMap().get("message/header/I13TRCD");
				if (host_txcd == null)
					host_txcd = to.getInputHashMap().get("message/header/I13TRCD_transactionCode");
			}

			logobj.ws_name = to.getName();

			if (host_sid != null)
				logobj.host_sid = host_sid;
			if (host_did != null)
				logobj.host_did = host_did;
			if (host_txcd != null)
				logobj.host_txcd = host_txcd;
		}

		// Unknown subtypes reach this point with a default ParsedLogObject and a null wrapper, and
		// are still stored.
		this.logRequestToDatabase(to, logobj, logwrap);
	}

	private final void logResponse(ParsedLogObject logobj, TransformLogObject to) throws Exception
	{
		TransformationLogWrapper logwrap = null;

		// Data is chosen in order: input bytes parsed by the parser, then the input hash map, then
		// output data for COMPOSITE only. An object that has none of these produces no row and no
		// event.
		if (to.getInputData() != null)
		{
			if (to.getSubType().equalsIgnoreCase("MBASE"))
			{
				logwrap = this.mbaseparser.getResponse(to.getInputData(), false, to.getMessageMapName(), to.getName(), true, true, false);

				logobj = this.parseHashMap(logwrap);

				logobj.ws_name = to.getName();

				logobj.host_sid = logwrap.getHashMap().get(this.mbaseparser.getTransactionSourceNode());
				logobj.host_did = logwrap.getHashMap().get(this.mbaseparser.getTransactionDestinationNode());
				logobj.host_txcd = logwrap.getHashMap().get(this.mbaseparser.getTransactionCodeDefaultNode());
				if (logobj.host_txcda == null)
					logobj.host_txcda = logwrap.getHashMap().get(this.mbaseparser.getTransactionCodeDefaultAlternativeNode());

				logobj.hostref = logwrap.getHashMap().get(this.mbaseparser.getHostReference());
				logobj.hoststs = logwrap.getHashMap().get(this.mbaseparser.getTransactionStatusNode());
			}
			else if (to.getSubType().equalsIgnoreCase("ABCS"))
			{
				logwrap = this.abcsparser.getResponse(to.getInputData(), false, true, true);

				logobj = this.parseHashMap(logwrap);

				logobj.ws_name = to.getName();

				logobj.host_sid = logwrap.getHashMap().get(this.abcsparser.getTransactionSourceNode());
				logobj.host_did = logwrap.getHashMap().get(this.abcsparser.getTransactionDestinationNode());
				logobj.host_txcd = logwrap.getHashMap().get(this.abcsparser.getTransactionCodeDefaultNode());
				if (logobj.host_txcda == null)
					logobj.host_txcda = logwrap.getHashMap().get(this.abcsparser.getTransactionCodeDefaultAlternativeNode());

				logobj.hostref = logwrap.getHashMap().get(this.abcsparser.getHostReference());
				logobj.hoststs = logwrap.getHashMap().get(this.abcsparser.getTransactionStatusNode());
			}
			else if (to.getSubType().equalsIgnoreCase("SQL"))
			{
				logobj.ws_name = to.getName();
			}

			this.logResponseToDatabase(to, logobj, logwrap);
		}
		else if (to.getInputHashMap() != null)
		{

			if (to.getSubType().equalsIgnoreCase("MBASE"))
			{
				// Wraps the hash map the object already holds, together with its format
				// definitions, instead of parsing bytes. parseHashMap can then read the usage
				// markers from the input definition.
				logwrap = new TransformationLogWrapper(to.getInputHashMap(), to.getInputFormatDefinition(), to.getOutputFormatDefinition());

				logobj = this.parseHashMap(logwrap);

				logobj.ws_name = to.getName();

				logobj.host_sid = logwrap.getHashMap().get(this.mbaseparser.getTransactionSourceNode());
				logobj.host_did = logwrap.getHashMap().get(this.mbaseparser.getTransactionDestinationNode());
				logobj.host_txcd = logwrap.getHashMap().get(this.mbaseparser.getTransactionCodeDefaultNode());
				if (logobj.host_txcda == null)
					logobj.host_txcda = logwrap.getHashMap().get(this.mbaseparser.getTransactionCodeDefaultAlternativeNode());

				logobj.hostref = logwrap.getHashMap().get(this.mbaseparser.getHostReference());
				logobj.hoststs = logwrap.getHashMap().get(this.mbaseparser.getTransactionStatusNode());
			}
			else if (to.getSubType().equalsIgnoreCase("ABCS"))
			{
				logwrap = new TransformationLogWrapper(to.getInputHashMap(), to.getInputFormatDefinition(), to.getOutputFormatDefinition());

				logobj = this.parseHashMap(logwrap);

				logobj.ws_name = to.getName();

				logobj.host_sid = logwrap.getHashMap().get(this.abcsparser.getTransactionSourceNode());
				logobj.host_did = logwrap.getHashMap().get(this.abcsparser.getTransactionDestinationNode());
				logobj.host_txcd = logwrap.getHashMap().get(this.abcsparser.getTransactionCodeDefaultNode());
				if (logobj.host_txcda == null)
					logobj.host_txcda = logwrap.getHashMap().get(this.abcsparser.getTransactionCodeDefaultAlternativeNode());

				logobj.hostref = logwrap.getHashMap().get(this.abcsparser.getHostReference());
				logobj.hoststs = logwrap.getHashMap().get(this.abcsparser.getTransactionStatusNode());
			}
			else if (to.getSubType().equalsIgnoreCase("SQL"))
			{
				logobj.ws_name = to.getName();
			}

			this.logResponseToDatabase(to, logobj, logwrap);
		}
		else if (to.getOutputData() != null && to.getSubType().equalsIgnoreCase("COMPOSITE"))
		{
			String host_sid = null;
			;
			String host_did = null;
			;
			String host_txcd = null;
			;
			String hostref = null;
			;
			String hoststs = null;
			;

			if (to.getOutputHashMap() != null)
			{
				host_sid = to.getOutputHashMap().get("message/header/I13SID");
				if (host_sid == null)
					host_sid = to.getOutputHashMap().get("message/header/I13SID_sourceID");

				host_did = to.getOutputHashMap().get("message/header/I13DID");
				if (host_did == null)
					host_did = to.getOutputHashMap().get("message/header/I13DID_destinationID");

				host_txcd = to.getOutputHashMap().get("message/header/I13TRCD");
				if (host_txcd == null)
					host_txcd = to.getOutputHashMap().get("message/header/I13TRCD_transactionCode");

				// The host reference and status use the same pairing of short key then longer key
				// as the other header fields.
				hostref = to.getOutputHashMap().get("message/header/I13RRNO");
				if (hostref == null)
					hostref = to.getOutputHashMap().get("message/header/I13RRNO_serverReference");

				hoststs = to.getOutputHashMap().get("message/header/I13MSTA");
				if (hoststs == null)
					hoststs = to.getOutputHashMap().get("message/header/I13MSTA_messageStatus");
			}

			logobj.ws_name = to.getName();

			if (host_sid != null)
				logobj.host_sid = host_sid;
			if (host_did != null)
				logobj.host_did = host_did;
			if (host_txcd != null)
				logobj.host_txcd = host_txcd;

			if (hostref != null)
				logobj.hostref = hostref;
			if (hoststs != null)
				logobj.hoststs = hoststs;

			// No wrapper exists for this branch, so the event message receives null.
			this.logResponseToDatabase(to, logobj, null);
		}
	}

	/**
	 * Encrypts both payloads, chooses the transaction code, filters by URI, enqueues the request
	 * row, and then emits the event. The URI filter applies to the row only.
	 */
	private final void logRequestToDatabase(TransformLogObject to, ParsedLogObject lo, TransformationLogWrapper logwrap) throws Exception
	{
		// Both payloads are encrypted before the URI check, and a null payload stays null.
		byte[] raw_in = this.getEncrypted(to.getInputData());
		byte[] raw_ou = this.getEncrypted(to.getOutputData());

		boolean isNoLog = false;
		String txcd = lo.host_txcd;

		// Uses the alternative code only when the main one is null or blank and the alternative is
		// not blank. For example, host_txcd " " and host_txcda "1234" give txcd "1234".
		if ((txcd == null) || ((txcd != null) && (txcd.trim().length() == 0)))
			if ((lo.host_txcda != null) && (lo.host_txcda.trim().length() > 0))
				txcd = lo.host_txcda;

		// The same four URI rules appear in logRemote and logResponseToDatabase.
		if (to.getURI().startsWith("/DB2/Get") && to.getURI().endsWith("LogService"))
			isNoLog = true;
		else if (to.getURI().startsWith("/eventsproc.nio"))
			isNoLog = true;
		else if (to.getURI().startsWith("/favicon.ico"))
			isNoLog = true;
		else if (to.getURI().startsWith("/parse.nio"))
			isNoLog = true;

		if (!isNoLog)
		{
			if (this.ou != null)
			{
				// The two byte values go in input-then-output order.
				ArrayList<byte[]> abvals = new ArrayList<byte[]>();
				abvals.add(raw_in == null ? null : raw_in);
				abvals.add(raw_ou == null ? null : raw_ou);

				// "S" marks a request row, where responses use "R". When ws_name is blank, the
				// message map name is stored in its place.
				this.ou.enqueue(SQLHelper.getSQLInsertStatement(this.isdb2, true, true, this.dbname, this.tableidreq, this.afdsreq, abvals, new String[]
				{ DATE_FORMAT_1.format(to.getTimestamp()), TIME_FORMAT_1.format(to.getTimestamp()), TIME_FORMAT_2.format(to.getTimestamp()), this.getIPAddress(to),
						to.getPort(), to.getReference(), to.getCount(), to.getNode(), "S", to.getSubType(), to.getMessageMapName(),
						lo.ws_name != null && lo.ws_name.trim().length() > 0 ? lo.ws_name : to.getMessageMapName(), to.getWebServiceType(), lo.host_sid,
						lo.host_did, txcd, lo.trx_tlr, lo.trx_cif, lo.trx_act, lo.trx_amt1, lo.trx_amt2, lo.trx_amt3, lo.trx_cur1, lo.trx_cur2, lo.trx_cur3,
						lo.trx_ref1, lo.trx_ref2, lo.trx_ref3, lo.src_amt1, lo.src_amt2, lo.src_amt3, lo.src_cur1, lo.src_cur2, lo.src_cur3, lo.src_ref1,
						lo.src_ref2, lo.src_ref3, this.name_instance, "*IRIS*BYTE*", "*IRIS*BYTE*" }));
			}
		}

		boolean isNotEvents = false;
		String requestedWith = to.getRequestedWith();
		// The event is skipped only when the requested-with value starts with "IrisEvents",
		// case-sensitive. A null value still produces an event.
		if (requestedWith != null)
			if (requestedWith.startsWith("IrisEvents"))
				isNotEvents = true;

		if (!isNotEvents)
		{
			if (this.q_events != null)
			{
				BeanEventsParsedLog bo = new BeanEventsParsedLog();
				bo.setServiceName(lo.ws_name);
				bo.setHostSourceID(lo.host_sid);
				bo.setHostDestinationID(lo.host_did);
				bo.setHostTransactionCode(lo.host_txcd);
				// The event carries the raw main and alternative transaction codes separately, not
				// the merged txcd stored in the row.
				bo.setParsedHostTransactionCode(lo.host_txcda);
				bo.setHostReference(lo.hostref);
				bo.setHostStatus(lo.hoststs);
				bo.setApplicationReference(lo.applref);
				bo.setTellerID(lo.trx_tlr);
				bo.setCIF(lo.trx_cif);
				bo.setAccount(lo.trx_act);
				bo.setAmount1(lo.trx_amt1);
				bo.setAmount2(lo.trx_amt2);
				bo.setAmount3(lo.trx_amt3);
				bo.setCurrency1(lo.trx_cur1);
				bo.setCurrency2(lo.trx_cur2);
				bo.setCurrency3(lo.trx_cur3);
				bo.setReference1(lo.trx_ref1);
				bo.setReference2(lo.trx_ref2);
				bo.setReference3(lo.trx_ref3);
				bo.setSourceAmount1(lo.src_amt1);
				bo.setSourceAmount2(lo.src_amt2);
				bo.setSourceAmount3(lo.src_amt3);
				bo.setSourceCurrency1(lo.src_cur1);
				bo.setSourceCurrency2(lo.src_cur2);
				bo.setSourceCurrency3(lo.src_cur3);
				bo.setSourceReference1(lo.src_ref1);
				bo.setSourceReference2(lo.src_ref2);
				bo.setSourceReference3(lo.src_ref3);

				this.q_events.enqueue(new BeanEventMessage(bo, to, logwrap));
			}
		}

	}

	/**
	 * Follows the same steps as logRequestToDatabase, but writes to the response table. The row
	 * also records timeout and completion and adds host reference, host status and application
	 * reference.
	 */
	private final void logResponseToDatabase(TransformLogObject to, ParsedLogObject lo, TransformationLogWrapper logwrap) throws Exception
	{
		byte[] raw_in = this.getEncrypted(to.getInputData());
		byte[] raw_ou = this.getEncrypted(to.getOutputData());

		boolean isNoLog = false;
		// Applies the same blank main-code fallback to the alternative code as the request path.
		String txcd = lo.host_txcd;

		if ((txcd == null) || ((txcd != null) && (txcd.trim().length() == 0)))
			if ((lo.host_txcda != null) && (lo.host_txcda.trim().length() > 0))
				txcd = lo.host_txcda;

		if (to.getURI().startsWith("/DB2/Get") && to.getURI().endsWith("LogService"))
			isNoLog = true;
		else if (to.getURI().startsWith("/eventsproc.nio"))
			isNoLog = true;
		else if (to.getURI().startsWith("/favicon.ico"))
			isNoLog = true;
		else if (to.getURI().startsWith("/parse.nio"))
			isNoLog = true;

		if (!isNoLog)
		{
			if (this.ou != null)
			{
				ArrayList<byte[]> abvals = new ArrayList<byte[]>();
				abvals.add(raw_in == null ? null : raw_in);
				abvals.add(raw_ou == null ? null : raw_ou);

				// The timeout flag is stored as "Y" or "N". The completion flag and host status
				// follow. Unlike the request row, there is no service-name column.
				this.ou.enqueue(SQLHelper.getSQLInsertStatement(this.isdb2, true, true, this.dbname, this.tableidrsp, this.afdsrsp, abvals, new String[]
				{ DATE_FORMAT_1.format(to.getTimestamp()), TIME_FORMAT_1.format(to.getTimestamp()), TIME_FORMAT_2.format(to.getTimestamp()), this.getIPAddress(to),
						to.getPort(), to.getReference(), to.getCount(), to.getNode(), "R", to.getSubType(), to.getMessageMapName(),
						to.isTimeout() ? "Y" : "N", to.getCompletionFlag(), lo.host_sid, lo.host_did, txcd, lo.hostref, lo.hoststs, lo.applref, lo.trx_tlr,
						lo.trx_cif, lo.trx_act, lo.trx_amt1, lo.trx_amt2, lo.trx_amt3, lo.trx_cur1, lo.trx_cur2, lo.trx_cur3, lo.trx_ref1, lo.trx_ref2, lo.trx_ref3,
						lo.src_amt1, lo.src_amt2, lo.src_amt3, lo.src_cur1, lo.src_cur2, lo.src_cur3, lo.src_ref1, lo.src_ref2, lo.src_ref3, this.name_instance,
						"*IRIS*BYTE*", "*IRIS*BYTE*" }));
			}
		}

		boolean isNotEvents = false;
		String requestedWith = to.getRequestedWith();
		// As for requests, a requested-with value starting with "IrisEvents" suppresses the event.
		if (requestedWith != null)
			if (requestedWith.startsWith("IrisEvents"))
				isNotEvents = true;

		if (!isNotEvents)
		{
			if (this.q_events != null)
			{
				BeanEventsParsedLog bo = new BeanEventsParsedLog();
				bo.setServiceName(lo.ws_name);
				bo.setHostSourceID(lo.host_sid);
				bo.setHostDestinationID(lo.host_did);
				bo.setHostTransactionCode(lo.host_txcd);
				bo.setParsedHostTransactionCode(lo.host_txcda);
				bo.setHostReference(lo.hostref);
				bo.setHostStatus(lo.hoststs);
				bo.setApplicationReference(lo.applref);
				bo.setTellerID(lo.trx_tlr);
				bo.setCIF(lo.trx_cif);
				bo.setAccount(lo.trx_act);
				bo.setAmount1(lo.trx_amt1);
				bo.setAmount2(lo.trx_amt2);
				bo.setAmount3(lo.trx_amt3);
				bo.setCurrency1(lo.trx_cur1);
				bo.setCurrency2(lo.trx_cur2);
				bo.setCurrency3(lo.trx_cur3);
				bo.setReference1(lo.trx_ref1);
				bo.setReference2(lo.trx_ref2);
				bo.setReference3(lo.trx_ref3);
				bo.setSourceAmount1(lo.src_amt1);
				bo.setSourceAmount2(lo.src_amt2);
				bo.setSourceAmount3(lo.src_amt3);
				bo.setSourceCurrency1(lo.src_cur1);
				bo.setSourceCurrency2(lo.src_cur2);
				bo.setSourceCurrency3(lo.src_cur3);
				bo.setSourceReference1(lo.src_ref1);
				bo.setSourceReference2(lo.src_ref2);
				bo.setSourceReference3(lo.src_ref3);

				this.q_events.enqueue(new BeanEventMessage(bo, to, logwrap));
			}
		}

	}

	/**
	 * Walks every field of every message in the input definition and fills result slots from
	 * fields whose usage marker is set. Each slot keeps the first non-empty value. AMOUNT,
	 * CURRENCY and REFERENCE fields fill up to three slots in order, and the matching src_ field
	 * records which field id supplied each value. The length() calls require every slot of a new
	 * ParsedLogObject to start non-null.
	 */
	private final ParsedLogObject parseHashMap(TransformationLogWrapper logwrap)
	{
		ParsedLogObject logobj = new ParsedLogObject();

		if (logwrap.getInputDefinition() != null)
		{
			String key;

			ArrayList<MessageDefinition> amds = logwrap.getInputDefinition().getMessageDefinitions();
			for (MessageDefinition md : amds)
			{
				ArrayList<FieldDefinition> afds = md.getFields();
				for (FieldDefinition fd : afds)
				{
					String usage = fd.getUsage();
					if (usage != null && usage.length() != 0)
					{
						// Values in the wrapper map are keyed as message id, slash, field id.
						key = md.getId() + "/" + fd.getId();

						if (usage.equalsIgnoreCase("TRCD") && logobj.host_txcda.length() == 0)
							logobj.host_txcda = this.getValue(logwrap, key, fd, false);
						else if (usage.equalsIgnoreCase("TELLERID") && logobj.trx_tlr.length() == 0)
							logobj.trx_tlr = this.getValue(logwrap, key, fd, false);
						else if (usage.equalsIgnoreCase("CIF") && logobj.trx_cif.length() == 0)
							logobj.trx_cif = this.getValue(logwrap, key, fd, false);
						else if (usage.equalsIgnoreCase("ACCOUNT") && logobj.trx_act.length() == 0)
							logobj.trx_act = this.getValue(logwrap, key, fd, false);
						else if (usage.equalsIgnoreCase("AMOUNT") && logobj.trx_amt1.length() == 0)
						{
							// Because getValue turns "0" and missing values into empty strings, a
							// zero amount leaves slot 1 empty. For example, amounts "0" then "250"
							// both try slot 1, and "250" ends up in trx_amt1.
							logobj.trx_amt1 = this.getValue(logwrap, key, fd, true);
							if (logobj.trx_amt1.length() > 0)
								logobj.src_amt1 = fd.getId();
						}
						else if (usage.equalsIgnoreCase("AMOUNT") && logobj.trx_amt2.length() == 0)
						{
							logobj.trx_amt2 = this.getValue(logwrap, key, fd, true);
							if (logobj.trx_amt2.length() > 0)
								logobj.src_amt2 = fd.getId();
						}
						else if (usage.equalsIgnoreCase("AMOUNT") && logobj.trx_amt3.length() == 0)
						{
							logobj.trx_amt3 = this.getValue(logwrap, key, fd, true);
							if (logobj.trx_amt3.length() > 0)
								logobj.src_amt3 = fd.getId();
						}
						else if (usage.equalsIgnoreCase("CURRENCY") && logobj.trx_cur1.length() == 0)
						{
							logobj.trx_cur1 = this.getValue(logwrap, key, fd, false);
							if (logobj.trx_cur1.length() > 0)
								logobj.src_cur1 = fd.getId();
						}
						else if (usage.equalsIgnoreCase("CURRENCY") && logobj.trx_cur2.length() == 0)
						{
							logobj.trx_cur2 = this.getValue(logwrap, key, fd, false);
							if (logobj.trx_cur2.length() > 0)
								logobj.src_cur2 = fd.getId();
						}
						else if (usage.equalsIgnoreCase("CURRENCY") && logobj.trx_cur3.length() == 0)
						{
							logobj.trx_cur3 = this.getValue(logwrap, key, fd, false);
							if (logobj.trx_cur3.length() > 0)
								logobj.src_cur3 = fd.getId();
						}
						else if (usage.equalsIgnoreCase("REFERENCE") && logobj.trx_ref1.length() == 0)
						{
							logobj.trx_ref1 = this.getValue(logwrap, key, fd, false);
							if (logobj.trx_ref1.length() > 0)
								logobj.src_ref1 = fd.getId();
						}
						else if (usage.equalsIgnoreCase("REFERENCE") && logobj.trx_ref2.length() == 0)
						{
							logobj.trx_ref2 = this.getValue(logwrap, key, fd, false);
							if (logobj.trx_ref2.length() > 0)
								logobj.src_ref2 = fd.getId();
						}
						else if (usage.equalsIgnoreCase("REFERENCE") && logobj.trx_ref3.length() == 0)
						{
							logobj.trx_ref3 = this.getValue(logwrap, key, fd, false);
							if (logobj.trx_ref3.length() > 0)
								logobj.src_ref3 = fd.getId();
						}
					}
				}
			}
		}
		else
		{
			// Without an input definition, the object is returned untouched, so only header fields
			// set by the caller reach the row.
			EventLogger.warn("Format definition not found.");
		}

		return logobj;
	}

	/**
	 * Returns the trimmed value for a field, or an empty string when the key is missing. For type
	 * codes below 21, "0" also becomes empty. Amounts with decimals and no dot get an implied
	 * decimal point, and type code 23 maps "true" in any case to "Y" and anything else to "N".
	 */
	private final String getValue(TransformationLogWrapper logwrap, String key, FieldDefinition fd, boolean isAmount)
	{
		String val = logwrap.getHashMap().get(key);

		if (val != null)
		{
			val = val.trim();

			if (fd.getType() < 21)
			{
				if (val.equalsIgnoreCase("0"))
					val = "";
				else if ((isAmount) && (fd.getDecimal() > 0))
				{
					int dotIndex = val.indexOf(".");

					if (dotIndex < 0)
					{
						// With 2 decimals, "12345" becomes "123.45". A value no longer than the
						// decimal count gets a leading dot and is padded by
						// StringTools.ensureSufficientZeros, and a blank value becomes "0.0".
						if (val.length() <= fd.getDecimal())
							if (val.trim().length() > 0)
								val = "." + StringTools.ensureSufficientZeros(fd.getDecimal(), val);
							else
								val = "0.0";
						else
							val = val.substring(0, val.length() - fd.getDecimal()) + "." + val.substring(val.length() - fd.getDecimal());
					}
				}
				else if ((isAmount) && (fd.getDecimal() == 0) && (fd.getId().startsWith("TLBF")))
				{
					// Field ids starting with TLBF that have no declared decimals are read as two
					// implied decimals. For example, "7" becomes ".07", "45" becomes ".45" and
					// "12345" becomes "123.45".
					if (val.length() <= 2)
						val = "." + (val.length() == 1 ? "0" + val : val);
					else
						val = val.substring(0, val.length() - 2) + "." + val.substring(val.length() - 2);
				}
			}
			else if (fd.getType() == 23)
			{
				if (val.equalsIgnoreCase("true"))
					val = "Y";
				else
					val = "N";
			}
		}
		else
			val = "";

		return val;
	}

	/**
	 * Returns null for null input or for any failure, after logging it. The row then stores null
	 * for that payload rather than dropping the entry.
	 */
	private final byte[] getEncrypted(byte[] data)
	{
		byte[] outData = null;

		try
		{
			if (data != null)
			{
				// NoPadding cipher: zero-pad input up to the next 16-byte block
				if ((data.length & 15) != 0)
				{
					// Rounds up to the next multiple of 16. For example, length 20 gives (20 | 15)
					// + 1 = 32, and 33 gives 48. The new array's extra bytes stay zero.
					int data_length = (data.length | 15) + 1;

					byte[] b = new byte[data_length];

					System.arraycopy(data, 0, b, 0, data.length);

					outData = this.getEncryptedData(b);
				}
				else
				{
					outData = this.getEncryptedData(data);
				}
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		return outData;
	}

	/**
	 * The key bytes come from StringTools.toByteArray and the IV from the hex string via
	 * StringTools.packHex. Failures are rethrown so that run can log them and choose the remote
	 * fallback.
	 */
	private final void initCipher(String key, String cipher, String iv, String mode) throws Exception
	{
		SecretKey bsecretKey = new SecretKeySpec(StringTools.toByteArray(key), cipher);

		try
		{
			this.encryptCipher = Cipher.getInstance(mode);

			this.encryptCipher.init(Cipher.ENCRYPT_MODE, bsecretKey, new IvParameterSpec(StringTools.packHex(iv)));

		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			// Drops the local reference to the key spec once the cipher holds it.
			bsecretKey = null;
		}
	}

	/**
	 * Streams the data through CipherInputStream in 1024-byte reads and collects the output. A
	 * read of 0 keeps the loop going, and only -1 ends it.
	 */
	private final byte[] getEncryptedData(byte[] data) throws Exception
	{
		byte[] buf, outputData = null;

		ByteArrayInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		CipherInputStream cipherInputStream = null;

		try
		{
			inputStream = new ByteArrayInputStream(data);
			outputStream = new ByteArrayOutputStream();
			cipherInputStream = new CipherInputStream(inputStream, this.encryptCipher);

			buf = new byte[1024];
			int bytesRead;
			while ((bytesRead = cipherInputStream.read(buf)) >= 0)
			{
				outputStream.write(buf, 0, bytesRead);
			}
		}
		catch (Exception ex)
		{
			// The exception propagates after the finally block, and getEncrypted logs it.
			throw ex;
		}
		finally
		{
			if (cipherInputStream != null)
			{
				try
				{
					cipherInputStream.close();
					cipherInputStream = null;
				}
				catch (Exception ex1)
				{
				}
			}

			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception ex1)
				{
				}
				inputStream = null;
			}

			if (outputStream != null)
			{
				try
				{
					// The result is taken from the buffer here, after the cipher stream has been
					// closed.
					outputData = outputStream.toByteArray();
					outputStream.close();
				}
				catch (Exception ex1)
				{
				}
				outputStream = null;
			}
		}

		buf = null;

		return outputData;
	}

	private final void finishCipher()
	{
		this.encryptCipher = null;
	}

	/**
	 * Builds only the parser named by subtype, so the other three stay null. The MBASE, GE and
	 * AAMS parsers take the default app code and the full property set, and the GE and AAMS
	 * parsers also take AppReference. The ABCS parser takes a shorter list.
	 */
	private final void createParser() throws Exception
	{
		if (this.subtype != null && this.subtype.equalsIgnoreCase("MBASE"))
			this.mbaseparser = new SLMBASEParser(this.phoenixpath, this.dftAppCode, this.forbidalias, hprops.get("RootNode"), hprops.get("HeaderNode"),
					hprops.get("BodyNode"), hprops.get("BodySubNode"), hprops.get("SourceID"), hprops.get("DestinationID"), hprops.get("MsgStatus"),
					hprops.get("AppOccurs"), hprops.get("AppTrcd"), hprops.get("AppMore"), hprops.get("AppKey"), hprops.get("AppUser"), hprops.get("AppMethod"),
					hprops.get("AppSoftLockKey"), hprops.get("AppResponse"), hprops.get("HostReference"), hprops.get("Codepage"), hprops.get("CustomCode"));
		else if (this.subtype != null && this.subtype.equalsIgnoreCase("GE"))
			this.geparser = new SLGEParser(this.phoenixpath, this.dftAppCode, this.forbidalias, hprops.get("RootNode"), hprops.get("HeaderNode"),
					hprops.get("BodyNode"), hprops.get("BodySubNode"), hprops.get("SourceID"), hprops.get("DestinationID"), hprops.get("MsgStatus"),
					hprops.get("AppOccurs"), hprops.get("AppTrcd"), hprops.get("AppMore"), hprops.get("AppKey"), hprops.get("AppUser"), hprops.get("AppMethod"),
					hprops.get("AppSoftLockKey"), hprops.get("AppResponse"), hprops.get("AppReference"), hprops.get("HostReference"), hprops.get("Codepage"),
					hprops.get("CustomCode"));
		else if (this.subtype != null && this.subtype.equalsIgnoreCase("AAMS"))
			this.aamsparser = new SLAAMSParser(this.phoenixpath, this.dftAppCode, this.forbidalias, hprops.get("RootNode"), hprops.get("HeaderNode"),
					hprops.get("BodyNode"), hprops.get("BodySubNode"), hprops.get("SourceID"), hprops.get("DestinationID"), hprops.get("MsgStatus"),
					hprops.get("AppOccurs"), hprops.get("AppTrcd"), hprops.get("AppMore"), hprops.get("AppKey"), hprops.get("AppUser"), hprops.get("AppMethod"),
					hprops.get("AppSoftLockKey"), hprops.get("AppResponse"), hprops.get("AppReference"), hprops.get("HostReference"), hprops.get("Codepage"),
					hprops.get("CustomCode"));
		else if (this.subtype != null && this.subtype.equalsIgnoreCase("ABCS"))
			this.abcsparser = new SLABCSParser(this.phoenixpath, this.forbidalias, hprops.get("RootNode"), hprops.get("HeaderNode"), hprops.get("BodyNode"),
					hprops.get("SourceID"), hprops.get("DestinationID"), hprops.get("MsgStatus"), hprops.get("AppTrcd"), hprops.get("HostReference"),
					hprops.get("Codepage"));

	}

	/**
	 * Prefers the forwarded address when it is non-blank, otherwise the direct IP. A forwarded
	 * value is stored whole, without splitting it on commas.
	 */
	private final String getIPAddress(TransformLogObject to)
	{
		String ip = to.getForwarded();
		if (ip == null)
			ip = to.getIP();
		else if (ip != null && ip.trim().length() == 0)
			ip = to.getIP();

		return ip;
	}

}
