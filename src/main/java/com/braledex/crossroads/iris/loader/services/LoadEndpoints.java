/*
 * Reads the Endpoint children of a configuration XML element and builds server worker objects for
 * each enabled endpoint of one transport type: JAVA, DTAQ, NEXUS, MQ or TCP. Each load method
 * walks the full Endpoint list and keeps only enabled endpoints of its own type. For each one it
 * records the name in the shared EnabledEndpoint singleton and reads its settings from the
 * endpoint's first child element. It then constructs workers tied to the request queue stored in
 * the map under the trimmed endpoint name. The DTAQ and TCP loaders first probe their targets
 * through private verify helpers, which log warnings and, when FailFast is set, rethrow the
 * connection error so the whole load aborts.
 */
package com.braledex.crossroads.iris.loader.services;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.ObjectDescription;
import com.braledex.crossroads.iris.foundation.EnabledEndpoint;
import com.braledex.crossroads.iris.foundation.EndpointWebApplicationObject;
import com.braledex.crossroads.iris.foundation.JavaEPSyncObject;
import com.braledex.crossroads.iris.foundation.VerifiedDTAQEP;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.InternalErrorQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.servers.ServerClasspathMonitorInterface;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSRequest;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPDTAQ;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPMQ;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPNexus;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPTCPClient;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVA;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebApplicationObject;
import com.braledex.crossroads.iris.tables.WebApplicationTableImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FieldTypes;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.sockets.Network;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class is designed to load all the Endpoints from the config.
 */
public class LoadEndpoints 
{

	
	/**
	 * Builds 25 ServerEPJAVA workers for each enabled JAVA endpoint. All workers of one endpoint
	 * share the same request queue, web-service map, engine list and sync object, so they draw
	 * work from one place.
	 */
	public static final ArrayList<ServerEPJAVA> loadJAVAEndpoints(XMLElement eRootEndpoint, ThreadParentImpl ti, String tn, HashMap<String, EPQueueImpl> hmap_q_endpoint_request, HTTPQueueImpl q_parser_in, EPQueueImpl[] arr_q_ws_response, InternalErrorQueueImpl q_internal_error, CommsLogQueueImpl q_comms_log, SerializedSQLLogObjectQueueImpl q_sql_logger_java, ServerClasspathMonitorInterface si, WebApplicationTableImpl ai, ArrayList<ServerWSRequest> srv_ws_in, String name_instance, String declaredIp, String localIp, int localPort, boolean isSSL, MIMETableImpl mt) throws Exception
	{
		ArrayList<ServerEPJAVA> endpoints = new ArrayList<ServerEPJAVA>();
			
		ArrayList<XMLElement> eEndpoints = eRootEndpoint.getChildren("Endpoint");
		for (XMLElement eEndpoint : eEndpoints) {
		
			//load the parameters
			String enabled_ = eEndpoint.getAttribute("Enabled");
			// Boolean.parseBoolean gives false for a missing attribute or any text other than
			// "true" in any case, so an endpoint without Enabled="true" is treated as disabled.
			boolean enabled = Boolean.parseBoolean(enabled_);
			if (!enabled) {
				// The flag only ever moves from false to true here. Because this check runs before
				// the Type filter, a disabled endpoint of any type sets the flag in every loader
				// that is called.
				if (!EnabledEndpoint.getInstance().hasInactiveEndpoint())
					EnabledEndpoint.getInstance().setHasInactiveEndpoint(true);
				continue;
			}
		
			String type = eEndpoint.getAttribute("Type");
			// Every loader scans the same Endpoint list and skips the types it does not own, so
			// the Type test decides which loader builds which endpoint.
			if (!type.equalsIgnoreCase("JAVA")) continue;
	
			String name = eEndpoint.getAttribute("Name");
			// The name is registered before any transport settings are read, so it stays recorded
			// even if a later step throws.
			EnabledEndpoint.getInstance().addEndpoint(name);
			
			// The first child is taken as the JAVA settings element whatever its tag; its
			// WebApplications/WebApplication entries map web-service names to applications.
			XMLElement eJAVAEndpoint = eEndpoint.getChild(0);
			// Fixed worker count per endpoint; an endpoint named Orders yields
			// Endpoint-JAVA-Orders-0 through Endpoint-JAVA-Orders-24.
			int threads = 25;
			
			HashMap<String, EndpointWebApplicationObject> epwao = new HashMap<String,EndpointWebApplicationObject>();
			ArrayList<XMLElement> eWebApplications = eJAVAEndpoint.getChild("WebApplications").getChildren("WebApplication");
		
			// Only entries whose Application is known to the application table are kept; an
			// unknown application is dropped without a warning, and a repeated WebService key
			// keeps the last entry read.
			for (XMLElement eWebApplication : eWebApplications) {
				WebApplicationObject wao = ai.getWebApplication(eWebApplication.getAttribute("Application"));
				if (wao != null) {
					epwao.put(eWebApplication.getAttribute("WebService"), new EndpointWebApplicationObject(eWebApplication.getAttribute("WebService"), eWebApplication.getAttribute("Application")));
				}
			}
			
			// Engines are chosen per endpoint, so each endpoint's workers see only the web-service
			// request servers bound to its channel.
			ArrayList<ServerWSImpl> aengines = new ArrayList<ServerWSImpl>();
			// A server is attached when its channel name equals the endpoint name ignoring case;
			// servers with a null channel are never attached.
			for (ServerWSImpl srv : srv_ws_in) 
			{
				String channel = srv.getChannelName();
							
				if (channel != null) {
					if (channel.equalsIgnoreCase(name) == true)
						aengines.add(srv);
				}
			}
			
			//create a synchronized object for endpoint
			Object javaEPSyncObject = JavaEPSyncObject.getInstance().getSyncObject(name);
			
			// The sync object was fetched once by endpoint name before this loop, so all 25
			// workers of the endpoint receive the same lock object.
			for (int i = 0; i < threads; i++) 
			{				
				//name = type - usagename - number indexed from 0
				String endName = new StringBuilder("Endpoint-").append(type.trim()).append("-").append(name.trim()).append("-").append(Integer.toString(i)).toString();
							
				// The request queue is taken from the map by trimmed name; when the map has no
				// entry for it, the worker receives null.
				endpoints.add(new ServerEPJAVA(ti, endName, tn, hmap_q_endpoint_request.get(name.trim()), arr_q_ws_response, q_internal_error, q_comms_log, q_sql_logger_java, aengines, epwao, si, ai, name_instance, declaredIp, localIp, localPort, isSSL, mt, javaEPSyncObject));
			}
		}
		
		
		// Workers come out in configuration order, 25 per endpoint; the list is empty when no
		// enabled JAVA endpoint exists.
		return endpoints;
	}
	
