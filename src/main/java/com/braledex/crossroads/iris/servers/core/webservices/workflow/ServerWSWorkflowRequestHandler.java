package com.braledex.crossroads.iris.servers.core.webservices.workflow;

import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformRequest;
import com.braledex.crossroads.iris.foundation.beans.BeanWorkflowProcess;
import com.braledex.crossroads.iris.helpers.RESTCompositeHelper;
import com.braledex.crossroads.iris.helpers.SOAPCompositeHelper;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.iris.workflow.FlowRestObject;
import com.braledex.crossroads.iris.workflow.WorkFlowState;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.proprietary.SLABCSParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class is responsible generating the request object that needs to be
 * processed by the service engine and other objects being added to the workflow
 * state tracker.
 * 
 */
public class ServerWSWorkflowRequestHandler extends ServerWSWorkflowAbstractHandler {

	/**
	 * Creates a new object instance.
	 * @param threadName Name of the thread.
	 * @param threadFullName Detailed information on the thread name.
	 * @param wstype Web service type.
	 * @param prefer Response preference.
	 * @param wfstate Workflow state tracker.
	 * @param wt Web service table.
	 * @param mt MIME type table.
	 * @param gzipsize Minimum size to Gzip response message.
	 * @param gzip Whether Gzip should be applied.
	 * @param wsrequest Web service engines.
	 * @param q_ws_reversal Workflow reversal queue implementation object.
	 * @param q_transform_logger Transform logger queue implementation object.
	 */
	public ServerWSWorkflowRequestHandler(String threadName, String threadFullName, String wstype, String prefer, ServerWSWorkflowState wfstate, WebServiceTableImpl wt, MIMETableImpl mt, int gzipsize, boolean gzip, HashMap<String, ServerWSImpl> wsrequest, WorkflowReversalQueueImpl q_ws_reversal, TransformLogQueueImpl q_transform_logger) {
		super(threadName, threadFullName, wstype, prefer, wfstate, wt, mt, gzipsize, gzip, wsrequest, q_ws_reversal, q_transform_logger);
	}
	
	/**
	 * Evaluates the incoming HTTP SOAP message and performs workflow processing. The bean contains the parsed parameters and other required 
	 * compositing.
	 * @param enginename Name of the service engine.
	 * @param po Parseable object.
	 * @return BeanWorkflowProcess object.
	 * @throws Exception
	 */
	protected final BeanWorkflowProcess processRequestSOAP(String enginename, ParseableObject po) throws Exception {
		// Runs the workflow from its first step for a new SOAP request and builds the request for
		// the REST step where it stopped.
		WebWorkflowObject wo = po.getWebWorkflowObject();
		HTTPMessage ohttp = po.getHttpMessage();
		String msgid = ohttp.getMessageId();
		String msgseq = ohttp.getMessageSequence();
		if ((msgid == null) || (msgseq == null)) {
			msgid = ohttp.getReference();
			msgseq = ohttp.getCounter();
		}
		// The parsed SOAP values become the initial workflow variables. SOAP passes no response
		// preference.
		RequestWrapper rw = SOAPCompositeHelper.processSOAP(new BeanTransformRequest(ohttp, po, wo, null, null, enginename, wstype, false, q_transform_logger));
		WorkFlowState wfs = executeWorkFlow(false, "", 1, null, wo, ohttp, rw.getDataValues(), null);
		return new BeanWorkflowProcess(getInputRequest(ohttp, wfs));
	}

	/**
	 * Evaluates the incoming HTTP REST message and performs workflow processing. The bean contains the parsed parameters and other required 
	 * compositing.
	 * @param enginename Name of the service engine.
	 * @param po Parseable object.
	 * @return BeanWorkflowProcess object.
	 * @throws Exception
	 */
	protected final BeanWorkflowProcess processRequestREST(String enginename, ParseableObject po) throws Exception {
		WebWorkflowObject wo = po.getWebWorkflowObject();
		HTTPMessage ohttp = po.getHttpMessage();
		String msgid = ohttp.getMessageId();
		String msgseq = ohttp.getMessageSequence();
		if ((msgid == null) || (msgseq == null)) {
			msgid = ohttp.getReference();
			msgseq = ohttp.getCounter();
		}
		RequestWrapper rw = RESTCompositeHelper.processREST(new BeanTransformRequest(ohttp, po, wo, null, null, enginename, wstype, false, q_transform_logger));
		// A __prefer value in the request overrides the configured preference; a blank value
		// counts as absent.
		String prefer_ = rw.getSystemValues().get("__prefer");
		if ((prefer_ == null) || (prefer_.trim().length() == 0))
			prefer_ = prefer;
		// compcode "" keeps every on-* block from running, and node 1 is stamped on the message if
		// the workflow continues.
		WorkFlowState wfs = executeWorkFlow(false, "", 1, null, wo, ohttp, rw.getDataValues(), prefer_);
		return new BeanWorkflowProcess(getInputRequest(ohttp, wfs));
	}
		
