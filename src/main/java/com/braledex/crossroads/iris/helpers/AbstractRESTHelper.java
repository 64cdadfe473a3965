package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.RESTDefinition;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.common.JSONTools;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.ProprietaryInterface;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *	A Helper Class for standard REST stuff.
 */
public abstract class AbstractRESTHelper {
	
	/**
	 *	make HTTP Form Submit Response for Web Service Testing.
	 *  @param ohttp HTTPMessage ojbect.
	 *  @param rest RESTDefinition object.
	 *  @param uri URI Path.
	 *  @param formmethod HTTP method for the form (GET or POST).
	 *  @param gzip set use gzip compression at HTTP level. 
	 *  @param gzipsize gzip threadsold (employ gzip compression at HTTP level only if response size exceeds this value in byte).
	 *  @return ResponseObject object
	 */
	public static final ResponseObject makeHTTPFormSubmit( HTTPMessage ohttp, RESTDefinition rest, String uri, String formmethod, 
												boolean gzip, int gzipsize ) throws Exception {
		// Initial capacity of 256 KB for the test page.
		StringBuilder sb = new StringBuilder ( 1024 * 256 );
		sb.append("<html>\r\n");
		sb.append("<head>\r\n");
		sb.append("<title>Web Service Test : "+rest.getID()+"</title>\r\n");
		sb.append("<style type=\"text/css\">\r\n");
		sb.append("td{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}\r\n");
		sb.append("th{font-family:Verdana, Helvetica, Arial; color:black; font-size:9pt; text-align:left;}\r\n");
		sb.append("h2{font-family:Verdana, Arial; color:blue; font-size:12pt;}\r\n");
		sb.append("p{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}\r\n");
		sb.append("</style>\r\n");
		sb.append("</head>\r\n");
		sb.append("<body>\r\n");
		sb.append("<h2>"+rest.getID()+"<br /></h2>\r\n");
		sb.append("<p><br />Fill up this form to test "+rest.getID()+" web service.</p>\r\n");
		sb.append("<form action=\""+uri+"\" method=\""+formmethod.trim()+"\">\r\n");
		sb.append("<table width=\"640\" bgcolor=\"cyan\">\r\n");
		ArrayList<FieldDefinition> afds = rest.getRequest();
		// An iter of -1 marks top-level request fields, whose input names are left unprefixed.
		makeHTTPFormSubmitTable(sb, afds, -1);
		ArrayList<FieldDefinition> afds2 = rest.getRequestSub();
		// The sub-request block is emitted twice, each copy after a separator row. The index is
		// only tested for >= 0, so both copies produce the same "."-prefixed input names. Nothing
		// is emitted when there are no sub-request fields.
		for(int i = 0; i < 2; i++) {
			if (afds2 != null && afds2.size() > 0) {
				sb.append("<tr valign=\"top\">\r\n");
				sb.append("<td width=\"10%\">\r\n");
				sb.append("<hr />\r\n");
				sb.append("</td>\r\n");
				sb.append("<td width=\"5%\">\r\n");
				sb.append("<hr />\r\n");
				sb.append("</td>\r\n");
				sb.append("<td width=\"85%\">\r\n");
				sb.append("<hr />\r\n");
				sb.append("</td>\r\n");
				sb.append("</tr>\r\n");
				makeHTTPFormSubmitTable(sb, afds2, i);
			}
		}
		sb.append("</table>\r\n");
		sb.append("<br />\r\n");
		sb.append("<input type=\"submit\" value=\"Submit\" />\r\n");
		sb.append("</form>\r\n");
		sb.append("<p>Press \"Submit\" button to trigger RESTful web service request via HTTP "+formmethod.trim().toUpperCase()+" .</p>\r\n");
		sb.append("</body>\r\n");
		sb.append("</html>\r\n");
		// Content-Length is taken from these encoded bytes, so the page must not change after this
		// point.
		byte[] bdata = StringTools.toByteArray( sb.toString() );
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add( "HTTP/1.1 200 OK\r\n" );
		ahead.add( "Server: scc\r\n" );
        ahead.add( "Content-Type: text/html\r\n" );
        ahead.add( "Cache-Control: private, no-cache, no-store, must-revalidate\r\n" );
        ahead.add( "Content-Length: "+Integer.toString(bdata.length)+"\r\n" );
		boolean isKeepAlive = ohttp.isKeepAlive();
		if ( ! isKeepAlive ) ahead.add( "Connection: close\r\n" );
		else ahead.add( "Connection: keep-alive\r\n" );
		String method = ohttp.getMethod();
		// The method is compared case-insensitively, and a null method counts as not HEAD. The
		// flag is handed to ResponseHelper along with the body.
		boolean head = false;
		if (method != null) {
			if (method.equalsIgnoreCase("HEAD")) head = true;
		}
		return ResponseHelper.getResponseObjectWSDL( ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata );
	}
	
