/*
 * Turns incoming REST calls into a flat map of slash-separated paths to values for a composite
 * workflow, and turns the workflow's last output context back into an HTTP response. processREST
 * reads query parameters, a POST or PUT body (XML, JSON or form-encoded) and configured additional
 * data into keys under message/header and message/body, and logs the raw input when a transform
 * logger queue is present. processRESTResponse picks the output format. getResponse then walks the
 * output message definitions, builds the body with a format builder and adds status, timing and
 * per-step headers. getCompositeForm builds a form-submission response from the input message
 * definitions.
 */
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.RESTDefinition;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformRequest;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformResponse;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.iris.workflow.WorkFlowControl;
import com.braledex.crossroads.iris.workflow.WorkFlowState;
import com.braledex.crossroads.phoenix.builder.BuilderInterface;
import com.braledex.crossroads.phoenix.common.BuilderTools;
import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Declares no fields of its own; each method keeps its working maps local to the call.
 */
public class RESTCompositeHelper extends AbstractRESTHelper
{
	/**
	 * Returns the system parameters (keys starting "__") and the data map together, with start and
	 * end timestamps; the record count passed is always 0.
	 */
	public static final RequestWrapper processREST(BeanTransformRequest obean) throws Exception
	{
		long start = System.currentTimeMillis();
		HTTPMessage ohttp = obean.getHttpMessage();
		
		HashMap<String, String> hmap = new HashMap<String, String>();
		HashMap<String, String> hsys = new HashMap<String, String>();
		// Counts occurrences per dot-prefixed query key so that repeats get distinct indexed
		// paths.
		HashMap<String, Integer> hkey = new HashMap<String, Integer>();

		int highoccurs = -1;
		
		// process uri query parameters
		String uri_ = ohttp.getParameters();
		if (uri_ != null && uri_.length() > 0)
		{
			// Splits the query on "&" and then on "=", giving parallel field and value lists that
			// are read by the same index.
			ArrayList<String> apairs = StringTools.parseDelimiter(uri_,"&", null);
			PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
			ArrayList<String> afields_ = paired.getFields();
			ArrayList<String> avalues_ = paired.getValues();
			
			for (int n =0; n < afields_.size(); n++)
			{
				String key = afields_.get(n);
				String val = avalues_.get(n);
				
				// If sanitizing throws, the raw value is kept rather than dropping the parameter.
				try {
					val =Sanitizer.sanitizeHTTPValue(val, "UTF-8");
				} catch (Exception mue) {}
				
				if (key != null)
				{
					// Prefix routing, e.g. for "a=1&_auth=t&__dbg=1": message/body/a=1,
					// message/header/auth=t, and __dbg=1 into the system map only. The "__" test
					// must come before the "_" test or system keys would become headers.
					if (key.startsWith("__"))
						hsys.put(key, val);
					else
					{
						if (key.startsWith("_"))
							hmap.put("message/header/" + key.substring(1).trim(), val);
						else if (key.startsWith("."))
						{
							String keyx = key.substring(1);
							
							int nn = 0;
							// The first ".item" gets 0 and the second 1, giving
							// message/body/subBody/item_@0 and item_@1.
							Integer ii = hkey.remove(keyx);
							if (ii != null)
							{
								nn = ii;
								nn++;
							}
							
							hkey.put(keyx, nn);
							hmap.put("message/body/subBody/" + keyx.trim() + "_@" + Integer.toString(nn), val);							

							if (nn > highoccurs)
								highoccurs = nn;
						}
						else
							hmap.put("message/body/" + key.trim(), val);
					}
				}
			}
		}
		
		String method = ohttp.getMethod();
		// Only POST and PUT bodies are read; other methods rely on the query string alone.
		if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT"))
		{
			String typ = ohttp.getContentType();

			// Matched by suffix, so both application/xml and text/xml parse as XML; any unmatched
			// content type leaves the body unread.
			if (typ.endsWith("xml"))
			{
				XMLParser xmlp = new XMLParser(obean.getHttpMessage().getData());
				XMLElement eRoot = xmlp.getRootElement();
				hmap.putAll(getAllElementsXML(eRoot));
			}
			else if (typ.endsWith("json"))
			{
				JSONParser jsonp = new JSONParser(obean.getHttpMessage().getData());
				JSONElement eRoot = jsonp.getRootElement();
				hmap.putAll(getAllElementsJSON(eRoot));
			}
			else if (typ.equalsIgnoreCase("application/x-www-form-urlencoded"))
			{
				// Maps each input field id, and its first alias, to the id of the message
				// definition that declares it, so form fields land under the right path.
				HashMap<String, String> hcorl = new HashMap<String, String>();
				
				WebWorkflowObject wfo = (WebWorkflowObject)obean.getWebCommonObject();
				ArrayList<MessageDefinition> amds = wfo.getInputMessageDefinitions();
				for (MessageDefinition md : amds)
				{
					ArrayList<FieldDefinition> afds = md.getFields();
					for (FieldDefinition fd : afds)
					{
						hcorl.put(fd.getId(), md.getId());
						
						if (fd.getAlias() != null && fd.getAlias().size() > 0)
							hcorl.put(fd.getAlias().get(0), md.getId());
					}
				}				
				
				String data_ = StringTools.toString(obean.getHttpMessage().getData());
				String[] tokens = StringTools.tokenize(data_, "&");
				for (String token : tokens)
				{
					String[] tokenized = StringTools.tokenize(token, "=");
					// Only tokens that split into exactly two parts are stored; others are
					// skipped.
					if (tokenized.length == 2)
					{
						String fld = tokenized[0];
						String id = hcorl.get(fld);
						
						// A field "name" declared in "message/body" becomes "message/body/name",
						// and an undeclared field "x" becomes "message/body/x". A slash is added
						// only when the definition id lacks a trailing one.
						if (id == null)
							id = "message/body/" + fld;
						else if (id.endsWith("/"))
							id = id + fld;
						else
							id = id + "/" + fld;
						
						String val = Sanitizer.sanitizeHTTPValue(tokenized[1], "UTF-8");;
						
						hmap.put(id, val);
					}
				}
			}
		}
		
		// Values already set from the request win, so additional data only fills gaps; the web
		// object's entries also take precedence over the bean's.
		ArrayList<AdditionalDataObject> woaadds = obean.getWebCommonObject().getAdditionalData();

		for (AdditionalDataObject add : woaadds)
		{
			if (hmap.containsKey(add.getName())) 
				continue;

			if (add.getValue() != null)
				hmap.put(add.getName(), add.getValue());
			else if (add.getSource() != null)
			{
				// A literal value is used first; otherwise the source names X-Reference, X-Count
				// or an HTTP header to copy.
				if (add.getSource().equalsIgnoreCase("X-Reference"))
					hmap.put(add.getName(), ohttp.getReference());
				else if (add.getSource().equalsIgnoreCase("X-Count"))
					hmap.put(add.getName(), ohttp.getCounter());
				else
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
			}			
		}

		// Same gap-filling rules as above, applied to the bean's own additional data, which may be
		// null.
		if (obean.getAdditionalData() != null)
		{
			for (AdditionalDataObject add : obean.getAdditionalData())
			{
				if (hmap.containsKey(add.getName())) 
					continue;
				
				if (add.getValue() != null)
					hmap.put(add.getName(), add.getValue());
				else if (add.getSource() != null)
				{
					if (add.getSource().equalsIgnoreCase("X-Reference"))
						hmap.put(add.getName(), ohttp.getReference());
					else if (add.getSource().equalsIgnoreCase("X-Count"))
						hmap.put(add.getName(), ohttp.getCounter());
					else
						hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
				}			
			}
		}

		int recordCount = 0;
		

		if (obean.getTransformLoggerQueue() != null)
		{
			// Logs the body bytes when present, else the query string, so GET requests still leave
			// a record.
			byte[] binp = null;
			
			if (obean.getHttpMessage().getData() != null)
				binp = obean.getHttpMessage().getData();
			else if (ohttp.getParameters() != null)
				binp = StringTools.toByteArray(ohttp.getParameters());

			TransformLogObject to = new TransformLogObject(obean.getEngineName(), obean.getWebServiceType(), "COMPOSITE", obean.getWebCommonObject().getName(), obean.getWebCommonObject().getMessageMapName(),
							null, false, false, null, "UTF-8", binp, hmap, "UTF-8", null, hmap, 
													obean.getRemoteIP(), obean.getRemotePort(), 
													obean.getForwardedFor(), obean.getURI(), obean.getReference(), obean.getCounter(), obean.getNode(), obean.getRequestedWith(), 
													-1, -1, null, null,
													null, null);
			
			obean.getTransformLoggerQueue().enqueue(to);
		}
		
		long end = System.currentTimeMillis();
		
		return new RequestWrapper(hsys, hmap, obean.getWebCommonObject().getMessageMapName(), obean.getWebCommonObject().getName(), "", obean.getRequestedWith(), obean.getMaxRequestAllowed(), 
					obean.getCorrelationId(), obean.getMessageId(), obean.getMessageSequence(), null, null, recordCount, start, end, obean.getRequestIDTree(), obean.getResponseIDTree());
	}


