package com.braledex.fenghuang.proprietary;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.core.TransformationResponseWrapper;

/**
 * AAMS host protocol: the host messages of the GE layout (MBASE layout, the application reference as host reference)
 * carried over HTTP. The host request is the body of an HTTP POST (the helpers write its HTTP header); the host response
 * is an HTTP response whose body holds the response (data without an HTTP header are taken as the body).
 * The transformations are those of a SLGEParser of the same configuration, without override maps.
 */
public class SLAAMSParser extends SLParserAbstract {

	private SLGEParser layout;

	/**
	 * Names as given by the engine's PhoenixProperties (see ApostleLoaderAbs.getParser).
	 */
	public SLAAMSParser(String phoenixPath, String defaultAppCode, boolean forbidAlias, String rootNode, String headerNode, String bodyNode,
			String bodySubNode, String sourceId, String destinationId, String msgStatus, String appOccurs, String appTrcd, String appMore,
			String appKey, String appUser, String appMethod, String appSoftLockKey, String appResponse, String appReference,
			String hostReference, String codepage, String customCode) {
		super(phoenixPath, defaultAppCode, forbidAlias, rootNode, headerNode, bodyNode, bodySubNode, sourceId, destinationId, msgStatus,
				appOccurs, appTrcd, appMore, appKey, appUser, appMethod, appSoftLockKey, appResponse, hostReference, codepage, customCode);
		this.layout = new SLGEParser(phoenixPath, defaultAppCode, forbidAlias, rootNode, headerNode, bodyNode, bodySubNode, sourceId, destinationId,
				msgStatus, appOccurs, appTrcd, appMore, appKey, appUser, appMethod, appSoftLockKey, appResponse, appReference, hostReference, codepage,
				customCode);
	}

	@Override
	public ProprietaryInterface clone() {
		SLAAMSParser parser = (SLAAMSParser) super.clone();
		parser.layout = (SLGEParser) layout.clone();
		return parser;
	}

	@Override
	public void setUseLastCache(boolean useLastCache) {
		super.setUseLastCache(useLastCache);
		layout.setUseLastCache(useLastCache);
	}

	/**
	 * Body of the host HTTP response.
	 */
	private static byte[] getBody(byte[] data) throws Exception {
		if (data.length < 5 || !new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("HTTP/"))
			return data;
		byte[] body = new HTTPParser(data).getRawBody();
		return body == null ? new byte[0] : body;
	}

	/**
	 * Front values to the host request (HTTP body).
	 * @param alias front values may be keyed by the aliases of the fields
	 */
	public byte[] getRequest(HashMap<String, String> values, String mapName, String serviceName, boolean alias) throws Exception {
		return layout.getRequest(values, mapName, serviceName, alias);
	}

	/**
	 * Front values to host request values, for logging.
	 * @param alias add the alias naming FIELD_alias
	 * @param withHeader keep the header values
	 */
	public HashMap<String, String> getRequest(HashMap<String, String> values, String mapName, boolean alias, boolean withHeader) throws Exception {
		return layout.getRequest(values, mapName, alias, withHeader, false).getHashMap();
	}

	/**
	 * Host HTTP response to values.
	 * @param trim trim the values on the right
	 * @param alias add the alias naming FIELD_alias
	 * @param withHeader keep the header values
	 */
	public HashMap<String, String> getResponse(byte[] data, boolean trim, String mapName, String serviceName, boolean alias, boolean withHeader) throws Exception {
		return layout.getResponse(getBody(data), trim, mapName, serviceName, null, alias, withHeader);
	}

	/**
	 * Host HTTP response to a front document, with the paging and status values of the host header.
	 * @see SLMBASEParser#getResponseWrapper(boolean, byte[], boolean, String, String, String, String, boolean, String)
	 */
	public TransformationResponseWrapper getResponseWrapper(byte[] data, boolean trim, String mapName, String serviceName, String type, String etp,
			boolean alias) throws Exception {
		return layout.getResponseWrapper(getBody(data), trim, mapName, serviceName, null, type, etp, alias);
	}
}
