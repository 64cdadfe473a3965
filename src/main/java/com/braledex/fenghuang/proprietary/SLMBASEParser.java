package com.braledex.fenghuang.proprietary;

import java.util.HashMap;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.parser.FixedLengthParser;
import com.braledex.fenghuang.core.TransformationLogWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;

/**
 * MBASE host protocol: fixed length host messages to and from values, XML, JSON, dataset or fixed documents.
 * <p>
 * Host request: host header, request body (map &lt;map&gt;I), then the records of map &lt;map&gt;M
 * (RootNode/BodyNode/BodySubNode/FIELD_@n).
 * Host response: host header, then the error record (map error) when the status (MsgStatus) is an error, else the
 * response body (map &lt;map&gt;O) and the records of map &lt;map&gt;R, or, without map R, records of map &lt;map&gt;O
 * (RootNode/BodyNode/FIELD_@n). The records are those the host data hold, at most the record count (AppOccurs).
 * Paging travels in the host header: more-records flag (AppMore, "Y"), search key (AppKey), record count (AppOccurs),
 * soft lock key (AppSoftLockKey) and search method (AppMethod); with the user (AppUser), the application response
 * (AppResponse), the host reference (HostReference) and the status they fill the TransformationResponseWrapper.
 * </p>
 * Host data use the code page of the constructor; front documents use the front maps and the code page asked (UTF-8 by default).
 */
public class SLMBASEParser extends SLParserAbstract {

	/**
	 * Names as given by the engine's PhoenixProperties (see ApostleLoaderAbs.getParser).
	 */
	public SLMBASEParser(String phoenixPath, String defaultAppCode, boolean forbidAlias, String rootNode, String headerNode, String bodyNode,
			String bodySubNode, String sourceId, String destinationId, String msgStatus, String appOccurs, String appTrcd, String appMore,
			String appKey, String appUser, String appMethod, String appSoftLockKey, String appResponse, String hostReference,
			String codepage, String customCode) {
		super(phoenixPath, defaultAppCode, forbidAlias, rootNode, headerNode, bodyNode, bodySubNode, sourceId, destinationId, msgStatus,
				appOccurs, appTrcd, appMore, appKey, appUser, appMethod, appSoftLockKey, appResponse, hostReference, codepage, customCode);
	}

	/*
	 * Requests
	 */

	/**
	 * Front values to the host request.
	 * @param alias front values may be keyed by the aliases of the fields
	 */
	public byte[] getRequest(HashMap<String, String> values, String mapName, String serviceName, boolean alias) throws Exception {
		// The service name becomes the format id. Records of map M are counted from the keys in
		// values, so the length argument is not used. Values are not trimmed before building.
		return build("Fixed", getRequestFormat(serviceName, mapName, values, 0), values, alias, false);
	}

	/**
	 * Front values to host request values, for logging.
	 * @param alias add the alias naming FIELD_alias
	 * @param withHeader keep the header values
	 * @param mask mask the values of secure fields
	 */
	public TransformationLogWrapper getRequest(HashMap<String, String> values, String mapName, boolean alias, boolean withHeader, boolean mask) throws Exception {
		// The map name is used as the format id, since no service name is given.
		FormatDefinition fmt = getRequestFormat(mapName, mapName, values, 0);
		// Aliased front values are always accepted here, whatever the alias flag says; the flag
		// only controls the FIELD_alias keys in the log. Defaults fill missing fields before
		// logging.
		return getLogWrapper(fmt, getValues(fmt, values, true), alias, withHeader, mask, false);
	}

	/**
	 * Front values to host request values (defaults applied, keys of the host layout).
	 */
	public HashMap<String, String> getRequestHashMap(HashMap<String, String> values, String mapName, String serviceName, boolean alias) throws Exception {
		// Missing fields take their defaults, so the result can hold keys that were not in values.
		return getValues(getRequestFormat(serviceName, mapName, values, 0), values, alias);
	}

	/**
	 * Host request bytes to values, keyed by the aliases of the fields when alias is set.
	 */
	public HashMap<String, String> getRequestHashMap(byte[] data, String mapName, String serviceName, boolean alias) throws Exception {
		// Without values, the records of map M are counted from the bytes left after the header
		// and body. Example: 500 bytes, header plus body 200, record 100 gives 3 records.
		FormatDefinition fmt = getRequestFormat(serviceName, mapName, null, data.length);
		HashMap<String, String> values = new FixedLengthParser(data, fmt).getValues();
		// With alias set, alias keys replace the field keys; logging instead adds FIELD_alias
		// beside FIELD.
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
	 * @param mask mask the values of secure fields
	 */
	public TransformationLogWrapper getResponse(byte[] data, boolean trim, String mapName, String serviceName, boolean alias, boolean withHeader, boolean mask) throws Exception {
		// The host header status decides between the error layout and the body and records layout.
		TransformationLogWrapper parsed = parseResponse(data, serviceName, mapName);
		return getLogWrapper(parsed.getInputDefinition(), parsed.getHashMap(), alias, withHeader, mask, trim);
	}

	/**
	 * Host response bytes to a front document, with the paging and status values of the host header.
	 * @param isTimeout no host response: the document has no values
	 * @param trim trim the values on the right
	 * @param type "xml", "json", "dataset", "fixed" (host layout), ...
	 * @param etp entry type of the request (__etp), not used by the MBASE layout
	 * @param alias name the elements by the aliases of the fields
	 * @param ccsid code page of the document, default UTF-8 (host code page for "fixed")
	 */
	public TransformationResponseWrapper getResponseWrapper(boolean isTimeout, byte[] data, boolean trim, String mapName, String serviceName, String type,
			String etp, boolean alias, String ccsid) throws Exception {
		// No status means no error layout. A records-only map still gets one empty record, and the
		// input definition is null.
		if (isTimeout)
			return getResponseWrapper(new HashMap<String, String>(), null, trim, mapName, serviceName, type, alias, false, ccsid);
		TransformationLogWrapper parsed = parseResponse(data, serviceName, mapName);
		return getResponseWrapper(parsed.getHashMap(), parsed.getInputDefinition(), trim, mapName, serviceName, type, alias, false, ccsid);
	}

	/**
	 * Response values to a front document (or to host bytes with type "fixed").
	 * @param nofilter keep the host header instead of the front response header
	 * @see #getResponseWrapper(boolean, byte[], boolean, String, String, String, String, boolean, String)
	 */
	public TransformationResponseWrapper getResponseWrapperHashMap(HashMap<String, String> values, boolean trim, String mapName, String serviceName, String type,
			String etp, boolean alias, boolean nofilter, String ccsid) throws Exception {
		// These values have no host layout, so the input definition is null and the records are
		// counted from the value keys.
		return getResponseWrapper(values, null, trim, mapName, serviceName, type, alias, nofilter, ccsid);
	}
}
