package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.phoenix.common.Masking;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.fenghuang.core.ProprietaryInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *	A Helper Class for standard SOAP stuff (WSDL 1.1 document/literal and SOAP response elements).
 */
public abstract class AbstractSOAPHelper {
	
	/**
	 *	get XML schema type of a field.
	 *  @param type phoenix field type (FieldTypes).
	 *  @param length field length.
	 *  @param decimal number of decimals.
	 *  @return XSD type name with the xs: prefix
	 */
	public static final String getType( int type, int length, int decimal ) {
		switch (type) {
			case 0: return "xs:base64Binary";
			case 11: case 12: case 13: case 14:
				if (decimal > 0) return "xs:decimal";
				// Numeric types 11 to 14 with no decimals become xs:long up to 18 digits, since
				// every 18-digit value fits in a long. From 19 digits the value can exceed the
				// long range, so xs:integer is used.
				return length > 18 ? "xs:integer" : "xs:long";
			case 15: return "xs:short";
			case 16: return "xs:int";
			case 17: return "xs:long";
			case 23: return "xs:boolean";
			default: return "xs:string";
		}
	}
	
	/**
	 *	get WSDL.
	 *  @param namespace namespace (xmlns) header.
	 *  @param serviceName web service name (ends with "Service").
	 *  @param location host and URI of the web service.
	 *  @param hdrIn request header fields.
	 *  @param hdrOut response header fields.
	 *  @param req0 request body fields.
	 *  @param req1 repeating request sub-body fields.
	 *  @param rsp0 response body fields.
	 *  @param rsp1 repeating response sub-body fields.
	 *  @param appErr application error fields.
	 *  @param otherAppErr other application error formats.
	 *  @return WSDL string
	 */
	public static final String getWSDL( String namespace, String serviceName, String location, 
												ArrayList<FieldDefinition> hdrIn, ArrayList<FieldDefinition> hdrOut,
												ArrayList<FieldDefinition> req0, ArrayList<FieldDefinition> req1, 
												ArrayList<FieldDefinition> rsp0, ArrayList<FieldDefinition> rsp1,
												ArrayList<FieldDefinition> appErr, ArrayList<MessageDefinition> otherAppErr ) throws Exception {
		// 256 KiB initial capacity, so large schemas rarely force the buffer to grow.
		StringBuilder sb = new StringBuilder( 1024 * 256 );
		String op = openWSDL( sb, namespace, serviceName );
		// The complex types must be written between openWSDL and closeWSDL, which open and close
		// the schema.
		getComplexType( sb, namespace, hdrIn, req0, req1, null, null, true, true );
		// The request type refers to tns:requestSubBody only when req1 is non-null, so the sub
		// type is written under the same condition.
		if (req1 != null) {
			getComplexTypeSub( sb, namespace, req1, "requestSubBody" );
		}
		getComplexType( sb, namespace, hdrOut, rsp0, rsp1, appErr, otherAppErr, false, true );
		if (rsp1 != null) {
			getComplexTypeSub( sb, namespace, rsp1, "responseSubBody" );
		}
		closeWSDL( sb, serviceName, op, location );
		return sb.toString();
	}
	
	/**
	 *	get ABCS WSDL.
	 *  @param namespace namespace (xmlns) header.
	 *  @param serviceName web service name (ends with "Service").
	 *  @param location host and URI of the web service.
	 *  @param hdrIn request header fields.
	 *  @param hdrOut response header fields.
	 *  @param req0 request body fields.
	 *  @param responses ABCS response message definitions ("abcsresponse-tmq<code>").
	 *  @param appErr application error fields.
	 *  @return WSDL string
	 */
	public static final String getABCSWSDL( String namespace, String serviceName, String location, 
												ArrayList<FieldDefinition> hdrIn, ArrayList<FieldDefinition> hdrOut,
												ArrayList<FieldDefinition> req0, ArrayList<MessageDefinition> responses, 
												ArrayList<FieldDefinition> appErr ) throws Exception {
		StringBuilder sb = new StringBuilder( 1024 * 256 );
		String op = openWSDL( sb, namespace, serviceName );
		getComplexType( sb, namespace, hdrIn, req0, null, null, null, true, true );
		// Response maps become elements "abcs" followed by their code inside responseBody, in
		// place of plain body fields.
		getMessageType( sb, "response", hdrOut, null, null, getABCSBodies( responses, "abcs" ), appErr, null, true );
		closeWSDL( sb, serviceName, op, location );
		return sb.toString();
	}
	
