/*
 * Runs as a worker thread that takes endpoint responses off a queue and turns each into either a
 * follow-up request or a finished HTTP response. `run` picks a REST or SOAP path from `type`, and
 * the parser-specific helper from `subtype`, using the one parser that `createParser` built from
 * `hprops` when the thread started. When a REST response says more records exist and
 * auto-iteration applies, `processAutoIteration` builds a new `EPObject` and hands it round-robin
 * to the endpoint request queues. Otherwise `processNormalResponse` merges any pages and queues a
 * `ResponseObject` for the parser side. Afterwards notices are logged from the completion status
 * and host-response prefix, failures become `InternalErrorObject`s, and the loop ends by sending a
 * SHUTDOWN transform-log marker and calling `shutdownParent`.
 */
package com.braledex.crossroads.iris.servers.core.webservices;

import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.InternalErrorObject;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.ResponseWrapper;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.foundation.beans.BeanReversible;
import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutWS;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformRequest;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformResponse;
import com.braledex.crossroads.iris.helpers.AbstractRESTHelper;
import com.braledex.crossroads.iris.helpers.AbstractSOAPHelper;
import com.braledex.crossroads.iris.helpers.RESTAAMSHelper;
import com.braledex.crossroads.iris.helpers.RESTABCSHelper;
import com.braledex.crossroads.iris.helpers.RESTGEHelper;
import com.braledex.crossroads.iris.helpers.RESTMBASEHelper;
import com.braledex.crossroads.iris.helpers.SOAPAAMSHelper;
import com.braledex.crossroads.iris.helpers.SOAPABCSHelper;
import com.braledex.crossroads.iris.helpers.SOAPGEHelper;
import com.braledex.crossroads.iris.helpers.SOAPMBASEHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.InternalErrorQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.ReversibleQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutWSObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.MessageIdentTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceNotificationObject;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceReversalObject;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.CommData;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.ident.MessageIdentNode;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.proprietary.SLAAMSParser;
import com.braledex.fenghuang.proprietary.SLABCSParser;
import com.braledex.fenghuang.proprietary.SLGEParser;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerWSResponse extends ThreadChild implements ServerWSImpl
{
	private String name_instance;
	private String enginename;
	/**
	 * Input queue; `run` polls it with a 120000 ms wait, so a quiet queue never blocks the `isEnd`
	 * check for longer than that.
	 */
	private EPQueueImpl q_ws_response;
	/**
	 * Output for finished responses; only objects whose response was not marked late are queued
	 * here.
	 */
	private ResponseQueueImpl q_parser_response;
	/**
	 * Receives a `BeanReversible` only from the late-response branch in `run`, and only when the
	 * ABCS reversal rules pass.
	 */
	private ReversibleQueueImpl q_reversible;
	/**
	 * Receives one `InternalErrorObject` for each object whose processing throws inside the main
	 * loop.
	 */
	private InternalErrorQueueImpl q_internal_error;
	/**
	 * Shared by every transform helper call, and also receives the SHUTDOWN marker when the loop
	 * exits.
	 */
	private TransformLogQueueImpl q_transform_logger;
	/**
	 * Request queues that follow-up iteration requests are spread over; `idx_q_tcp_request` walks
	 * them in turn.
	 */
	private EPQueueImpl[] q_endpoint_request;
	/**
	 * Notified with the reference-and-count of each response whose object has not already timed
	 * out.
	 */
	private TimeoutWSObjectQueueImpl q_timer_ws;
	private CommsLogQueueImpl q_comms_log;
	
	/**
	 * Passed as the first argument to every parser constructor in `createParser`.
	 */
	private String phoenixpath;
	/**
	 * Default application code given to the MBASE, AAMS and GE parsers but not to ABCS.
	 */
	private String dftAppCode;
	/**
	 * Passed through to the MBASE and ABCS helpers, and to `BeanTransformRequest` for MBASE
	 * iteration.
	 */
	private boolean isHashMap;
	
	/**
	 * Written into every iteration `EPObject` this thread creates, in the constructor slot after
	 * the request hash map.
	 */
	private int idx_q_return;
	/**
	 * Round-robin cursor into `q_endpoint_request`; it is reset to 0 once it reaches the array
	 * length, so it stays in range between calls.
	 */
	private int idx_q_tcp_request = 0;
	/**
	 * Compared case-insensitively with "REST" and "SOAP"; any other value leaves the response
	 * null, which `run` turns into an exception.
	 */
	private String type;
	/**
	 * Selects the parser and helper family: MBASE, ABCS, AAMS or GE, compared case-insensitively
	 * everywhere.
	 */
	private String subtype;
	/**
	 * Configured fallback format, used when an `EPObject` carries no preferred response of its
	 * own.
	 */
	private String prefer;
	private boolean forbidalias;
	/**
	 * Configuration map from which `createParser` reads node names, codepage and SOAP error
	 * settings by fixed keys.
	 */
	private HashMap<String, String> hprops;
	/**
	 * Size value handed to both REST and SOAP `makeHTTPResponse` helpers together with the `gzip`
	 * flag.
	 */
	private int gzipsize;
	private boolean gzip;
	/**
	 * MIME lookup; SOAP responses use its "wsdl" entry, and REST responses use the entry for the
	 * transformed data type.
	 */
	private MIMETableImpl mi;
	/**
	 * Message-identifier table consulted only by the GE REST path to override the service name.
	 */
	private MessageIdentTableImpl mid;
	/**
	 * Enables follow-up requests for REST responses that report more records; SOAP never iterates,
	 * whatever this flag says.
	 */
	private boolean isAllowAutoIteration;
	
	/**
	 * Only the parser matching `subtype` is built, in `createParser`; the other three fields stay
	 * null for the life of the thread.
	 */
	private SLAAMSParser aamsparser;
	private SLMBASEParser mbaseparser;
	private SLABCSParser abcsparser;
	private SLGEParser geparser;
	/**
	 * Read from `hprops` at start-up and passed only to the SOAP helpers.
	 */
	private String soapErrorCode;
	private String soapErrorText;

	/**
	 * Only stores the collaborators and settings; no parser exists until `run` calls
	 * `createParser`, so `getParser` returns null before the thread starts.
	 */
	public ServerWSResponse(ThreadParentImpl ti,
							String name,
							String pi, 
							String name_instance,
							String enginename,
							EPQueueImpl q_ws_response,
							EPQueueImpl[] q_tcp_request,
							ResponseQueueImpl q_parser_response,
							ReversibleQueueImpl q_reversible,
							InternalErrorQueueImpl q_internal_error,
							TransformLogQueueImpl q_transform_logger,
							TimeoutWSObjectQueueImpl q_timer_ws,
							CommsLogQueueImpl q_comms_log,
							int idx_q_return,
							boolean isHashMap,
							String phoenixpath,
							String dftAppCode,
							String type, 
							String subtype, 
							String prefer, 
							boolean forbidalias, 
							HashMap<String, String> hprops, 
							int gzipsize,
							boolean gzip,
							MIMETableImpl mi,
							MessageIdentTableImpl mid,
							boolean isAllowAutoIteration
							) throws Exception
	{
		// Hands the thread parent, name and `pi` to `ThreadChild` before any field is set.
		super(ti, name, pi);
		this.name_instance = name_instance;
		this.enginename = enginename;
		this.q_ws_response = q_ws_response;
		this.q_parser_response = q_parser_response;
		this.q_reversible = q_reversible;
		this.q_endpoint_request = q_tcp_request;
		this.q_internal_error = q_internal_error;
		this.q_transform_logger = q_transform_logger;
		this.q_timer_ws = q_timer_ws;
		this.q_comms_log = q_comms_log;
		this.idx_q_return = idx_q_return;
		this.phoenixpath = phoenixpath;
		this.dftAppCode = dftAppCode;
		this.isHashMap = isHashMap;
		this.type = type;
		this.subtype = subtype;
		this.prefer = prefer;
		this.forbidalias = forbidalias;
		this.hprops = hprops;
		this.gzipsize = gzipsize;
		this.gzip = gzip;
		this.mi = mi;
		this.mid = mid;
		this.isAllowAutoIteration = isAllowAutoIteration;
	}
	
	public void run()
	{
		try
		{
			// Raises the thread three steps above normal priority; a failure here is only logged,
			// and processing continues at the old priority.
			setPriority(Thread.NORM_PRIORITY + 3);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		// Logs the thread id and full name once at start-up, at debug level.
		EventLogger.debug("Thread started: [" + java.lang.Long.toString(Thread.currentThread().getId()) + "] " + this.getFullName() + ".");

		try
		{
			// Parsers must exist before the first dequeue; if construction throws, the error is
			// logged and the loop still runs with the parser field left null.
			createParser();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		
		// `isEnd` is inherited and checked only between dequeues, so at most one object finishes
		// after it is set.
		while (!isEnd)
		{
			// Declared outside the try so the catch block can still report the object that failed.
			EPObject otcp = null;
			try
			{
				// A null result means the wait ran out; the body is skipped and `isEnd` is checked
				// again.
				otcp = this.q_ws_response.dequeue(120000);
				if (otcp != null)
				{
					// **** communication logging
					this.enqueueCommsLog(otcp);
					// ****
					
					otcp.increaseResponseCount();
					// The response count was already raised above, so a timed-out object's first
					// response has count 1 and is not marked late; only a second or later response
					// on a timed-out object becomes "L". Example: timeout fires, reply A arrives
					// (count 1) and is processed normally, then reply B arrives (count 2) and is
					// marked late.
					if (!otcp.isTimeout())
					{
						// Tells the timer this reference has answered; objects already timed out
						// are not sent, since their timer has fired.
						this.sendTimerMessage(otcp);
					}
					else
					{
						if (otcp.getResponseCount() > 1)
						{
							otcp.setLateResponse(true);
							otcp.setCompletionStatus("L");
						}
					}

					// Stays null when `type` or `subtype` matches no branch, and that falls into
					// the exception below.
					ResponseWrapper resp = null;
					if (this.type.equalsIgnoreCase("REST")) resp = this.processREST(otcp);
					else if (this.type.equalsIgnoreCase("SOAP")) resp = this.processSOAP(otcp);
					
					// Throwing routes the object into the catch block, which queues an internal
					// error and logs, rather than sending anything to the parser queue.
					if (resp == null || resp.getTransformationResponseWrapper() == null)
					{
						throw new Exception("Cannot convert message.");
					}

					// The page is appended before branching, so the iteration copy inherits it
					// through `getAllResponse`, and a multi-page merge in `processNormalResponse`
					// sees it.
					otcp.addResponse(resp.getTransformationResponseWrapper().getData());
					// Iteration needs all of these: the flag on, a response that is not late,
					// fewer records returned than requested, a "more" indicator, a search key that
					// changed from the request's, and REST. Example: request for 50 records,
					// response holds 20 with more set and a new key, so a follow-up request is
					// sent and nothing goes to the parser yet.
					if (this.isAllowAutoIteration &&
						!otcp.isLateResponse() &&
						otcp.getRecordsCount() > resp.getTransformationResponseWrapper().getRecordsCount() &&
						resp.getTransformationResponseWrapper().hasMoreRecord() &&
						!resp.getTransformationResponseWrapper().getSearchKey().equalsIgnoreCase(otcp.getSearchKey()) &&
						this.type.equalsIgnoreCase("REST")
						)
					{
						// The new object carries the original reference and every page gathered so
						// far, so the final response can merge them.
						EPObject otcp_ = this.processAutoIteration(otcp, resp);
						// Post-increment picks the current queue and then advances; with three
						// queues the picks run 0, 1, 2, 0, 1, and so on.
						this.q_endpoint_request[idx_q_tcp_request++].enqueue(otcp_);
						if (idx_q_tcp_request >= this.q_endpoint_request.length) idx_q_tcp_request = 0;
					}
					
					//	only process response back to the parser if originating was not late
					else if (!otcp.isLateResponse())
					{
						// Late responses skip this, so the client receives nothing from them; they
						// still reach the notice logging below.
						ResponseObject ro_ = processNormalResponse(otcp, resp);
						// Attaches the raw endpoint bytes alongside the transformed response.
						ro_.setOriginalData(otcp.getData());
						this.q_parser_response.enqueue(ro_);
					}

					// These notices depend only on status and prefix and are logged whether or not
					// a notification object is configured.
					if (otcp.getCompletionStatus().equalsIgnoreCase("T"))
					{
						EventLogger.info("Timeout notice: " + otcp.getReferenceAndCount());
					}
					else if (otcp.getCompletionStatus().equalsIgnoreCase("L") &&
							 resp.getTransformationResponseWrapper().getHostResponse().startsWith("/"))
					{
						EventLogger.info("LGR notice: " + otcp.getReferenceAndCount());
					}
					else if (otcp.getCompletionStatus().equalsIgnoreCase("L") &&
							 resp.getTransformationResponseWrapper().getHostResponse().startsWith("."))
					{
						EventLogger.info("LBR notice: " + otcp.getReferenceAndCount());
					}
					
					// Either the web service object or its notification may be null; in both cases
					// the configured notice handling is skipped.
					WebServiceNotificationObject onotify = null;
					WebServiceObject owebservice = otcp.getWebServiceObject();
					if (owebservice != null) onotify = owebservice.getNotification();
					if (onotify != null)
					{
						// "C" and "A" both count for the success notice.
						if (onotify.isOnSuccess() && (otcp.getCompletionStatus().equalsIgnoreCase("C") || otcp.getCompletionStatus().equalsIgnoreCase("A")))
						{
							EventLogger.info("Success notice: " + otcp.getReferenceAndCount());
						}
						else if (onotify.isOnReject() && otcp.getCompletionStatus().equalsIgnoreCase("R"))
						{
							//	force timeout status onto MBASE/ABCS DSP0003 rejects
							if ((this.subtype.equalsIgnoreCase("MBASE") || this.subtype.equalsIgnoreCase("ABCS")) &&
								resp.getTransformationResponseWrapper().getHostResponse().startsWith(".DSP0003")
								)
							{
								// The status is rewritten only after the response has already been
								// queued for the parser, so only later reads of `otcp` see "T".
								otcp.setCompletionStatus("T");
								EventLogger.info("DSP timeout notice: " + otcp.getReferenceAndCount());
							}
							else
								EventLogger.info("Reject notice: " + otcp.getReferenceAndCount());
						}
						else if (onotify.isOnTimeout() && otcp.getCompletionStatus().equalsIgnoreCase("T"))
						{
							EventLogger.info("Timeout notice: " + otcp.getReferenceAndCount());
						}
						else if (onotify.isOnLateGoodResponse() && 
									otcp.getCompletionStatus().equalsIgnoreCase("L") &&
									resp.getTransformationResponseWrapper().getHostResponse().startsWith("/")
								)
						{
							EventLogger.info("LGR notice: " + otcp.getReferenceAndCount());

							try
							{
								// With a reversal object, reversal needs ABCS and a service name
								// of "SomethingService" (case-insensitive); without one, any ABCS
								// late response with the "/" prefix qualifies.
								boolean isReversible = false;
								WebServiceReversalObject wso = otcp.getWebServiceObject().getReversal();
								if (wso != null)
								{
									//	check serviceName type matches 
									if (this.subtype.equalsIgnoreCase("ABCS") && wso.getServiceName().equalsIgnoreCase("SomethingService")) isReversible = true;
								}
								else
								{
									if (this.subtype.equalsIgnoreCase("ABCS")) isReversible = true;
								}

								// Only the reference, counter, node, instance name, type and
								// subtype go on the queue; the response data itself is not
								// included.
								if (isReversible) this.q_reversible.enqueue(new BeanReversible(otcp.getReference(), otcp.getCounter(), otcp.getNode(), this.name_instance, this.type, this.subtype));
							}
							catch (Exception ex)
							{
								// Caught here so a reversal failure is logged against the
								// reference without producing an internal error object.
								ErrorLogger.log(ex.getMessage(), ex, otcp != null ? otcp.getReferenceAndCount() : null);
							}
						}
						else if (onotify.isOnLateBadResponse() && 
									otcp.getCompletionStatus().equalsIgnoreCase("L") &&
									resp.getTransformationResponseWrapper().getHostResponse().startsWith(".")
								)
						{
							EventLogger.info("LBR notice: " + otcp.getReferenceAndCount());
						}
					}
				}
			}
			catch (Exception ex)
			{
				try
				{
					// A null `otcp` means the failure came from dequeue itself, so only the log
					// below records it.
					if (otcp != null)
					{
						// Copies the request metadata and the exception into the error record and
						// stamps it with the current time; any failure to enqueue it is swallowed.
						this.q_internal_error.enqueue(new InternalErrorObject(otcp.getHost(),
																			  otcp.getTimeoutTime(),
																			  otcp.getReference(),
																			  otcp.getCounter(),
																			  otcp.getNode(),
																			  otcp.getRequestTime(),
																			  otcp.getIp(),
																			  otcp.getPort(),
																			  otcp.getUserAgent(),
																			  otcp.getURI(),
																			  otcp.getMethod(),
																			  otcp.getRequestedWith(),
																			  otcp.getCorrelationId(),
																			  otcp.getMessageId(),
																			  otcp.getMessageSequence(),
																			  otcp.getReturnQueue(),
																			  otcp.getDSPParameters(),
																			  System.currentTimeMillis(),
																			  otcp.getCookies(),
																			  ex));
					}
				}
				catch (Exception exx)
				{
				}
				
				// Logged in every case, whether or not the internal error record was queued.
				ErrorLogger.log(ex.getMessage(), ex, otcp != null ? otcp.getReferenceAndCount() : null);
			}
		}
		
		try
		{
			// Tells the transform logger this worker is ending; a failure to send the marker is
			// ignored so that the parent is still shut down.
			this.q_transform_logger.enqueue(new TransformLogObject("", "SHUTDOWN", null, null, null, null, false, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, -1, -1, null, null, null, null));
		}
		catch (Exception ex2)
		{
		}

		// Runs only after the loop exits, once `isEnd` is set.
		this.shutdownParent();
	}
	
	/**
	 * Returns null for a subtype outside the four handled ones, which `run` treats as a conversion
	 * failure.
	 */
	private final ResponseWrapper processREST(EPObject otcp) throws Exception
	{
		ResponseWrapper resp = null;
		
		if (this.subtype.equalsIgnoreCase("MBASE"))
		{
			resp = processRESTMBASEResponse(otcp);
		}
		else if (this.subtype.equalsIgnoreCase("ABCS"))
		{
			resp = processRESTABCSResponse(otcp);
		}
		else if (this.subtype.equalsIgnoreCase("AAMS"))
		{
			resp = processRESTAAMSResponse(otcp);
		}
		else if (this.subtype.equalsIgnoreCase("GE"))
		{
			resp = this.processRESTGEResponse(otcp);
		}
		
		return resp;
	}
	
	private final ResponseWrapper processRESTMBASEResponse(EPObject otcp) throws Exception
	{
		// Preference falls back from the object's value to the configured `prefer` and then to
		// "JSON"; whitespace-only counts as empty. Example: object " " and config null gives
		// "JSON".
		String prefer_ = otcp.getPreferredResponse();
		if (prefer_ == null || prefer_.trim().length() == 0) prefer_ = this.prefer;
		if (prefer_ == null || prefer_.trim().length() == 0) prefer_ = "JSON";

		// MBASE bundles its inputs into a `BeanTransformResponse`, while the other REST subtypes
		// pass them as separate arguments.
		return RESTMBASEHelper.processRESTMBASEResponse(new BeanTransformResponse(otcp, this.mbaseparser, this.enginename, this.type, prefer_, isHashMap, this.q_transform_logger));
	}

	private final ResponseWrapper processRESTAAMSResponse(EPObject otcp) throws Exception
	{
		String prefer_ = otcp.getPreferredResponse();
		if (prefer_ == null || prefer_.trim().length() == 0) prefer_ = this.prefer;
		if (prefer_ == null || prefer_.trim().length() == 0) prefer_ = "JSON";
		
		// The AAMS helper receives the raw response bytes plus request addressing and TCP write
		// and read timings for the transform log.
		return RESTAAMSHelper.processRESTAAMSResponse(	this.enginename, 
														this.type, 
														otcp, 
														this.aamsparser, 
														otcp.getData(), 
														prefer_, 
														this.q_transform_logger,
														otcp.getIp(),
														otcp.getPort(),
														otcp.getForwardedFor(),
														otcp.getURI(),
														otcp.getReference(),
														otcp.getCounter(),
														otcp.getNode(),
														otcp.getRequestedWith(),
														otcp.getTCPWriteTime(),
														otcp.getTCPReadTime()
														);

	}
	
	private final ResponseWrapper processRESTGEResponse(EPObject otcp) throws Exception
	{
		String prefer_ = otcp.getPreferredResponse();
		if (prefer_ == null || prefer_.trim().length() == 0) prefer_ = this.prefer;
		if (prefer_ == null || prefer_.trim().length() == 0) prefer_ = "JSON";
		
		//	inspect and overwrite the serviceName if MessageIdent is configured to do so.
		String respIdTree = otcp.getResponseIDTree();
		if (respIdTree != null && respIdTree.trim().length() > 0)
		{
			// Wraps the response bytes so that each ident node can test them.
			CommData cd = new CommData(0, null, null, "Cp037", otcp.getData());
			
			if (respIdTree != null && respIdTree.trim().length() > 0)
			{
				String identIdTree = null;
				
				// Trees are tried in list order, and within a tree nodes are tried in stored
				// order; the first non-empty match stops both loops. Example: "A,B" with a match
				// in A's second node never looks at B.
				String[] idtrees = StringTools.tokenize(respIdTree, ",");
				for (String idtree : idtrees)
				{
					//	Get the Message Identifier nodes
					ArrayList<MessageIdentNode> anodes = this.mid.getMessageIdent(idtree).getNodes();
					for (MessageIdentNode node : anodes)
					{
						identIdTree = node.isMatch(cd);
						if (identIdTree != null && identIdTree.length() > 0) break;
					}
					if (identIdTree != null && identIdTree.length() > 0) break;
				}

				// `identIdTree` holds the result of the last node examined, so only a null result
				// leaves the service name unchanged.
				if (identIdTree != null)
				{
					otcp.setOverrideServiceObjectName(identIdTree);
				}
			}
		}
		
		// Runs after any override, so the GE helper sees the overridden service name on `otcp`.
		return RESTGEHelper.processRESTGEResponse(	this.enginename, 
														this.type, 
														otcp, 
														this.geparser, 
														otcp.getData(), 
														prefer_, 
														this.q_transform_logger,
														otcp.getIp(),
														otcp.getPort(),
														otcp.getForwardedFor(),
														otcp.getURI(),
														otcp.getReference(),
														otcp.getCounter(),
														otcp.getNode(),
														otcp.getRequestedWith(),
														otcp.getTCPWriteTime(),
														otcp.getTCPReadTime()
														);

	}
	
	private final ResponseWrapper processRESTABCSResponse(EPObject otcp) throws Exception
	{
		String prefer_ = otcp.getPreferredResponse();
		if (prefer_ == null || prefer_.trim().length() == 0) prefer_ = this.prefer;
		if (prefer_ == null || prefer_.trim().length() == 0) prefer_ = "JSON";
		
		// ABCS additionally receives `isHashMap`; AAMS and GE do not.
		return RESTABCSHelper.processRESTABCSResponse(	this.enginename, 
														this.type, 
														otcp, 
														this.abcsparser, 
														otcp.getData(), 
														prefer_, 
														this.q_transform_logger,
														isHashMap,
														otcp.getIp(),
														otcp.getPort(),
														otcp.getForwardedFor(),
														otcp.getURI(),
														otcp.getReference(),
														otcp.getCounter(),
														otcp.getNode(),
														otcp.getRequestedWith(),
														otcp.getTCPWriteTime(),
														otcp.getTCPReadTime()
														);

	}

	
	/**
	 * SOAP uses no preferred-format fallback; its helpers get the SOAP error code and text from
	 * `hprops` instead.
	 */
	private final ResponseWrapper processSOAP(EPObject otcp) throws Exception
	{
		ResponseWrapper resp = null;
		
		if (this.subtype.equalsIgnoreCase("MBASE"))
		{
			resp = processSOAPMBASE(otcp);
		}
		else if (this.subtype.equalsIgnoreCase("ABCS"))
		{
			resp = processSOAPABCS(otcp);
		}
		else if (this.subtype.equalsIgnoreCase("AAMS"))
		{
			resp = processSOAPAAMS(otcp);
		}
		else if (this.subtype.equalsIgnoreCase("GE"))
		{
			resp = processSOAPGE(otcp);
		}

		return resp;
	}
	
	private final ResponseWrapper processSOAPMBASE(EPObject otcp) throws Exception
	{
		// MBASE and ABCS SOAP helpers also receive the object's hash map and the `isHashMap` flag.
		return SOAPMBASEHelper.processSOAPMBASEResponse(this.enginename, 
														this.type,
														otcp, 
														this.mbaseparser, 
														this.soapErrorCode, 
														this.soapErrorText, 
														otcp.getData(), 
														otcp.getHashMap(), 
														this.q_transform_logger, 
														this.isHashMap,
														otcp.getIp(),
														otcp.getPort(),
														otcp.getForwardedFor(),
														otcp.getURI(),
														otcp.getReference(),
														otcp.getCounter(),
														otcp.getNode(),
														otcp.getRequestedWith(),
														otcp.getTCPWriteTime(),
														otcp.getTCPReadTime()
														);
	}
	
	private final ResponseWrapper processSOAPAAMS(EPObject otcp) throws Exception
	{
		return SOAPAAMSHelper.processSOAPAAMSResponse(	this.enginename, 
														this.type,
														otcp, 
														this.aamsparser, 
														this.soapErrorCode, 
														this.soapErrorText, 
														otcp.getData(), 
														this.q_transform_logger,
														otcp.getIp(),
														otcp.getPort(),
														otcp.getForwardedFor(),
														otcp.getURI(),
														otcp.getReference(),
														otcp.getCounter(),
														otcp.getNode(),
														otcp.getRequestedWith(),
														otcp.getTCPWriteTime(),
														otcp.getTCPReadTime()
														);
	}
	
	private final ResponseWrapper processSOAPGE(EPObject otcp) throws Exception
	{
		return SOAPGEHelper.processSOAPGEResponse(this.enginename, 
														this.type,
														otcp, 
														this.geparser, 
														this.soapErrorCode, 
														this.soapErrorText, 
														otcp.getData(), 
														this.q_transform_logger, 
														otcp.getIp(),
														otcp.getPort(),
														otcp.getForwardedFor(),
														otcp.getURI(),
														otcp.getReference(),
														otcp.getCounter(),
														otcp.getNode(),
														otcp.getRequestedWith(),
														otcp.getTCPWriteTime(),
														otcp.getTCPReadTime()
														);
	}

	private final ResponseWrapper processSOAPABCS(EPObject otcp) throws Exception
	{
		return SOAPABCSHelper.processSOAPABCSResponse(	this.enginename, 
														this.type,
														otcp, 
														this.abcsparser, 
														this.soapErrorCode, 
														this.soapErrorText, 
														otcp.getData(), 
														otcp.getHashMap(), 
														this.q_transform_logger,
														this.isHashMap,
														otcp.getIp(),
														otcp.getPort(),
														otcp.getForwardedFor(),
														otcp.getURI(),
														otcp.getReference(),
														otcp.getCounter(),
														otcp.getNode(),
														otcp.getRequestedWith(),
														otcp.getTCPWriteTime(),
														otcp.getTCPReadTime()
														);
	}
	
	/**
	 * Builds the next page's request from the response's search key and record count, using the
	 * subtype's request transform; only the MBASE, AAMS and GE branches assign `rw`.
	 */
	private final EPObject processAutoIteration(EPObject otcp, ResponseWrapper resp) throws Exception
	{
		RequestWrapper rw = null;
		
		if (this.subtype.equalsIgnoreCase("MBASE"))
		{
			// MBASE passes the request inputs through a `BeanTransformRequest` built from the
			// current object and the response's key and count.
			rw = RESTMBASEHelper.processRESTMBASEIteration(new BeanTransformRequest(otcp, this.mbaseparser, this.type, this.isHashMap, resp.getTransformationResponseWrapper().getSearchKey(), resp.getTransformationResponseWrapper().getRecordsCount(), this.q_transform_logger));
		}
		else if (this.subtype.equalsIgnoreCase("AAMS"))
		{
			// AAMS rebuilds the request from the object's stored system values, data values and
			// message map, adding the new search key, the requested count and the returned count.
			rw = RESTAAMSHelper.processRESTAAMS(	this.enginename, 
														this.type, 
														this.aamsparser, 
														otcp.getSystemValues(), 
														otcp.getDataValues(), 
														otcp.getMessageMap(), 
														otcp.getServiceName(), 
														resp.getTransformationResponseWrapper().getSearchKey(), 
														otcp.getRecordsCount(), 
														resp.getTransformationResponseWrapper().getRecordsCount(), 
														this.q_transform_logger,
														otcp.getIp(),
														otcp.getPort(),
														otcp.getForwardedFor(),
														otcp.getURI(),
														otcp.getReference(),
														otcp.getCounter(),
														otcp.getNode(),
														otcp.getRequestedWith(),
														otcp.getMaxAllowedPerRequest(),
														otcp.getCorrelationId(),
														otcp.getMessageId(),
														otcp.getMessageSequence(),
														otcp.getRequestIDTree(),
														otcp.getResponseIDTree()
														);
		}
		else if (this.subtype.equalsIgnoreCase("GE"))
		{
			rw = RESTGEHelper.processRESTGE(	this.enginename, 
														this.type, 
														this.geparser, 
														otcp.getSystemValues(), 
														otcp.getDataValues(), 
														otcp.getMessageMap(), 
														otcp.getServiceName(), 
														resp.getTransformationResponseWrapper().getSearchKey(), 
														otcp.getRecordsCount(), 
														resp.getTransformationResponseWrapper().getRecordsCount(), 
														this.q_transform_logger,
														otcp.getIp(),
														otcp.getPort(),
														otcp.getForwardedFor(),
														otcp.getURI(),
														otcp.getReference(),
														otcp.getCounter(),
														otcp.getNode(),
														otcp.getRequestedWith(),
														otcp.getMaxAllowedPerRequest(),
														otcp.getCorrelationId(),
														otcp.getMessageId(),
														otcp.getMessageSequence(),
														otcp.getRequestIDTree(),
														otcp.getResponseIDTree()
														);
		}

		// --------------------------------------------------------------------------------------------------------------
		// append old response data to the new request data
		// --------------------------------------------------------------------------------------------------------------
		rw.addResponse(resp.getTransformationResponseWrapper().getData());
		
		// --------------------------------------------------------------------------------------------------------------
		// create the EPObject for the next iteration
		// --------------------------------------------------------------------------------------------------------------
		EPObject otcp_ = new EPObject(	this.enginename,
										rw.getSystemValues().get("__prefer"), 
										rw.getMessageMapName(), 
										otcp.getHost(),
										otcp.getIp(),
										otcp.getPort(),
										otcp.getForwardedFor(),
										otcp.getUserAgent(),
										otcp.getURI(),
										otcp.getMethod(),
										otcp.getCompression(),
										otcp.getReference(),
										otcp.getCounter(),
										otcp.getNode(),
										otcp.getRequestTime(),
										otcp.getTimeoutTime(),
										rw.getTimeStartTransform(),
										rw.getTimeFinishTransform(),
										-1,
										-1,
										-1,
										-1,
										otcp.getCookies(),
										rw.getData(),
										rw.getRequestHashMap(),
										this.idx_q_return,
										otcp.isKeepAlive(),
										rw.getServiceName(),
										rw.getRecordCount(),
										rw.getSearchKey(),
										rw.getRequestedWith(),
										rw.getMaxRequestedAllowed(),
										rw.getCorrelationId(),
										rw.getMessageId(),
										rw.getMessageSequence(),
										otcp.getReturnQueue(),
										otcp.getDSPParameters(),
										rw.getSystemValues(),
										rw.getDataValues(),
										otcp.getHostReference(),
										otcp.getHostResponse(),
										rw.getRequestIDTree(),
										rw.getResponseIDTree(),
										otcp.getWebServiceObject()
										);
		// Copies the accumulated page list, which already holds the current page from `run`, so
		// the next response can merge every page.
		otcp_.addAllResponse(otcp.getAllResponse());
		
		// The new object reuses the original reference, counter, node, request and timeout times
		// and web service object, takes its format from the wrapper's "__prefer" system value, and
		// sets four timing slots to -1.
		return otcp_;
	}
	
	/**
	 * Chooses between merged and single-page data, then builds the HTTP response for the
	 * configured type; `run` has already ensured the type is REST or SOAP.
	 */
	private final ResponseObject processNormalResponse(EPObject otcp, ResponseWrapper resp) throws Exception
	{
		ResponseObject ro = null;
		byte[] bdata = null;
		
		// --------------------------------------------------------------------------------------------------------------
		// merge multiple iteration responses, otherwise use the single response data
		// --------------------------------------------------------------------------------------------------------------
		if (otcp.getResponseSize() > 1) 
		{
			// More than one stored page means earlier iterations ran. Example: three pages of 20
			// records are merged into one body; a single page uses the transformed data as is.
			bdata = this.mergeV10Response(otcp);
		}
		else
		{
			bdata = resp.getTransformationResponseWrapper().getData();
		}
		
		if (this.type.equalsIgnoreCase("REST"))
		{
			ro = this.makeRESTResponse(otcp, resp, bdata);
		}
		else if (this.type.equalsIgnoreCase("SOAP"))
		{
			ro = this.makeSOAPResponse(otcp, resp, bdata);
		}

		return ro;
	}
	
	private final byte[] mergeV10Response(EPObject otcp) throws Exception
	{
		byte[] bdata = null;
		if (this.subtype.equalsIgnoreCase("MBASE"))
		{
			// The merge uses the object's own preferred response without the "JSON" fallback used
			// during transformation.
			bdata = RESTMBASEHelper.mergeResponses(this.mbaseparser, otcp.getAllResponse(), otcp.getPreferredResponse());
		}
		else if (this.subtype.equalsIgnoreCase("AAMS"))
		{
			bdata = RESTAAMSHelper.mergeResponses(this.aamsparser, otcp.getAllResponse(), otcp.getPreferredResponse());
		}
		else if (this.subtype.equalsIgnoreCase("GE"))
		{
			bdata = RESTGEHelper.mergeResponses(this.geparser, otcp.getAllResponse(), otcp.getPreferredResponse());
		}
		// Null for any subtype other than MBASE, AAMS and GE.
		return bdata;
	}
	
	private final ResponseObject makeSOAPResponse(EPObject otcp, ResponseWrapper resp, byte[] bdata) throws Exception
	{
		// The SOAP content type always comes from the MIME table's "wsdl" entry, whatever the data
		// format.
		return AbstractSOAPHelper.makeHTTPResponse(otcp,
																this.mi,
																this.gzipsize,
																this.gzip,
																bdata,
																resp.getTransformationResponseWrapper().getHostReference(),
																resp.getTransformationResponseWrapper().getHostResponse(),
																this.mi.getMIMEAsString("wsdl")
																);
	}

	private final ResponseObject makeRESTResponse(EPObject otcp, ResponseWrapper resp, byte[] bdata) throws Exception
	{
		// Passes the response metadata (user, search key and method, record counts, host reference
		// and response, error) to the REST helper; the more-record flag goes as the string "true"
		// or "false".
		ResponseObject ro = AbstractRESTHelper.makeHTTPResponse(otcp,
																this.mi,
																this.gzipsize,
																this.gzip,
																bdata,
																resp.getTransformationResponseWrapper().getResponse(),
																resp.getTransformationResponseWrapper().getUser(),
																resp.getTransformationResponseWrapper().getSearchKey(),
																resp.getTransformationResponseWrapper().getSearchMethod(),
																Boolean.toString(resp.getTransformationResponseWrapper().hasMoreRecord()),
																resp.getTransformationResponseWrapper().getNumberOfRecords(),
																resp.getTransformationResponseWrapper().getHostReference(),
																resp.getTransformationResponseWrapper().getHostResponse(),
																resp.getTransformationResponseWrapper().getError(),
																this.mi.getMIMEAsString(resp.getTransformationResponseWrapper().getDataType())
																); 
		
		// A non-null error is only logged at debug level; the response built above is still
		// returned and queued.
		if (resp.getTransformationResponseWrapper().getError() != null)
		{
			EventLogger.debug(otcp.getReferenceAndCount() + " has error " + resp.getTransformationResponseWrapper().getError());
		}

		return ro;
	}
	
	//	populates parsers with options.
	private final void createParser() throws Exception
	{
		// Only the branch matching `subtype` builds a parser; keys absent from `hprops` reach the
		// constructors as null. ABCS takes fewer settings (no default app code, sub-node, occurs
		// or app fields), and MBASE omits "AppReference".
		if (this.subtype.equalsIgnoreCase("MBASE"))
		{
			this.mbaseparser = new SLMBASEParser(	this.phoenixpath,
												this.dftAppCode,
												this.forbidalias,
												this.hprops.get("RootNode"),
												this.hprops.get("HeaderNode"),
												this.hprops.get("BodyNode"),
												this.hprops.get("BodySubNode"),
												this.hprops.get("SourceID"),
												this.hprops.get("DestinationID"),
												this.hprops.get("MsgStatus"),
												this.hprops.get("AppOccurs"),
												this.hprops.get("AppTrcd"),
												this.hprops.get("AppMore"),
												this.hprops.get("AppKey"),
												this.hprops.get("AppUser"),
												this.hprops.get("AppMethod"),
												this.hprops.get("AppSoftLockKey"),
												this.hprops.get("AppResponse"),
												this.hprops.get("HostReference"),
												this.hprops.get("Codepage"),
												this.hprops.get("CustomCode")
												);
			// Every parser built here has `setUseLastCache(false)` applied before first use.
			this.mbaseparser.setUseLastCache(false);
		}
		else if (this.subtype.equalsIgnoreCase("AAMS"))
		{
			this.aamsparser = new SLAAMSParser(	this.phoenixpath,
												this.dftAppCode,
												this.forbidalias,
												this.hprops.get("RootNode"),
												this.hprops.get("HeaderNode"),
												this.hprops.get("BodyNode"),
												this.hprops.get("BodySubNode"),
												this.hprops.get("SourceID"),
												this.hprops.get("DestinationID"),
												this.hprops.get("MsgStatus"),
												this.hprops.get("AppOccurs"),
												this.hprops.get("AppTrcd"),
												this.hprops.get("AppMore"),
												this.hprops.get("AppKey"),
												this.hprops.get("AppUser"),
												this.hprops.get("AppMethod"),
												this.hprops.get("AppSoftLockKey"),
												this.hprops.get("AppResponse"),
												this.hprops.get("AppReference"),
												this.hprops.get("HostReference"),
												this.hprops.get("Codepage"),
												this.hprops.get("CustomCode")
												);
			this.aamsparser.setUseLastCache(false);
		}
		else if (this.subtype.equalsIgnoreCase("GE"))
		{
			this.geparser = new SLGEParser(	this.phoenixpath,
												this.dftAppCode,
												this.forbidalias,
												this.hprops.get("RootNode"),
												this.hprops.get("HeaderNode"),
												this.hprops.get("BodyNode"),
												this.hprops.get("BodySubNode"),
												this.hprops.get("SourceID"),
												this.hprops.get("DestinationID"),
												this.hprops.get("MsgStatus"),
												this.hprops.get("AppOccurs"),
												this.hprops.get("AppTrcd"),
												this.hprops.get("AppMore"),
												this.hprops.get("AppKey"),
												this.hprops.get("AppUser"),
												this.hprops.get("AppMethod"),
												this.hprops.get("AppSoftLockKey"),
												this.hprops.get("AppResponse"),
												this.hprops.get("AppReference"),
												this.hprops.get("HostReference"),
												this.hprops.get("Codepage"),
												this.hprops.get("CustomCode")
												);
			this.geparser.setUseLastCache(false);
		}
		else if (this.subtype.equalsIgnoreCase("ABCS"))
		{
			this.abcsparser = new SLABCSParser(	this.phoenixpath,
												this.forbidalias,
												this.hprops.get("RootNode"),
												this.hprops.get("HeaderNode"),
												this.hprops.get("BodyNode"),
												this.hprops.get("SourceID"),
												this.hprops.get("DestinationID"),
												this.hprops.get("MsgStatus"),
												this.hprops.get("AppTrcd"),
												this.hprops.get("HostReference"),
												this.hprops.get("Codepage")
												);
			this.abcsparser.setUseLastCache(false);
		}
		
		// Read for every subtype, including unknown ones, so `hprops` must be non-null even when
		// no parser is built.
		this.soapErrorCode = this.hprops.get("SOAPErrorCode");
		this.soapErrorText = this.hprops.get("SOAPErrorText");
	}
	
	public final boolean isForbidAlias() {return this.forbidalias;}
	
	/**
	 * Returns the field for the configured subtype, which is null before `createParser` has run,
	 * or for any subtype outside the four handled ones.
	 */
	public final ProprietaryInterface getParser()
	{
		if (this.subtype.equalsIgnoreCase("MBASE")) return this.mbaseparser;
		else if (this.subtype.equalsIgnoreCase("ABCS")) return this.abcsparser;
		else if (this.subtype.equalsIgnoreCase("AAMS")) return this.aamsparser;
		else if (this.subtype.equalsIgnoreCase("GE")) return this.geparser;
		else return null;
	}
	
	public String getEngineName() {return this.enginename;}
	/**
	 * Always null for this worker.
	 */
	public String getChannelName() {return null;}
	/**
	 * Returns the configured value only, not the per-object or "JSON" fallback used during
	 * transformation.
	 */
	public final String getPreferredResponse() {return this.prefer;}

	/**
	 * Builds the timer notice from the reference-and-count with a null second argument and false;
	 * failures are logged here, so response handling in `run` continues.
	 */
	private final void sendTimerMessage(EPObject epobj)
	{
		try
		{
			BeanTimeoutWS to = new BeanTimeoutWS(epobj.getReferenceAndCount(), null, false);
			this.q_timer_ws.enqueue(to);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, epobj != null ? epobj.getReferenceAndCount() : null);
		}
	}
	
	private final void enqueueCommsLog(EPObject epObj) throws Exception
	{
	}

}