	/**
	 * Writes one table row per field. The label is the first alias, or the id when that alias is
	 * null or blank. The input name is always the id, prefixed with "." when iter >= 0. The
	 * description line is omitted when the description is null or empty.
	 */
	private final static void makeHTTPFormSubmitTable(StringBuilder sb, ArrayList<FieldDefinition> afds, int iter) {
		String fid = null;
		String nam = null;
		for (FieldDefinition fd : afds) {
			fid = fd.getId();
			if (iter >= 0) fid = "."+fid;
			nam = fd.getId();
			ArrayList<String> aalias = fd.getAlias();
			if (aalias != null && aalias.size() > 0) {
				nam = aalias.get(0);
				if (nam == null || nam.trim().length() == 0) {
					nam = fd.getId();
				}
			}
			sb.append("<tr valign=\"top\">\r\n");
			sb.append("<td width=\"10%\">\r\n");
			sb.append("<p>\r\n");
			sb.append(nam+"<br />\r\n");
			sb.append("</p>\r\n");
			sb.append("</td>\r\n");
			sb.append("<td width=\"5%\">\r\n");
			sb.append("<p>\r\n");
			sb.append("  <br />\r\n");
			sb.append("</p>\r\n");
			sb.append("</td>\r\n");
			sb.append("<td width=\"85%\">\r\n");
			sb.append("<p>\r\n");
			sb.append("<input type=\"text\" name=\""+fid+"\" value=\"\" /><br />\r\n");
			if (fd.getDescription() != null && fd.getDescription().length() > 0) {
				sb.append("<font face=\"Times New Roman, Arial\" size=\"2\">\r\n");
				sb.append("("+fd.getDescription()+") <br />\r\n");
				sb.append("</font>\r\n");
			}
			sb.append("</p>\r\n");
			sb.append("</td>\r\n");
			sb.append("</tr>\r\n");
		}
	}
	
	/**
	 *	make HTTP Response.
	 *  @param otcp EPObject object.
	 *  @param mi MIMETableImpl object.
	 *  @param gzipsize gzip threadsold (employ gzip compression at HTTP level only if response size exceeds this value in byte).
	 *  @param gzip set use gzip compression at HTTP level. 
	 *  @param bresp response data.
	 *  @param respcd response code.
	 *  @param userId user id.
	 *  @param searchKey search key.
	 *  @param searchMethod search method.
	 *  @param moreRecord more record indicator.
	 *  @param numberRecord number of records.
	 *  @param hostref host reference.
	 *  @param hostrsp host response.
	 *  @param error error string.
	 *  @param sext content type header line.
	 *  @return ResponseObject object
	 */
	public static final ResponseObject makeHTTPResponse( EPObject otcp, MIMETableImpl mi, 
												int gzipsize, boolean gzip,
												byte[] bresp,
												String respcd, String userId, String searchKey, String searchMethod, 
												String moreRecord, String numberRecord,
												String hostref, String hostrsp, String error, String sext ) {
		
		// Builds the header lines for a 200 response and lets ResponseHelper assemble the final
		// ResponseObject.
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		// sext must be a full header line ending in a two-character terminator. For example,
		// "Content-Type: text/xml\r\n" becomes "Content-Type: text/xml; charset=UTF-8\r\n".
		// Octet-stream types get no charset.
		if (sext != null && sext.trim().length() > 0) {
			if (sext.indexOf("application/octet-stream") > 0) {
				// keep it
			}
			else {
				sext = sext.substring(0, sext.length() - 2) + "; charset=UTF-8" + sext.substring(sext.length() - 2);
			}
		}
		else {
			// With no content type given, the MIME table's "*" entry is used, then
			// application/octet-stream as the last resort.
			if (sext == null) sext = mi.getMIMEAsString("*");
			if (sext == null) sext = "Content-Type: application/octet-stream\r\n";
		}
		ahead.add(sext);
		// A null body is reported as length 0.
		ahead.add("Content-Length: "+(bresp == null ? 0 : Integer.toString(bresp.length))+"\r\n" );
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		boolean isKeepAlive = otcp.isKeepAlive();
		if (!isKeepAlive) ahead.add("Connection: close\r\n");
		else ahead.add("Connection: keep-alive\r\n");
		
		// The value is the EPObject's read time minus its write time.
		ahead.add("X-hselps: "+(otcp.getTCPReadTime() - otcp.getTCPWriteTime())+"\r\n");
		ahead.add("X-hscomp: "+otcp.getCompletionStatus()+"\r\n");
		// Each optional X- header is added only when its value is non-null and not blank.
		if (respcd != null && respcd.trim().length() > 0) {
			ahead.add("X-response: "+respcd+"\r\n");
		}
		if (userId != null && userId.trim().length() > 0) {
			ahead.add("X-user: "+userId+"\r\n");
		}
		if (moreRecord != null && moreRecord.trim().length() > 0) {
			ahead.add("X-hasmore: "+moreRecord+"\r\n");
		}
		if (numberRecord != null && numberRecord.trim().length() > 0) {
			ahead.add("X-recordcount: "+numberRecord+"\r\n");
		}
		if (searchKey != null && searchKey.trim().length() > 0) {
			ahead.add("X-searchkey: "+searchKey+"\r\n");
		}
		if (searchMethod != null && searchMethod.trim().length() > 0) {
			ahead.add("X-searchmethod: "+searchMethod+"\r\n");
		}
		if (error != null && error.trim().length() > 0) {
			ahead.add("X-error: "+error+"\r\n");
		}
		
		String method = otcp.getMethod();
		boolean head = false;
		if (method != null) {
			if (method.equalsIgnoreCase("HEAD")) head = true;
		}
		return ResponseHelper.getResponseObjectTransform( otcp, ahead, gzipsize, gzip, isKeepAlive, head, hostref, hostrsp, bresp );
		
	}
	