	/**
	 *	get Workflow WSDL.
	 *  @param namespace namespace (xmlns) header.
	 *  @param workflowName workflow name (ends with "Service").
	 *  @param location host and URI of the workflow.
	 *  @param hdrIn request header fields.
	 *  @param hdrOut response header fields.
	 *  @param requestMDs request message definitions (body, subBody and other body nodes).
	 *  @param responseMDs response message definitions (body, subBody and other body nodes).
	 *  @param errorFields error fields.
	 *  @return WSDL string
	 */
	public static final String getWorkflowWSDL( String namespace, String workflowName, String location, 
												ArrayList<FieldDefinition> hdrIn, ArrayList<FieldDefinition> hdrOut,
												ArrayList<MessageDefinition> requestMDs, ArrayList<MessageDefinition> responseMDs,
												ArrayList<FieldDefinition> errorFields ) throws Exception {
		StringBuilder sb = new StringBuilder( 1024 * 256 );
		String op = openWSDL( sb, namespace, workflowName );
		// getFields and getOthers iterate requestMDs and responseMDs, so both must be non-null. A
		// null result only means that node is absent.
		ArrayList<FieldDefinition> sub = getFields( requestMDs, "subBody" );
		getMessageType( sb, "request", hdrIn, getFields( requestMDs, "body" ), sub, getOthers( requestMDs ), null, null, true );
		if (sub != null) {
			getComplexTypeSub( sb, namespace, sub, "requestSubBody" );
		}
		sub = getFields( responseMDs, "subBody" );
		getMessageType( sb, "response", hdrOut, getFields( responseMDs, "body" ), sub, getOthers( responseMDs ), errorFields, null, true );
		if (sub != null) {
			getComplexTypeSub( sb, namespace, sub, "responseSubBody" );
		}
		closeWSDL( sb, workflowName, op, location );
		return sb.toString();
	}
	
	/**
	 *	add the "response" complex type of an ABCS service (one optional element per response map) to an XML schema.
	 *  @param sb StringBuilder object.
	 *  @param namespace namespace (xmlns) header.
	 *  @param header response header fields.
	 *  @param bodies ABCS response message definitions.
	 *  @param appErr application error fields.
	 *  @param prefix element name prefix of the response maps.
	 */
	public static final void getComplexType( StringBuilder sb, String namespace, ArrayList<FieldDefinition> header, 
												ArrayList<MessageDefinition> bodies, ArrayList<FieldDefinition> appErr, 
												String prefix ) throws Exception {
		// No control element is written for this response type.
		getMessageType( sb, "response", header, null, null, getABCSBodies( bodies, prefix ), appErr, null, false );
	}
	
	/**
	 *	add the "request" or "response" complex type to an XML schema.
	 *  @param sb StringBuilder object.
	 *  @param namespace namespace (xmlns) header.
	 *  @param header header fields.
	 *  @param body body fields.
	 *  @param subBody repeating sub-body fields (type "requestSubBody"/"responseSubBody", see getComplexTypeSub).
	 *  @param appErr application error fields.
	 *  @param otherAppErr other application error formats.
	 *  @param request true for the request type, false for the response type.
	 *  @param control include the control element (client details / host elapsed time and completion).
	 */
	public static final void getComplexType( StringBuilder sb, String namespace, ArrayList<FieldDefinition> header, 
												ArrayList<FieldDefinition> body, ArrayList<FieldDefinition> subBody, 
												ArrayList<FieldDefinition> appErr, ArrayList<MessageDefinition> otherAppErr, 
												boolean request, boolean control ) throws Exception {
		getMessageType( sb, request ? "request" : "response", header, body, subBody, null, appErr, otherAppErr, control );
	}
	
