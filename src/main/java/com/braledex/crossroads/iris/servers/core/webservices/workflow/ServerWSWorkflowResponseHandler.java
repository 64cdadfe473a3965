package com.braledex.crossroads.iris.servers.core.webservices.workflow;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformResponse;
import com.braledex.crossroads.iris.foundation.beans.BeanWorkflowProcess;
import com.braledex.crossroads.iris.helpers.RESTCompositeHelper;
import com.braledex.crossroads.iris.helpers.SOAPCompositeHelper;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.iris.workflow.FlowAbstractObject;
import com.braledex.crossroads.iris.workflow.FlowRestObject;
import com.braledex.crossroads.iris.workflow.WorkFlowState;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Class is responsible for processing the response from the web service endpoint in the process to evaluate the 
 * next step in the workflow. If this is the last step, then the response object is formatted based on the defined
 * mapping.
 * 
 */
public class ServerWSWorkflowResponseHandler extends ServerWSWorkflowRequestHandler {
	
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
	 * @param q_parser_response Response queue implementation object.
	 * @param q_ws_reversal Workflow reversal queue implementation object.
	 * @param q_transform_logger Transform logger queue implementation object.
	 */
	public ServerWSWorkflowResponseHandler(String threadName, String threadFullName, String wstype, String prefer, ServerWSWorkflowState wfstate, WebServiceTableImpl wt, MIMETableImpl mt, int gzipsize, boolean gzip, HashMap<String, ServerWSImpl> wsrequest, ResponseQueueImpl q_parser_response, WorkflowReversalQueueImpl q_ws_reversal, TransformLogQueueImpl q_transform_logger) {
		super(threadName, threadFullName, wstype, prefer, wfstate, wt, mt, gzipsize, gzip, wsrequest, q_ws_reversal, q_transform_logger);
	}
	
	/**
	 * Evaluates the incoming HTTP REST response, extracts the web service response, and passes the tracker to the next evaluator.
	 * @param enginename Name of the service engine.
	 * @param ro ResponseObject object.
	 * @return BeanWorkflowProcess object.
	 * @throws Exception
	 */
	protected final BeanWorkflowProcess processResponse(String enginename, ResponseObject ro) throws Exception {
		BeanWorkflowProcess obean = null;
		// The tracker is looked up by the response's reference and count, so this response must
		// carry the same pair its request was sent with.
		WorkFlowState wfs = wfstate.getWorkflowState(ro.getReferenceAndCount());
		wfs.increaseNodeCount();
		WebWorkflowObject wo = wfs.getWebWorkflowObject();
		String lastId = wfs.getLastId();
		LinkedHashMap<String, String> hmap = new LinkedHashMap<String, String>();
		XMLParser xmlp = new XMLParser(ro.getData());
		XMLElement eRoot = xmlp.getRootElement();
		// Flattens the whole body into path keys starting from the root name, such as
		// "message/header/I13RRNO", before any header is read.
		parseXML(eRoot.getName(), eRoot, hmap, false, 0);
		String compcode = "";
		String elapsed = "";
		String response = null;
		String hasmore = null;
		String recordcount = null;
		String searchmethod = null;
		String error = null;
		String hostref = null;
		ArrayList<String> aheads = ro.getHeader();
		// Headers are matched by case-sensitive prefix. When a header is absent, compcode and
		// elapsed stay as empty strings while the other values stay null.
		for (String shead : aheads) {
			if (shead.startsWith("X-hscomp")) {
				String[] avals = StringTools.tokenize(shead, ":");
				if (avals.length >= 2)
					compcode = avals[1].trim();
			}
			else if (shead.startsWith("X-hselps")) {
				String[] avals = StringTools.tokenize(shead, ":");
				if (avals.length >= 2)
					elapsed = avals[1].trim();
			}
			else if (shead.startsWith("X-response")) {
				String[] avals = StringTools.tokenize(shead, ":");
				if (avals.length >= 2)
					response = avals[1].trim();
			}
			else if (shead.startsWith("X-hasmore")) {
				String[] avals = StringTools.tokenize(shead, ":");
				if (avals.length >= 2)
					hasmore = avals[1].trim();	
			}
			else if (shead.startsWith("X-recordcount")) {
				String[] avals = StringTools.tokenize(shead, ":");
				if (avals.length >= 2)
					recordcount = avals[1].trim();	
			}
			else if (shead.startsWith("X-searchmethod")) {
				String[] avals = StringTools.tokenize(shead, ":");
				if (avals.length >= 2)
					searchmethod = avals[1].trim();		
			}
			else if (shead.startsWith("X-error")) {
				String[] avals = StringTools.tokenize(shead, ":");
				if (avals.length >= 2)
					error = avals[1].trim();		
			}
		}
		// A node value that is not numeric throws NumberFormatException here and ends the whole
		// response.
		int node = Integer.parseInt(ro.getNode());
		int next_node = node + 1;
		// The host reference is read under its plain id first, then under the "_serverReference"
		// name. It is stored even when both lookups give null.
		hostref = hmap.get("message/header/I13RRNO");
		if (hostref == null)
			hostref = hmap.get("message/header/I13RRNO_serverReference");
		wfs.putHostReference(hostref); // put host reference
		// Keeps the completion code exactly as the host reported it, before any acceptance
		// override below.
		String actualCompCode = new String(compcode);
			// A "T" or "R" code becomes "A" only when the current step is a REST flow flagged to
			// accept that outcome.
			if ((compcode != null) && (compcode.equals("T") || compcode.equals("R"))) {
				FlowAbstractObject fao = null;
				try {
					// Any failure to find the step leaves fao null, so the reported code is kept
					// unchanged.
					fao = wfs.getWebWorkflowObject().getFlows().get(wfs.getLastIndex());
				} catch (Exception ex) {
				}
				if ((fao != null) && (fao instanceof FlowRestObject)) {
					FlowRestObject fro = (FlowRestObject)fao;
					if (compcode.equals("T") && fro.isAcceptedOnTimeout())
						compcode = "A";
					else if (compcode.equals("R") && fro.isAcceptedOnReject())
						compcode = "A";
				}
			}
		wfs.setCompletionCode(compcode);
		long elapsed_ = 0;
		// An empty or non-numeric elapsed header counts as 0 ms.
		try {
			elapsed_ = Long.parseLong(elapsed);
		} catch (Exception ex) {
		}
		wfs.addHostElapsedTime(elapsed_);
		// The control record and the workflow evaluation below both get the reported code. Only
		// setCompletionCode sees the overridden one.
		wfs.addControl(actualCompCode, elapsed_, response, hasmore, recordcount, searchmethod, error);
		// The flattened response is kept as "Output." plus the step id so later steps can map from
		// it.
		wfs.setContext("Output." + lastId, hmap);
		wfs = executeWorkFlow(true, actualCompCode, next_node, wfs, wo, ro, hmap, null);
		// If the workflow continues, the next step's request is built at node + 1. Otherwise the
		// node is reset to 0 and the final mapped response is produced.
		if (!wfs.isEnd()) {
			wfs.getHTTPMessage().setNode(next_node);
			obean = new BeanWorkflowProcess(getInputRequest(wfs.getHTTPMessage(), wfs));
		}
		else {
			wfs.getHTTPMessage().setNode(0);
			// Any wstype other than "SOAP" (case-insensitive) is formatted as REST.
			if (wstype.equalsIgnoreCase("SOAP"))
				obean = new BeanWorkflowProcess(SOAPCompositeHelper.processSOAPResponse(new BeanTransformResponse(wfs, enginename, wstype, gzipsize, gzip, q_transform_logger)));
			else
				obean = new BeanWorkflowProcess(RESTCompositeHelper.processRESTResponse(new BeanTransformResponse(wfs, enginename, wstype, gzipsize, gzip, q_transform_logger), mt, prefer));
		}
		return obean;
	}
		