	/**
	 *	get ABCS WADL.
	 *  @param namespace namespace (xmlns) header.
	 *  @param res_base base resource.
	 *  @param res_path resource path.
	 *  @param rest RESTDefinition object.
	 *  @return ABCS WADL string
	 */
	public static final String getABCSWADL( String namespace, String res_base, String res_path, RESTDefinition rest ) throws Exception {
		StringBuilder sb = new StringBuilder( 1024 * 256 );
		String ns = namespace.endsWith("/") ? namespace : namespace + "/";
		sb.append(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
				);
		sb.append(
				"<application xmlns=\"http://wadl.dev.java.net/2009/02\" xmlns:ns=\"http://"+ns+"\">"
				);
		sb.append(
				"<grammars><xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"http://"+ns+"\""+
																			" targetNamespace=\"http://"+ns+"\""+" version=\"1.0\">"
				);
		sb.append(
				"<xs:element name=\"responseMessage\" type=\"tns:response\"/>"
				);
		// The ABCS variant builds the response type from getResponseABCS with the "abcs" flavour.
		AbstractSOAPHelper.getComplexType( sb, namespace, rest.getResponseHeader(), rest.getResponseABCS(), null, "abcs" );
		sb.append(
				"</xs:schema>"
		);
		sb.append(
				"</grammars>"
		);
		sb.append(
				"<resources base=\"http://"+res_base+"\">"
		);
		sb.append(
				"<resource path=\""+res_path+"\">"
		);
		sb.append(
				"<method name=\""+rest.getMethod()+"\" id=\""+rest.getID()+"\">"
		);
		sb.append(
				"<request>"
		);
		// Only GET and POST fill the request element. Any other method leaves it empty.
		if (rest.getMethod().equalsIgnoreCase("GET")) {
			getGETRequest( sb, rest.getRequest() );
		}
		else if (rest.getMethod().equalsIgnoreCase("POST")) {
			getPOSTRequest( sb, rest.getRequest(), rest.getRequestSub() );
		}
		sb.append(
				"</request>"
		);
		sb.append(
				"<response status=\"200\">"
		);
		// For example, a preferred response of "JSON" gives mediaType "application/json".
		sb.append(
				"<representation mediaType=\"application/"+StringTools.toASCIILowerCase(rest.getPreferredResponse())+"\" element=\"ns:responseMessage\"/>"
		);
		sb.append(
				"</response>"
		);
		sb.append(
				"</method>"
		);
		sb.append(
				"</resource>"
		);
		sb.append(
				"</resources>"
		);
		sb.append(
				"</application>"
		);
		return sb.toString();
	}
	