	/**
	 * Builds one ServerEPDTAQ per enabled DTAQ endpoint that has enqueue or dequeue turned on,
	 * probing each queue through verifyDTAQEndpoint first. On OS/400 a local AS400 object is
	 * opened for the whole call and lent to probes of entries with no RemoteIp; it is reset in the
	 * finally block.
	 */
	public static final ArrayList<ServerEPDTAQ> loadDTAQEndpoints(XMLElement eRootEndpoint, ThreadParentImpl ti, String tn, HashMap<String, EPQueueImpl> hmap_q_endpoint_request, EPQueueImpl[] arr_q_ws_response, CommsLogQueueImpl q_comms_log, String name_instance) throws Exception
	{
		
		ArrayList<ServerEPDTAQ> endpoints = new ArrayList<ServerEPDTAQ>();
		
		AS400 as400 = null;
		// Off OS/400, as400 stays null, so only entries with a RemoteIp can connect during
		// verification.
		if (System.getProperty("os.name").equalsIgnoreCase("OS/400")) {
			as400 = new AS400();
			// Turning off both socket requirements lets the toolbox use its on-system connection
			// path when running on the host itself.
			as400.setMustUseSockets(false);
			as400.setMustUseNetSockets(false);
			// Connecting the data queue service here makes a local connection failure surface
			// before any endpoint is processed.
			as400.connectService(AS400.DATAQUEUE);
		}
		
		try {
			// These lists hold keys of put and get targets that verified with result 0. A repeated
			// target is probed once per call, while a failing target is probed and warned again
			// for each endpoint that names it.
			ArrayList<String> atestedput = new ArrayList<String>();
			ArrayList<String> atestedget = new ArrayList<String>();
			
			
			ArrayList<XMLElement> eEndpoints = eRootEndpoint.getChildren("Endpoint");
			for (XMLElement eEndpoint : eEndpoints) {
			
				//load the parameters
				String enabled_ = eEndpoint.getAttribute("Enabled");
				boolean enabled = Boolean.parseBoolean(enabled_);
				if (!enabled) {
					if (!EnabledEndpoint.getInstance().hasInactiveEndpoint())
						EnabledEndpoint.getInstance().setHasInactiveEndpoint(true);
					continue;
				}
			
				String type = eEndpoint.getAttribute("Type");
				if (!type.equalsIgnoreCase("DTAQ")) continue;
		
				String associated_content = eEndpoint.getAttribute("ChannelMessageType");
				
				String name = eEndpoint.getAttribute("Name");
				EnabledEndpoint.getInstance().addEndpoint(name);
				
				XMLElement eDTAQEndpoint = eEndpoint.getChild(0);  //endpoint-specific config element
				
				//PUT
				XMLElement eDTAQPUTEndpoint = eDTAQEndpoint.getChild("DTAQENQ");
					// The DTAQENQ element must be present; when its Enabled is not "true", every
					// put setting stays null and failfast_put stays false.
					String putEnabled_ = eDTAQPUTEndpoint.getAttribute("Enabled");
					boolean putEnabled = Boolean.parseBoolean(putEnabled_);
					String ip_put = null;
					String user_put = null;
					String password_put = null;
					String queue_put = null;
					boolean failfast_put = false;
					if (putEnabled) {
					  ip_put = eDTAQPUTEndpoint.getChild("RemoteIp").getValue();
					  user_put = eDTAQPUTEndpoint.getChild("User").getValue();
					  password_put = eDTAQPUTEndpoint.getChild("Password").getValue();
					  queue_put = eDTAQPUTEndpoint.getChild("Queue").getValue();
					  failfast_put = Boolean.parseBoolean(eDTAQPUTEndpoint.getChild("FailFast").getValue());
					  
					  //if we already tested this combination, skip it
					  String tk = new StringBuilder(String.valueOf(ip_put)).append(".").append(user_put).append(".").append(password_put).append(queue_put).toString();
					  // The key joins ip, user and password with dots and appends the queue
					  // directly; String.valueOf turns a null ip into "null", so local targets
					  // still form a key.
					  if (atestedput.contains(tk) == false) {
						  VerifiedDTAQEP verified = verifyDTAQEndpoint(ip_put, user_put, password_put, queue_put, failfast_put, as400);
						  // Result codes from verifyDTAQEndpoint: 0 means connected and queue
						  // found, -1 means no connection, -2 means connected but queue missing.
						  // Only 0 records the key; a failure only logs here unless FailFast made
						  // the probe throw.
						  if (verified.getVerified() == -1) //as400 failure
							  EventLogger.warn(new StringBuilder("Endpoint ").append(ip_put.trim()).append(":").append(queue_put).append(" is unreachable for enqueue.").toString());
						  else if (verified.getVerified() == -2)
							  EventLogger.warn(new StringBuilder("Endpoint ").append(ip_put.trim()).append(":").append(queue_put).append(" queue is not found for enqueue.").toString());
						  else
							  atestedput.add(tk);
						  
						  // For a library-list path the probe may return the absolute path it
						  // resolved, e.g. /QSYS.LIB/%LIBL%.LIB/INQ.DTAQ found in library APPLIB
						  // becomes /QSYS.LIB/APPLIB.LIB/INQ.DTAQ. When the key was tested earlier
						  // this block is skipped, so a repeated target keeps its configured name.
						  if (queue_put.equalsIgnoreCase(verified.getQueue()) == false)
							  queue_put = verified.getQueue();
					  }
					}
				
				//GET
				XMLElement eDTAQGETEndpoint = eDTAQEndpoint.getChild("DTAQDEQ");
				// The DTAQDEQ element is read like DTAQENQ; with Enabled not "true" all get
				// settings stay null.
				String getEnabled_ = eDTAQGETEndpoint.getAttribute("Enabled");
					boolean getEnabled = Boolean.parseBoolean(getEnabled_);
					String ip_get = null;
					String user_get = null;
					String password_get = null;
					String queue_get = null;
					boolean failfast_get = false;
					if (getEnabled) {
					  ip_get = eDTAQGETEndpoint.getChild("RemoteIp").getValue();
					  user_get = eDTAQGETEndpoint.getChild("User").getValue();
					  password_get = eDTAQGETEndpoint.getChild("Password").getValue();
					  queue_get = eDTAQGETEndpoint.getChild("Queue").getValue();
					  failfast_get = Boolean.parseBoolean(eDTAQGETEndpoint.getChild("FailFast").getValue());  //failfast
					  
					  //check to see if we should replace a numeric value in the queue name based on the instance
					  //we can replace only 1 (rightmost) per queue name
					  int pos = -1;
					  // Only the rightmost "$" is replaced, and only when it sits after index 0.
					  // With instance NODE2, ".../IN$.DTAQ" becomes ".../IN2.DTAQ"; with instance
					  // NODEA it becomes ".../IN0.DTAQ". The put queue never gets this
					  // substitution.
					  if ((pos = queue_get.lastIndexOf("$")) > 0) {
						//get last character of the name_instance
						int max = name_instance.length();
						// Takes exactly the final character, so name_instance must be non-empty
						// whenever the get queue holds a "$".
						String last_chr = name_instance.substring(max - 1, max);
						
						//test to make sure that it is a digit					
						boolean isDigits = false;						
						try {
							// Parsing one character accepts 0 through 9; a lone "+" or "-" fails,
							// so those fall back to "0" like letters do.
							Integer.parseInt(last_chr);
							isDigits = true;
						}
						catch (NumberFormatException nfe) {							
						}
						
						// The name before substitution is kept only for the log line below.
						String queue_get_ = new String(queue_get);  //original name, used for logging
						
						if (isDigits) {															
							queue_get = queue_get.substring(0, pos) + last_chr + queue_get.substring(pos + 1);
						}
						else {  //default is 0!
							queue_get = queue_get.substring(0, pos) + "0" + queue_get.substring(pos + 1);
						}
						
						EventLogger.info(new StringBuilder("Override from: ").append(queue_get_).append(" to ").append(queue_get).append(".").toString());
					  }
					  
					  
					  //if we already tested this combination, skip it
					  String tk = new StringBuilder(String.valueOf(ip_get)).append(".").append(user_get).append(".").append(password_get).append(queue_get).toString();
					  // Same probe-once rule as the put side, applied to the queue name after "$"
					  // substitution.
					  if (atestedget.contains(tk) == false) {
						  VerifiedDTAQEP verified = verifyDTAQEndpoint(ip_get, user_get, password_get, queue_get, failfast_get, as400);
						  if (verified.getVerified() == -1) //as400 failure
							  EventLogger.warn(new StringBuilder("Endpoint ").append(ip_get.trim()).append(":").append(queue_get).append(" is unreachable for dequeue.").toString());
						  else if (verified.getVerified() == -2)
							  EventLogger.warn(new StringBuilder("Endpoint ").append(ip_get.trim()).append(":").append(queue_get).append(" queue is not found for dequeue.").toString());
						  else
							  atestedget.add(tk);
						  
						  // A resolved absolute path replaces the configured get queue in the same
						  // way as on the put side.
						  if (queue_get.equalsIgnoreCase(verified.getQueue()) == false)
							  queue_get = verified.getQueue();
					  }
					}
					
					// An endpoint with both directions off is still registered in EnabledEndpoint
					// but gets no worker, and none of its queues were probed.
					if (!putEnabled && !getEnabled) continue;  //skip if neither direction is enabled
					
					// The Retrieval element must exist; its integer Position and its Codepage are
					// handed unchanged to the worker as keypos and keycp.
					XMLElement eRetrieval = eDTAQEndpoint.getChild("Retrieval");
					int keypos = eRetrieval.getAttributeInt("Position");
					String keycp = eRetrieval.getAttribute("Codepage");
					
						// Exactly one DTAQ worker per endpoint, always with suffix -0.
						for (int i = 0; i < 1; i++) {
							
							//name = type - usagename - number indexed from 0
							String endName = new StringBuilder("Endpoint-").append(type.trim()).append("-").append(name.trim()).append("-").append(Integer.toString(i)).toString();
							// Both directions' settings are passed even when one is off; the
							// disabled side arrives as nulls.
							endpoints.add(new ServerEPDTAQ(ti, endName, tn, hmap_q_endpoint_request.get(name.trim()), arr_q_ws_response, q_comms_log, associated_content, ip_put, user_put, password_put, queue_put, ip_get, user_get, password_get, queue_get, keypos, keycp));
						}
			}
		}
		
		catch (Exception ex) {
			// Any exception, including a FailFast probe failure, ends the whole load; the finally
			// block still resets the local connection first.
			throw ex;
		}
		finally {
			if (as400 != null) {
				try {
					// Errors while resetting are swallowed so they never replace the loader's
					// result or its original exception.
					as400.resetAllServices();
				} catch (Exception ignore) {
				}
				
				as400 = null;
			}
		}
		
		
		// Holds at most one worker per DTAQ endpoint, in configuration order.
		return endpoints;
	}
	
	
	/**
	 * Builds one ServerEPNexus per enabled NEXUS endpoint from its NEXUSENQ and NEXUSDEQ elements
	 * without probing any target. A worker is created even when both directions are disabled.
	 */
	public static final ArrayList<ServerEPNexus> loadNexusEndpoints(XMLElement eRootEndpoint, ThreadParentImpl ti, String tn, HashMap<String, EPQueueImpl> hmap_q_endpoint_request, EPQueueImpl[] arr_q_ws_response) throws Exception
	{
		
		ArrayList<ServerEPNexus> endpoints = new ArrayList<ServerEPNexus>();
		
		
		ArrayList<XMLElement> eEndpoints = eRootEndpoint.getChildren("Endpoint");
		for (XMLElement eEndpoint : eEndpoints) 
		{
		
			//load the parameters
			String enabled_ = eEndpoint.getAttribute("Enabled");
			boolean enabled = Boolean.parseBoolean(enabled_);
			if (!enabled) {
				if (!EnabledEndpoint.getInstance().hasInactiveEndpoint())
					EnabledEndpoint.getInstance().setHasInactiveEndpoint(true);
				continue;
			}
		
			String type = eEndpoint.getAttribute("Type");
			if (!type.equalsIgnoreCase("NEXUS")) continue;
	
			String associated_content = eEndpoint.getAttribute("ChannelMessageType");
			String name = eEndpoint.getAttribute("Name");
			EnabledEndpoint.getInstance().addEndpoint(name);
			
			
			XMLElement eNexusEndpoint = eEndpoint.getChild(0);  //endpoint-specific config element
			
			
			//Nexus Enqueue
			XMLElement eNexusEnqueueEndpoint = eNexusEndpoint.getChild("NEXUSENQ");
			
				String putEnabled_ = eNexusEnqueueEndpoint.getAttribute("Enabled");
				boolean putEnabled = Boolean.parseBoolean(putEnabled_);
				String ip_put = null;
				int port_put = 0;
				boolean ssl_put = false;
				String queue_put = null;
				
				if (putEnabled) {
				  // Reads the RemoteIP tag, spelled with capital IP here and in the MQ sections,
				  // unlike the RemoteIp tag in the DTAQ and TCP sections.
				  ip_put = eNexusEnqueueEndpoint.getChild("RemoteIP").getValue();
				  // A non-numeric RemotePort makes Integer.parseInt throw NumberFormatException,
				  // which leaves the loader and aborts the load.
				  port_put = Integer.parseInt(eNexusEnqueueEndpoint.getChild("RemotePort").getValue());
				  String ssl_ = (eNexusEnqueueEndpoint.getChild("SSL")).getValue();
				  ssl_put = Boolean.parseBoolean(ssl_);
				  queue_put = eNexusEnqueueEndpoint.getChild("Queue").getValue();
				}
			
				
			
				//Nexus Dequeue
				XMLElement eNexusDequeueEndpoint = eNexusEndpoint.getChild("NEXUSDEQ");
				
				String getEnabled_ = eNexusDequeueEndpoint.getAttribute("Enabled");
				boolean getEnabled = Boolean.parseBoolean(getEnabled_);
				String ip_get = null;
				int port_get = 0;
				boolean ssl_get = false;
				
				String queue_get = null;
				// A disabled dequeue side leaves ip and queue null, port 0 and ssl false in the
				// worker.
				if (getEnabled) {
				  ip_get = eNexusDequeueEndpoint.getChild("RemoteIP").getValue();
				  port_get = Integer.parseInt(eNexusDequeueEndpoint.getChild("RemotePort").getValue());
				  String ssl_ = (eNexusDequeueEndpoint.getChild("SSL")).getValue();
				  ssl_get = Boolean.parseBoolean(ssl_);				  
				  queue_get = eNexusDequeueEndpoint.getChild("Queue").getValue();
				  
				}
			
				
				// Exactly one Nexus worker per endpoint, with suffix -0.
				for (int i = 0; i < 1; i++) {
					
					//name = type - usagename - number indexed from 0
					String endName = new StringBuilder("Endpoint-").append(type.trim()).append("-").append(name.trim()).append("-").append(Integer.toString(i)).toString();
				
					// The request queue is looked up by trimmed name and may be null when the map
					// lacks it.
					endpoints.add(new ServerEPNexus(ti, endName, tn, hmap_q_endpoint_request.get(name.trim()), arr_q_ws_response, associated_content, ip_put, port_put, ssl_put, queue_put, ip_get, port_get, ssl_get, queue_get));
				}
		}
		
		
		return endpoints;
	}
	