	/**
	 *	add a complex type of plain fields to an XML schema.
	 *  @param sb StringBuilder object.
	 *  @param namespace namespace (xmlns) header.
	 *  @param afds fields.
	 *  @param typeName name of the complex type.
	 */
	public static final void getComplexTypeSub( StringBuilder sb, String namespace, ArrayList<FieldDefinition> afds, 
												String typeName ) throws Exception {
		sb.append(
				"<xs:complexType name=\""+typeName+"\"><xs:sequence>"
		);
		getElements( sb, afds );
		sb.append(
				"</xs:sequence></xs:complexType>"
		);
	}
	
	/**
	 *	add SOAP response header values.
	 *  @param sb StringBuilder object.
	 *  @param parser ProprietaryInterface object.
	 *  @param values response values.
	 *  @param afds header fields.
	 */
	public static final void getResponseHeader( StringBuilder sb, ProprietaryInterface parser, HashMap<String, String> values, 
												ArrayList<FieldDefinition> afds ) throws Exception {
		getValues( sb, parser.getRootHeaderNode(), values, afds, "" );
	}
	
	/**
	 *	add SOAP response body values.
	 *  @param sb StringBuilder object.
	 *  @param parser ProprietaryInterface object.
	 *  @param values response values.
	 *  @param afds body fields.
	 *  @param occurs number of occurrences.
	 *  @param repeatable values are in the sub-body, each occurrence goes in a responseSubBody element.
	 *  @param occursKeys keys carry the occurrence suffix "_@n".
	 */
	public static final void getResponseBody( StringBuilder sb, ProprietaryInterface parser, HashMap<String, String> values, 
												ArrayList<FieldDefinition> afds, int occurs, boolean repeatable, 
												boolean occursKeys ) throws Exception {
		// Repeating values are read under the sub-body root node, others under the body root node.
		String node = repeatable ? parser.getRootBodySubNode() : parser.getRootBodyNode();
		int max = -1;
		int pos = -1;
		if (occursKeys) {
			Iterator<String> ikeys = values.keySet().iterator();
			while (ikeys.hasNext()) {
				String k = ikeys.next();
				// Only keys under this node count, and the highest numeric suffix across all
				// fields is used, so a field missing at some index still gets an empty element
				// there.
				if (k.startsWith(node + "/") && (pos = k.lastIndexOf("_@")) > 0) {
					try {
						int n = Integer.parseInt(k.substring(pos + 2).trim());
						if (n > max) max = n;
					}
					catch (NumberFormatException e) {
					}
				}
			}
		}
		// Loop count: one pass without suffix when no key under the node carries a numeric "_@n"
		// suffix (even when occurs is 0), else the smaller of occurs and the highest suffix plus
		// one. With keys _@0 to _@4 and occurs 10 there are 5 passes; with occurs 3 there are 3.
		int occurs_ = max < 0 ? 1 : Math.min(occurs, max + 1);
		for (int i = 0; i < occurs_; i++) {
			if (repeatable) sb.append("<responseSubBody>");
			getValues( sb, node, values, afds, max < 0 ? "" : "_@" + i );
			if (repeatable) sb.append("</responseSubBody>");
		}
	}
	
	/**
	 *	add the values of one ABCS response record.
	 *  @param sb StringBuilder object.
	 *  @param parser ProprietaryInterface object.
	 *  @param values response values (keys body node/response code/field).
	 *  @param afds fields of the response map.
	 *  @param respcode response code node.
	 *  @param index record number (0-based).
	 *  @param repeatable wrap the record in a responseSubBody element.
	 *  @param occursKeys keys carry the record number as suffix "_@index".
	 */
	public static final void getABCSResponseBody( StringBuilder sb, ProprietaryInterface parser, HashMap<String, String> values, 
												ArrayList<FieldDefinition> afds, String respcode, int index, 
												boolean repeatable, boolean occursKeys ) throws Exception {
		if (repeatable) sb.append("<responseSubBody>");
		// Values are read under the body node plus the response code. The suffix is used only when
		// occursKeys is set.
		getValues( sb, parser.getRootBodyNode() + "/" + respcode, values, afds, occursKeys ? "_@" + index : "" );
		if (repeatable) sb.append("</responseSubBody>");
	}
	