	/**
	 *	get WADL.
	 *  @param namespace namespace (xmlns) header.
	 *  @param res_base base resource.
	 *  @param res_path resource path.
	 *  @param rest RESTDefinition object.
	 *  @return WADL string
	 */
	public static final String getWADL( String namespace, String res_base, String res_path, RESTDefinition rest ) throws Exception {
		StringBuilder sb = new StringBuilder( 1024 * 256 );
		String ns = namespace.endsWith("/") ? namespace : namespace + "/";
		sb.append(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
				);
		sb.append(
				"<application xmlns=\"http://wadl.dev.java.net/2009/02\" xmlns:ns=\"http://"+ns+"\">"
				);
		sb.append(
				"<grammars><xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"http://"+ns+"\""+
																			" targetNamespace=\"http://"+ns+"\""+" version=\"1.0\">"
				);
		sb.append(
				"<xs:element name=\"responseMessage\" type=\"tns:response\"/>"
				);
		AbstractSOAPHelper.getComplexType( sb, namespace, rest.getResponseHeader(), rest.getResponse(), rest.getSubResponse(), null, null, false, false );
		// The sub-body type is emitted only when the definition has a sub-response.
		if (rest.getSubResponse() != null) {
			AbstractSOAPHelper.getComplexTypeSub( sb, namespace, rest.getSubResponse(), "responseSubBody" );
		}
		sb.append(
				"</xs:schema>"
		);
		sb.append(
				"</grammars>"
		);
		sb.append(
				"<resources base=\"http://"+res_base+"\">"
		);
		sb.append(
				"<resource path=\""+res_path+"\">"
		);
		sb.append(
				"<method name=\""+rest.getMethod()+"\" id=\""+rest.getID()+"\">"
		);
		sb.append(
				"<request>"
		);
		if (rest.getMethod().equalsIgnoreCase("GET")) {
			getGETRequest( sb, rest.getRequest() );
		}
		else if (rest.getMethod().equalsIgnoreCase("POST")) {
			getPOSTRequest( sb, rest.getRequest(), rest.getRequestSub() );
		}
		sb.append(
				"</request>"
		);
		sb.append(
				"<response status=\"200\">"
		);
		sb.append(
				"<representation mediaType=\"application/"+StringTools.toASCIILowerCase(rest.getPreferredResponse())+"\" element=\"ns:responseMessage\"/>"
		);
		sb.append(
				"</response>"
		);
		sb.append(
				"</method>"
		);
		sb.append(
				"</resource>"
		);
		sb.append(
				"</resources>"
		);
		sb.append(
				"</application>"
		);
		return sb.toString();
	}

	/**
	 *	add GET Request to WADL.
	 *  @param sb StringBuilder object.
	 *  @param afds FieldDefinition object.
	 */
	public static final void getGETRequest( StringBuilder sb, ArrayList<FieldDefinition> afds ) throws Exception {
		// Adds one query param per field. The name is the first alias, or the id when that alias
		// is missing or blank, which matches the labels on the test form.
		String id = null;
		for (FieldDefinition fd : afds) {
			id = null;
			ArrayList<String> aliases = fd.getAlias();
			if (aliases != null && aliases.size() > 0) {
				id = aliases.get(0);
			}
			if (id == null || id.trim().length() == 0) {
				id = fd.getId();
			}
			sb.append(
				"<param xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" type=\""+
											AbstractSOAPHelper.getType( fd.getType(), fd.getLength(), fd.getDecimal() )+
			"\" style=\"query\" name=\""+id+"\" />"
			);
		}
	}	
	
	/**
	 *	add POST Request to WADL.
	 *  @param sb StringBuilder object.
	 *  @param afds0 FieldDefinition object.
	 *  @param afds1 FieldDefinition object.
	 */
	public static final void getPOSTRequest( StringBuilder sb, ArrayList<FieldDefinition> afds0, ArrayList<FieldDefinition> afds1 )  
																				throws Exception {
		sb.append(
		"<representation mediaType=\"application/xml\"/>"
		);
	}
	
	/**
     * 	get All Elements and store in HashMap container.
     *  @param eRoot root XMLElemement object.
     *  @return a HashMap container of keys and their values.
     *  @throws Exception when error occurs.
     */
	public static final HashMap<String, String> getAllElementsXML( XMLElement eRoot ) throws Exception {
		// Flattens leaf elements into a map keyed by element path. Leaves that are null or blank
		// are skipped. When paths repeat, the last one visited wins. Only children are visited,
		// never the root itself.
		HashMap<String, String> hmap = new HashMap<String, String>();
		ArrayList<XMLElement> eElems = eRoot.getChildren();
		for ( XMLElement eElem : eElems ) {
			if ( eElem.hasChild() ) {
				hmap.putAll( getAllElementsXML(eElem) );
			}
			else {
				String val = eElem.getValue();
				if (val == null || val.trim().length() == 0) continue;
				hmap.put( eElem.getPath(), eElem.getValue() );
			}
		}
		return hmap;
	}
	
