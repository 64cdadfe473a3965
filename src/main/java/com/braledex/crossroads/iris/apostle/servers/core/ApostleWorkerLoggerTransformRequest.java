/*
 * Runs as one worker thread on a network connection and turns each transform log request into a
 * queued SQL insert and, usually, an event message. run reads messages until isEnd is set or the
 * socket closes, and passes each LOGD-prefixed message to logSQL. logSQL deserializes the request
 * and fills a ParsedLogObject, using this worker's cloned parser when the subtype is MBASE or
 * ABCS. logRequestToDatabase then encrypts the input and output payloads with the cipher set up in
 * run, enqueues the insert and calls enqueueEvents. The cipher is created before the loop and
 * dropped after it, so the encryption helpers work only while the loop runs.
 */
package com.braledex.crossroads.iris.apostle.servers.core;

import com.braledex.crossroads.iris.apostle.foundation.ApostleConstants;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.foundation.beans.BeanEventMessage;
import com.braledex.crossroads.iris.foundation.beans.BeanEventsParsedLog;
import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.servers.logger.ParsedLogObject;
import com.braledex.crossroads.iris.servers.logger.SerializedSQLLogObject;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.sockets.Network;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.core.TransformationLogWrapper;
import com.braledex.fenghuang.proprietary.SLABCSParser;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApostleWorkerLoggerTransformRequest extends ThreadChild {
	/**
	 * Connection this worker reads from; run closes it and sets it to null when the loop ends.
	 */
	private Network nw;	
	private SerializedSQLLogObjectQueueImpl q_sql_logger;
	private EventQueueImpl q_events;
	private boolean isdb2;
	private String dbname;
	private String tableid;
	private ArrayList<FieldDefinition> afds;
	/**
	 * Parsers keyed as engine name, SOAP or REST (or the raw web service type), and subtype,
	 * joined by "|", for example "E1|SOAP|MBASE".
	 */
	private HashMap<String, ProprietaryInterface> hparsers;
	/**
	 * Set by initCipher at the start of run and cleared by finishCipher after the loop; every
	 * payload encrypted by this worker uses it.
	 */
	private Cipher encryptCipher;
	private SimpleDateFormat DATE_FORMAT_1 = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat TIME_FORMAT_1 = new SimpleDateFormat("HHmmss");
	/**
	 * Formats only the milliseconds of the timestamp, so 7 ms becomes "007".
	 */
	private SimpleDateFormat TIME_FORMAT_2 = new SimpleDateFormat("SSS");

	public ApostleWorkerLoggerTransformRequest
	(ThreadParentImpl ti, String name, String pi, Network nw,
			SerializedSQLLogObjectQueueImpl q_sql_logger, 
			EventQueueImpl q_events, 
			boolean isdb2, String dbname, String tableid, 
			ArrayList<FieldDefinition> afds, 
			HashMap<String, ProprietaryInterface> hparsers) throws Exception {
		super(ti, name, pi);
		this.nw = nw;
		this.q_sql_logger = q_sql_logger;
		this.q_events = q_events;
		this.isdb2 = isdb2;
		this.dbname = dbname; 
		this.tableid = tableid;
		this.afds = afds;
		// each worker gets its own copies of the parsers
		this.hparsers = new HashMap<String, ProprietaryInterface>();
		// Each entry is cloned through ProprietaryInterface.clone, so this worker never calls
		// getRequest on a parser object it shares with the map it was given; a null value in that
		// map makes clone throw here.
		Iterator<String> ikeys = hparsers.keySet().iterator();
		while (ikeys.hasNext()) {
			String k = ikeys.next();
			this.hparsers.put(k, hparsers.get(k).clone());
		}
	}

	@Override
	public void run() {
		try {
			// A failure to raise the priority is only logged, and the worker still starts.
			setPriority(Thread.MAX_PRIORITY - 1);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + this.getFullName() + ".");
		try {
			// If cipher setup fails, the exception is only logged and the read loop still runs
			// with encryptCipher left unset.
			initCipher("CHANGE_ME_KEY_16", "AES", "00000000000000000000000000000000", "AES/CBC/NoPadding");
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		try {			
			while (!this.isEnd) {
				// A null or empty result just repeats the loop, so isEnd is checked again after
				// each read.
				byte[] b = nw.doInput(5000);
				if (b != null && b.length > 0) {
					//transform requests always begin with LOGD
					if (isEqual(b, ApostleConstants.LOGD_MESSAGE, ApostleConstants.LOGD_MESSAGE.length)) {
						logSQL(b);
					}
				}
			}
		} catch (SocketException ext) {
			//connection was closed
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		} finally {
			try {
				nw.close();
			} catch (Exception exc) {}
			// Runs after the connection is closed, on every exit path from the loop.
			nw = null;
		}

		// Both steps run after the finally block, so the parent is shut down whether the loop
		// ended normally, on a socket close, or on another exception.
		finishCipher();
		shutdownParent();
	}

	/**
	 * Compares only the first len bytes and returns false when either array is shorter than len.
	 * For example, a 3-byte message checked against a 4-byte prefix is false rather than an
	 * out-of-range copy.
	 */
	private final boolean isEqual(byte[] data, byte[] prefix, int len) {
		if (data.length < len) {
			return false;
		} else if (prefix.length < len) {
			return false;
		} else {		
			return Arrays.equals(Arrays.copyOfRange(data, 0, len), Arrays.copyOfRange(prefix, 0, len));
		}
	}

	private final void logSQL(byte[] bdata) {
		// Strips the prefix, so the rest of the message must be a serialized TransformLogObject; a
		// failed cast or deserialization is logged and the message is dropped without a database
		// row.
		byte[] bobj = new byte[bdata.length - ApostleConstants.LOGD_MESSAGE.length];
		System.arraycopy(bdata, ApostleConstants.LOGD_MESSAGE.length, bobj, 0, bobj.length);
		try {
			TransformLogObject to = (TransformLogObject) SerializeTools.getObject(bobj);

			ParsedLogObject logobj = new ParsedLogObject();
			TransformationLogWrapper logwrap = null;

			if (to.getSubType().equalsIgnoreCase("MBASE")) {
				SLMBASEParser parser = null;
				String name = to.getEngineName();
				String type = to.getWebServiceType();
				// Only "S" and "R" are mapped, in any case; any other type goes into the parser
				// key unchanged.
				if (type.equalsIgnoreCase("S")) {
					type = "SOAP";
				} else if (type.equalsIgnoreCase("R")) {
					type = "REST";
				}
				// The subtype is compared ignoring case but goes into the key exactly as received,
				// so the lookup is case-sensitive. Engine "E1", type "r", subtype "MBASE" gives
				// "E1|REST|MBASE".
				String key = name + "|" + type + "|" + to.getSubType();
				ProprietaryInterface pi = hparsers.get(key);
				if (pi != null) {
					parser = (SLMBASEParser) pi;
				}
				// With no matching parser, logobj keeps its defaults and logwrap stays null, yet
				// the request is still written and its event still queued.
				if (parser != null) {
					logwrap = parser.getRequest(to.getInputHashMap(), to.getMessageMapName(), true, true, false);
					logobj = parseHashMap(logwrap);
					logobj.ws_name = to.getName();
					logobj.host_sid = logwrap.getHashMap().get(parser.getTransactionSourceNode());
					logobj.host_did = logwrap.getHashMap().get(parser.getTransactionDestinationNode());
					logobj.host_txcd = logwrap.getHashMap().get(parser.getTransactionCodeDefaultNode());
					// Only applies when nothing earlier left a code in host_txcda; then the
					// parser's alternative transaction code node is read from the parsed map.
					if (logobj.host_txcda == null) {
						logobj.host_txcda = logwrap.getHashMap().get(parser.getTransactionCodeDefaultAlternativeNode());
					}
				}
			} else if (to.getSubType().equalsIgnoreCase("ABCS")) {
				SLABCSParser parser = null;
				String name = to.getEngineName();
				String type = to.getWebServiceType();
				if (type.equalsIgnoreCase("S")) {
					type = "SOAP";
				} else if (type.equalsIgnoreCase("R")) {
					type = "REST";
				}
				// Built the same way as the MBASE key, and just as case-sensitive.
				String key = name + "|" + type + "|" + to.getSubType();
				ProprietaryInterface pi = hparsers.get(key);
				if (pi != null) {
					parser = (SLABCSParser) pi;
				}
				if (parser != null) {
					logwrap = parser.getRequest(to.getInputHashMap(), to.getMessageMapName(), true, true);
					logobj = parseHashMap(logwrap);
					logobj.ws_name = to.getName();
					logobj.host_sid = logwrap.getHashMap().get(parser.getTransactionSourceNode());
					logobj.host_did = logwrap.getHashMap().get(parser.getTransactionDestinationNode());
					logobj.host_txcd = logwrap.getHashMap().get(parser.getTransactionCodeDefaultNode());
					if (logobj.host_txcda == null) {
						logobj.host_txcda = logwrap.getHashMap().get(parser.getTransactionCodeDefaultAlternativeNode());
					}
				}
			} else if (to.getSubType().equalsIgnoreCase("SQL")) {
				logobj.ws_name = to.getName();
			} else if (to.getSubType().equalsIgnoreCase("COMPOSITE")) {
				String host_sid = null;
				String host_did = null;
				String host_txcd = null;
				// Each header value is looked up under its short key first and then under its long
				// key; a value still missing leaves the default in logobj.
				if (to.getInputHashMap() != null) {
					host_sid = to.getInputHashMap().get("message/header/I13SID");
					if (host_sid == null) {
						host_sid = to.getInputHashMap().get("message/header/I13SID_sourceID");
					}
					host_did = to.getInputHashMap().get("message/header/I13DID");
					if (host_did == null) {
						host_did = to.getInputHashMap().get("message/header/I13DID_destinationID");
					}
					host_txcd = to.getInputHashMap().get("message/header/I13TRCD");
					if (host_txcd == null) {
						host_txcd = to.getInputHashMap().get("message/header/I13TRCD_transactionCode");
					}
				}
				logobj.ws_name = to.getName();
				if (host_sid != null) {
					logobj.host_sid = host_sid;
				}
				if (host_did != null) {
					logobj.host_did = host_did;
				}
				if (host_txcd != null) {
					logobj.host_txcd = host_txcd;
				}
			}
			// Reached for every subtype, including ones not matched above, which are stored with
			// default parsed fields.
			logRequestToDatabase(to, logobj, logwrap);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
	}

	private final void logRequestToDatabase(TransformLogObject to, ParsedLogObject logobj, TransformationLogWrapper logwrap) throws Exception {
		byte[] raw_in = getEncrypted(to.getInputData());
		byte[] raw_ou = getEncrypted(to.getOutputData());
		String txcd = logobj.host_txcd;
		// A null or blank host code falls back to host_txcda, but only when that is non-blank. For
		// example, host_txcd "  " and host_txcda "1234" give "1234", while both blank leave the
		// blank original.
		if ((txcd == null) || ((txcd != null) && (txcd.trim().length() == 0))) {
			if ((logobj.host_txcda != null) && (logobj.host_txcda.trim().length() > 0)) {
				txcd = logobj.host_txcda;
			}
		}
		// Holds the encrypted input payload then the output payload; an entry is null when that
		// payload was null or could not be encrypted.
		ArrayList<byte[]> abvals = new ArrayList<byte[]>();
		abvals.add((raw_in == null) ? null : raw_in);
		abvals.add((raw_ou == null) ? null : raw_ou);
		// The string values are positional and are passed to SQLHelper together with afds, so
		// their order must be kept. The service name falls back to the message map name when
		// ws_name is null or blank.
		SerializedSQLLogObject oLog = SQLHelper.getSQLInsertStatement(this.isdb2, true, true, this.dbname, this.tableid, this.afds, abvals, new String[] {DATE_FORMAT_1.format(to.getTimestamp()), 
				TIME_FORMAT_1.format(to.getTimestamp()), 
				TIME_FORMAT_2.format(to.getTimestamp()), 
				to.getIP(), 
				to.getPort(), 
				to.getReference(), 
				to.getCount(), 
				to.getNode(), 
				"S", 
				to.getSubType(), 
				to.getMessageMapName(), 
				(((logobj.ws_name != null) && (logobj.ws_name.trim().length() > 0)) ? logobj.ws_name : to.getMessageMapName()), 
				to.getWebServiceType(), 
				logobj.host_sid, 
				logobj.host_did, 
				txcd, 
				logobj.trx_tlr, 
				logobj.trx_cif, 
				logobj.trx_act, 
				logobj.trx_amt1, 
				logobj.trx_amt2, 
				logobj.trx_amt3, 
				logobj.trx_cur1, 
				logobj.trx_cur2, 
				logobj.trx_cur3, 
				logobj.trx_ref1, 
				logobj.trx_ref2, 
				logobj.trx_ref3, 
				logobj.src_amt1, 
				logobj.src_amt2, 
				logobj.src_amt3, 
				logobj.src_cur1, 
				logobj.src_cur2, 
				logobj.src_cur3, 
				logobj.src_ref1, 
				logobj.src_ref2, 
				logobj.src_ref3, 
				to.getInstanceName(), 
				"*IRIS*BYTE*", 
				"*IRIS*BYTE*"});
		// The row is queued before the event, so a failure while building or queuing the event
		// leaves the row queued, and logSQL only logs the exception.
		this.q_sql_logger.enqueue(oLog);
		enqueueEvents(to, logobj, logwrap);
	}

	/**
	 * Walks every field of every input message definition and fills each slot from the first field
	 * of the matching usage that yields a non-empty value. The three AMOUNT slots fill in order:
	 * if the first AMOUNT field gives "" (for example its value was "0"), amt1 stays empty and the
	 * next AMOUNT field is tried for amt1 again. The src_* fields keep the id of the field that
	 * filled the slot. Without an input definition, a warning is logged and an empty object is
	 * returned.
	 */
	private final ParsedLogObject parseHashMap(TransformationLogWrapper logwrap) {
		ParsedLogObject logobj = new ParsedLogObject();
		if (logwrap.getInputDefinition() != null) {
			ArrayList<MessageDefinition> amds = logwrap.getInputDefinition().getMessageDefinitions();
			Iterator<MessageDefinition> imds = amds.iterator();
			while (imds.hasNext()) {
				MessageDefinition md = imds.next();
				ArrayList<FieldDefinition> afds = md.getFields();				
				Iterator<FieldDefinition> ifds = afds.iterator();
				while (ifds.hasNext()) {
					FieldDefinition fd = ifds.next();
					String usage = fd.getUsage();
					if ((usage == null) || (usage.length() == 0)) {
						continue;
					} else {
						// The parsed map is keyed by message id and field id, for example
						// "HDR/ACCT".
						String key = md.getId() + "/" + fd.getId();
						if (usage.equalsIgnoreCase("TRCD") && (logobj.host_txcda.length() == 0)) {
							logobj.host_txcda = getValue(logwrap, key, fd, false);
						} else if (usage.equalsIgnoreCase("TELLERID") && (logobj.trx_tlr.length() == 0)) {
							logobj.trx_tlr = getValue(logwrap, key, fd, false);
						} else if (usage.equalsIgnoreCase("CIF") && (logobj.trx_cif.length() == 0)) {
							logobj.trx_cif = getValue(logwrap, key, fd, false);
						} else if (usage.equalsIgnoreCase("ACCOUNT") && (logobj.trx_act.length() == 0)) {
							logobj.trx_act = getValue(logwrap, key, fd, false);
						} else if (usage.equalsIgnoreCase("AMOUNT") && (logobj.trx_amt1.length() == 0)) {
							logobj.trx_amt1 = getValue(logwrap, key, fd, true);
							if (logobj.trx_amt1.length() > 0) {
								logobj.src_amt1 = fd.getId();
							}
						} else if (usage.equalsIgnoreCase("AMOUNT") && (logobj.trx_amt2.length() == 0)) {
							logobj.trx_amt2 = getValue(logwrap, key, fd, true);
							if (logobj.trx_amt2.length() > 0) {
								logobj.src_amt2 = fd.getId();
							}
						} else if (usage.equalsIgnoreCase("AMOUNT") && (logobj.trx_amt3.length() == 0)) {
							logobj.trx_amt3 = getValue(logwrap, key, fd, true);
							if (logobj.trx_amt3.length() > 0) {
								logobj.src_amt3 = fd.getId();
							}
						} else if (usage.equalsIgnoreCase("CURRENCY") && (logobj.trx_cur1.length() == 0)) {
							logobj.trx_cur1 = getValue(logwrap, key, fd, false);
							if (logobj.trx_cur1.length() > 0) {
								logobj.src_cur1 = fd.getId();
							}
						} else if (usage.equalsIgnoreCase("CURRENCY") && (logobj.trx_cur2.length() == 0)) {
							logobj.trx_cur2 = getValue(logwrap, key, fd, false);
							if (logobj.trx_cur2.length() > 0) {
								logobj.src_cur2 = fd.getId();
							}
						} else if (usage.equalsIgnoreCase("CURRENCY") && (logobj.trx_cur3.length() == 0)) {
							logobj.trx_cur3 = getValue(logwrap, key, fd, false);
							if (logobj.trx_cur3.length() > 0) {
								logobj.src_cur3 = fd.getId();
							}
						} else if (usage.equalsIgnoreCase("REFERENCE") && (logobj.trx_ref1.length() == 0)) {
							logobj.trx_ref1 = getValue(logwrap, key, fd, false);
							if (logobj.trx_ref1.length() > 0) {
								logobj.src_ref1 = fd.getId();
							}
						} else if (usage.equalsIgnoreCase("REFERENCE") && (logobj.trx_ref2.length() == 0)) {
							logobj.trx_ref2 = getValue(logwrap, key, fd, false);
							if (logobj.trx_ref2.length() > 0) {
								logobj.src_ref2 = fd.getId();
							}
						} else if (usage.equalsIgnoreCase("REFERENCE") && (logobj.trx_ref3.length() == 0)) {
							logobj.trx_ref3 = getValue(logwrap, key, fd, false);
							if (logobj.trx_ref3.length() > 0) {
								logobj.src_ref3 = fd.getId();
							}
						}
					}
				}
			}
		} else {
			EventLogger.warn("Format definition not found.");
		}
		return logobj;
	}

	/**
	 * Returns "" for a missing key, otherwise the trimmed value reshaped by field type. For types
	 * below 21, "0" becomes "" so that it does not fill a slot. Type 23 maps "true" in any case to
	 * "Y" and anything else to "N". Other types are returned trimmed.
	 */
	private final String getValue(TransformationLogWrapper logwrap, String key, FieldDefinition fd, boolean isAmount) {
		String val = logwrap.getHashMap().get(key);
		if (val != null) {
			val = val.trim();
			if (fd.getType() < 21) {
				if (val.equalsIgnoreCase("0")) {
					val = "";
				} else {
					// Inserts the implied decimal point only when the value has none. With 2
					// decimals, "12345" becomes "123.45". A value no longer than the decimal count
					// gets "." in front of the result of ensureSufficientZeros, and an empty value
					// becomes "0.0", which then counts as filled.
					if (isAmount && (fd.getDecimal() > 0)) {
						int n = val.indexOf(".");
						if (n < 0) {
							if (val.length() <= fd.getDecimal()) {
								if (val.trim().length() > 0) {
									val = "." + StringTools.ensureSufficientZeros(fd.getDecimal(), val);
								} else {
									val = "0.0";
								}
							} else {
								val = val.substring(0, val.length() - fd.getDecimal()) + "." + val.substring(val.length() - fd.getDecimal());
							}
						}
					} else if (isAmount && (fd.getDecimal() == 0) && (fd.getId().startsWith("TLBF"))) {
						if (val.length() <= 2) {
							val = "." + (val.length() == 1 ? "0" + val : val);
						} else {
							val = val.substring(0, val.length() - 2) + "." + val.substring(val.length() - 2);
						}
					}
				}
			} else if (fd.getType() == 23) {
				if (val.equalsIgnoreCase("true")) {
					val = "Y";
				} else {
					val = "N";
				}
			}
		} else {
			val = "";
		}
		return val;
	}

	/**
	 * Copies the parsed fields into a bean and queues it together with the original request and
	 * the parser output; that output is null for SQL and COMPOSITE requests and when no parser was
	 * found.
	 */
	private final void enqueueEvents(TransformLogObject to, ParsedLogObject lo, TransformationLogWrapper logwrap) throws Exception {
		//do not create IRIS Event messages for requests coming from IrisEvents
		boolean isNotEvents = false;
		String requestedWith = to.getRequestedWith();
		// A null requested-with value means the event is created; isNotEvents being true means it
		// is skipped.
		if (requestedWith != null && requestedWith.startsWith("IrisEvents")) {
			isNotEvents = true;
		}

		if (!isNotEvents) {			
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
			bo.setInstanceName(to.getInstanceName());
			q_events.enqueue(new BeanEventMessage(bo, to, logwrap));
		}		
	}

	/**
	 * Returns null for null input or on any encryption failure, which is logged rather than
	 * thrown. An empty array is a multiple of 16 and is passed on unpadded.
	 */
	private final byte[] getEncrypted(byte[] data) {
		byte[] outData = null;
		try {
			if (data != null) {
				// pad with zeros to a multiple of the 16-byte block size (no cipher padding)
				if ((data.length & 0x0000000f) != 0) {
					// Rounds the length up to the next multiple of 16. For example, 20 bytes gives
					// (20 | 15) + 1 = 32, so 12 zero bytes follow the data.
					int data_length = (data.length | 0x0000000f) + 1;
					byte[] b = new byte[data_length];
					System.arraycopy(data, 0, b, 0, data.length);
					outData = getEncryptedData(b);
				} else {
					outData = getEncryptedData(data);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		return outData;
	}

	/**
	 * The key bytes come from StringTools.toByteArray and the IV from StringTools.packHex of the
	 * hex string. The mode string chooses the transformation, and with NoPadding every input must
	 * be a whole number of blocks, which getEncrypted ensures.
	 */
	private final void initCipher(String key, String cipher, String iv, String mode) throws Exception {
		SecretKey bsecretKey = new SecretKeySpec(StringTools.toByteArray(key), cipher);
		try {
			this.encryptCipher = Cipher.getInstance(mode);
			this.encryptCipher.init(Cipher.ENCRYPT_MODE, bsecretKey, new IvParameterSpec(StringTools.packHex(iv)));
		} catch (Exception ex) {
			throw ex;
		} finally {
			bsecretKey = null;
		}
	}

	/**
	 * Streams the data through the shared cipher in 1 KB reads until the stream returns -1, at
	 * which point the stream has finished the cipher. Finishing resets a Java Cipher to its state
	 * right after init, so the next payload starts from the same key and IV.
	 */
	private final byte[] getEncryptedData(byte[] data) throws Exception {
		byte[] outputData = null;
		ByteArrayInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		CipherInputStream cipherInputStream = null;

		try {
			inputStream = new ByteArrayInputStream(data);
			outputStream = new ByteArrayOutputStream();
			cipherInputStream = new CipherInputStream(inputStream, this.encryptCipher);

			int bytesRead;
			byte[] buf=new byte[1024];
			while((bytesRead = cipherInputStream.read(buf)) >= 0) {
				outputStream.write(buf, 0, bytesRead);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (cipherInputStream != null) {
				try {
					cipherInputStream.close();
					cipherInputStream = null;
				} catch (Exception exc) {}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception exc) {}
				inputStream = null;
			}

			if (outputStream != null) {
				try {
					// Taken in the finally block, but the result is returned only when no
					// exception was rethrown above.
					outputData = outputStream.toByteArray();
					outputStream.close();
				} catch (Exception exc) {}

				outputStream = null;
			}
		}
		return outputData;
	}

	/**
	 * After this call getEncrypted can no longer encrypt; it is called only after the read loop
	 * has ended.
	 */
	private final void finishCipher() {
		this.encryptCipher = null;		
	}
}
