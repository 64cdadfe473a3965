package com.braledex.fenghuang.proprietary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import com.braledex.crossroads.phoenix.common.BuilderTools;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.OccurrenceDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.parser.FixedLengthParser;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.core.TransformationLogWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;

/**
 * Common part of the SL host parsers: the node names given to the constructor, the Phoenix message maps under the
 * engine's Phoenix path, and the Phoenix plumbing that turns values into host bytes or front documents and back.
 * <p>
 * Message maps are files mmap_&lt;name&gt;.xml under cfg_mmap/fe (front) and cfg_mmap/be (back, the host layout), searched
 * in the directory of the default application code, then in the directory of the first two letters of the name, then
 * in fe or be itself; a front map not found falls back to the back maps, and the reverse. Names: &lt;HeaderNode&gt; host
 * header, &lt;HeaderNode&gt;I and &lt;HeaderNode&gt;O front request and response header, error host error record, errorO front
 * error record, error_&lt;name&gt; other front error records; application maps &lt;map&gt;I request body, &lt;map&gt;M request
 * records, &lt;map&gt;O response body, &lt;map&gt;R response records (the layouts below, shared by the header/body/records protocols).
 * </p>
 * <p>
 * Values are keyed by path: RootNode/HeaderNode/FIELD, RootNode/BodyNode/FIELD, and the records of a repeated map
 * &lt;node&gt;/FIELD_@n. Front values may use the alias of a field instead of its id. The "alias naming" of the logging
 * values adds the key FIELD_alias beside FIELD.
 * </p>
 */
public abstract class SLParserAbstract implements ProprietaryInterface, Cloneable {

	/**
	 * One target definition is shared by every mapped value the builders get.
	 */
	private static final TargetDefinition TARGET = new TargetDefinition(null, null, 0, null, null, null, false, false);

	private String phoenixpath;
	private String dftAppCode;
	private boolean forbidalias;

	private String root;
	private String hdrname;
	private String header;
	private String body;
	private String subbody;

	private String sid;
	private String did;
	private String msta;
	private String occurs;
	private String trcd;
	private String more;
	private String key;
	private String user;
	private String method;
	private String softlock;
	private String response;
	private String hostref;
	private String appref;

	private String codepage;

	private MessageLoader mload;
	private boolean useLastCache = true;
	private String lastName;
	private String lastPath;

	/**
	 * Node names are bare field names of the host header (or of the root, header, body and repeated body nodes);
	 * the getters return them as keys of the value maps. Names a parser does not use may be null.
	 * @param phoenixPath folder of the message maps (cfg_mmap/fe, cfg_mmap/be)
	 * @param defaultAppCode application code directory searched first, null when none
	 * @param forbidAlias ignore the aliases of the message maps
	 * @param codepage code page of the host data, Cp037 when null
	 * @param customCode code page forced over codepage, null when none
	 */
	protected SLParserAbstract(String phoenixPath, String defaultAppCode, boolean forbidAlias, String rootNode, String headerNode, String bodyNode,
			String bodySubNode, String sourceId, String destinationId, String msgStatus, String appOccurs, String appTrcd, String appMore,
			String appKey, String appUser, String appMethod, String appSoftLockKey, String appResponse, String hostReference,
			String codepage, String customCode) {
		// The trailing "/" is needed because every map path is appended directly to this folder.
		this.phoenixpath = phoenixPath.endsWith("/") ? phoenixPath : phoenixPath + "/";
		this.dftAppCode = defaultAppCode;
		this.forbidalias = forbidAlias;
		this.root = rootNode;
		this.hdrname = headerNode;
		this.header = getPath(rootNode, headerNode);
		this.body = getPath(rootNode, bodyNode);
		// This is null when bodySubNode is null, and the getters built on it then return null.
		this.subbody = getPath(this.body, bodySubNode);
		this.sid = sourceId;
		this.did = destinationId;
		this.msta = msgStatus;
		this.occurs = appOccurs;
		this.trcd = appTrcd;
		this.more = appMore;
		this.key = appKey;
		this.user = appUser;
		this.method = appMethod;
		this.softlock = appSoftLockKey;
		this.response = appResponse;
		this.hostref = hostReference;
		// customCode wins over codepage, which wins over the Cp037 default.
		this.codepage = customCode != null ? customCode : (codepage != null ? codepage : "Cp037");
		this.mload = new MessageLoader(this.phoenixpath, forbidAlias);
	}