	/**
     * 	get All Elements and store in HashMap container.
     *  @param eRoot root JSONElemement object.
     *  @return a HashMap container of keys and their values.
     *  @throws Exception when error occurs.
     */
	public static final HashMap<String, String> getAllElementsJSON( JSONElement eRoot ) throws Exception {
		HashMap<String, String> hmap = new HashMap<String, String>();
		ArrayList<JSONElement> eElems = eRoot.getChildren();
		for ( JSONElement eElem : eElems ) {
			if ( eElem.hasChild() ) {
				hmap.putAll( getAllElementsJSON(eElem) );
			}
			else {
				String val = eElem.getValue();
				if (val == null || val.trim().length() == 0) continue;
				// Keys go through Sanitizer.sanitizeMultiNode, so they can differ from the raw
				// JSON path.
				hmap.put( Sanitizer.sanitizeMultiNode(eElem.getPath()), eElem.getValue() );
			}
		}
		return hmap;
	}
	
	/**
	 * 	merge responses into one single response.
	 *  @param parser ProprietaryInterface object.
	 *  @param adata list of response data in format.
	 *  @param format format.
	 *  @return response data.
	 *  @throws Exception when error occurs.
	 */
	public static final byte[] mergeResponses(ProprietaryInterface parser, ArrayList<byte[]> adata, String format) throws Exception {
		// Format matching ignores case. An unrecognized format returns null rather than throwing.
		if (format.equalsIgnoreCase("XML")) {
			return mergeXMLResponses(parser, adata);
		}
		else if (format.equalsIgnoreCase("JSON")) {
			return mergeJSONResponses(parser, adata);
		}
		else if (format.equalsIgnoreCase("dataset")) {
			return mergeDatasetResponses(parser, adata);
		}
		else return null;
	}
	
	/**
	 * 	merge responses into one single XML response.
	 *  @param parser ProprietaryInterface object.
	 *  @param adata list of response data in format.
	 *  @return response data.
	 *  @throws Exception when error occurs.
	 */
	public static final byte[] mergeXMLResponses(ProprietaryInterface parser, ArrayList<byte[]> adata) throws Exception {
		// Requires at least one response, and the first response must have at least one body
		// element, or get(0) throws. Node names keep only their last path segment, so "a/b/Body"
		// becomes "Body". Whether the sub-body merge is used is decided by the first body element
		// alone.
		byte[] bresp = null;
		XMLParser xml;
		XMLElement eMessage;
		ArrayList<XMLElement> abody;
		int availCount = 0;
		ArrayList<XMLElement> axmle = new ArrayList<XMLElement>();
		String headerNode = parser.getRootHeaderNode();
		headerNode = headerNode.substring( headerNode.lastIndexOf("/")+1 );
		String bodyNode = parser.getRootBodyNode();
		bodyNode = bodyNode.substring( bodyNode.lastIndexOf("/")+1 );
		String subBodyNode = parser.getRootBodySubNode();
		subBodyNode = subBodyNode.substring( subBodyNode.lastIndexOf("/")+1 );
		for (byte[] bdata : adata ) {
			xml = new XMLParser(bdata);
			eMessage = xml.getRootElement();
			abody = eMessage.getChildren(bodyNode);
			axmle.addAll(abody);
			availCount += abody.size();
		}
		XMLElement xe = axmle.get(0).getChild(subBodyNode);
		if (xe != null) {
			bresp = mergeXMLSubBody(parser, adata, headerNode, bodyNode, subBodyNode, axmle);
		}
		else {
			bresp = mergeXMLBody(parser, adata, headerNode, bodyNode, availCount, axmle);
		}
		return bresp;
	}
	
	/**
	 * 	merge XML response with body into one single XML body response.
	 *  @return response data.
	 *  @throws Exception when error occurs.
	 */
	public static final byte[] mergeXMLBody(ProprietaryInterface parser, ArrayList<byte[]> adata, String headerNode, String bodyNode, 
												int availCount, ArrayList<XMLElement> axmle) throws Exception {
		// The header comes from the last response, then every body element follows in response
		// order. The record count field is set to the number of body elements.
		XMLElement eRoot = new XMLElement(parser.getRootNode());
		eRoot.setChild(mergeXMLHeader(parser, adata, headerNode, availCount, parser.getMergeOccursNode()));
		for (XMLElement xe : axmle) {
			eRoot.setChild(xe);
		}
		
		return StringTools.toByteArray( eRoot.toString() );
	}
	
