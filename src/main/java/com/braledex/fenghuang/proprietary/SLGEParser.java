package com.braledex.fenghuang.proprietary;

import java.util.HashMap;

import com.braledex.fenghuang.core.TransformationResponseWrapper;

/**
 * GE host protocol: the MBASE layout, with the application reference (AppReference) as host reference when it is
 * configured, and responses that may be described by an override message map (the override service object name).
 */
public class SLGEParser extends SLMBASEParser {

	/**
	 * As SLMBASEParser, with the application reference field name after the application response.
	 */
	public SLGEParser(String phoenixPath, String defaultAppCode, boolean forbidAlias, String rootNode, String headerNode, String bodyNode,
			String bodySubNode, String sourceId, String destinationId, String msgStatus, String appOccurs, String appTrcd, String appMore,
			String appKey, String appUser, String appMethod, String appSoftLockKey, String appResponse, String appReference,
			String hostReference, String codepage, String customCode) {
		// The super constructor receives HostReference; the application reference is set
		// afterwards and, when not null, takes its place in getHostReference.
		super(phoenixPath, defaultAppCode, forbidAlias, rootNode, headerNode, bodyNode, bodySubNode, sourceId, destinationId, msgStatus,
				appOccurs, appTrcd, appMore, appKey, appUser, appMethod, appSoftLockKey, appResponse, hostReference, codepage, customCode);
		// A null appReference leaves HostReference as the host reference key.
		setApplicationReference(appReference);
	}

	/**
	 * A null, empty or all-blank override falls back to mapName; otherwise the override is used as
	 * given, without trimming.
	 */
	private static String getMapName(String mapName, String overrideName) {
		return overrideName == null || overrideName.trim().length() == 0 ? mapName : overrideName;
	}

	/**
	 * Host response bytes to values, the response described by the override map when given.
	 * @param trim trim the values on the right
	 * @param alias add the alias naming FIELD_alias
	 * @param withHeader keep the header values
	 */
	public HashMap<String, String> getResponse(byte[] data, boolean trim, String mapName, String serviceName, String overrideName, boolean alias, boolean withHeader)
			throws Exception {
		// Never masks, and returns only the values without the layout the host header selected.
		return getResponse(data, trim, getMapName(mapName, overrideName), serviceName, alias, withHeader, false).getHashMap();
	}

	/**
	 * Host response bytes to a front document, the response described by the override map when given.
	 * @see SLMBASEParser#getResponseWrapper(boolean, byte[], boolean, String, String, String, String, boolean, String)
	 */
	public TransformationResponseWrapper getResponseWrapper(byte[] data, boolean trim, String mapName, String serviceName, String overrideName, String type,
			String etp, boolean alias) throws Exception {
		// Never a timeout here, and with no code page the document is UTF-8, or the host code page
		// for "fixed".
		return getResponseWrapper(false, data, trim, getMapName(mapName, overrideName), serviceName, type, etp, alias, null);
	}
}
