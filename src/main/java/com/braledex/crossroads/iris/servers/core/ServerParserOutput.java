/*
 * Drains finished responses from the parser-response queue on its own thread. For each one it
 * notifies the timer queue, then may gzip the body, add a device cookie and append DSP header
 * lines before routing it on. Routing in sendReply reads the requested-with value. Reversal and
 * Workflow prefixes go to the reversal queue or a named workflow queue, IrisEvents goes to a queue
 * from the events registry, and other values that name a start point go to that start point's
 * queue. Anything unmatched goes to the HTTP writer queue. Every dequeued response, dummy or not,
 * ends with a comma-separated summary line, and the loop runs until isEnd is set.
 */
package com.braledex.crossroads.iris.servers.core;

import com.braledex.crossroads.iris.foundation.CookieTools;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.WorkflowMessageObject;
import com.braledex.crossroads.iris.foundation.WorkflowReversalObject;
import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutHTTP;
import com.braledex.crossroads.iris.foundation.registry.EventsQueueRegistryImpl;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutHTTPObjectQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.SerializeTools;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerParserOutput extends ThreadChild {

	private boolean isMandatoryCookie;
	private ResponseQueueImpl q_parser_response;
	private ResponseQueueImpl q_http_writer;
	/**
	 * Workflow queues, keyed by the name that sendReply parses out of a Workflow requested-with
	 * value.
	 */
	private HashMap<String, WorkflowQueueImpl> hmap_q_ws_workflow;
	private WorkflowReversalQueueImpl q_reversal;
	private TimeoutHTTPObjectQueueImpl q_timer;
	private CommsLogQueueImpl q_comms_log;
	private StringQueueImpl q_summary;
	/**
	 * Start point response queues, keyed by the text between the first dash and the next space of
	 * other requested-with values.
	 */
	private HashMap<String, ResponseQueueImpl> hmap_q_startpoint_response;
	private EventsQueueRegistryImpl eq;

	public ServerParserOutput(ThreadParentImpl ti, String name, String pi, boolean isMandatoryCookie,
			ResponseQueueImpl q_parser_response, ResponseQueueImpl q_http_writer,
			HashMap<String, WorkflowQueueImpl> hmap_q_ws_workflow, WorkflowReversalQueueImpl q_reversal,
			TimeoutHTTPObjectQueueImpl q_timer, CommsLogQueueImpl q_comms_log, StringQueueImpl q_summary,
			HashMap<String, ResponseQueueImpl> hmap_q_startpoint_response, EventsQueueRegistryImpl eq) {
		super(ti, name, pi);
		this.isMandatoryCookie = isMandatoryCookie;
		this.q_parser_response = q_parser_response;
		this.q_http_writer = q_http_writer;
		this.hmap_q_ws_workflow = hmap_q_ws_workflow;
		this.q_reversal = q_reversal;
		this.q_timer = q_timer;
		this.q_comms_log = q_comms_log;
		this.q_summary = q_summary;
		this.hmap_q_startpoint_response = hmap_q_startpoint_response;
		this.eq = eq;
	}

	@Override
	public void run() {

		try {
			// Runs one step above normal priority; a failure to set it is only logged, and the
			// thread still runs.
			this.setPriority(Thread.NORM_PRIORITY + 1);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		EventLogger.debug(
				new StringBuilder("Thread started: [").append(Long.toString(Thread.currentThread().getId()))
						.append("] ").append(this.getFullName()).append(".").toString());
		while (!this.isEnd) {

			try {

				byte[] bdata = null;
				ResponseObject oresp = null;

				// The 120000 timeout means a null result lets the loop recheck isEnd instead of
				// waiting forever.
				oresp = this.q_parser_response.dequeue(120000);
				if (oresp != null) {

					// Dummy responses only feed the timer and the summary; they are never
					// rewritten or forwarded.
					if (oresp.isDummy()) {
						sendTimer(oresp);
					} else {
						// The timer notice goes out before any rewrite, so it is already queued if
						// a later step throws.
						sendTimer(oresp);

						enqueueCommsLog(oresp);

						// Read before any rewrite, so sendReply can hand a start point the payload
						// as it was before compression.
						byte[] originalData = oresp.getOriginalData();

						// compress only for non-local callers
						if (oresp.getData() != null && oresp.getCompression() == null
								&& oresp.getData().length > oresp.getMinimumSizeToUseCompression()
								&& !(oresp.getRemoteIP().equals("127.0.0.1") && oresp.getRemotePort().equals("0"))) {
							// Compression needs a body longer than the response's minimum size, no
							// compression already set, and a caller that advertises gzip; with a
							// minimum of 1024, a 900 byte body is sent as is.
							String enc = oresp.getSupportedCompression();
							if (enc != null && enc.indexOf("gzip") >= 0) {
								bdata = oresp.getData();
								bdata = SerializeTools.compressGZIP(bdata);
								// The compressed bytes are used only if a Content-Length header
								// exists to be rewritten; otherwise the response stays
								// uncompressed.
								oresp = modifyResponseForCompression(oresp, bdata);
							}
						}

						if (isMandatoryCookie && !(oresp.getRemoteIP().equals("127.0.0.1")
								&& oresp.getRemotePort().equals("0"))) {
							oresp = modifyResponseForDeviceCookie(oresp);
						}

						// DSP lines are added last, so they follow any Content-Length,
						// Content-Encoding or Set-Cookie lines added above.
						if (oresp.getDSPParameters() != null && oresp.getDSPParameters().size() > 0) {
							oresp = modifyResponseForDSPValues(oresp);
						}

						this.sendReply(oresp, originalData);

					}

					logSummary(oresp);

				}

			} catch (Exception ex) {
				// A failure on one response is logged, and the loop goes on to the next response.
				ErrorLogger.log(ex.getMessage(), ex, null);
			}

		}

		this.shutdownParent();
	}

	private final void sendReply(ResponseObject oresp, byte[] originalData) throws Exception {

		if (oresp.getRequestedWith() != null) {
			// Prefixes are checked in this order, so a value starting with Reversal never reaches
			// the later branches.
			if (oresp.getRequestedWith().startsWith("Reversal")) {
				this.q_reversal.enqueue(new WorkflowReversalObject(oresp));
			} else if (oresp.getRequestedWith().startsWith("Workflow")) {
				try {
					// The name is the text between the first dash and the last dash before the
					// next space. For example, "Workflow-orders-7 x" gives x=8, y=17 and z=15, so
					// the name is "orders". A value without these markers makes substring throw,
					// and that is logged below.
					int x = oresp.getRequestedWith().indexOf("-");
					int y = oresp.getRequestedWith().indexOf(" ", x + 1);
					int z = oresp.getRequestedWith().lastIndexOf("-", y);
					String qn = oresp.getRequestedWith().substring(x + 1, z);
					WorkflowQueueImpl cq = this.hmap_q_ws_workflow.get(qn);
					if (cq != null) {
						cq.enqueue(new WorkflowMessageObject(oresp));
					} else {
						// no waiting workflow queue, reply directly
						this.q_http_writer.enqueue(oresp);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(), ex, oresp.getReferenceAndCount());
				}
			} else if (oresp.getRequestedWith().startsWith("IrisEvents")) {
				try {
					// The name is the text between the first dash and the next space, so
					// "IrisEvents-q12 rest" gives "q12".
					int x = oresp.getRequestedWith().indexOf("-");
					int y = oresp.getRequestedWith().indexOf(" ", x + 1);
					String qn = oresp.getRequestedWith().substring(x + 1, y);

					ResponseQueueImpl cq = this.eq.removeQueue(qn);
					if (cq != null) {
						cq.enqueue(oresp);
					} else {
						// COULD NOT FIND THE QUEUE
						this.q_http_writer.enqueue(oresp);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(), ex, oresp.getReferenceAndCount());
				}
			} else {
				try {
					int x = oresp.getRequestedWith().indexOf("-");
					int y = oresp.getRequestedWith().indexOf(" ", x + 1);

					// Needs a dash after the first character and a space after that dash.
					// "App-main x" gives the name "main", while "-main x" or "App-main" go
					// straight to the HTTP writer.
					if (x > 0 && y > 0) {
						String qn = oresp.getRequestedWith().substring(x + 1, y);
	
						ResponseQueueImpl rq = this.hmap_q_startpoint_response.get(qn);
						if (rq != null) {
							// keep the uncompressed payload for the start point
							if (originalData != null) {
								// Puts back the bytes read before compression, since the object
								// being enqueued can be the compressed rewrite.
								oresp.setOriginalData(originalData);
							}
							rq.enqueue(oresp);
						} else {
							// no waiting start point queue, reply directly
							this.q_http_writer.enqueue(oresp);
						}
					} else {
						// no queue name in the header, reply directly
						this.q_http_writer.enqueue(oresp);						
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(), ex, oresp.getReference());
				}
			}
		} else {
			// Without a requested-with value, the response goes straight to the HTTP writer.
			this.q_http_writer.enqueue(oresp);
		}
	}

	/**
	 * Builds one comma-separated line with the reference, counter, node, caller, URI, method, the
	 * current time, the TCP and transformation timings, host reference, host response, first
	 * header line and host.
	 */
	private final void logSummary(ResponseObject oresp) {

		String hostref;
		hostref = oresp.getHostReference();
		// A null host reference or host response becomes an empty field rather than the text null.
		if (hostref == null) {
			hostref = "";
		}
		String hostrsp;
		hostrsp = oresp.getHostResponse();
		if (hostrsp == null) {
			hostrsp = "";
		}

		try {
			StringBuilder ssummary = new StringBuilder(String.valueOf(oresp.getTimeoutTime())).append(",").append(oresp.getReference())
					.append(",").append(oresp.getCounter()).append(",").append(oresp.getNode()).append(",")
					.append(oresp.getRequestTime()).append(",").append(oresp.getRemoteIP()).append(",")
					.append(oresp.getRemotePort()).append(",").append(oresp.getURI()).append(",")
					.append(oresp.getMethod()).append(",").append(System.currentTimeMillis()).append(",")
					.append(oresp.getTCPWriteTime()).append(",").append(oresp.getTCPReadTime()).append(",")
					.append(oresp.getRequestTransformationStartsTime()).append(",")
					.append(oresp.getRequestTransformationEndsTime()).append(",")
					.append(oresp.getResponseTransformationStartsTime()).append(",")
					.append(oresp.getResponseTransformationEndsTime()).append(",").append(hostref).append(",")
					.append(hostrsp).append(",").append(oresp.getHeader().get(0)).append(",").append(oresp.getHost());

			this.q_summary.enqueue(ssummary.toString());
		} catch (Exception ex) {
			// A failure here, such as an empty header list, is only logged and does not affect
			// routing, which has already happened.
			ErrorLogger.log(ex.getMessage(), ex, oresp.getReferenceAndCount());
		}

	}

	private final ResponseObject modifyResponseForCompression(ResponseObject oresp, byte[] bdata) {

		ResponseObject oresponse = oresp;

		boolean modified = false;

		String head;
		ArrayList<String> ahead = oresponse.getHeader();

		if (ahead != null && ahead.size() > 0) {

			int i = 0;
			while (i < ahead.size()) {

				head = ahead.get(i);

				// Only the first Content-Length header is replaced, because the scan stops right
				// after it.
				if (!head.startsWith("Content-Length: ")) {
					i++;
				} else {
					ahead.remove(i);
					// Both inserts use index i, so Content-Length lands at i with Content-Encoding
					// just after it. For example, a 5000 byte body compressed to 1200 bytes gives
					// "Content-Length: 1200" followed by "Content-Encoding: gzip".
					ahead.add(i, "Content-Encoding: gzip\r\n");
					ahead.add(i, new StringBuilder("Content-Length: ").append(Integer.toString(bdata.length))
							.append("\r\n").toString());
					modified = true;
					break;
				}

			}

			// If there is no Content-Length header, the original response is returned unchanged.
			if (modified) {
				oresponse = ResponseHelper.getResponseObjectModify(oresponse, ahead, null, bdata);
			}

		} // if there is a header
		return oresponse;
	}

	private final ResponseObject modifyResponseForDeviceCookie(ResponseObject oresp) {

		String uid;
		uid = oresp.getCookie("uid");

		// A uid cookie that is present and non-empty leaves the response untouched.
		if (uid == null || (uid != null && uid.length() == 0)) {

			ResponseObject oresponse = oresp;

			String cookieset = null;
			boolean modified = false;
			ArrayList<String> ahead = oresponse.getHeader();
			String host = oresp.getHost();
			if (host == null) {
				host = "";
			}

			// The cookie is added only when the response has at least one header line.
			if (ahead != null && ahead.size() > 0) {

				cookieset = CookieTools.getGlobalCookie();

				// The expiry is the request time plus a fixed offset, and the generated cookie
				// value is also passed to ResponseHelper.
				ahead.add(new StringBuilder("Set-Cookie: uid=").append(cookieset).append("; ").append("Expires=")
						.append(CookieTools.getCookieExpiry(oresp.getRequestTime() + 946707779241L))
						.append("; ")
						.append("Path=").append("/").append("; ").append("HttpOnly").append("\r\n").toString());
				modified = true;

				if (modified) {
					oresponse = ResponseHelper.getResponseObjectModify(oresponse, ahead, cookieset, oresp.getData());
				}

			}

			return oresponse;
		} else {
			return oresp;
		}

	}

	/**
	 * Appends each DSP parameter as its own CRLF-terminated header line; a null parameter becomes
	 * the text null.
	 */
	private final ResponseObject modifyResponseForDSPValues(ResponseObject oresp) {

		ArrayList<String> dspparams = oresp.getDSPParameters();

		ResponseObject oresponse = oresp;

		ArrayList<String> ahead = oresponse.getHeader();

		// A missing header list is replaced by an empty one, so the DSP lines can still be added.
		if (ahead == null) {
			ahead = new ArrayList<String>();
		}

		for (String param : dspparams) {
			ahead.add(new StringBuilder(String.valueOf(param)).append("\r\n").toString());
		}

		oresponse = ResponseHelper.getResponseObjectModify(oresponse, ahead, null, oresp.getData());

		return oresponse;
	}

	private final void sendTimer(ResponseObject oresp) throws Exception {
		// Uses the reference-and-count and the first header line, so the header list must not be
		// empty.
		BeanTimeoutHTTP otimeout = new BeanTimeoutHTTP(oresp.getReferenceAndCount(), oresp.getHeader().get(0), false);
		this.q_timer.enqueue(otimeout);
	}

	private final void enqueueCommsLog(ResponseObject oresp) throws Exception {
	}

}