	/**
	 * 	merge XML response with sub-body into one single XML sub-body response.
	 *  @param axmle array list of xml elements.
	 *  @return response data.
	 *  @throws Exception when error occurs.
	 */
	public static final byte[] mergeXMLSubBody(ProprietaryInterface parser, ArrayList<byte[]> adata, String headerNode, String bodyNode, 
												String subBodyNode, ArrayList<XMLElement> axmle) throws Exception {
		// The count is the total number of sub-body elements across all bodies. For example,
		// bodies holding 3 and 4 sub-bodies give 7. Only the occurs alias is rewritten, because
		// occursNode is passed as null.
		int availCount = 0;
		for (XMLElement xe : axmle) {
			availCount = availCount + xe.getChildren(subBodyNode).size();
		}
		XMLElement eRoot = new XMLElement(parser.getRootNode());
		eRoot.setChild(mergeXMLHeader(parser, adata, headerNode, availCount, null));
		XMLElement eBody = new XMLElement(bodyNode);
		// Plain leaf fields of the merged body come from the last body element only.
		for (XMLElement xe : axmle.get(axmle.size() - 1).getChildren()) {
			if (!xe.hasChild()) {
				eBody.setChild(xe);
			}
		}
		for (XMLElement xe : axmle) {
			for (XMLElement se : xe.getChildren(subBodyNode)) {
				eBody.setChild(se);
			}
		}
		eRoot.setChild(eBody);
		
		return StringTools.toByteArray( eRoot.toString() );
	}
	
	/**
	 * 	header of the last response, with the record count (its alias, or the occurs node when given) set to the merged count.
	 *  @return header element.
	 *  @throws Exception when error occurs.
	 */
	private static final XMLElement mergeXMLHeader(ProprietaryInterface parser, ArrayList<byte[]> adata, String headerNode, 
												int availCount, String occursNode) throws Exception {
		XMLParser xml = new XMLParser(adata.get(adata.size() - 1)); // header is taken from the last response
		XMLElement eHeader = new XMLElement(headerNode);
		for (XMLElement xe : xml.getRootElement().getChild(headerNode).getChildren()) {
			// Names are matched case-insensitively, and the replacement keeps the original element
			// name.
			if (xe.getName().equalsIgnoreCase(parser.getMergeOccursNodeAlias()) || xe.getName().equalsIgnoreCase(occursNode)) {
				eHeader.setChild(new XMLElement(xe.getName(), Integer.toString(availCount)));
			}
			else {
				eHeader.setChild(xe);
			}
		}
		return eHeader;
	}
	
	/**
	 * 	merge dataset responses into one single XML response.
	 *  @param parser ProprietaryInterface object.
	 *  @param adata list of response data in format.
	 *  @return response data.
	 *  @throws Exception when error occurs.
	 */
	public static final byte[] mergeDatasetResponses(ProprietaryInterface parser, ArrayList<byte[]> adata) throws Exception {
		// Initial capacity of 2 MB.
		StringBuilder sb = new StringBuilder( 1024 * 1024 * 2 );
		int occurs = 0;
		int n = 0;
		String occurNode = parser.getOccursNode();
		// Only the last path segment is kept. A slash at position 0 is not stripped.
		n = occurNode.lastIndexOf("/");
		if (n > 0) {
			occurNode = occurNode.substring(n + 1);
		}
		String xmlOccurNode = "<"+occurNode+">";
		String xmlOccurNodeClose = "</"+xmlOccurNode.substring(1);
		String keyNode = parser.getSearchKey();
		n = keyNode.lastIndexOf("/");
		if (n > 0) {
			keyNode = keyNode.substring(n + 1);
		}
		String xmlKeyNode = "<"+keyNode+">";
		String xmlKeyNodeClose = "</"+xmlKeyNode.substring(1);
		String k = "";
		String v;
		String w;
		// The first pass sums the occurs values across responses. For example, 5 and 7 give 12.
		// The key is overwritten on each pass, so the last response's key is the one kept.
		for (byte[] bdata : adata) {
			XMLParser xmlp = new XMLParser(bdata);
			if (occurNode != null && occurNode.trim().length() > 0) {
				v = xmlp.getRootElement().getChild("Table1").getChild(occurNode).getValue();
				occurs = occurs + Integer.parseInt(v);
			}
			if (keyNode != null && keyNode.trim().length() > 0) {
				k = xmlp.getRootElement().getChild("Table1").getChild(keyNode).getValue();
			}
		}
		for (byte[] bdata : adata) {
			String sdata = StringTools.toString(bdata);
			// Each response must contain "<Table1>" and "</NewDataSet>", or substring throws.
			// Everything from the first Table1 to the closing tag is rewrapped so it can be parsed
			// on its own.
			int x = sdata.indexOf("<Table1>");
			int y = sdata.lastIndexOf("</NewDataSet>");
			String sdata_ = "<NewDataSet>"+sdata.substring(x, y)+"</NewDataSet>";
			XMLParser xmlp = new XMLParser(StringTools.toByteArray( sdata_ ));
			v = occurNode.trim().length() > 0 ? xmlp.getRootElement().getChild("Table1").getChild(occurNode).getValue() : null;
			w = keyNode.trim().length() > 0 ? xmlp.getRootElement().getChild("Table1").getChild(keyNode).getValue() : null;
			int p = sdata_.indexOf("<Table1>");
			int q = sdata_.lastIndexOf("</NewDataSet>");
			sdata_ = sdata_.substring(p, q);
			if (occurNode != null && occurNode.trim().length() > 0) {
				// This response's own occurs element is rewritten to the overall total, so every
				// merged table carries the same count.
				sdata_ = sdata_.replaceAll(xmlOccurNode+v+xmlOccurNodeClose, xmlOccurNode+Integer.toString(occurs)+xmlOccurNodeClose);
			}
			// Each table's key is replaced with the last response's key, but only when that key is
			// non-blank.
			if (keyNode != null && keyNode.trim().length() > 0 && k != null && k.trim().length() > 0) {
				sdata_ = sdata_.replaceAll(xmlKeyNode+w+xmlKeyNodeClose, xmlKeyNode+k+xmlKeyNodeClose);
			}
			sb.append(sdata_);
		}
		// All Table1 blocks, in response order, go under a single NewDataSet root.
		String sdata = "<NewDataSet>"+sb.toString()+"</NewDataSet>";
		return StringTools.toByteArray( sdata );
	}
	