	private static String getPath(String parent, String name) {
		return name == null ? null : parent + "/" + name;
	}

	/**
	 * Copy for a worker thread: same configuration, own message map cache.
	 */
	@Override
	public ProprietaryInterface clone() {
		try {
			// The shallow copy shares the immutable configuration and the last-lookup cache
			// fields. Only the loader is replaced, so copies never share its map cache.
			SLParserAbstract parser = (SLParserAbstract) super.clone();
			parser.mload = new MessageLoader(phoenixpath, forbidalias);
			return parser;
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Keep (true) or search again (false) the path of the last message map looked up.
	 */
	public void setUseLastCache(boolean useLastCache) {
		// When false, every lookup searches the files again, so maps added or removed later are
		// seen.
		this.useLastCache = useLastCache;
	}

	public String getDefaultApplicationCode() {
		return dftAppCode;
	}

	/**
	 * Folder of the message maps, ending with "/".
	 */
	protected final String getPhoenixPath() {
		return phoenixpath;
	}

	/**
	 * Code page of the host data.
	 */
	protected final String getCodepage() {
		return codepage;
	}

	/*
	 * Node names
	 */

	@Override
	public String getRootNode() {
		return root;
	}

	@Override
	public String getRootHeaderNode() {
		return header;
	}

	@Override
	public String getRootBodyNode() {
		return body;
	}

	@Override
	public String getRootBodySubNode() {
		return subbody;
	}

	@Override
	public String getOccursNode() {
		// Example: root "MSG", header "HDR", AppOccurs "OCC" gives "MSG/HDR/OCC". It is null when
		// AppOccurs is null.
		return getPath(header, occurs);
	}

	@Override
	public String getSearchKey() {
		return getPath(header, key);
	}

	@Override
	public String getMergeOccursNode() {
		// A bare field name, not a path, unlike getOccursNode.
		return occurs;
	}

	/**
	 * Alias of the record count field in the front response header (else the host header), or its name.
	 */
	@Override
	public String getMergeOccursNodeAlias() throws Exception {
		MessageDefinition md = getFrontHeaderFormatOutput();
		// The front response header is used when it exists; otherwise the host header is used.
		String alias = getAlias(md == null ? getHeaderDefinitions() : md, occurs);
		return alias == null ? occurs : alias;
	}

	public String getTransactionCodeNode() {
		return getPath(header, trcd);
	}

	public String getTransactionCodeDefaultNode() {
		return getPath(header, trcd);
	}

	/**
	 * Key of the transaction code in alias naming (FIELD_alias), the default key when the field has no alias.
	 */
	public String getTransactionCodeDefaultAlternativeNode() throws Exception {
		String alias = getAlias(getHeaderDefinitions(), trcd);
		// Example: header path "MSG/HDR", field "TRCD", alias "code" gives "MSG/HDR/TRCD_code".
		return alias == null ? getTransactionCodeDefaultNode() : getTransactionCodeDefaultNode() + "_" + alias;
	}

	public String getTransactionSourceNode() {
		return getPath(header, sid);
	}

	public String getTransactionDestinationNode() {
		return getPath(header, did);
	}

	public String getTransactionStatusNode() {
		return getPath(header, msta);
	}

	public String getMoreRecordNode() {
		return getPath(header, more);
	}

	public String getSoftLockKey() {
		return getPath(header, softlock);
	}

	public String getSearchMethod() {
		return getPath(header, method);
	}

	/**
	 * Key of the host reference: the application reference when one is set (GE, AAMS), else HostReference.
	 */
	public String getHostReference() {
		// appref is set only through setApplicationReference.
		return getPath(header, appref != null ? appref : hostref);
	}

	/**
	 * The application reference (AppReference) field, host reference of GE and AAMS when configured.
	 */
	protected final void setApplicationReference(String appReference) {
		this.appref = appReference;
	}

	/**
	 * Key of the application response code.
	 */
	protected final String getResponseNode() {
		return getPath(header, response);
	}

	/**
	 * Key of the user.
	 */
	protected final String getUserNode() {
		return getPath(header, user);
	}

	private static String getAlias(MessageDefinition md, String id) {
		FieldDefinition fd = md == null || id == null ? null : md.getField(id);
		// Only the first alias of a field is used. A missing field, a null id or an empty alias
		// list all give null.
		return fd == null || fd.getAlias() == null || fd.getAlias().isEmpty() ? null : fd.getAlias().get(0);
	}

	/*
	 * Message maps
	 */

	/**
	 * Path of a message map relative to the Phoenix path, null when there is none.
	 * @param front search cfg_mmap/fe first, else cfg_mmap/be first
	 */
	protected final String getMapPath(String name, boolean front) throws Exception {
		// The prefix keeps the front and back lookups of one name apart in the single-entry cache.
		String id = (front ? "fe:" : "be:") + name;
		// Only the last lookup is remembered, including a not-found (null) result.
		if (useLastCache && id.equals(lastName))
			return lastPath;
		// Search order: the application code folder, then the folder of the name's first two
		// letters (only for names longer than two, e.g. "ABCD" gives "AB/"), then the fe or be
		// folder itself.
		String[] subs = { dftAppCode == null ? null : dftAppCode + "/", name.length() > 2 ? name.substring(0, 2) + "/" : null, "" };
		String path = null;
		// The labeled break leaves both loops at the first file found, so the earlier folder wins.
		search:
		for (String dir : front ? new String[] { "fe", "be" } : new String[] { "be", "fe" }) {
			for (String sub : subs) {
				if (sub != null && FileTools.isFileExists(phoenixpath + "cfg_mmap/" + dir + "/" + sub + "mmap_" + name + ".xml")) {
					path = "cfg_mmap/" + dir + "/" + sub + "mmap_" + name + ".xml";
					break search;
				}
			}
		}
		// A not-found result is cached too, as a null path.
		lastName = id;
		lastPath = path;
		return path;
	}

	/**
	 * Fields of a message map, null when the map does not exist.
	 */
	protected final ArrayList<FieldDefinition> getFields(String name, boolean front) throws Exception {
		String path = getMapPath(name, front);
		return path == null ? null : mload.getFields(path);
	}

	/**
	 * Message definition of a message map with the given id, null when the map does not exist.
	 */
	protected final MessageDefinition getMessageDefinition(String id, String name, boolean front) throws Exception {
		ArrayList<FieldDefinition> afds = getFields(name, front);
		// No encoding is set here; the layouts that use these fields set their own code page.
		return afds == null ? null : new MessageDefinition(id, null, afds, null);
	}

	/**
	 * Host header (map &lt;HeaderNode&gt;).
	 */
	@Override
	public MessageDefinition getHeaderDefinitions() throws Exception {
		return getMessageDefinition(header, hdrname, false);
	}

	/**
	 * Front request header (map &lt;HeaderNode&gt;I), null when there is none.
	 */
	public MessageDefinition getFrontHeaderFormatInput() throws Exception {
		return getMessageDefinition(header, hdrname + "I", true);
	}

	/**
	 * Front response header (map &lt;HeaderNode&gt;O), null when there is none.
	 */
	public MessageDefinition getFrontHeaderFormatOutput() throws Exception {
		return getMessageDefinition(header, hdrname + "O", true);
	}

	/**
	 * Front error record (map errorO), null when there is none.
	 */
	public MessageDefinition getFrontErrorFormat() throws Exception {
		return getMessageDefinition(body, "errorO", true);
	}

	/**
	 * Host error record (map error), null when there is none.
	 */
	public MessageDefinition getBackErrorFormat() throws Exception {
		return getMessageDefinition(body, "error", false);
	}

	/**
	 * Other front error records (maps error_&lt;name&gt;) by name.
	 */
	public HashMap<String, MessageDefinition> getOtherFrontErrorFormat() throws Exception {
		HashMap<String, MessageDefinition> hmds = new HashMap<String, MessageDefinition>();
		// The application code folder is listed first, so its maps win over same-named ones in fe
		// itself.
		for (String sub : new String[] { dftAppCode == null ? "" : dftAppCode + "/", "" }) {
			File[] files = FileTools.listDirectory(phoenixpath + "cfg_mmap/fe/" + sub);
			for (int i = 0; files != null && i < files.length; i++) {
				String name = files[i].getName();
				// "mmap_error_" is 11 characters and ".xml" is 4, so "mmap_error_X1.xml" gives
				// "X1". name is reassigned here, so the file name is read again below.
				if (name.startsWith("mmap_error_") && name.endsWith(".xml") && !hmds.containsKey(name = name.substring(11, name.length() - 4)))
					hmds.put(name, new MessageDefinition(name, null, mload.getFields("cfg_mmap/fe/" + sub + files[i].getName()), null));
			}
		}
		return hmds;
	}

	@Override
	public ArrayList<FieldDefinition> getApplicationMessageMap(String name) throws Exception {
		return getFields(name, true);
	}

	/**
	 * Front definition of a message map.
	 * @param id id of the message definition (service name and suffix)
	 * @param mapName message map name and suffix (I, M, O, R)
	 * @param encoding encoding of the message definition
	 * @param occursPath key of the occurrence count, with occursCount
	 * @param occursCount occurrences (more than 1 suffixes the field ids with _@occurrence)
	 * @param occurrence occurrence index
	 * @param optional no definition (instead of an exception) when the map does not exist
	 */
	public DefinitionWrapper loadFrontMessageDefinition(String id, String mapName, String encoding, String occursPath, int occursCount, int occurrence, boolean optional) throws Exception {
		String path = getMapPath(mapName, true);
		// With optional, a missing map gives an empty definition set instead of an exception.
		if (path == null && optional)
			return new DefinitionWrapper(new MessageDefinition[0]);
		if (path == null)
			throw new Exception("Message map " + mapName + " not found.");
		// An occursCount of 0 or less gives no occurrence definition.
		OccurrenceDefinition ocd = occursCount > 0 ? new OccurrenceDefinition(id, occursCount, occursPath) : null;
		return new DefinitionWrapper(new MessageDefinition[] { mload.getMessageDefinition(id, ocd, occurrence, encoding, path) });
	}

	/*
	 * Values
	 */

	/**
	 * True for a host status that carries the error record: "." but not ".DPC" (success is "/").
	 */
	protected static final boolean isError(String status) {
		// Null and the success status "/" are never errors, and a status starting ".DPC" carries
		// no error record.
		return status != null && status.startsWith(".") && !status.startsWith(".DPC");
	}

	/**
	 * Record n of a repeated map: its fields with the suffix _@n.
	 */
	protected static final MessageDefinition getRecord(String id, ArrayList<FieldDefinition> afds, int n, String encoding) {
		ArrayList<FieldDefinition> arec = new ArrayList<FieldDefinition>(afds.size());
		for (FieldDefinition fd : afds)
			arec.add(fd.clone(fd.getId() + "_@" + n));
		return new MessageDefinition(id, null, arec, encoding);
	}

	/**
	 * Number of records of the node id in the values: highest _@n of its keys plus one.
	 */
	protected static final int getRecordCount(HashMap<String, String> values, String id) {
		int count = 0;
		for (String k : values.keySet()) {
			int n = k.lastIndexOf("_@");
			// Only direct children of id count. Example: id "MSG/BODY/SUB" with keys
			// "MSG/BODY/SUB/ACCT_@0" and ".../ACCT_@4" gives 5, gaps included. A deeper key is
			// skipped.
			if (n > 0 && k.startsWith(id + "/") && k.indexOf('/', id.length() + 1) < 0) {
				try {
					// A suffix that is not a number is ignored.
					count = Math.max(count, Integer.parseInt(k.substring(n + 2)) + 1);
				} catch (NumberFormatException ex) {
				}
			}
		}
		return count;
	}

	/**
	 * Number of records of the format (message definitions with occurrence suffixes).
	 */
	protected static final int getRecordCount(FormatDefinition fmt) {
		int count = 0;
		for (MessageDefinition md : fmt.getMessageDefinitions())
			if (!md.getFields().isEmpty() && md.getFields().get(0).getId().indexOf("_@") > 0)
				count++;
		return count;
	}

	/**
	 * Key of a field by its alias (with the occurrence suffix of the field), null when it has none.
	 */
	protected static final String getAliasKey(String id, FieldDefinition fd) {
		if (fd.getAlias() == null || fd.getAlias().isEmpty())
			return null;
		String alias = fd.getAlias().get(0);
		int n = fd.getId().lastIndexOf("_@");
		// An alias that already holds _@ is kept as is. Example: id "ACCT_@2", alias "account"
		// gives "<id>/account_@2".
		return id + "/" + (n > 0 && alias.indexOf("_@") < 0 ? alias + fd.getId().substring(n) : alias);
	}

	/**
	 * Values of the fields of the format for a builder: the value of the key, else of the alias key, else the default
	 * value of the field.
	 */
	protected static final HashMap<String, MappedDefinition> getMapped(FormatDefinition fmt, HashMap<String, String> values, boolean alias, boolean trim) {
		HashMap<String, MappedDefinition> hmapped = new HashMap<String, MappedDefinition>();
		for (MessageDefinition md : fmt.getMessageDefinitions()) {
			for (FieldDefinition fd : md.getFields()) {
				String k = md.getId() + "/" + fd.getId();
				String val = values.get(k);
				// The key of the field id always wins; the alias key is read only with alias set.
				if (val == null && alias && getAliasKey(md.getId(), fd) != null)
					val = values.get(getAliasKey(md.getId(), fd));
				if (val == null)
					val = fd.getDefaultValue();
				if (val != null)
					hmapped.put(k, new MappedDefinition(k, TARGET, trim ? StringTools.trimRight(val) : val, null));
			}
		}
		return hmapped;
	}

	/**
	 * Builds the values of the fields of the format as "Fixed", "XML", "JSON", "Dataset", "HashMap", ...
	 */
	protected static final byte[] build(String type, FormatDefinition fmt, HashMap<String, String> values, boolean alias, boolean trim) throws Exception {
		return BuilderTools.getBuilder(type, fmt, getMapped(fmt, values, alias, trim), true, alias).getBytes();
	}

	/**
	 * Values of the fields of the format, keyed by path.
	 */
	protected static final HashMap<String, String> getValues(FormatDefinition fmt, HashMap<String, String> values, boolean alias) throws Exception {
		return BuilderTools.getBuilder("HashMap", fmt, getMapped(fmt, values, alias, false), true, alias).getValues();
	}

	/**
	 * Values keyed by the alias of their field where it has one.
	 */
	protected static final HashMap<String, String> getAliasValues(FormatDefinition fmt, HashMap<String, String> values) {
		HashMap<String, String> halias = new HashMap<String, String>();
		for (MessageDefinition md : fmt.getMessageDefinitions()) {
			for (FieldDefinition fd : md.getFields()) {
				String val = values.get(md.getId() + "/" + fd.getId());
				String k = getAliasKey(md.getId(), fd);
				if (val != null)
					halias.put(k == null ? md.getId() + "/" + fd.getId() : k, val);
			}
		}
		return halias;
	}

	/**
	 * Values for transaction logging.
	 * @param alias add the alias naming FIELD_alias beside FIELD
	 * @param withHeader keep the header values
	 * @param mask mask the values of secure fields
	 * @param trim trim the values on the right
	 */
	protected final TransformationLogWrapper getLogWrapper(FormatDefinition fmt, HashMap<String, String> values, boolean alias, boolean withHeader, boolean mask, boolean trim) {
		// Its iteration order follows the layout order.
		HashMap<String, String> hlog = new LinkedHashMap<String, String>(); // in the order of the layout
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		for (MessageDefinition md : fmt.getMessageDefinitions()) {
			// Header fields are left out both from the values and from the returned format.
			if (!withHeader && md.getId().equals(header))
				continue;
			amds.add(md);
			for (FieldDefinition fd : md.getFields()) {
				String val = values.get(md.getId() + "/" + fd.getId());
				if (val == null)
					continue;
				// Masking uses the untrimmed length and ignores trim. Example: "1234  " becomes
				// "******".
				val = mask && fd.isSecure() ? "*".repeat(val.length()) : (trim ? StringTools.trimRight(val) : val);
				hlog.put(md.getId() + "/" + fd.getId(), val);
				if (alias && fd.getAlias() != null && !fd.getAlias().isEmpty())
					hlog.put(md.getId() + "/" + getAliasNamed(fd), val);
			}
		}
		return new TransformationLogWrapper(hlog, new FormatDefinition(fmt.getId(), fmt.getType(), amds, null, null, null, fmt.getEncoding()), null);
	}

	/**
	 * Alias naming of a field: FIELD_alias, occurrence suffix kept last (FIELD_alias_@n).
	 */
	private static String getAliasNamed(FieldDefinition fd) {
		String alias = fd.getAlias().get(0);
		// The alias's own suffix is dropped, and the field's suffix goes last. Example: id
		// "ACCT_@2", alias "account" gives "ACCT_account_@2"; id "ACCT" gives "ACCT_account".
		int n = alias.indexOf("_@");
		alias = n > 0 ? alias.substring(0, n) : alias;
		n = fd.getId().lastIndexOf("_@");
		return n > 0 ? fd.getId().substring(0, n) + "_" + alias + fd.getId().substring(n) : fd.getId() + "_" + alias;
	}

	/*
	 * Layouts. Host request: header, body (map <map>I), records (map <map>M). Host response: header, then the error record
	 * (map error) when the status is an error, else body (map <map>O) and records (map <map>R), or records (map <map>O).
	 */

	private static int getLength(ArrayList<MessageDefinition> amds) {
		int length = 0;
		for (MessageDefinition md : amds)
			length += md.getDeclaredLength();
		return length;
	}

	/**
	 * Records of the given layout that bytes hold (a last short record counts).
	 */
	private static int getRecordCount(int bytes, ArrayList<FieldDefinition> afds) {
		int reclen = 0;
		for (FieldDefinition fd : afds)
			reclen += fd.getLength();
		// This is rounding-up division, so a short last record counts. Example: 250 bytes with
		// 100-byte records gives 3, and 0 bytes gives 0.
		return reclen > 0 && bytes > 0 ? (bytes + reclen - 1) / reclen : 0;
	}

	/**
	 * Host request layout; the records of map M are counted in the values, or in the host data length when values is null.
	 */
	protected final FormatDefinition getRequestFormat(String id, String mapName, HashMap<String, String> values, int length) throws Exception {
		String cp = getCodepage();
		ArrayList<FieldDefinition> afds = getFields(mapName + "I", false);
		ArrayList<FieldDefinition> arec = getFields(mapName + "M", false);
		if (afds == null && arec == null)
			throw new Exception("Message map " + mapName + " not found.");
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		// The host header map must exist; getHeaderDefinitions returns null otherwise.
		amds.add(new MessageDefinition(getRootHeaderNode(), null, getHeaderDefinitions().getFields(), cp));
		if (afds != null)
			amds.add(new MessageDefinition(getRootBodyNode(), null, afds, cp));
		if (arec != null) {
			// The records take the bytes left after the header and the body.
			int count = values != null ? getRecordCount(values, getRootBodySubNode()) : getRecordCount(length - getLength(amds), arec);
			for (int n = 0; n < count; n++)
				amds.add(getRecord(getRootBodySubNode(), arec, n, cp));
		}
		return new FormatDefinition(id, "Fixed", amds, null, null, null, cp);
	}

	/**
	 * Response layout after the given header: error record, or body and records.
	 * @param front front maps (documents) or back maps (host layout)
	 * @param values header values; with length &lt; 0 all values, whose keys give the records
	 * @param length host data length, &lt; 0 when the layout is made for values
	 */
	protected final FormatDefinition getResponseFormat(String id, String type, MessageDefinition mdhdr, String mapName, boolean front, HashMap<String, String> values,
			int length, String cp) throws Exception {
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		amds.add(new MessageDefinition(getRootHeaderNode(), null, mdhdr.getFields(), cp));
		// The status is read from the header values. The error layout stops after the error
		// record, with no body or records.
		if (isError(values.get(getTransactionStatusNode()))) {
			// Front documents prefer errorO and fall back to the host error map.
			MessageDefinition mderr = front ? getFrontErrorFormat() : null;
			if (mderr == null)
				mderr = getBackErrorFormat();
			if (mderr != null)
				amds.add(new MessageDefinition(getRootBodyNode(), null, mderr.getFields(), cp));
			return new FormatDefinition(id, type, amds, null, null, null, cp);
		}
		ArrayList<FieldDefinition> abody = getFields(mapName + "O", front);
		ArrayList<FieldDefinition> arec = getFields(mapName + "R", front);
		String recid = getRootBodySubNode();
		// Without map R, map O is the repeated record under the body node, and there is no
		// separate body.
		if (arec == null) {
			arec = abody;
			abody = null;
			recid = getRootBodyNode();
		}
		if (abody != null)
			amds.add(new MessageDefinition(getRootBodyNode(), null, abody, cp));
		if (arec != null) {
			// With length < 0, the records are counted from the value keys; otherwise from the
			// bytes left after the header and body.
			int count = length < 0 ? getRecordCount(values, recid) : getRecordCount(length - getLength(amds), arec);
			// AppOccurs caps the count only when bytes are parsed, and a value that is not a
			// number is ignored. Example: data holding 5 records with AppOccurs "003" gives 3.
			if (length >= 0 && values.get(getOccursNode()) != null) {
				try {
					count = Math.min(count, Integer.parseInt(values.get(getOccursNode()).trim()));
				} catch (NumberFormatException ex) {
				}
			}
			// A records-only layout always keeps at least one record, even with no data.
			if (abody == null)
				count = Math.max(count, 1);
			for (int n = 0; n < count; n++)
				amds.add(getRecord(recid, arec, n, cp));
		}
		return new FormatDefinition(id, type, amds, null, null, null, cp);
	}

	/**
	 * Host response bytes to values, with the host layout as input definition.
	 */
	protected final TransformationLogWrapper parseResponse(byte[] data, String id, String mapName) throws Exception {
		String cp = getCodepage();
		MessageDefinition mdhdr = getHeaderDefinitions();
		// A first pass parses only the header, because its status selects the rest of the layout.
		FormatDefinition fmthdr = new FormatDefinition(id, "Fixed", new MessageDefinition(getRootHeaderNode(), null, mdhdr.getFields(), cp), null, null, null, cp);
		FormatDefinition fmt = getResponseFormat(id, "Fixed", mdhdr, mapName, false, new FixedLengthParser(data, fmthdr).getValues(), data.length, cp);
		// The second pass parses the whole data with the full layout, header included.
		return new TransformationLogWrapper(new FixedLengthParser(data, fmt).getValues(), fmt, null);
	}

	/**
	 * Value of a key, trimmed on the right when trim is set.
	 */
	protected static final String getValue(HashMap<String, String> values, String key, boolean trim) {
		String val = values.get(key);
		// A missing key stays null.
		return val != null && trim ? StringTools.trimRight(val) : val;
	}

	/**
	 * Response values to a document of the response layout, with the paging and status values of the header.
	 */
	protected final TransformationResponseWrapper getResponseWrapper(HashMap<String, String> values, FormatDefinition in, boolean trim, String mapName, String serviceName,
			String type, boolean alias, boolean nofilter, String ccsid) throws Exception {
		// Every type but "fixed", in any case, uses the front maps.
		boolean front = !type.equalsIgnoreCase("fixed");
		// Fixed output or nofilter keeps the host header. A missing front header map also falls
		// back to it.
		MessageDefinition mdhdr = front && !nofilter ? getFrontHeaderFormatOutput() : null;
		FormatDefinition out = getResponseFormat(serviceName, type, mdhdr == null ? getHeaderDefinitions() : mdhdr, mapName, front, values, -1,
				ccsid != null ? ccsid : (front ? "UTF-8" : getCodepage()));
		String status = getValue(values, getTransactionStatusNode(), trim);
		// "dataset" is reported as "xml". The more flag is always trimmed and only "Y", in any
		// case, counts. The record count comes from the output layout, and the status is repeated
		// as the error only when it is an error.
		return new TransformationResponseWrapper(build(type, out, values, alias, trim), type.equalsIgnoreCase("dataset") ? "xml" : type.toLowerCase(),
				"Y".equalsIgnoreCase(getValue(values, getMoreRecordNode(), true)), getValue(values, getResponseNode(), trim), getValue(values, getUserNode(), trim),
				getValue(values, getOccursNode(), trim), null, getValue(values, getSearchKey(), trim), getValue(values, getSoftLockKey(), trim),
				getValue(values, getSearchMethod(), trim), getValue(values, getHostReference(), trim), status,
				isError(status) ? status : null, getRecordCount(out), in, out);
	}
}
