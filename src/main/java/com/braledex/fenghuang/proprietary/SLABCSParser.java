package com.braledex.fenghuang.proprietary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.OccurrenceDefinition;
import com.braledex.crossroads.phoenix.parser.FixedLengthParser;
import com.braledex.fenghuang.core.TransformationLogWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;

/**
 * ABCS host protocol: fixed length host messages to and from values, XML, JSON or dataset documents.
 * <p>
 * Host request: host header (the transaction code, AppTrcd, holds the message map name), then the request body (map &lt;map&gt;).
 * Host response: host header, then records up to the end of the data (or a tag that is not "TMQ", as in the request
 * that a timed-out transaction hands back): each record is a tag "TMQ" and a
 * 4 character response code, then the fields of the map abcsresponse-tmq&lt;code&gt; that the code chooses. Their values are
 * keyed RootNode/BodyNode/abcs&lt;code&gt;/FIELD (the element abcs&lt;code&gt; of the WSDL and WADL); every record of a code that
 * comes more than once has the suffix _@n.
 * The status (MsgStatus) and the host reference (HostReference) of the header fill the TransformationResponseWrapper.
 * </p>
 * Host data use the code page of the constructor, front documents the front maps in UTF-8.
 */
public class SLABCSParser extends SLParserAbstract {

	/** name of the response maps, before the response code */
	private static final String RESPONSE = "abcsresponse-tmq";
	/** length of the record tag "TMQ" + response code */
	private static final int TAG = 7;

	/**
	 * Names as given by the engine's PhoenixProperties (see ApostleLoaderAbs.getParser).
	 */
	public SLABCSParser(String phoenixPath, boolean forbidAlias, String rootNode, String headerNode, String bodyNode, String sourceId,
			String destinationId, String msgStatus, String appTrcd, String hostReference, String codepage) {
		// Settings this layout does not use are passed as null.
		super(phoenixPath, null, forbidAlias, rootNode, headerNode, bodyNode, null, sourceId, destinationId, msgStatus, null, appTrcd, null,
				null, null, null, null, null, hostReference, codepage, null);
	}

	/**
	 * Key of the host status in the response values (MsgStatus): "/..." success, ".DSPnnnn" / ".DPCnnnn" error or timeout.
	 */
	public String getTransactionStatus() {
		return getTransactionStatusNode();
	}

	/*
	 * Message maps
	 */

	/**
	 * Front definition of a message map.
	 * @param mapName message map name (the request map, or abcsresponse-tmq&lt;code&gt;)
	 * @param prefix id of the definition (node of the values), the map name when null
	 * @param occurs number of the record the definition describes, 0 for none
	 */
	public MessageDefinition loadFrontMessageDefinition(String mapName, String prefix, int occurs) throws Exception {
		ArrayList<FieldDefinition> afds = getFields(mapName, true);
		if (afds == null)
			throw new Exception("Message map " + mapName + " not found.");
		String id = prefix == null ? mapName : prefix;
		// An occurrence definition exists only for occurs above 0.
		return new MessageDefinition(id, occurs > 0 ? new OccurrenceDefinition(id, occurs, prefix) : null, afds, null);
	}

	/**
	 * Front definitions of all the message maps whose name starts with prefix ("abcsresponse"), ordered by name; their ids
	 * are the map names.
	 */
	public ArrayList<MessageDefinition> loadAllResponseMessageDefinition(String prefix) throws Exception {
		TreeMap<String, MessageDefinition> hmds = new TreeMap<String, MessageDefinition>();
		// Example: prefix "abcsresponse" searches "fe/ab/", "fe/", "be/ab/" and "be/" in that
		// order. A prefix of two characters or fewer searches only "fe/" and "be/".
		String sub = prefix.length() > 2 ? prefix.substring(0, 2) + "/" : "";
		for (String dir : new String[] { "fe/" + sub, "fe/", "be/" + sub, "be/" }) {
			File[] files = FileTools.listDirectory(getPhoenixPath() + "cfg_mmap/" + dir);
			// The files != null check skips a directory that does not exist.
			for (int i = 0; files != null && i < files.length; i++) {
				String name = files[i].getName();
				// The first directory holding a name wins. "mmap_abcsresponse-tmq0001.xml" yields
				// "abcsresponse-tmq0001" once the 5-character "mmap_" and 4-character ".xml" are
				// dropped.
				if (name.startsWith("mmap_" + prefix) && name.endsWith(".xml") && !hmds.containsKey(name = name.substring(5, name.length() - 4)))
					hmds.put(name, loadFrontMessageDefinition(name, null, 0));
			}
		}
		return new ArrayList<MessageDefinition>(hmds.values());
	}

	/*
	 * Layouts
	 */