	/**
	 * 	merge JSON responses into one single JSON response.
	 *  @param adata array list of json response data in format.
	 *  @return response data.
	 *  @throws Exception when error occurs.
	 */
	public static final byte[] mergeJSONResponses(ProprietaryInterface parser, ArrayList<byte[]> adata) throws Exception {
		// Same rules as the XML merge: at least one response with at least one body element is
		// required. Unlike the XML merge, the message element is looked up by root node name under
		// the JSON root.
		byte[] bresp = null;
		JSONParser json;
		JSONElement eRoot;
		JSONElement eMessage;
		ArrayList<JSONElement> abody;
		int availCount = 0;
		ArrayList<JSONElement> ajson = new ArrayList<JSONElement>();
		String headerNode = parser.getRootHeaderNode();
		headerNode = headerNode.substring( headerNode.lastIndexOf("/")+1 );
		String bodyNode = parser.getRootBodyNode();
		bodyNode = bodyNode.substring( bodyNode.lastIndexOf("/")+1 );
		String subBodyNode = parser.getRootBodySubNode();
		subBodyNode = subBodyNode.substring( subBodyNode.lastIndexOf("/")+1 );
		for (byte[] bdata : adata ) {
			json = new JSONParser(bdata);
			eRoot = json.getRootElement();
			eMessage = eRoot.getChild(parser.getRootNode());
			abody = eMessage.getChildren(bodyNode);
			ajson.addAll(abody);
			availCount += abody.size();
		}
		JSONElement se = ajson.get(0).getChild(subBodyNode);
		if (se != null) {
			bresp = mergeJSONSubBody(parser, adata, headerNode, bodyNode, subBodyNode, ajson);
		}
		else {
			bresp = mergeJSONBody(parser, adata, headerNode, bodyNode, availCount, ajson);
		}
		return bresp;
	}
	