	/**
	 * Flattens the XML response into a map of element paths to values.
	 * @param path Current path being evaluated.
	 * @param eElem Current XML element being evaluated.
	 * @param hmap Map of element paths to values.
	 * @param isRecurs Whether the element is part of a repeating group.
	 * @param recursCnt Index within the repeating group; negative when not indexed.
	 */
	private final void parseXML(String path, XMLElement eElem, HashMap<String, String> hmap, boolean isRecurs, int recursCnt) {
		// Example: two <row> elements under <body>, each with an <amt> leaf, give the keys
		// "message/body/row/amt_@0" and "message/body/row/amt_@1".
		if (eElem.hasChild()) {
			ArrayList<XMLElement> eChildren = eElem.getChildren();
			// The group index counts only children that have children of their own, and it
			// restarts at 0 under each parent.
			int recurs_cnt = -1;
			for (int recurs_idx = 0; recurs_idx < eChildren.size(); recurs_idx++) {
				XMLElement eChild = eChildren.get(recurs_idx);
				// Elements with children directly under a non-repeating element open a new group
				// with no index. Their leaves get plain keys such as "message/header/X".
				if ((!isRecurs) && (eChild.hasChild()))
					parseXML(path + "/" + eChild.getName(), eChild, hmap, true, -1);
				else if (((isRecurs) && (eChild.hasChild())))
					parseXML(path + "/" + eChild.getName(), eChild, hmap, true, ++recurs_cnt);
				else 
					parseXML(path + "/" + eChild.getName(), eChild, hmap, false, recursCnt);
			}
		}
		else {
			// Leaves with the same key overwrite each other, so the last value wins. A leaf
			// directly under the root gets the key "root/name_@0" because the first call passes 0.
			if (recursCnt >= 0) {
				String k = path + "_@" + recursCnt;
				hmap.put(k, eElem.getValue());
			}
			else 
				hmap.put(path, eElem.getValue());
		}
	}
	
}