	/**
	 * Node of the records of a response code.
	 */
	private String getRecordNode(String code) {
		// Example: body node "message/body" and code "0001" give "message/body/abcs0001".
		return getRootBodyNode() + "/abcs" + code;
	}

	/**
	 * Host request layout: header and body.
	 */
	private FormatDefinition getABCSRequestFormat(String mapName) throws Exception {
		ArrayList<FieldDefinition> afds = getFields(mapName, false);
		if (afds == null)
			throw new Exception("Message map " + mapName + " not found.");
		String cp = getCodepage();
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		amds.add(new MessageDefinition(getRootHeaderNode(), null, getHeaderDefinitions().getFields(), cp));
		amds.add(new MessageDefinition(getRootBodyNode(), null, afds, cp));
		return new FormatDefinition(mapName, "Fixed", amds, null, null, null, cp);
	}

	/**
	 * Response layout: the header, then a record for each response code of codes, in their order.
	 * @param front front maps (documents) or back maps (host layout)
	 */
	private FormatDefinition getABCSResponseFormat(String type, MessageDefinition mdhdr, ArrayList<String> codes, boolean front, String cp) throws Exception {
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		amds.add(new MessageDefinition(getRootHeaderNode(), null, mdhdr.getFields(), cp));
		for (int i = 0; i < codes.size(); i++) {
			String code = codes.get(i);
			ArrayList<FieldDefinition> afds = getFields(RESPONSE + code, front);
			if (afds == null)
				throw new Exception("Message map " + RESPONSE + code + " not found.");
			// A code that comes more than once gets numbered records, where the number counts the
			// earlier occurrences. For codes [x, y, x], the x records get 0 and 1, and y gets a
			// single unnumbered definition.
			amds.add(Collections.frequency(codes, code) > 1 ? getRecord(getRecordNode(code), afds, Collections.frequency(codes.subList(0, i), code), cp)
					: new MessageDefinition(getRecordNode(code), null, afds, cp));
		}
		return new FormatDefinition(RESPONSE, type, amds, null, null, null, cp);
	}

	/**
	 * Response codes of the records held by the values, by code, each as often as its records.
	 */
	private ArrayList<String> getCodes(HashMap<String, String> values) {
		// With an empty code this is the common prefix. Key "message/body/abcs0001/FIELD" yields
		// code "0001", and n > node.length() rules out an empty code.
		String node = getRecordNode("");
		TreeMap<String, Integer> hcodes = new TreeMap<String, Integer>();
		for (String k : values.keySet()) {
			int n = k.indexOf('/', node.length());
			if (k.startsWith(node) && n > node.length())
				hcodes.put(k.substring(node.length(), n), Math.max(1, getRecordCount(values, k.substring(0, n))));
		}
		ArrayList<String> codes = new ArrayList<String>();
		for (String code : hcodes.keySet())
			codes.addAll(Collections.nCopies(hcodes.get(code), code));
		return codes;
	}

	/**
	 * Host response bytes to values, with the host layout as input definition.
	 */
	private TransformationLogWrapper parseABCSResponse(byte[] data) throws Exception {
		String cp = getCodepage();
		MessageDefinition mdhdr = new MessageDefinition(getRootHeaderNode(), null, getHeaderDefinitions().getFields(), cp);
		ArrayList<String> codes = new ArrayList<String>();
		ArrayList<Integer> apos = new ArrayList<Integer>();
		// Records start after the declared header length. The scan stops when fewer than 7 bytes
		// remain or the tag is not "TMQ".
		for (int pos = mdhdr.getDeclaredLength(); pos + TAG <= data.length; ) {
			String tag = ConvertTools.cvAlphaToAlpha(cp, Arrays.copyOfRange(data, pos, pos + TAG));
			if (!tag.startsWith("TMQ"))
				break;
			// Example: tag "TMQ0001" gives code "0001" and map "abcsresponse-tmq0001".
			String code = tag.substring(3).trim().toLowerCase();
			ArrayList<FieldDefinition> afds = getFields(RESPONSE + code, false);
			if (afds == null)
				throw new Exception("Message map " + RESPONSE + code + " not found.");
			codes.add(code);
			apos.add(pos + TAG);
			// Skip the tag and the declared length of the back map to reach the next tag.
			pos += TAG + new MessageDefinition(null, null, afds, cp).getDeclaredLength();
		}
		FormatDefinition fmt = getABCSResponseFormat("Fixed", mdhdr, codes, false, cp);
		// The header is parsed on its own from the start of the data.
		HashMap<String, String> values = new FixedLengthParser(data, new FormatDefinition(RESPONSE, "Fixed", mdhdr, null, null, null, cp)).getValues();
		for (int i = 0; i < codes.size(); i++) {
			// Index i + 1 skips the header definition at 0. This holds because codes keep host
			// order here, one definition per record.
			MessageDefinition md = fmt.getMessageDefinitions().get(i + 1);
			// The copy is clipped at the end of the data, so a short last record is not padded
			// with zero bytes.
			byte[] brec = Arrays.copyOfRange(data, apos.get(i), Math.min(apos.get(i) + md.getDeclaredLength(), data.length));
			values.putAll(new FixedLengthParser(brec, new FormatDefinition(RESPONSE, "Fixed", md, null, null, null, cp)).getValues());
		}
		return new TransformationLogWrapper(values, fmt, null);
	}