	/**
	 *	make HTTP Response.
	 *  @param otcp EPObject object.
	 *  @param mi MIMETableImpl object.
	 *  @param gzipsize gzip threadsold (employ gzip compression at HTTP level only if response size exceeds this value in byte).
	 *  @param gzip set use gzip compression at HTTP level. 
	 *  @param bresp response data.
	 *  @param hostref host reference.
	 *  @param hostrsp host response.
	 *  @param sext content type header line.
	 *  @return ResponseObject object
	 */
	public static final ResponseObject makeHTTPResponse( EPObject otcp, MIMETableImpl mi, int gzipsize, boolean gzip, byte[] bresp,
												String hostref, String hostrsp, String sext ) {
		// Delegates to AbstractRESTHelper, passing null for every argument this method has no
		// parameter for.
		return AbstractRESTHelper.makeHTTPResponse( otcp, mi, gzipsize, gzip, bresp, null, null, null, null, null, null, 
												hostref, hostrsp, null, sext );
	}
	
	/*
	 * writes the XML declaration, the definitions element and the top of the schema; returns the operation name.
	 */
	private static final String openWSDL( StringBuilder sb, String namespace, String serviceName ) {
		String ns = namespace.endsWith("/") ? namespace : namespace + "/";
		// serviceName must contain "Service", otherwise indexOf returns -1 and substring throws.
		// "AccountService" gives the operation "getAccount"; only the text before the first
		// "Service" is kept.
		String op = "get" + serviceName.substring( 0, serviceName.indexOf("Service") );
		sb.append(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		);
		sb.append(
				"<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""+
				" xmlns:tns=\"http://"+ns+"\" targetNamespace=\"http://"+ns+"\" name=\""+serviceName+"\">"
		);
		sb.append(
				"<types><xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"http://"+ns+"\""+
																			" targetNamespace=\"http://"+ns+"\""+" version=\"1.0\">"
		);
		sb.append(
				"<xs:element name=\""+op+"\" type=\"tns:"+op+"\"/>"
		);
		sb.append(
				"<xs:element name=\""+op+"Response\" type=\"tns:"+op+"Response\"/>"
		);
		sb.append(
				"<xs:complexType name=\""+op+"\"><xs:sequence>"+
				"<xs:element name=\"request\" type=\"tns:request\" minOccurs=\"0\"/>"+
				"</xs:sequence></xs:complexType>"
		);
		sb.append(
				"<xs:complexType name=\""+op+"Response\"><xs:sequence>"+
				"<xs:element name=\"response\" type=\"tns:response\" minOccurs=\"0\"/>"+
				"</xs:sequence></xs:complexType>"
		);
		return op;
	}
	
	/*
	 * closes the schema and writes messages, port type, binding and service.
	 */
	private static final void closeWSDL( StringBuilder sb, String serviceName, String op, String location ) {
		// Drops the "get" added by openWSDL, so "getAccount" gives the port type "Account", the
		// binding "AccountPortBinding" and the port "AccountPort".
		String port = op.substring(3);
		sb.append(
				"</xs:schema></types>"
		);
		sb.append(
				"<message name=\""+op+"\"><part name=\"parameters\" element=\"tns:"+op+"\"/></message>"
		);
		sb.append(
				"<message name=\""+op+"Response\"><part name=\"parameters\" element=\"tns:"+op+"Response\"/></message>"
		);
		sb.append(
				"<portType name=\""+port+"\"><operation name=\""+op+"\">"+
				"<input message=\"tns:"+op+"\"/><output message=\"tns:"+op+"Response\"/>"+
				"</operation></portType>"
		);
		sb.append(
				"<binding name=\""+port+"PortBinding\" type=\"tns:"+port+"\">"+
				"<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\" style=\"document\"/>"+
				"<operation name=\""+op+"\"><soap:operation soapAction=\"\"/>"+
				"<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output>"+
				"</operation></binding>"
		);
		sb.append(
				"<service name=\""+serviceName+"\"><port name=\""+port+"Port\" binding=\"tns:"+port+"PortBinding\">"+
				"<soap:address location=\"http://"+location+"\"/></port></service>"
		);
		sb.append(
				"</definitions>"
		);
	}
	
