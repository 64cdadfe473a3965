/*
 * Turns an incoming SOAP request into a flat field map, has the SLAAMSParser build a backend
 * request from it, and puts a rebuilt HTTP POST header in front of that request. It also serves a
 * generated WSDL built from the front-end message definitions, and turns a parsed backend response
 * back into a SOAP envelope. The request and response methods stamp a start and end time into
 * their returned wrappers. When a TransformLogQueueImpl is supplied, they also enqueue a
 * TransformLogObject holding the input and output bytes. All methods are static and share no
 * state, so calls may happen in any order.
 */
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.ResponseWrapper;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.tables.WebCommonObjectImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.SOAPParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;
import com.braledex.fenghuang.proprietary.SLAAMSParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Static helpers for the AAMS flavour of the SOAP gateway; the WSDL text itself comes from the
 * inherited getWSDL.
 */
public class SOAPAAMSHelper extends AbstractSOAPHelper {
	/**
	 * Builds the outbound backend request: SOAP values plus additional data go into hmap, the
	 * parser turns hmap into a body, and the header is assembled from selected incoming headers.
	 * The header and body are returned together as one byte array inside the RequestWrapper.
	 */
	public static final RequestWrapper processSOAPAAMS(String enginename,String wstype,SLAAMSParser parser,
    ParseableObject po, WebCommonObjectImpl wo, 
    ArrayList<AdditionalDataObject> aadds,TransformLogQueueImpl li,
    String ip,String port,String forwardedfor,String uri,String reference,String count,String node,
    String requestedWith,String maxAllowedPerRequest,
    String correlationId,String messageId,String messageSequence) throws Exception {
		long start = System.currentTimeMillis();
  
    HTTPMessage ohttp = po.getHttpMessage();
    
    HashMap<String,String> hmap = new HashMap<String,String>();
    
    SOAPParser soapparser = new SOAPParser(po.getHttpMessage().getData());
    HashMap<String,String> hsoap = soapparser.getValues();
    // Stays -1 when no repeated sub-body element carries a readable index, in which case no occurs
    // count is written.
    int high_occurs = -1;
    for(Iterator<String> ikeys = hsoap.keySet().iterator();ikeys.hasNext();) {
    	String key = ikeys.next();
    	String val = hsoap.get(key);
    	if (key.startsWith("requestSubBody")) {
    		// Sub-body keys are re-rooted under the parser's sub node, keeping only the last path
    		// segment with its slash; e.g. sub node "Sub" and key ending "/amount" give
    		// "Sub/amount".
    		String key2 = parser.getRootBodySubNode() + key.substring(key.lastIndexOf("/"));
    		hmap.put(key2.trim(),val);
    		try {
    			// Skips the first underscore and one more character; the remainder must parse
    			// wholly as an int (a remainder "5" gives 5), otherwise the exception is swallowed
    			// and the value is still stored.
    			String cur_occurs = key.substring(key.indexOf("_")+2);
    			int iindex = Integer.parseInt(cur_occurs);
    			if (iindex > high_occurs) {
    				high_occurs = iindex;
    			}
    		} catch (Exception e) {}
    	} else {
    		// Every other SOAP value is placed under the root body node, e.g. "Body/" + key.
    		hmap.put(parser.getRootBodyNode() + "/" + key.trim(),val);
    	}
    }
    
    if (high_occurs >= 0) {
    	// Indices are treated as zero-based, so a highest index of 2 writes an occurs count of
    	// "3".
    	hmap.put(parser.getOccursNode(), Integer.toString(high_occurs+1));
    }
     // Request-level additional data is applied first. A literal value wins over a source; a
     // source names a message attribute (X-Reference, X-Count, X-Node) or else a header to copy.
     for(AdditionalDataObject add: aadds) {
     	if (add.getValue() != null) {
     		hmap.put(add.getName(),add.getValue());
     	} else if (add.getSource() != null) {
     	  if (add.getSource().equalsIgnoreCase("X-Reference")) {
     	  	hmap.put(add.getName(),ohttp.getReference());
     	  } else if (add.getSource().equalsIgnoreCase("X-Count")) {
     	  	hmap.put(add.getName(),ohttp.getCounter());
     	  } else if (add.getSource().equalsIgnoreCase("X-Node")) {
     	    hmap.put(add.getName(),ohttp.getNode());
     	  } else {
     	  	hmap.put(add.getName(),ohttp.getHeader(add.getSource()));
     	  }
     	}
     }
      // Service-level additional data is applied second, so it overwrites request-level entries of
      // the same name; this loop has no X-Node case, so that source falls through to a header
      // lookup.
      ArrayList<AdditionalDataObject> woaadds = wo.getAdditionalData();
     	for(AdditionalDataObject add: woaadds) {
     	if (add.getValue() != null) {
     		hmap.put(add.getName(),add.getValue());
     	} else if (add.getSource() != null) {
     	  if (add.getSource().equalsIgnoreCase("X-Reference")) {
     	  	hmap.put(add.getName(),ohttp.getReference());
     	  } else if (add.getSource().equalsIgnoreCase("X-Count")) {
     	  	hmap.put(add.getName(),ohttp.getCounter());
     	  } else {
     	  	hmap.put(add.getName(),ohttp.getHeader(add.getSource()));
     	  }
     	}
     }
    
    // The transformed body must exist before the header is written, because Content-Length is
    // taken from its length.
    byte[] btransformed = parser.getRequest(hmap, wo.getMessageMapName(), wo.getName(), true);
    StringBuilder sb = new StringBuilder(65536);
    String stemp = null;
    
    // The request line reuses the incoming URI and HTTP version but always uses POST.
    sb.append("POST ").append(po.getHttpMessage().getURI()).append(" ").append(po.getHttpMessage().getVersion()).append("\r\n");
    if (po.getHttpMessage().getHost() != null) {
    	sb.append("Host: ").append(po.getHttpMessage().getHost()).append("\r\n");
    }
    stemp = po.getHttpMessage().getHeader("Connection");
    if (stemp != null) { 
    	sb.append("Connection: ").append(stemp).append("\r\n"); 
    }
    stemp = po.getHttpMessage().getHeader("X-Forwarded-For");
    if (stemp != null) { 
    	sb.append("X-Forwarded-For: ").append(stemp).append("\r\n"); 
    }
    // Content-Length describes the transformed body, not the original SOAP payload.
    sb.append("Content-Length: ").append(btransformed.length).append("\r\n");
    stemp = po.getHttpMessage().getHeader("Cache-Control");
    if (stemp != null) { 
    	sb.append("Cache-Control: ").append(stemp).append("\r\n"); 
    }
    stemp = po.getHttpMessage().getHeader("Accept");
    if (stemp != null) { 
    	sb.append("Accept: ").append(stemp).append("\r\n"); 
    }
    stemp = po.getHttpMessage().getHeader("Accept-Encoding");
    if (stemp != null) { 
    	sb.append("Accept-Encoding: ").append(stemp).append("\r\n"); 
    }
    stemp = po.getHttpMessage().getHeader("Accept-Language");
    if (stemp != null) { 
    	sb.append("Accept-Language: ").append(stemp).append("\r\n"); 
    }
    stemp = po.getHttpMessage().getHeader("User-Agent");
    if (stemp != null) { 
    	sb.append("User-Agent: ").append(stemp).append("\r\n"); 
    }
    // Carries the message map name; any incoming X-Transaction-Id is skipped below so the header
    // appears only once.
    sb.append("X-Transaction-Id: ").append(wo.getMessageMapName()).append("\r\n");
    // Printout all other headers that start with "X-" except for "X-Local" or "X-Parameters"
    for(Iterator<String> ikeysx = po.getHttpMessage().getHeaders().keySet().iterator();ikeysx.hasNext();) {
    	String k = ikeysx.next();
    	if (k.trim().length() == 0) { continue; }
    	// The "X-" prefix test is case-sensitive, while the two exclusions on the later line
    	// compare without case.
    	if (!k.startsWith("X-")) { continue; }
    	if (k.startsWith("X-Local")) { continue; }
    	if (k.startsWith("X-Parameters")) { continue; }
    	if (k.equalsIgnoreCase("X-Forwarded-For") || k.equalsIgnoreCase("X-Transaction-Id")) { continue; }
    	sb.append(k).append(": ").append(po.getHttpMessage().getHeader(k)).append("\r\n");
    }

    // The empty line ends the header block; the body bytes follow directly.
    sb.append("\r\n");

    byte[] bheader = StringTools.toByteArray(sb.toString());
    // The output is header bytes followed by the transformed body, sized for a null body as well.
    byte[] bout = new byte[bheader.length + (btransformed==null ? 0 : btransformed.length)];
    System.arraycopy(bheader,0,bout,0,bheader.length);
    if (btransformed != null) {
    	System.arraycopy(btransformed, 0, bout, bheader.length, btransformed.length);
    }
    sb = null;
    bheader = null;
    btransformed = null;
    
    // Logging happens only when a queue is given; the logged input is the raw request body or,
    // failing that, the parameters string.
    if (li != null) {
    	byte[] binp = null;
      if (po.getHttpMessage().getData() != null) {
      	binp = po.getHttpMessage().getData();
      } else if (ohttp.getParameters() != null) {
      	binp = StringTools.toByteArray(ohttp.getParameters());
      }
      
    	TransformLogObject to = new TransformLogObject(
	      enginename,wstype,"AAMS",
	      wo.getName(),wo.getMessageMapName(),null,
	      false,false,null,
	      null,binp,hmap,
	      null,bout,null,
	      ip,port,forwardedfor,uri,reference,count,node,
	      requestedWith,-1,-1,
	      soapparser.getControlObject(),null,null,null);
	  
	  // The log entry is queued before the wrapper is returned, so it carries this request's hmap
	  // and output bytes.
	  li.enqueue(to);
    }

    long end = System.currentTimeMillis();
    // The wrapper bundles the field map, the full outbound bytes, the timing stamps and the
    // request and response ID trees from the service object.
    return new RequestWrapper(null,hmap, wo.getMessageMapName(), wo.getName(), "", 
	  	requestedWith, maxAllowedPerRequest, correlationId, 
	  	messageId, messageSequence,
	  	bout, null, -1, start, end, wo.getRequestIDTree(), wo.getResponseIDTree());
  }
	