	/**
	 * Builds one ServerEPMQ per enabled MQ endpoint from its MQPUT and MQGET elements without
	 * probing. Put reads manager, return manager, channel, user, queue, return queue and CCSID,
	 * and get reads the same minus the return pair.
	 */
	public static final ArrayList<ServerEPMQ> loadMQEndpoints(XMLElement eRootEndpoint, ThreadParentImpl ti, String tn, HashMap<String, EPQueueImpl> hmap_q_endpoint_request, EPQueueImpl[] arr_q_ws_response) throws Exception
	{
		
		ArrayList<ServerEPMQ> endpoints = new ArrayList<ServerEPMQ>();
		
		ArrayList<XMLElement> eEndpoints = eRootEndpoint.getChildren("Endpoint");
		for (XMLElement eEndpoint : eEndpoints) {
		
			//load the parameters
			String enabled_ = eEndpoint.getAttribute("Enabled");
			boolean enabled = Boolean.parseBoolean(enabled_);
			if (!enabled) {
				if (!EnabledEndpoint.getInstance().hasInactiveEndpoint())
					EnabledEndpoint.getInstance().setHasInactiveEndpoint(true);
				continue;
			}
		
			String type = eEndpoint.getAttribute("Type");
			if (!type.equalsIgnoreCase("MQ")) continue;
	
			String associated_content = eEndpoint.getAttribute("ChannelMessageType");
			String name = eEndpoint.getAttribute("Name");
			EnabledEndpoint.getInstance().addEndpoint(name);
			XMLElement eMQEndpoint = eEndpoint.getChild(0);  //endpoint-specific config element
			
			
			//MQPUT
			XMLElement eMQPUTEndpoint = eMQEndpoint.getChild("MQPUT");
			
				String putEnabled_ = eMQPUTEndpoint.getAttribute("Enabled");
				boolean putEnabled = Boolean.parseBoolean(putEnabled_);
				String ip_put = null;
				int port_put = 0;
				
				String manager_put = null;
				String managerreturn_put = null;
				String channel_put = null;
				String user_put = null;
				String queue_put = null;
				String queuereturn_put = null;
				int ccsid_put = 0;
				
				// All put tags must be present when put is enabled; the port and CCSID must be
				// integers or the load aborts.
				if (putEnabled) {
				  ip_put = eMQPUTEndpoint.getChild("RemoteIP").getValue();
				  port_put = Integer.parseInt(eMQPUTEndpoint.getChild("RemotePort").getValue());
				  
				  manager_put = eMQPUTEndpoint.getChild("Manager").getValue();
				  managerreturn_put = eMQPUTEndpoint.getChild("ReturnManager").getValue();
				  				  
				  channel_put = eMQPUTEndpoint.getChild("Channel").getValue();
				  user_put = eMQPUTEndpoint.getChild("User").getValue();
				  queue_put = eMQPUTEndpoint.getChild("Queue").getValue();
				  queuereturn_put = eMQPUTEndpoint.getChild("ReturnQueue").getValue();
				  
				  // A disabled direction leaves its port and CCSID at 0 and its strings null.
				  ccsid_put = Integer.parseInt(eMQPUTEndpoint.getChild("CCSID").getValue());					  
				}
			
				
			
				//MQGET
				XMLElement eMQGETEndpoint = eMQEndpoint.getChild("MQGET");
				
				String getEnabled_ = eMQGETEndpoint.getAttribute("Enabled");
				boolean getEnabled = Boolean.parseBoolean(getEnabled_);
				String ip_get = null;
				int port_get = 0;
				
				String manager_get = null;
				String channel_get = null;
				String user_get = null;
				String queue_get = null;
				int ccsid_get = 0;
								
				// The get side reads no return manager or return queue.
				if (getEnabled) {					
				  ip_get = eMQGETEndpoint.getChild("RemoteIP").getValue();
				  port_get = Integer.parseInt(eMQGETEndpoint.getChild("RemotePort").getValue());
				  
				  manager_get = eMQGETEndpoint.getChild("Manager").getValue();
				  channel_get = eMQGETEndpoint.getChild("Channel").getValue();
				  user_get = eMQGETEndpoint.getChild("User").getValue();
				  queue_get = eMQGETEndpoint.getChild("Queue").getValue();		  
				  
				  ccsid_get = Integer.parseInt(eMQGETEndpoint.getChild("CCSID").getValue());						  
				  
				}
			
				
				// Exactly one MQ worker per endpoint, with suffix -0.
				for (int i = 0; i < 1; i++) {
					
					//name = type - usagename - number indexed from 0
					String endName = new StringBuilder("Endpoint-").append(type.trim()).append("-").append(name.trim()).append("-").append(Integer.toString(i)).toString();
					
					
					// Put settings come first, then get settings, in the constructor's argument
					// order.
					endpoints.add(new ServerEPMQ(ti, endName, tn, hmap_q_endpoint_request.get(name.trim()), arr_q_ws_response, associated_content, ip_put, port_put, manager_put, managerreturn_put, channel_put, user_put, queue_put, queuereturn_put, ccsid_put, ip_get, port_get, manager_get, channel_get, user_get, queue_get, ccsid_get));
				}
		}
		
		
		return endpoints;
	}
	