	/**
	 * A non-empty preferred response on the workflow state overrides the caller's format.
	 */
	public static final ResponseObject processRESTResponse(BeanTransformResponse obean, MIMETableImpl mi, String prefer) throws Exception
	{
		String prefer_ = obean.getWorkflowState().getPreferredResponse();
		if (prefer_ == null || prefer_.length() == 0)
			prefer_ = prefer;

		return getResponse(obean, mi, prefer_);
	}

	private static final ResponseObject getResponse(BeanTransformResponse obean, MIMETableImpl mi, String prefer) throws Exception
	{
		// hm_outd and hm_outp share keys; insertion order is kept so fields are emitted in
		// definition order.
		HashMap<String, MappedDefinition> hm_mapp = new HashMap<String, MappedDefinition>();
		LinkedHashMap<String, FieldDefinition> hm_outd = new LinkedHashMap<String, FieldDefinition>();
		LinkedHashMap<String, String> hm_outp = new LinkedHashMap<String, String>();
		
		WorkFlowState wfs = obean.getWorkflowState();
		WebWorkflowObject wo = wfs.getWebWorkflowObject();
		HTTPMessage ohttp = wfs.getHTTPMessage();
		HashMap<String, String> hm_vals = wfs.getLastOutputContext();

		if (hm_vals == null)
			hm_vals = new HashMap<String, String>();
		
		// Declared outside the loop, so once set it also applies to every later message
		// definition.
		boolean isRecurrence = false;
		
		ArrayList<MessageDefinition> amds = wo.getOutputMessageDefinitions();
		for (MessageDefinition md : amds)
		{
			ArrayList<FieldDefinition> afds = md.getFields();
			
			int cntLoop = 1;
			
			// Finds the highest "_@n" suffix among context keys under this definition, e.g. keys
			// ending _@0, _@1 and _@3 give 3.
			if (md.isWorkflowOccurs())
			{
				Iterator<String> ik = hm_vals.keySet().iterator();
				
				int cnt = -1;
				while (ik.hasNext())
				{
					String k = ik.next();

					if (!k.startsWith(md.getId()))
						continue;
				
					int pos = -1;
					// pos > 0 skips keys where "_@" would be at the very start; a suffix that is
					// not a number is ignored.
					if ((pos = k.indexOf("_@")) > 0)
					{
						String num = k.substring(pos + 2).trim(); 
						int num_ = -1;
						
						try
						{
							num_ = Integer.parseInt(num);
							
							if (num_ > cnt)
								cnt = num_;
						}
						catch (NumberFormatException nfe)
						{
						}
					}
				}
				
				// cntLoop never drops below 1.
				if (cnt > cntLoop)
					cntLoop = cnt;
			}
			
			if (cntLoop > 1)
				isRecurrence = true;
			
			// Inclusive bound: indexes 0 through cntLoop are tried, so at least two passes run.
			for (int i=0; i <= cntLoop; i++)
			{
				for (FieldDefinition fd : afds)
				{
					String key = null;
					String val = null;
					
					// The first alias, if any, names the context key; the field id is restored
					// later when building the body.
					if (fd.getAlias() != null && fd.getAlias().size() > 0)
						key = md.getId() + "/" + fd.getAlias().get(0);
					else
						key = md.getId() + "/" + fd.getId();

					String recurKey = key + "_@" + Integer.toString(i);
				
					// In recurrence mode the indexed key is tried first, with the plain key as
					// fallback. Otherwise the plain key comes first, and finding an indexed value
					// switches recurrence on.
					if (isRecurrence)
					{
						val = hm_vals.get(recurKey);
						
						if (val == null)
							val = hm_vals.get(key);
						else
							key = recurKey;						
					}
					else
					{
						val = hm_vals.get(key);
						
						if (val == null)
						{
							val = hm_vals.get(recurKey);
							
							if (val != null)
							{
								key = recurKey;
								isRecurrence = true;
							}
						}
					}
					
					// A plain key reached again on a later pass replaces its earlier value but
					// keeps its original position.
					hm_outd.put(key, fd);
					hm_outp.put(key, val);
				}
			}
		}
		
		Iterator<String> ikeys = hm_outp.keySet().iterator();

		while (ikeys.hasNext())
		{
			String key = ikeys.next();
			String val = hm_outp.get(key);
				
			if (val != null)
			{
				FieldDefinition fd = hm_outd.get(key);

				// Replaces the last path segment with the field id, e.g.
				// "message/body/custName_@2" with id "name" gives "message/body/name". Occurrences
				// of the same field therefore share one key, and the later value replaces the
				// earlier.
				String key_ = key.substring(0, key.lastIndexOf("/")) + "/" + fd.getId();
				
				TargetDefinition td = new TargetDefinition(key_, null, 0, null, null, null, false, false);
				MappedDefinition mp = new MappedDefinition(key_, td, Sanitizer.sanitizeXMLValue(val), null);
				hm_mapp.put(key_, mp);
			}
		}
		
		// The preferred format names both the format definition and the builder that serialises
		// the mapped values.
		FormatDefinition fd = new FormatDefinition("", prefer, amds, null, null, null, "UTF-8");
		BuilderInterface bi = BuilderTools.getBuilder(prefer, fd, hm_mapp,false, true);
		
		byte[] bdata = bi.getBytes();
		
		// A null MIME entry falls back to the "*" entry and then to octet-stream; a blank entry is
		// used as is. For "Content-Type: application/json\r\n", "; charset=UTF-8" is inserted
		// before the final two characters.
		String sext = mi.getMIMEAsString(prefer);
		if (sext == null || sext.trim().length() <= 0)
		{
			if (sext == null)
				sext = mi.getMIMEAsString("*");

			if (sext == null)
				sext = "Content-Type: application/octet-stream\r\n";				
		}
		else
		{
			if (sext.indexOf("application/octet-stream") <= 0)
				sext = sext.substring(0, sext.length() - 2) + "; charset=UTF-8" + sext.substring(sext.length() - 2);
		}
		
		ArrayList<String> ahead = new ArrayList<String>(20);

		// Content-Length is taken from the uncompressed body here; the response helper receives
		// the gzip settings separately.
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add(sext);
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
		
		// Mirrors the request's keep-alive flag in the Connection header.
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive)
			ahead.add("Connection: close\r\n");
        else
            ahead.add("Connection: keep-alive\r\n");