	/**
	 * 	merge JSON response with body into one single JSON body response.
	 *  @param ajson array list of json elements.
	 *  @return response data.
	 *  @throws Exception when error occurs.
	 */
	public static final byte[] mergeJSONBody(ProprietaryInterface parser, ArrayList<byte[]> adata, String headerNode, String bodyNode, 
												int availCount, ArrayList<JSONElement> ajson) throws Exception {
		// Writes the last response's header, with the occurs alias or occurs node set to the
		// number of body elements. After that comes one object per body element in the data group.
		JSONTools jsonDoc = new JSONTools();
		jsonDoc.openGroup();
		jsonDoc.openGroup(parser.getRootNode());
		byte[] lastResponse = adata.get(adata.size() - 1); // header is taken from the last response
		JSONParser json = new JSONParser(lastResponse);
		JSONElement eRoot = json.getRootElement();
		JSONElement eMessage = eRoot.getChild(parser.getRootNode());
		JSONElement eHeader = eMessage.getChild(headerNode);
		jsonDoc.openGroup(headerNode);
		String field;
		String value;
		ArrayList<JSONElement> jes;
		JSONElement je;
		ArrayList<JSONElement> eH = eHeader.getChildren();
		for (int x = 0; x < eH.size(); x++) {
			je = eH.get(x);
			field = je.getName();
			value = je.getValue();
			if (field.equalsIgnoreCase(parser.getMergeOccursNodeAlias()) || field.equalsIgnoreCase(parser.getMergeOccursNode())) {
				value = Integer.toString(availCount);
			}
			// The third argument is true only for the last pair in the group.
			jsonDoc.appendPair(field, value, x == eH.size() - 1);
		}
		jsonDoc.closeGroup(true);
		jsonDoc.openDataGroup(bodyNode);
		for (int i = 0; i < ajson.size(); i++) {
			jes = ajson.get(i).getChildren();
			jsonDoc.openGroup();
			for (int x = 0; x < jes.size(); x++) {
				je = jes.get(x);
				jsonDoc.appendPair(je.getName(), je.getValue(), x == jes.size() - 1);
			}
			jsonDoc.closeGroup( i == ajson.size() - 1);
		}
		jsonDoc.closeDataGroup(true);
		// Closes the root-node group, then the outer anonymous group.
		jsonDoc.closeGroup(true);
		jsonDoc.closeGroup(true);
		
		return StringTools.toByteArray( jsonDoc.getString() );
	}
	
	/**
	 * 	merge JSON response with sub-body into one single JSON sub-body response.
	 *  @param ajson array list of json elements.
	 *  @return response data.
	 *  @throws Exception when error occurs.
	 */
	public static final byte[] mergeJSONSubBody(ProprietaryInterface parser, ArrayList<byte[]> adata, String headerNode, String bodyNode, 
													String subBodyNode, ArrayList<JSONElement> ajson) throws Exception {
		// Only the occurs alias is rewritten here, not the occurs node. The count is the total of
		// sub-body elements across all bodies.
		JSONTools jsonDoc = new JSONTools();
		jsonDoc.openGroup();
		jsonDoc.openGroup(parser.getRootNode());
		int availCount = 0;
		for (JSONElement je : ajson) {
			availCount = availCount + je.getChildren(subBodyNode).size();
		}
		byte[] lastResponse = adata.get(adata.size() - 1); // header is taken from the last response
		JSONParser json = new JSONParser(lastResponse);
		JSONElement eRoot = json.getRootElement();
		JSONElement eMessage = eRoot.getChild(parser.getRootNode());
		JSONElement eHeader = eMessage.getChild(headerNode);
		jsonDoc.openGroup(headerNode);
		String field;
		String value;
		ArrayList<JSONElement> jes;
		JSONElement je;
		ArrayList<JSONElement> eH = eHeader.getChildren();
		for (int x = 0; x < eH.size(); x++) {
			je = eH.get(x);
			field = je.getName();
			value = je.getValue();
			if (field.equalsIgnoreCase(parser.getMergeOccursNodeAlias())) {
				value = Integer.toString(availCount);
			}
			jsonDoc.appendPair(field, value, x == eH.size() - 1);
		}
		jsonDoc.closeGroup(true);
		jsonDoc.openGroup(bodyNode);
		// Leaf pairs of the merged body come from the last body element only. Elements with
		// children are skipped.
		jes = ajson.get(ajson.size() - 1).getChildren();
		for (int x = 0; x < jes.size(); x++) {
			je = jes.get(x);
			if (je.getChildren().size() > 0) {
				// no need to add this
			}
			else {
				jsonDoc.appendPair(je.getName(), je.getValue(), x == jes.size() - 1);
			}
		}
		jsonDoc.openDataGroup(subBodyNode);
		ArrayList<JSONElement> jes_bdy;
		ArrayList<JSONElement> jes_sub;
		for (int i = 0; i < ajson.size(); i++) {
			jes_bdy = ajson.get(i).getChildren(subBodyNode);
			for (int n = 0; n < jes_bdy.size(); n++) {
				jsonDoc.openGroup();
				jes_sub = jes_bdy.get(n).getChildren();
				for (int x = 0; x < jes_sub.size(); x++) {
					je = jes_sub.get(x);
					jsonDoc.appendPair(je.getName(), je.getValue(), x == jes_sub.size() - 1);
				}
				// The last flag is true only for the final sub-body of the final body element.
				jsonDoc.closeGroup( i == ajson.size() - 1 && n == jes_bdy.size() - 1);
			}
		}
		jsonDoc.closeDataGroup(true);
		jsonDoc.closeGroup(true);
		jsonDoc.closeGroup(true);
		
		return StringTools.toByteArray( jsonDoc.getString() );
	}
}