	/**
	 * For each enabled TCP endpoint, probes every Remote child with verifyTCPEndpoint and builds
	 * nendpoint workers per remote. Settings are read from a child named TCP, or from the Endpoint
	 * element itself when the first child has another name.
	 */
	public static final ArrayList<ServerEPTCPClient> loadTCPEndpoints(XMLElement eRootEndpoint, ThreadParentImpl ti, String tn, HashMap<String, EPQueueImpl> hmap_q_endpoint_request, HashMap<String, ResponseQueueImpl> hmap_q_startpoint_response, EPQueueImpl[] arr_q_ws_response) throws Exception
	{
		
		ArrayList<ServerEPTCPClient> endpoints = new ArrayList<ServerEPTCPClient>();
		// Workers per remote; each worker's bind port is offset by its index i.
		int nendpoint = 1;
		ArrayList<XMLElement> eEndpoints = eRootEndpoint.getChildren("Endpoint");
		for (XMLElement eEndpoint : eEndpoints) {
		
			//load the parameters
			String enabled_ = eEndpoint.getAttribute("Enabled");
			boolean enabled = Boolean.parseBoolean(enabled_);
			if (!enabled) {
				if (!EnabledEndpoint.getInstance().hasInactiveEndpoint())
					EnabledEndpoint.getInstance().setHasInactiveEndpoint(true);
				continue;
			}
		
			String type = eEndpoint.getAttribute("Type");
			if (!type.equalsIgnoreCase("TCP")) continue;
	
			String associated_content = eEndpoint.getAttribute("ChannelMessageType");
			XMLElement eTCPEndpoint = eEndpoint.getChild(0);  //endpoint-specific config element
			// The tag test ignores case; any other first child means LocalIp, Remote and the other
			// settings sit directly under Endpoint.
			if (eTCPEndpoint.getName().equalsIgnoreCase("TCP") == false)
				eTCPEndpoint = eEndpoint;  //use the original
			
			String name = eEndpoint.getAttribute("Name");
			EnabledEndpoint.getInstance().addEndpoint(name);
			
			String localIp = eTCPEndpoint.getChild("LocalIp").getValue();
			int localPort = Integer.parseInt(eTCPEndpoint.getChild("LocalPort").getValue());
			String failfast_ = eTCPEndpoint.getChild("FailFast").getValue();
			boolean failfast = Boolean.parseBoolean(failfast_);
			boolean ssl;
			ssl = Boolean.parseBoolean(eTCPEndpoint.getChild("SSL").getValue());
			String initialType_ = eTCPEndpoint.getChild("InitialType").getValue();
			int initialType = 0;
			// InitialType may be a number such as "3", used as is, or the name of a public int
			// field of FieldTypes, resolved by parseType; an unmatched name yields 0.
			try {
				initialType = Integer.parseInt(initialType_);  //attempt number
			}
			catch (Exception ex) {
				 initialType = parseType(initialType_);  //attempt to use type
			}
			// InitialLength has no fallback, so a non-numeric value aborts the load.
			int initialLen = Integer.parseInt(eTCPEndpoint.getChild("InitialLength").getValue());
			String echo_ = eTCPEndpoint.getChild("AllowZeroEcho").getValue();
			boolean echo = Boolean.parseBoolean(echo_);
			
			XMLElement eRetrieval = eTCPEndpoint.getChild("Retrieval");
			int keypos = eRetrieval.getAttributeInt("Position");
			String keycp = eRetrieval.getAttribute("Codepage");
			
			
			// Each Remote gets its own probe and its own workers, all sharing the endpoint's local
			// and protocol settings.
			ArrayList<XMLElement> eRemotes = eTCPEndpoint.getChildren("Remote");
			for (XMLElement eRemote : eRemotes) {
			
				String remoteIp = eRemote.getChild("RemoteIp").getValue();
				int remotePort = Integer.parseInt(eRemote.getChild("RemotePort").getValue());
				
				//Check out this connection to make sure it works
				boolean isVerified = verifyTCPEndpoint(remoteIp, remotePort, localIp, localPort, initialType, initialLen, ssl, failfast);
				// An unreachable remote is only warned about and still receives a worker, unless
				// FailFast made the probe throw.
				if (isVerified == false) {
					EventLogger.warn(new StringBuilder("Endpoint ").append(remoteIp.trim()).append(":").append(remotePort).append(" is unreachable.").toString());										
				}
				
				// When no request queue is registered under the name, this remote gets no worker;
				// the check follows the probe, so the remote is still contacted.
				if (hmap_q_endpoint_request.get(name) == null) {
					EventLogger.warn(new StringBuilder("Endpoint ").append(remoteIp.trim()).append(":").append(remotePort).append(" is unreachable. Endpoint not created.").toString());
					
					//skip this one!
					continue;
				}
				
				
				for (int i = 0; i < nendpoint; i++) {
										
					//name = type - usagename - remote ip - remote port - number indexed from 0
					String endName = new StringBuilder("Endpoint-").append(type.trim()).append("-").append(name.trim()).append("-").append(remoteIp).append("-").append(Integer.toString(remotePort)).append("-").append(Integer.toString(i)).toString();
					
					//if bindPort = 0, let socket auto-assign
					int bindPort = ((localPort > 0) && (localPort < 65536)) ? localPort + i : 0;					
					// Name example: endpoint Gateway, remote hostA port 9000 gives
					// Endpoint-TCP-Gateway-hostA-9000-0. LocalPort 5000 binds 5000 + i, while 0 or
					// a value outside 1..65535 passes 0 so the socket picks a port; several
					// remotes with the same LocalPort receive the same bind port.
					endpoints.add(new ServerEPTCPClient(ti, endName, tn, hmap_q_endpoint_request.get(name.trim()), arr_q_ws_response, hmap_q_startpoint_response, associated_content, remoteIp, remotePort, localIp, bindPort, ssl, initialType, initialLen, echo, keypos, keycp));
				}
			}
		}
		
		
		// Workers follow configuration order, endpoints first and then remotes.
		return endpoints;
	}
	
	
	/**
	 * Allow conversion of type text into int
	 * @param type - name of type which is resolved
	 * @return - the integer value
	 */
	private static final int parseType(String type) throws Exception 
	{
		int val = 0;
	    // FieldTypes is loaded and instantiated so getInt has a receiver; it needs a public
	    // no-argument constructor, and the instance is ignored for static fields.
	    Class<?> cls = ClassLoader.getSystemClassLoader().loadClass(FieldTypes.class.getName());
	    Object obj = cls.newInstance();
	    Field[] fields = FieldTypes.class.getFields();
        // Matching is exact and case-sensitive over public fields, including inherited ones; the
        // first match wins and getInt throws if that field cannot widen to int.
        for (Field field : fields) {
            if (field.getName().equals(type)) {
                val = field.getInt(obj);
                break;
            }
        }
        
        // Stays 0 when no field carries the given name.
        return val;
	}
	
	
	