	/**
	 * Prepares a HTTP POST REST request that needs to be transmitted to the endpoint. The endpoint is identified from the workflow state
	 * and the parameters from the HTTP request is used for message composition - based on the message map definition. Message compositing
	 * follows the Fenghuang convention.
	 * @param ohttp HTTPMessage object.
	 * @param wfs WorkFlowState object.
	 * @return HTTPMessage to be dispatched.
	 * @throws Exception
	 */
	protected final HTTPMessage getInputRequest(HTTPMessage ohttp, WorkFlowState wfs) throws Exception {
		// Reads the step at the saved index as a REST step. Only a NullPointerException (no
		// workflow defined) becomes the "not defined" message.
		FlowRestObject fro = null;
		try {
			fro = (FlowRestObject)wfs.getWebWorkflowObject().getFlows().get(wfs.getLastIndex());
		} catch (NullPointerException ex) {
			throw new Exception("Workflow " + ohttp.getURI() + " not defined.");
		}
		// The service name is the last path segment without the query. For example
		// "/svc/pay/transfer?x=1" gives "transfer".
		String name = fro.getURI();
		int x = name.indexOf("?");
		if (x > 0) 
			name = name.substring(0, x);
		int y = name.lastIndexOf("/");
		name = name.substring(y + 1);
		WebServiceObject wso = wt.getWebService(null, name);
		// The first engine listed for the service is used. Its parser supplies the header and
		// message maps.
		String wsenginename = wso.getEngines().get(0);
		ServerWSImpl wsengine = wsrequest.get(wsenginename);
		ProprietaryInterface phintf = wsengine.getParser();
		// Values mapped for this step are kept under "Input." plus the step id. With none, an
		// empty map gives an envelope with no field values.
		HashMap<String, String> hm_inp = wfs.getContext("Input." + fro.getId());
		if (hm_inp == null)
			hm_inp = new HashMap<String, String>();
		StringBuilder sbbody = new StringBuilder(12 * 1024);
		sbbody.append("<message>");
		MessageDefinition mdhdr = phintf.getHeaderDefinitions();
		if ((mdhdr != null) && (mdhdr.getFields().size() > 0)) {
			sbbody.append("<header>");
			for (FieldDefinition fd : mdhdr.getFields()) {
				String key_alias = null;
				String key_base = null;
				String val = null;
				// The first alias is looked up before the id. The element name comes from the
				// alias whenever one is defined, even if the value was found under the id. For a
				// field with id "acctNo" and alias "account", the lookup tries
				// message/header/account, then message/header/acctNo, and the node is built from
				// message/header/account.
				if ((fd.getAlias() != null) && (fd.getAlias().size() > 0)) {
					key_alias = "message/header/" + fd.getAlias().get(0);
					key_base = "message/header/" + fd.getId();
				}
				else
					key_base = "message/header/" + fd.getId();
				if (key_alias != null) {
					val = hm_inp.get(key_alias);
					if (val == null)
						val = hm_inp.get(key_base);
				}
				else 
					val = hm_inp.get(key_base);
				// Fields with no value are left out. The header element is written only when the
				// header definition has fields.
				if (val != null) {
					String key = (key_alias != null) ? key_alias : key_base;
					String node = Sanitizer.sanitizeCompositeNode(key);
					sbbody.append("<" + node + ">" + Sanitizer.sanitizeXMLValue(val) + "</" + node + ">");
				}
			}
			sbbody.append("</header>");
		}
		if (phintf instanceof SLABCSParser)
			loadABCSContext(wso, wsenginename, phintf, hm_inp, sbbody);
		else
			loadMBASEContext(wso, wsenginename, phintf, hm_inp, sbbody);
		sbbody.append("</message>");
		byte[] bbody = StringTools.toByteArray(sbbody.toString());
		return makeHTTPRequest(ohttp, wfs, fro, wso, wfs.getLastIndex(), sbbody, bbody);
	}
	