        ahead.add("X-hselps: " + wfs.getHostElapsedTime() + "\r\n");
        ahead.add("X-hscomp: " + wfs.getCompletionCode() + "\r\n");
        
        // One header set per workflow control step, with a zero-padded index, e.g. "X-00-hselps"
        // and "X-01-hscomp". Optional fields are sent only when not blank.
        for (int i=0; i < wfs.getControl().size(); i++)
        {
        	WorkFlowControl wfc = wfs.getControl().get(i);
        	ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-hselps: " + wfc.getElapsed() + "\r\n");
        	ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-hscomp: " + wfc.getCompletionCode() + "\r\n");
        	
        	String respcd = wfc.getResponse();
        	if (respcd != null && respcd.trim().length() > 0)
        		ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-response: " + respcd + "\r\n");
        	
        	String morerecord = wfc.getHasMore();
        	if (morerecord != null && morerecord.trim().length() > 0)
        		ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-hasmore: " + morerecord + "\r\n");
        	
        	String numberRecord = wfc.getRecordCount();
        	if (numberRecord != null && numberRecord.trim().length() > 0)
        		ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-recordcount: " + numberRecord + "\r\n");

        	String searchMethod = wfc.getSearchMethod();
        	if (searchMethod != null && searchMethod.trim().length() > 0)
        		ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-searchmethod: " + searchMethod + "\r\n");

        	String error = wfc.getError();
        	if (error != null && error.trim().length() > 0)
        		ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-error: " + error + "\r\n");
        }
        