	// removes the detail of how we verify remote connections to Endpoints ...
	private static VerifiedDTAQEP verifyDTAQEndpoint(String remoteIp, String user, String password, String queue, boolean failfast, AS400 olocal) throws Exception {
  		
		// Starts at -1 and is overwritten below from the two progress flags, never from inside the
		// try block.
		int verified = -1;
		boolean isLocal = false;
		boolean testAs400 = false;
		boolean testDtaq = false;
		
		AS400 as400 = null;
		DataQueue dtaq = null;
		String queue_ = null;
		try {
			// A non-empty RemoteIp signs on to that system with the given user and password;
			// otherwise the caller's local object is used, which is null off OS/400.
			if (remoteIp != null && remoteIp.length() != 0) {
				as400 = new AS400();
				as400.setSystemName(remoteIp);
				as400.setUserId(user);
				as400.setPassword(password);
				
				as400.connectService(AS400.DATAQUEUE);
				// Set only after connectService returns, so a failed sign-on leaves it false and
				// yields -1.
				testAs400 = true;
			}
			else {
				as400 = olocal;
				isLocal = true;
				testAs400 = true;
			}
						
			// The queue counts as found only when exists() returns true; an exception here leaves
			// testDtaq false.
			dtaq = new DataQueue(as400, queue);
			if (dtaq.exists() == true)
				testDtaq = true;
			
			// For a library-list path, ObjectDescription.refresh finds the library actually
			// holding the queue, and the absolute path is rebuilt from that library and name.
			if (queue.startsWith("/QSYS.LIB/%LIBL%.LIB")) {
				ObjectDescription obj = new ObjectDescription(as400, queue);		
				obj.refresh();
				String nam = obj.getName();
				String lib = obj.getLibrary();
				
				if (lib.trim().equalsIgnoreCase("*LIBL") == false) {
					//absolute path
					queue_ = new StringBuilder("/QSYS.LIB/").append(lib.trim()).append(".LIB/").append(nam.trim()).append(".DTAQ").toString();
				}
			}
		}
		catch (Exception ex) {
			// Without failfast the exception is swallowed and the flags record how far the probe
			// got. With failfast a warning is logged and the error propagates to the loader.
			if (failfast) {
				EventLogger.warn(new StringBuilder("Endpoint ").append(remoteIp.trim()).append(":").append(queue).append(" is unreachable.").toString());
				throw ex;
			}
		}
		finally {
			if (dtaq != null)
				dtaq = null;
			
			// Only connections opened here are reset; the caller's local object stays connected
			// for later probes and is reset by the loader.
			if (isLocal == false && as400 != null) {
				try {
					as400.resetAllServices();
				} catch (Exception ignore) {
				}
				
				as400 = null;
			}
		}
		
		// Connected with the queue found gives 0, connected without it gives -2, and a failed
		// connection gives -1.
		if (testAs400 == true && testDtaq == true) {
			verified = 0;
		}
		else if (testAs400 == true) {
			verified = -2;
		}
		else
			verified = -1;
		

		// Returns the resolved absolute path when one was built, otherwise the queue name exactly
		// as passed in.
		return new VerifiedDTAQEP(verified, (queue_ == null) ? queue : queue_);
	}
	
	
	/**
	 * Returns true only when a Network built from the endpoint's settings connects; the connection
	 * is closed in every case.
	 */
	private static final boolean verifyTCPEndpoint(String remoteIp, int remotePort, String localIp, int localPort, int initType, int initLen, boolean ssl, boolean failfast) throws Exception
    {
  		
		boolean verified = false;
		
		
		Network nw = null;
		try {
			
			// Uses the endpoint's own local address, local port, SSL flag and initial type and
			// length, so the probe matches how the worker will connect.
			nw = new Network(remoteIp, remotePort, localIp, localPort, ssl, initType, initLen, true);
			nw.connect();
        	verified = true;
		}
		catch (Exception ex) {
			// Without failfast a failed connect just returns false; with it a warning is logged
			// and the error aborts the TCP load.
			if (failfast) {
				EventLogger.warn(new StringBuilder("Endpoint ").append(remoteIp.trim()).append(":").append(remotePort).append(" is unreachable.").toString());
				throw ex;
			}
		}
		finally {
			// Closing in finally releases the probe connection whether or not connect succeeded.
			if (nw != null) 
				nw.close();
		}
		
		// False covers every swallowed failure, including one thrown by the Network constructor.
		return verified;
	}
	
	
}