	/*
	 * Requests
	 */

	/**
	 * Front values to the host request.
	 * @param alias front values may be keyed by the aliases of the fields
	 */
	public byte[] getRequest(HashMap<String, String> values, String mapName, boolean alias) throws Exception {
		return build("Fixed", getABCSRequestFormat(mapName), values, alias, false);
	}

	/**
	 * Front values to host request values, for logging.
	 * @param alias add the alias naming FIELD_alias
	 * @param withHeader keep the header values
	 */
	public TransformationLogWrapper getRequest(HashMap<String, String> values, String mapName, boolean alias, boolean withHeader) throws Exception {
		FormatDefinition fmt = getABCSRequestFormat(mapName);
		return getLogWrapper(fmt, getValues(fmt, values, true), alias, withHeader, false, false);
	}

	/**
	 * Front values to host request values (defaults applied, keys of the host layout).
	 */
	public HashMap<String, String> getRequestHashMap(HashMap<String, String> values, String mapName, boolean alias) throws Exception {
		return getValues(getABCSRequestFormat(mapName), values, alias);
	}

	/**
	 * Host request bytes (DTAQ/TCP start points) to values, keyed by the aliases of the fields when alias is set.
	 */
	public HashMap<String, String> getRequestHashMap(byte[] data, String mapName, boolean alias) throws Exception {
		FormatDefinition fmt = getABCSRequestFormat(mapName);
		HashMap<String, String> values = new FixedLengthParser(data, fmt).getValues();
		// Alias keys are made only on request; otherwise the layout keys are returned.
		return alias ? getAliasValues(fmt, values) : values;
	}

	/*
	 * Responses
	 */

	/**
	 * Host response bytes to values.
	 * @param trim trim the values on the right
	 * @param alias add the alias naming FIELD_alias
	 * @param withHeader keep the header values
	 */
	public TransformationLogWrapper getResponse(byte[] data, boolean trim, boolean alias, boolean withHeader) throws Exception {
		TransformationLogWrapper parsed = parseABCSResponse(data);
		return getLogWrapper(parsed.getInputDefinition(), parsed.getHashMap(), alias, withHeader, false, trim);
	}

	/**
	 * Host response bytes to a front document, with the status and host reference of the host header.
	 * @param trim trim the values on the right
	 * @param type "xml", "json", "dataset", ...
	 * @param alias name the elements by the aliases of the fields
	 */
	public TransformationResponseWrapper getResponseWrapper(byte[] data, boolean trim, String type, boolean alias) throws Exception {
		TransformationLogWrapper parsed = parseABCSResponse(data);
		return getABCSResponseWrapper(parsed.getHashMap(), parsed.getInputDefinition(), trim, type, alias);
	}

	/**
	 * Response values, a serialized HashMap (application endpoints), to a front document.
	 * @see #getResponseWrapper(byte[], boolean, String, boolean)
	 */
	@SuppressWarnings("unchecked")
	public TransformationResponseWrapper getResponseWrapperHashMap(byte[] data, boolean trim, String type, boolean alias) throws Exception {
		// A serialized map has no host layout, so the input definition is null.
		return getABCSResponseWrapper((HashMap<String, String>) SerializeTools.getObject(data), null, trim, type, alias);
	}

	private TransformationResponseWrapper getABCSResponseWrapper(HashMap<String, String> values, FormatDefinition in, boolean trim, String type, boolean alias)
			throws Exception {
		MessageDefinition mdhdr = getFrontHeaderFormatOutput();
		ArrayList<String> codes = getCodes(values);
		// Uses the front header format when there is one, else the host header. Front documents
		// are always UTF-8, whatever the host code page.
		FormatDefinition out = getABCSResponseFormat(type, mdhdr == null ? getHeaderDefinitions() : mdhdr, codes, true, "UTF-8");
		String status = getValue(values, getTransactionStatus(), trim);
		// "dataset" is reported as "xml", more records is always false, and the record count is
		// the number of records, each repeat included. The error is set only when isError accepts
		// the status.
		return new TransformationResponseWrapper(build(type, out, values, alias, trim), type.equalsIgnoreCase("dataset") ? "xml" : type.toLowerCase(), false,
				null, null, Integer.toString(codes.size()), null, null, null, null, getValue(values, getHostReference(), trim), status, isError(status) ? status : null,
				codes.size(), in, out);
	}
}