	/*
	 * writes complex type 'type' ("request" or "response"): control, header, body (fields, sub-body and one element
	 * per message definition in 'groups') and, for the response, the error element.
	 */
	private static final void getMessageType( StringBuilder sb, String type, ArrayList<FieldDefinition> header, 
												ArrayList<FieldDefinition> body, ArrayList<FieldDefinition> subBody,
												ArrayList<MessageDefinition> groups, ArrayList<FieldDefinition> appErr, 
												ArrayList<MessageDefinition> otherAppErr, boolean control ) throws Exception {
		sb.append(
				"<xs:complexType name=\""+type+"\"><xs:sequence>"
		);
		if (control) {
			sb.append("<xs:element name=\""+type+"Control\" minOccurs=\"0\"><xs:complexType><xs:sequence>");
			// The request control carries client fields and the response control carries the two
			// sy_ fields, all as optional strings.
			String[] names = type.equals("request") ? new String[] { "cl_ip", "cl_port", "cl_ua", "cl_tz", "cl_gps", "cl_uid", "cl_dev" }
													: new String[] { "sy_hselps", "sy_hscomp" };
			for (String name : names) {
				sb.append("<xs:element name=\""+name+"\" type=\"xs:string\" minOccurs=\"0\"/>");
			}
			sb.append("</xs:sequence></xs:complexType></xs:element>");
		}
		if (header != null) {
			getGroup( sb, type + "Header", header, null );
		}
		// The body element is always written, even with no fields, sub-body or groups.
		sb.append("<xs:element name=\""+type+"Body\" minOccurs=\"0\"><xs:complexType><xs:sequence>");
		if (body != null) {
			getElements( sb, body );
		}
		if (subBody != null) {
			// This element refers to the type written by getComplexTypeSub, which callers must add
			// whenever subBody is non-null.
			sb.append("<xs:element name=\""+type+"SubBody\" type=\"tns:"+type+"SubBody\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
		}
		if (groups != null) {
			for (MessageDefinition md : groups) {
				getGroup( sb, getNodeName(md), md.getFields(), null );
			}
		}
		sb.append("</xs:sequence></xs:complexType></xs:element>");
		// The error element is written when either source is non-null. getGroup skips a null field
		// list.
		if (appErr != null || otherAppErr != null) {
			getGroup( sb, type + "Error", appErr, otherAppErr );
		}
		sb.append(
				"</xs:sequence></xs:complexType>"
		);
	}
	
	/*
	 * writes an optional element holding the given fields and one optional element per message definition.
	 */
	private static final void getGroup( StringBuilder sb, String name, ArrayList<FieldDefinition> afds, 
												ArrayList<MessageDefinition> amds ) throws Exception {
		sb.append("<xs:element name=\""+name+"\" minOccurs=\"0\"><xs:complexType><xs:sequence>");
		if (afds != null) {
			getElements( sb, afds );
		}
		if (amds != null) {
			for (MessageDefinition md : amds) {
				// Nested definitions are passed with null message definitions, so nesting stops at
				// one level.
				getGroup( sb, getNodeName(md), md.getFields(), null );
			}
		}
		sb.append("</xs:sequence></xs:complexType></xs:element>");
	}
	
	/*
	 * writes one optional element per field.
	 */
	private static final void getElements( StringBuilder sb, ArrayList<FieldDefinition> afds ) throws Exception {
		for (FieldDefinition fd : afds) {
			sb.append(
					"<xs:element name=\""+getName(fd)+"\" type=\""+getType( fd.getType(), fd.getLength(), fd.getDecimal() )+"\" minOccurs=\"0\"/>"
			);
		}
	}
	
	/*
	 * appends <name>value</name> for every field; the value is read at node/field id+suffix and is masked
	 * (field format "mask://...") or right-trimmed.
	 */
	private static final void getValues( StringBuilder sb, String node, HashMap<String, String> values, 
												ArrayList<FieldDefinition> afds, String suffix ) throws Exception {
		for (FieldDefinition fd : afds) {
			String nam = getName(fd);
			String val = values.get(node + "/" + fd.getId() + suffix);
			if (val == null) {
				// A missing value still produces an empty element, so every field of afds appears
				// in the output.
				sb.append("<"+nam+"/>");
				continue;
			}
			String fmt = fd.getFormat();
			if (fmt != null && fmt.startsWith("mask://")) {
				val = Masking.mask( !(fd.getType() >= 11 && fd.getType() < 21), fd.getLength(), fd.getDecimal(), fmt.substring(7), val );
			}
			else {
				val = StringTools.trimRight(val);
			}
			// Masked and trimmed values are both sanitized before they are embedded as element
			// text.
			sb.append("<"+nam+">"+Sanitizer.sanitizeXMLValue(val)+"</"+nam+">");
		}
	}
	
	/*
	 * element name of a field: its first alias, else its id.
	 */
	private static final String getName( FieldDefinition fd ) {
		ArrayList<String> aliases = fd.getAlias();
		// A null, empty or blank first alias falls back to the id. A usable alias is returned
		// untrimmed.
		if (aliases != null && aliases.size() > 0 && aliases.get(0) != null && aliases.get(0).trim().length() > 0) {
			return aliases.get(0);
		}
		return fd.getId();
	}
	
	/*
	 * element name of a message definition: the last segment of its id.
	 */
	private static final String getNodeName( MessageDefinition md ) {
		// Without a "/" lastIndexOf returns -1, so the whole id is used. "a/b/body" gives "body".
		return md.getId().substring( md.getId().lastIndexOf("/") + 1 );
	}
	
	/*
	 * ABCS response maps "abcsresponse-tmq<code>" as elements "<prefix><code>" (the runtime writes "abcs"+code).
	 */
	private static final ArrayList<MessageDefinition> getABCSBodies( ArrayList<MessageDefinition> amds, String prefix ) {
		// A null list gives null, so no response map elements are written.
		if (amds == null) return null;
		ArrayList<MessageDefinition> abodies = new ArrayList<MessageDefinition>(amds.size());
		for (MessageDefinition md : amds) {
			// The anchored pattern strips the prefix only at the start. With prefix "abcs",
			// "abcsresponse-tmq0001" becomes "abcs0001", and an id without it keeps its whole last
			// segment.
			abodies.add( new MessageDefinition( prefix + getNodeName(md).replaceFirst("^abcsresponse-tmq", ""), null, md.getFields(), md.getEncoding() ) );
		}
		return abodies;
	}
	
	/*
	 * fields of the message definition whose last id segment is 'node' (null if there is none).
	 */
	private static final ArrayList<FieldDefinition> getFields( ArrayList<MessageDefinition> amds, String node ) {
		for (MessageDefinition md : amds) {
			// The match ignores case and the first matching definition wins.
			if (getNodeName(md).equalsIgnoreCase(node)) return md.getFields();
		}
		return null;
	}
	
	/*
	 * message definitions other than body and subBody (null if there are none).
	 */
	private static final ArrayList<MessageDefinition> getOthers( ArrayList<MessageDefinition> amds ) {
		ArrayList<MessageDefinition> aothers = new ArrayList<MessageDefinition>();
		for (MessageDefinition md : amds) {
			String node = getNodeName(md);
			// The match ignores case, so "Body" or "SUBBODY" are excluded as well.
			if (!node.equalsIgnoreCase("body") && !node.equalsIgnoreCase("subBody")) aothers.add(md);
		}
		// null rather than an empty list, so getMessageType writes no group elements.
		return aothers.size() > 0 ? aothers : null;
	}
}