	/**
	 * Appends the body section using the web service's message map.
	 */
	private final void loadABCSContext(WebServiceObject wso, String name, ProprietaryInterface phintf, HashMap<String, String> hm_inp, StringBuilder sbbody) throws Exception {
		// A missing or empty map gives an empty "<body />" element.
		String mmap_name_I = wso.getMessageMapName();
		ArrayList<FieldDefinition> afdsbody = phintf.getApplicationMessageMap(mmap_name_I);
		if ((afdsbody != null) && (afdsbody.size() > 0)) {
			sbbody.append("<body>");
			for (FieldDefinition fd : afdsbody) {
				String key_alias = null;
				String key_base = null;
				String val = null;
				if ((fd.getAlias() != null) && (fd.getAlias().size() > 0)) {
					key_alias = "message/body/" + fd.getAlias().get(0);
					key_base = "message/body/" + fd.getId();
				}
				else
					key_base = "message/body/" + fd.getId();
				if (key_alias != null) {
					val = hm_inp.get(key_alias);
					if (val == null)
						val = hm_inp.get(key_base);
				}
				else 
					val = hm_inp.get(key_base);
				if (val != null) {
					String key = (key_alias != null) ? key_alias : key_base;
					String node = Sanitizer.sanitizeCompositeNode(key);
					sbbody.append("<" + node + ">" + Sanitizer.sanitizeXMLValue(val) + "</" + node + ">");
				}
			}
			sbbody.append("</body>");
		}
		else
			sbbody.append("<body />");
	}

	/**
	 * Appends the body section using the "I" message map and, when present, the subBody section using the "M" message map.
	 * Engine-specific maps take precedence over the web service's message map.
	 */
	private final void loadMBASEContext(WebServiceObject wso, String name, ProprietaryInterface phintf, HashMap<String, String> hm_inp, StringBuilder sbbody) throws Exception {
		// The engine's own map is preferred, with the service map as fallback. For engine "E1" the
		// lookup tries "E1I"; if that is absent and the service map is "PAY", "PAYI" is used.
		String mmap_name_I = name + "I";
		if (phintf.getApplicationMessageMap(mmap_name_I) == null)
			mmap_name_I = wso.getMessageMapName() + "I";
		String mmap_name_M = name + "M";
		if (phintf.getApplicationMessageMap(mmap_name_M) == null)
			mmap_name_M = wso.getMessageMapName() + "M";
		ArrayList<FieldDefinition> afdsbody = phintf.getApplicationMessageMap(mmap_name_I);
		if ((afdsbody != null) && (afdsbody.size() > 0)) {
			sbbody.append("<body>");
			for (FieldDefinition fd : afdsbody) {
				String key_alias = null;
				String key_base = null;
				String val = null;
				if ((fd.getAlias() != null) && (fd.getAlias().size() > 0)) {
					key_alias = "message/body/" + fd.getAlias().get(0);
					key_base = "message/body/" + fd.getId();
				}
				else
					key_base = "message/body/" + fd.getId();
				if (key_alias != null) {
					val = hm_inp.get(key_alias);
					if (val == null)
						val = hm_inp.get(key_base);
				}
				else 
					val = hm_inp.get(key_base);
				if (val != null) {
					String key = (key_alias != null) ? key_alias : key_base;
					String node = Sanitizer.sanitizeCompositeNode(key);
					sbbody.append("<" + node + ">" + Sanitizer.sanitizeXMLValue(val) + "</" + node + ">");
				}
			}
			ArrayList<FieldDefinition> afdssubbody = phintf.getApplicationMessageMap(mmap_name_M);
			if ((afdssubbody != null) && (afdssubbody.size() > 0)) {
				sbbody.append("<subBody>");
				for (FieldDefinition fd : afdssubbody) {
					String key_alias = null;
					String key_base = null;
					String val = null;
					if ((fd.getAlias() != null) && (fd.getAlias().size() > 0)) {
						key_alias = "message/body/subBody/" + fd.getAlias().get(0);
						key_base = "message/body/subBody/" + fd.getId();
					}
					else
						key_base = "message/body/subBody/" + fd.getId();
					if (key_alias != null) {
						val = hm_inp.get(key_alias);
						if (val == null)
							val = hm_inp.get(key_base);
					}
					else 
						val = hm_inp.get(key_base);
					if (val != null) {
						String key = (key_alias != null) ? key_alias : key_base;
						String node = Sanitizer.sanitizeCompositeNode(key);
						sbbody.append("<" + node + ">" + Sanitizer.sanitizeXMLValue(val) + "</" + node + ">");
					}
				}
				sbbody.append("</subBody>");
			}
			sbbody.append("</body>");
		}
		else
			sbbody.append("<body />");
	}
	
