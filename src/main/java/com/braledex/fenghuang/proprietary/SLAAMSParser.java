package com.braledex.fenghuang.proprietary;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.fenghuang.core.TransformationLogWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;

/**
 * AAMS host protocol: the messages of the header/body/records layout (see SLParserAbstract) carried over HTTP.
 * The host request is the body of an HTTP POST (the helpers write its HTTP header); the host response is an HTTP
 * response whose body holds the response message (data without an HTTP header are the message itself).
 * As with GE, the application reference (AppReference) is the host reference when it is configured.
 * Host data use the code page of the constructor; front documents use the front maps in UTF-8.
 */
public class SLAAMSParser extends SLParserAbstract {

	/**
	 * Names as given by the engine's PhoenixProperties (see ApostleLoaderAbs.getParser).
	 */
	public SLAAMSParser(String phoenixPath, String defaultAppCode, boolean forbidAlias, String rootNode, String headerNode, String bodyNode,
			String bodySubNode, String sourceId, String destinationId, String msgStatus, String appOccurs, String appTrcd, String appMore,
			String appKey, String appUser, String appMethod, String appSoftLockKey, String appResponse, String appReference,
			String hostReference, String codepage, String customCode) {
		super(phoenixPath, defaultAppCode, forbidAlias, rootNode, headerNode, bodyNode, bodySubNode, sourceId, destinationId, msgStatus,
				appOccurs, appTrcd, appMore, appKey, appUser, appMethod, appSoftLockKey, appResponse, hostReference, codepage, customCode);
		// The superclass constructor takes the host reference but not the application reference,
		// so that one is set after it.
		setApplicationReference(appReference);
	}

	/**
	 * Response message of the host HTTP response.
	 */
	private static byte[] getMessage(byte[] data) throws Exception {
		// Only data starting with the five bytes "HTTP/" count as an HTTP response. Anything
		// shorter or different is already the message. ISO-8859-1 maps each byte to one char, so
		// the check does not depend on the host code page.
		if (data.length < 5 || !new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("HTTP/"))
			return data;
		byte[] body = new HTTPParser(data).getRawBody();
		// A response without a body gives an empty message rather than null.
		return body == null ? new byte[0] : body;
	}

	/**
	 * Front values to the host request (the HTTP body).
	 * @param alias front values may be keyed by the aliases of the fields
	 */
	public byte[] getRequest(HashMap<String, String> values, String mapName, String serviceName, boolean alias) throws Exception {
		return build("Fixed", getRequestFormat(serviceName, mapName, values, 0), values, alias, false);
	}

	/**
	 * Front values to host request values, for logging.
	 * @param alias add the alias naming FIELD_alias
	 * @param withHeader keep the header values
	 */
	public HashMap<String, String> getRequest(HashMap<String, String> values, String mapName, boolean alias, boolean withHeader) throws Exception {
		// The map name stands in for the service name here.
		FormatDefinition fmt = getRequestFormat(mapName, mapName, values, 0);
		return getLogWrapper(fmt, getValues(fmt, values, true), alias, withHeader, false, false).getHashMap();
	}

	/**
	 * Host HTTP response to values.
	 * @param trim trim the values on the right
	 * @param alias add the alias naming FIELD_alias
	 * @param withHeader keep the header values
	 */
	public HashMap<String, String> getResponse(byte[] data, boolean trim, String mapName, String serviceName, boolean alias, boolean withHeader) throws Exception {
		// The HTTP envelope is stripped before parsing, the same as in getResponseWrapper.
		TransformationLogWrapper parsed = parseResponse(getMessage(data), serviceName, mapName);
		return getLogWrapper(parsed.getInputDefinition(), parsed.getHashMap(), alias, withHeader, false, trim).getHashMap();
	}

	/**
	 * Host HTTP response to a front document, with the paging and status values of the host header.
	 * @param trim trim the values on the right
	 * @param type "xml", "json", "dataset", "fixed" (host layout), ...
	 * @param etp entry type of the request (__etp), not used by the AAMS layout
	 * @param alias name the elements by the aliases of the fields
	 */
	public TransformationResponseWrapper getResponseWrapper(byte[] data, boolean trim, String mapName, String serviceName, String type, String etp,
			boolean alias) throws Exception {
		TransformationLogWrapper parsed = parseResponse(getMessage(data), serviceName, mapName);
		// etp is not passed on.
		return getResponseWrapper(parsed.getHashMap(), parsed.getInputDefinition(), trim, mapName, serviceName, type, alias, false, null);
	}
}