	/**
	 * Generates the WSDL for one service. It loads the front definitions whose names add the
	 * suffixes I, M, O and R to the service and map names, and passes the field lists to getWSDL.
	 * The WSDL is returned as an HTTP 200 response.
	 */
	public static final ResponseObject getAAMSWSDL(String exthost,SLAAMSParser parser,WebCommonObjectImpl wo,HTTPMessage ohttp,boolean gzip, int gzipsize) throws Exception {
		MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
		MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();
		// Only the first definition of each loaded array is used, and only when the array is
		// non-empty; otherwise null is passed for that part.
		DefinitionWrapper dw_req0 = parser.loadFrontMessageDefinition(wo.getName()+"I",wo.getMessageMapName()+"I",null,null, 0, 0, true);
		MessageDefinition[] req0 = dw_req0.getMessageDefinitions();
		DefinitionWrapper dw_req1 = parser.loadFrontMessageDefinition(wo.getName()+"M",wo.getMessageMapName()+"M",null,null, 0, 0, true);
		MessageDefinition[] req1 = dw_req1.getMessageDefinitions();
		DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(wo.getName()+"O",wo.getMessageMapName()+"O",null,null, 0, 0, true);
		MessageDefinition[] rsp0 = dw_rsp0.getMessageDefinitions();
		DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(wo.getName()+"R",wo.getMessageMapName()+"R",null,null, 0, 0, true);
		MessageDefinition[] rsp1 = dw_rsp1.getMessageDefinitions();
		MessageDefinition apperr = parser.getFrontErrorFormat();
		ArrayList<MessageDefinition> otherapperror = null;
		HashMap<String, MessageDefinition> otherapperror_ = parser.getOtherFrontErrorFormat();
		// The extra error formats are gathered from the map's values into a list; an empty or
		// absent map leaves the list null.
		if (otherapperror_ != null && otherapperror_.size() > 0) {
			otherapperror = new ArrayList<MessageDefinition>();
			for(Iterator<String> ikeys = otherapperror_.keySet().iterator(); ikeys.hasNext();) {
				otherapperror.add(otherapperror_.get(ikeys.next())); 
			}
			otherapperror_ = null;
		}
		
		// The endpoint is exthost if set, else the request's Host; the request URI is appended in
		// both cases. With exthost null, Host "h:8080" and URI "/svc", this gives "h:8080/svc".
		String wsdl = getWSDL("aams.services.soap.fenghuang.braledex.com/",
				wo.getName(),exthost==null ? (ohttp.getHost() + ohttp.getURI()) : exthost + ohttp.getURI(),
				hdrin!=null ? hdrin.getFields() : null, 
				hdrout!=null ? hdrout.getFields() : null, 
				req0!=null && req0.length > 0 ? req0[0].getFields() : null, 
				req1!=null && req1.length > 0 ? req1[0].getFields() : null, 
				rsp0!=null && rsp0.length > 0 ? rsp0[0].getFields() : null, 
				rsp1!=null && rsp1.length > 0 ? rsp1[0].getFields() : null, 
				apperr!=null ? apperr.getFields() : null,
				otherapperror!=null && otherapperror.size() > 0 ? otherapperror : null);
		
		byte[] bdata = StringTools.toByteArray(wsdl);
		
		ArrayList<String> ahead = new ArrayList<String>(20);
  	ahead.add("HTTP/1.1 200 OK\r\n");
  	ahead.add("Server: scc" + "\r\n");
  	ahead.add("Content-Type: text/xml" + "\r\n");
  	ahead.add("Cache-Control: max-age=3600, must revalidate" + "\r\n");
  	// Content-Length is the byte length of the full WSDL.
  	ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
  	
  	// The Connection header mirrors the request's keep-alive state.
  	boolean isKeepAlive = ohttp.isKeepAlive();
  	if (!isKeepAlive) {
  		ahead.add("Connection: close" + "\r\n");
  	} else {
  		ahead.add("Connection: keep-alive" + "\r\n");
  	}
  	
  	String method = ohttp.getMethod();
  	boolean head = false;
  	// A HEAD request is flagged so that ResponseHelper can tell it apart.
  	if (method != null && method.equalsIgnoreCase("HEAD")) {
  		head = true;
  	}

  	return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);
	}
		
	/**
	 * Parses the backend reply into a map and picks definitions by the transaction status. It then
	 * writes a SOAP envelope of header, body and optional error block, and returns it with paging
	 * data for the caller.
	 */
	public static final ResponseWrapper processSOAPAAMSResponse(String enginename,String wstype,EPObject otcp, 
      SLAAMSParser parser, String soapErrorCode, String soapErrorText,byte[] binput,TransformLogQueueImpl li,
      String ip,String port,String forwardedfor,String uri,String reference,String count,String node,
      String requestedWith,long xtcpwrite,long xtcpread) throws Exception {
		long start = System.currentTimeMillis();
		
		String messageMapName = otcp.getMessageMap();
		String serviceMapName = otcp.getServiceName();
		
  	HashMap<String,String> haams = parser.getResponse(binput,false,messageMapName,serviceMapName, false, true);
  	
  	String occurs_ = haams.get(parser.getOccursNode());
  	int occurs = 1;
  	// A missing or non-numeric occurs value leaves occurs at 1.
  	try { occurs = Integer.parseInt(occurs_);} catch (Exception e) {}
  	
  	String morerec = haams.get(parser.getMoreRecordNode());
  	// The raw occurs string is kept separately and passed unchanged as the record count.
  	String numberRecords = haams.get(parser.getOccursNode());
  	String searchkey = haams.get(parser.getSearchKey());
  	String softkey = haams.get(parser.getSoftLockKey());
  	String searchmethod = haams.get(parser.getSearchMethod());
  	
  	MessageDefinition hdr = parser.getFrontHeaderFormatOutput();
  	MessageDefinition[] rsp0 = null;
  	MessageDefinition[] rsp1 = null;
  	MessageDefinition apperr = null;
  	
  	String status = haams.get(parser.getTransactionStatusNode());
  	// A ".DSP" status selects the back error format. If configured, the soapErrorCode field
  	// receives the status and the soapErrorText field the literal "Timeout".
  	if (status.startsWith(".DSP")) {
  		apperr = parser.getBackErrorFormat();
  		if (soapErrorCode != null && soapErrorCode.trim().length() > 0) {
  			haams.put(parser.getRootBodyNode() + "/" + soapErrorCode, status);
  		}
  		if (soapErrorText != null && soapErrorText.trim().length() > 0) {
  			haams.put(parser.getRootBodyNode() + "/" + soapErrorText, "Timeout");
  		}
  	} else if (status.startsWith(".")) {
  		apperr = parser.getBackErrorFormat();
		} else {
  		DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(serviceMapName+"O",messageMapName+"O",null,null, 0, 0, true);
  		rsp0 = dw_rsp0.getMessageDefinitions();
  		DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(serviceMapName+"R",messageMapName+"R",null,null, 0, 0, true);
  		rsp1 = dw_rsp1.getMessageDefinitions();
  	}
  	
  	int n = otcp.getServiceName().indexOf("Service");
  	// The element name comes from the service name cut before "Service"; e.g. "AccountService"
  	// gives "AccountResponse", written as "ns2:getAccountResponse".
  	String ns = otcp.getServiceName().substring(0,n)+"Response";
  	
  	StringBuilder sb = new StringBuilder(65536);
  	
  	sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
  	sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
   	sb.append("<soap:Body>");
   	sb.append("<ns2:get").append(ns).append(" xmlns:ns2=").append("\"http://aams.services.soap.fenghuang.braledex.com/\">");
   	sb.append("<response>");
   	
   	sb.append("<responseHeader>");
   	ArrayList<FieldDefinition> afdsh = hdr.getFields();
   	getResponseHeader(sb,parser,haams,afdsh);
   	sb.append("</responseHeader>");
   	
   	// This reduces to a non-empty R definition: the O fields are written once, then the R fields
   	// repeat occurs times.
   	if (rsp1 != null && (rsp1==null || rsp1.length != 0)) {
   		sb.append("<responseBody>");
   		ArrayList<FieldDefinition> afds0 = rsp0[0].getFields();
   		getResponseBody(sb,parser,haams,afds0,1,false,false);	
			ArrayList<FieldDefinition> afds1 = rsp1[0].getFields();
   		// The repeat count is clamped to at least 1.
   		getResponseBody(sb,parser,haams,afds1,occurs<1?1:occurs,true,true);
   		sb.append("</responseBody>");
  	
   	} else if (rsp0 != null && rsp0.length > 0) {
   		sb.append("<responseBody>");
   		ArrayList<FieldDefinition> afds = rsp0[0].getFields();
   		getResponseBody(sb,parser,haams,afds,occurs<1?1:occurs,false,true);
   		sb.append("</responseBody>");
   		
   	} else {
   		// Error statuses leave both definitions null, so the body is written as an empty element.
   		sb.append("<responseBody />");
   	}
   	
   	// The error block appears only when an error format was selected and has at least one field.
   	if (apperr != null && apperr.getFields().size() > 0) {
   		sb.append("<responseError>");
   		ArrayList<FieldDefinition> afds = apperr.getFields();
   		getResponseBody(sb,parser,haams,afds,1,false,false);
   		sb.append("</responseError>");
   		
   	}
   	
   	sb.append("</response>");
  	sb.append("</ns2:get").append(ns).append(">");
  	sb.append("</soap:Body>");
  	sb.append("</soap:Envelope>");
  	
  	byte[] boutput = StringTools.toByteArray(sb.toString());
  	
  	TransformLogObject to = null;
  	
  	// The response log entry is marked with true and takes the timeout flag and completion status
  	// from the EPObject, plus the socket write and read times.
  	if (li != null) {
    	to = new TransformLogObject(enginename,wstype,"AAMS",
	      otcp.getServiceName(), otcp.getMessageMap(),otcp.getOverrideServiceObjectName(),
	      true,otcp.isTimeout(),otcp.getCompletionStatus(),
	      null,binput,null,
	      null,boutput,null,
	      ip,port,forwardedfor,uri,reference,count,node,
	      requestedWith,
	      xtcpwrite,xtcpread,null,null,null,null);
	  	
    	li.enqueue(to);
  	}
  	long end = System.currentTimeMillis();
  	// morerec counts as true only for "Y" in any case; a missing value counts as false.
  	return new ResponseWrapper(to, new TransformationResponseWrapper(
	            	boutput, "wsdl", 
	            	morerec == null ? false : morerec.equalsIgnoreCase("Y"), 
		              null, null, 
		              numberRecords, null,
		              searchkey, softkey,
		              searchmethod, null,
		              null, null,
		              occurs, null, null), start, end);
	}
}