        String method = ohttp.getMethod();
        boolean head = false;
        
        // A HEAD request is flagged so the response helper can send the headers for it.
        if (method != null && method.equalsIgnoreCase("HEAD"))
        	head = true;
        
        // Logs the built bytes together with every output key, including those whose value was
        // null.
        if (obean.getTransformLoggerQueue() != null)
        {
			TransformLogObject to = new TransformLogObject(obean.getEngineName(), obean.getWebServiceType(), "COMPOSITE", wfs.getWebWorkflowObject().getName(), wfs.getWebWorkflowObject().getMessageMapName(),
					null, true, false, wfs.getCompletionCode(), null, null, null, "UTF-8", bdata, hm_outp, 
					wfs.getHTTPMessage().getRemoteIP(), wfs.getHTTPMessage().getRemotePort(), 
					wfs.getHTTPMessage().getForwardedFor(), wfs.getHTTPMessage().getURI(), 
					wfs.getHTTPMessage().getReference(), wfs.getHTTPMessage().getCounter(), wfs.getHTTPMessage().getNode(), wfs.getHTTPMessage().getRequestedWith(),
					-1, -1, null, null,
					null, null);
	        
			obean.getTransformLoggerQueue().enqueue(to);
        }
        
		return ResponseHelper.getResponseWorkflow(ohttp, ahead, obean.getZIPSize(), obean.isGZIP(), isKeepAlive, head, bdata);
	}
	
	/**
	 * Sorts input fields by definition id: message/header into headers, message/body/subBody into
	 * sub-body fields, and everything else into the request body.
	 */
	public static final ResponseObject getCompositeForm(WebWorkflowObject wo, HTTPMessage ohttp, String prefer, boolean gzip, int gzipsize) throws Exception
	{
		ArrayList<FieldDefinition> headerin = new ArrayList<FieldDefinition>();
		ArrayList<FieldDefinition> request = new ArrayList<FieldDefinition>();
		ArrayList<FieldDefinition> requestSub = new ArrayList<FieldDefinition>();
		
		ArrayList<MessageDefinition> amds = wo.getInputMessageDefinitions();
		for (MessageDefinition md : amds)
		{
			if (md.getId().startsWith("message/header"))
				headerin.addAll(md.getFields());
			else if (md.getId().startsWith("message/body/subBody"))
				requestSub.addAll(md.getFields());
			else
				request.addAll(md.getFields());
		}
		
		// The definition always describes a POST to the workflow's name, in the preferred format.
		RESTDefinition rest = new RESTDefinition("POST", wo.getName(), prefer, headerin, null, request, requestSub, null, null, null);
		
		String uri = ohttp.getURI();
		String res_base = ohttp.getHost();
		
		if (!res_base.endsWith("/"))
			res_base = res_base + "/";
		
		String res_path = uri;
		
		// Hands the request URI to the inherited form-submit builder as the resource path.
		return makeHTTPFormSubmit(ohttp, rest, res_path, "POST", gzip, gzipsize);
	}
}