	/**
	 * Prepares the HTTP POST request to be transmitted to the service engine for the next point in the established workflow session.
	 * @param ohttp HTTPMessage object.
	 * @param wfs WorkFlowState object.
	 * @param fro FlowRestObject object.
	 * @param wso WebServiceObject object.
	 * @param index Current count.
	 * @param sbbody Body prepared for embedding in HTTPMessage request.
	 * @param bbody Body prepared as a vector of bytes.
	 * @return HTTPMessage to be dispatched.
	 * @throws Exception
	 */
	private final HTTPMessage makeHTTPRequest(HTTPMessage ohttp, WorkFlowState wfs, FlowRestObject fro, WebServiceObject wso, int index, StringBuilder sbbody, byte[] bbody) throws Exception {
		long now = System.currentTimeMillis();
		// An absolute time in epoch milliseconds: for example now = 1,000,000 plus a 30,000 ms
		// service timeout gives 1,030,000.
		long timeout = now + wso.getTimeout();
		String uri_ = fro.getURI();
		// __prefer=xml is always added so the service engine replies in XML, whatever the caller
		// prefers.
		if (uri_.indexOf("?") > 0)
			uri_ += "&__prefer=xml";
		else
			uri_ += "?__prefer=xml";
		StringBuilder sbhead = new StringBuilder(12 * 1024);
		sbhead.append("POST " + uri_ + " HTTP/1.1" + "\r\n");
		sbhead.append("Host: 127.0.0.1" + "\r\n");
		sbhead.append("User-Agent: SCC/5.24" + "\r\n");
		sbhead.append("Content-Type: text/xml" + "\r\n");
		sbhead.append("Content-Length: " + Integer.toString(bbody.length) + "\r\n");
		sbhead.append("Connection: keep-alive" + "\r\n");
		sbhead.append("X-Requested-With: Workflow-" + threadName + " " + "[" + Long.toString(Thread.currentThread().getId()) + "] " + this.threadFullName + "." + "\r\n");
		sbhead.append("X-Original-Method: " + ohttp.getHeader("Method") + "\r\n");
		sbhead.append("X-Timestamp: " + Long.toString(now) + "\r\n");
		sbhead.append("X-Timeout: " + Long.toString(timeout) + "\r\n");
		sbhead.append("X-Remote-Ip: " + ohttp.getRemoteIP() + "\r\n");
		sbhead.append("X-Remote-Port: " + ohttp.getRemotePort() + "\r\n");
		sbhead.append("\r\n");
		// The header bytes are taken before the body is appended below, so bhead holds the header
		// only.
		byte[] bhead = StringTools.toByteArray(sbhead.toString());
		HashMap<String, String> hcookie = new HashMap<String, String>();
		// Copied into a new map so changes to the outgoing request's cookies do not touch the
		// incoming map.
		if (ohttp.getCookies() != null)
			hcookie.putAll(ohttp.getCookies());
		sbhead.append(sbbody);
		// Parses header and body together so the new message's fields match the text just built.
		HTTPParser parser = new HTTPParser(StringTools.toByteArray(sbhead.toString()));
		HTTPMessage oreqs = new HTTPMessage
						(	
							parser.getHost(), parser.isKeepAlive(), parser.getUserAgent(), parser.getURI(), parser.getVersion(), parser.getMethod(), parser.getAcceptEncoding(), parser.getContentType(), parser.getContentTypeAdditional(), parser.getContentEncoding(), parser.getRange(), parser.getParameters(), 
							now, timeout, ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getForwardedFor(), null, parser.getRequestedWith(), parser.getMaxAllowedPerRequest(), parser.getSenderInfo(),
							parser.getCorrelationID(), parser.getMessageId(), parser.getMessageSequence(), parser.getReturnQueue(), parser.getDSPParameters(), parser.getHeaders(), hcookie, 
							bhead, bbody
						);
		// Reference, counter and node are copied from the incoming message so the engine's reply
		// can be matched to the saved workflow state.
		oreqs.setReference(ohttp.getReference());
		oreqs.setCounter(ohttp.getCounter());
		oreqs.setNode(ohttp.getNode());
		return oreqs;
	}
	
}
