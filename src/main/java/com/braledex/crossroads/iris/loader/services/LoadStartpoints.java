/*
 * Builds startpoint server objects for three transports (TCP, data queue and MQ) from a
 * configuration element tree. Each loader walks the "Startpoint" children of the given root and
 * skips entries that are disabled or of another Type. For each remaining entry it reads the
 * channel attributes and the transport-specific child elements, then creates exactly one server
 * wired to the caller's shared queues, tables and web-service list. The data-queue loader first
 * probes every enqueue and dequeue queue through verifyDTAQEndpoint. On OS/400 it shares one local
 * AS400 connection with that probe and resets the connection before returning or throwing.
 */
package com.braledex.crossroads.iris.loader.services;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.ObjectDescription;
import com.braledex.crossroads.iris.foundation.VerifiedDTAQEP;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryTCPImpl;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSRequest;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPDTAQ;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPMQ;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPTCP;
import com.braledex.crossroads.iris.tables.IPValidTableImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.MessageIdentTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowTableImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadStartpoints {
	

  /**
   * Returns one ServerSPTCP per enabled entry whose Type is TCP, in document order, or an empty
   * list if none match. The outbound request queue is looked up by the trimmed DefaultEndpoint
   * text in hmap_q_endpoint_request, and the response queue by the trimmed Name in
   * hmap_q_startpoint_response. A key missing from either map yields null for that constructor
   * argument rather than an error.
   */
  public static final ArrayList<ServerSPTCP> loadTCPStartpoints(
      String path_vers,
      String path_base,
      XMLElement eRootStartpoint,
      ThreadParentImpl ti,
      String tn,
      String name_instance,
      HTTPQueueImpl q_parser_request,
      HashMap<String,ResponseQueueImpl> hmap_q_startpoint_response,
      HashMap<String,EPQueueImpl> hmap_q_endpoint_request,
      CommsLogQueueImpl q_comms_log,
      StringQueueImpl q_summary,
      ArrayList<ServerWSRequest> srv_ws_in,
      SocketRegistryTCPImpl si,
      IPValidTableImpl ip,
      WebWorkflowTableImpl wc,
      WebServiceTableImpl wi,
      MessageIdentTableImpl mid,
      MIMETableImpl mt
  ) throws Exception {
    ArrayList<ServerSPTCP> startpoints=new ArrayList<ServerSPTCP>();

    ArrayList<XMLElement> eStartpoints=eRootStartpoint.getChildren("Startpoint");
    for (XMLElement eStartpoint:eStartpoints) {
      // Boolean.parseBoolean is true only for "true" in any letter case, so an absent attribute,
      // "yes" or "1" all count as disabled and the entry is skipped.
      String enabled_=eStartpoint.getAttribute("Enabled");
      boolean enabled=Boolean.parseBoolean(enabled_);
      if (!enabled) {
        continue;
      }
      String type=eStartpoint.getAttribute("Type");
      // The Type comparison ignores case, so "tcp" and "Tcp" both select this loader.
      if (!type.equalsIgnoreCase("TCP")) {
        continue;
      }

      String associated_endurl=eStartpoint.getAttribute("ChannelURL");
      String associated_identtree=eStartpoint.getAttribute("ChannelIdentTree");
      String associated_content=eStartpoint.getAttribute("ChannelMessageType");
      String associated_ccsid=eStartpoint.getAttribute("ChannelCCSID");
      String associated_timeout=eStartpoint.getAttribute("ChannelTimeout");

      XMLElement eTCP=eStartpoint.getChild("TCP");

      String localIP=null;
      int localPort=0;
      int initTyp=0;
      int initLen=0;
      String defaultEndpoint=null;

      // LocalIp, LocalPort, InitialType, InitialLength and DefaultEndpoint are read as child text
      // of the TCP element, not as attributes.
      localIP=eTCP.getChild("LocalIp").getValue();
      String localPort_=eTCP.getChild("LocalPort").getValue();
      // Any parse failure is swallowed and leaves the default of 0. For example, LocalPort "80a"
      // gives port 0, and InitialType or InitialLength behave the same way.
      try {
        localPort=Integer.parseInt(localPort_);
      } catch (Exception e) {}

      String initTyp_=eTCP.getChild("InitialType").getValue();
      try {
        initTyp=Integer.parseInt(initTyp_);
      } catch (Exception e) {}

      String initLen_=eTCP.getChild("InitialLength").getValue();
      try {
        initLen=Integer.parseInt(initLen_);
      } catch (Exception e) {}

      defaultEndpoint=eTCP.getChild("DefaultEndpoint").getValue();
      
      // Each server receives its own new list holding the same elements as srv_ws_in. A null
      // srv_ws_in gives an empty list instead of null.
      ArrayList<ServerWSImpl> aengines=new ArrayList<ServerWSImpl>();
      if (srv_ws_in!=null) {
        for (ServerWSImpl srv:srv_ws_in) {
          aengines.add(srv);
        }        
      }
      

      // If ChannelTimeout is absent the value stays 0. If it is present but unparseable, or equal
      // to 0, it becomes 58000. For example, "30000" stays 30000, while "abc" and "0" both give
      // 58000; a negative number is kept as is.
      int associated_timeout_=0;
      if (associated_timeout!=null) {
        try {
          associated_timeout_=Integer.parseInt(associated_timeout);
        } catch (NumberFormatException e) {
        }
        if ((associated_timeout_==0)) {
          associated_timeout_=58000;
        }
      }

      String name=eStartpoint.getAttribute("Name");
      // The loop runs exactly once with i=0. Type "TCP" and Name " Orders " therefore yield the
      // thread name "Startpoint-TCP-Orders-0".
      for (int i=0; i<1; i++) {
        String endName="Startpoint-"+type.trim()+"-"+name.trim()+"-"+Integer.toString(i);
        startpoints.add(
            new ServerSPTCP(
                ti,
                endName,
                tn,
                LoadHTTPServers.getStartupCount(path_vers,true),
                hmap_q_endpoint_request.get(defaultEndpoint.trim()),
                q_parser_request,
                hmap_q_startpoint_response.get(name.trim()),
                q_comms_log,
                q_summary,

                localIP,
                localPort,

                initTyp,
                initLen,
                associated_endurl,
                associated_identtree,
                associated_content,
                associated_ccsid,
                associated_timeout_,
                aengines,
                wc,
                wi,
                mid,
                mt,
                si,
                ip,
                name_instance
                )
        );
      }
    }

    return startpoints;
  }

  /**
   * Returns one ServerSPDTAQ per enabled DTAQ entry in which at least one of enqueue or dequeue is
   * enabled. Each enabled direction's queue is checked first, and a failed check only logs a
   * warning; the startpoint is still created.
   */
  public static final ArrayList<ServerSPDTAQ> loadDTAQStartpoints(
      String path_vers,
      String path_base,
      XMLElement eRootStartpoint,
      ThreadParentImpl ti,
      String tn,
      HTTPQueueImpl q_parser_request,
      HashMap<String,ResponseQueueImpl> hmap_q_startpoint_response,
      CommsLogQueueImpl q_comms_log,
      ArrayList<ServerWSRequest> srv_ws_in,
      WebWorkflowTableImpl wc,
      WebServiceTableImpl wi,
      MessageIdentTableImpl mid,
      MIMETableImpl mt
  ) throws Exception {

    ArrayList<ServerSPDTAQ> startpoints=new ArrayList<ServerSPDTAQ>();

    AS400 as400 = null;

    // The local connection is opened only when the JVM runs on OS/400. Elsewhere as400 stays null
    // and is what verifyDTAQEndpoint receives for entries with a blank RemoteIP.
    if (System.getProperty("os.name").equalsIgnoreCase("OS/400")) {
      as400 = new AS400();
      // Turning off the socket requirements lets the Toolbox use its native path when it runs on
      // the same system.
      as400.setMustUseSockets(false);
      as400.setMustUseNetSockets(false);
      as400.connectService(AS400.DATAQUEUE);
    }

    try {
      // These lists hold the keys of endpoints that verified successfully, so a later entry with
      // the same key skips the probe. When the probe is skipped, the configured Queue is used
      // exactly as written, without library-list resolution. Failed endpoints are never added, so
      // they are probed again for every entry that names them.
      ArrayList<String> atestedput=new ArrayList<String>();
      ArrayList<String> atestedget=new ArrayList<String>();

      ArrayList<XMLElement> eStartpoints=eRootStartpoint.getChildren("Startpoint");
      for (XMLElement eStartpoint:eStartpoints) {
        String enabled_=eStartpoint.getAttribute("Enabled");
        boolean enabled=Boolean.parseBoolean(enabled_);
        if (!enabled) {
          continue;
        }
        String type=eStartpoint.getAttribute("Type");
        if (!type.equalsIgnoreCase("DTAQ")) {
          continue;
        }

        String associated_endurl=eStartpoint.getAttribute("ChannelURL");
        String associated_identtree=eStartpoint.getAttribute("ChannelIdentTree");
        String associated_content=eStartpoint.getAttribute("ChannelMessageType");
        String associated_ccsid=eStartpoint.getAttribute("ChannelCCSID");
        String associated_timeout=eStartpoint.getAttribute("ChannelTimeout");

        String name=eStartpoint.getAttribute("Name");

        // The transport element is taken by position as the first child, whatever its tag name,
        // and DTAQENQ and DTAQDEQ are then looked up by name beneath it.
        XMLElement eDTAQStartpoint=eStartpoint.getChild(0);

        XMLElement eDTAQPUTStartpoint=eDTAQStartpoint.getChild("DTAQENQ");

        String putEnabled_=eDTAQPUTStartpoint.getAttribute("Enabled");
        boolean putEnabled=Boolean.parseBoolean(putEnabled_);

        String ip_put=null;
        String user_put=null;
        String password_put=null;
        String queue_put=null;
        boolean failfast_put=false;

        if (putEnabled) {
          ip_put=eDTAQPUTStartpoint.getChild("RemoteIP").getValue();
          user_put=eDTAQPUTStartpoint.getChild("User").getValue();
          password_put=eDTAQPUTStartpoint.getChild("Password").getValue();
          queue_put=eDTAQPUTStartpoint.getChild("Queue").getValue();

          String tk=ip_put+"."+user_put+"."+password_put+queue_put;
          if (!atestedput.contains(tk)) {
            VerifiedDTAQEP verified=verifyDTAQEndpoint(ip_put,user_put,password_put,queue_put,failfast_put,as400);
            // The code -1 means the connection could not be made, and -2 means the connection
            // worked but the queue was not confirmed. Both only log a warning.
            if (verified.getVerified()==-1) {
              EventLogger.warn("Endpoint "+ip_put.trim()+":"+queue_put+" is unreachable for enqueue.");
            } else if (verified.getVerified()==-2) {
              EventLogger.warn("Endpoint "+ip_put.trim()+":"+queue_put+" queue is not found for enqueue.");
            } else {
              atestedput.add(tk);
            }
            // The queue returned by the probe replaces the configured one when they differ,
            // ignoring case. For example, "/QSYS.LIB/%LIBL%.LIB/IN.DTAQ" found in library APPLIB
            // becomes "/QSYS.LIB/APPLIB.LIB/IN.DTAQ".
            if (!queue_put.equalsIgnoreCase(verified.getQueue())) {
              queue_put=verified.getQueue();
            }
          }
        }

        XMLElement eDTAQGETStartpoint=eDTAQStartpoint.getChild("DTAQDEQ");

        String getEnabled_=eDTAQGETStartpoint.getAttribute("Enabled");
        boolean getEnabled=Boolean.parseBoolean(getEnabled_);

        String ip_get=null;
        String user_get=null;
        String password_get=null;
        String queue_get=null;
        boolean failfast_get=false;

        if (getEnabled) {
          ip_get=eDTAQGETStartpoint.getChild("RemoteIP").getValue();
          user_get=eDTAQGETStartpoint.getChild("User").getValue();
          password_get=eDTAQGETStartpoint.getChild("Password").getValue();
          queue_get=eDTAQGETStartpoint.getChild("Queue").getValue();

          String tk=ip_get+"."+user_get+"."+password_get+queue_get;
          if (!atestedget.contains(tk)) {
            VerifiedDTAQEP verified=verifyDTAQEndpoint(ip_get,user_get,password_get,queue_get,failfast_get,as400);
            if (verified.getVerified()==-1) {
              EventLogger.warn("Endpoint "+ip_get.trim()+":"+queue_get+" is unreachable for dequeue.");
            } else if (verified.getVerified()==-2) {
              EventLogger.warn("Endpoint "+ip_get.trim()+":"+queue_get+" queue is not found for dequeue.");
            } else {
              atestedget.add(tk);
            }
            if (!queue_get.equalsIgnoreCase(verified.getQueue())) {
              queue_get=verified.getQueue();
            }
          }
        }

        // This check comes after both probes, so an entry with neither direction enabled probes
        // nothing, but is still read before being dropped.
        if (!putEnabled && !getEnabled) {
          continue;
        }

        // This follows the same timeout rule as the TCP loader: absent gives 0, while unparseable
        // or zero gives 58000.
        int associated_timeout_=0;
        if (associated_timeout!=null) {
          try {
            associated_timeout_=Integer.parseInt(associated_timeout);
          } catch (NumberFormatException e) {
          }
          if ((associated_timeout_==0)) {
            associated_timeout_=58000;
          }
        }

        ArrayList<ServerWSImpl> aengines=new ArrayList<ServerWSImpl>();
        if (srv_ws_in!=null) {
          for (ServerWSImpl srv:srv_ws_in) {
            aengines.add(srv);
          }        
        }
        
        // The loop runs a single pass, so the name ends in "-0". Any direction that is not enabled
        // passes all four of its connection values as null.
        for (int i=0; i<1; i++) {
          String endName="Startpoint-"+type.trim()+"-"+name.trim()+"-"+Integer.toString(i);
          startpoints.add(
             new ServerSPDTAQ(
                 ti,
                 endName,
                 tn,
                 LoadHTTPServers.getStartupCount(path_vers,true),
                 q_parser_request,
                 hmap_q_startpoint_response.get(name.trim()),
                 q_comms_log,

                 ip_put,
                 user_put,
                 password_put,
                 queue_put,

                 ip_get,
                 user_get,
                 password_get,
                 queue_get,

                 associated_endurl,
                 associated_identtree,
                 associated_content,
                 associated_ccsid,
                 associated_timeout_,
                 aengines,
                 wc,
                 wi,
                 mid,
                 mt
             )
        );
      }
    }

    return startpoints;
    }
    catch (Exception ex) {
      throw ex;
    } finally {
      // The shared local connection is reset once, after all entries are processed. Errors during
      // the reset are ignored so that they cannot hide the result or the original exception.
      if (as400!=null) {
        try {
          as400.resetAllServices();
        } catch (Exception e) {
        }
        as400=null;
      }
    }

  }

  /**
   * Returns one ServerSPMQ per enabled MQ entry. No queue is probed here, and an entry is not
   * skipped when both MQPUT and MQGET are disabled. RemotePort and CCSID are parsed without a
   * guard, so a non-numeric value throws NumberFormatException out of the method and no list is
   * returned.
   */
  public static final ArrayList<ServerSPMQ> loadMQStartpoints(
      String path_vers,
      String path_base,
      XMLElement eRootStartpoint,
      ThreadParentImpl ti,
      String tn,
      HTTPQueueImpl q_parser_request,
      HashMap<String,ResponseQueueImpl> hmap_q_startpoint_response,
      MIMETableImpl mt
  ) throws Exception {

    ArrayList<ServerSPMQ> startpoints=new ArrayList<ServerSPMQ>();

    ArrayList<XMLElement> eStartpoints=eRootStartpoint.getChildren("Startpoint");
    for (XMLElement eStartpoint:eStartpoints) {
      String enabled_=eStartpoint.getAttribute("Enabled");
      boolean enabled=Boolean.parseBoolean(enabled_);
      if (!enabled) {
        continue;
      }
      String type=eStartpoint.getAttribute("Type");
      if (!type.equalsIgnoreCase("MQ")) {
        continue;
      }

      // Only ChannelURL, ChannelMessageType and ChannelTimeout are read for MQ. The ident-tree and
      // channel CCSID attributes used by the other transports do not apply here.
      String associated_endpoint=eStartpoint.getAttribute("ChannelURL");
      String associated_content=eStartpoint.getAttribute("ChannelMessageType");
      String associated_timeout=eStartpoint.getAttribute("ChannelTimeout");

      String name=eStartpoint.getAttribute("Name");

      // As in the DTAQ loader, the transport element is the first child by position, and MQPUT and
      // MQGET are found by name under it.
      XMLElement eMQStartpoint=eStartpoint.getChild(0);

      XMLElement eMQPUTStartpoint=eMQStartpoint.getChild("MQPUT");

      String putEnabled_=eMQPUTStartpoint.getAttribute("Enabled");
      boolean putEnabled=Boolean.parseBoolean(putEnabled_);

      String ip_put=null;
      int port_put=0;
      String manager_put=null;
      String channel_put=null;
      String user_put=null;
      String queue_put=null;
      String queuereturn_put=null;
      String sslpath_put=null;
      String sslpassword_put=null;
      String sslcontext_put=null;
      String sslsuite_put=null;
      int ccsid_put=0;

      // For a disabled direction, its strings stay null and its port and CCSID stay 0 when passed
      // to the constructor.
      if (putEnabled) {
        ip_put=eMQPUTStartpoint.getChild("RemoteIP").getValue();
        port_put=Integer.parseInt(eMQPUTStartpoint.getChild("RemotePort").getValue());
        manager_put=eMQPUTStartpoint.getChild("Manager").getValue();
        channel_put=eMQPUTStartpoint.getChild("Channel").getValue();
        user_put=eMQPUTStartpoint.getChild("User").getValue();
        queue_put=eMQPUTStartpoint.getChild("Queue").getValue();
        queuereturn_put=eMQPUTStartpoint.getChild("ReturnQueue").getValue();
        ccsid_put=Integer.parseInt(eMQPUTStartpoint.getChild("CCSID").getValue());
        sslpath_put=eMQPUTStartpoint.getChild("SSLPath").getValue();
        sslpassword_put=eMQPUTStartpoint.getChild("SSLPassword").getValue();
        sslcontext_put=eMQPUTStartpoint.getChild("SSLContext").getValue();
        sslsuite_put=eMQPUTStartpoint.getChild("SSLSuite").getValue();

      }

      XMLElement eMQGETStartpoint=eMQStartpoint.getChild("MQGET");

      String getEnabled_=eMQGETStartpoint.getAttribute("Enabled");
      boolean getEnabled=Boolean.parseBoolean(getEnabled_);

      String ip_get=null;
      int port_get=0;
      String manager_get=null;
      String channel_get=null;
      String user_get=null;
      String queue_get=null;

      int ccsid_get=0;
      String sslpath_get=null;
      String sslpassword_get=null;
      String sslcontext_get=null;
      String sslsuite_get=null;

      if (getEnabled) {
        ip_get=eMQGETStartpoint.getChild("RemoteIP").getValue();
        port_get=Integer.parseInt(eMQGETStartpoint.getChild("RemotePort").getValue());
        manager_get=eMQGETStartpoint.getChild("Manager").getValue();
        channel_get=eMQGETStartpoint.getChild("Channel").getValue();
        user_get=eMQGETStartpoint.getChild("User").getValue();
        queue_get=eMQGETStartpoint.getChild("Queue").getValue();

        ccsid_get=Integer.parseInt(eMQGETStartpoint.getChild("CCSID").getValue());
        sslpath_get=eMQGETStartpoint.getChild("SSLPath").getValue();
        sslpassword_get=eMQGETStartpoint.getChild("SSLPassword").getValue();
        sslcontext_get=eMQGETStartpoint.getChild("SSLContext").getValue();
        sslsuite_get=eMQGETStartpoint.getChild("SSLSuite").getValue();
      }

      int associated_timeout_=0;
      if (associated_timeout!=null) {
        try {
          associated_timeout_=Integer.parseInt(associated_timeout);
        } catch (NumberFormatException e) {
        }
        if ((associated_timeout_==0)) {
          associated_timeout_=58000;
        }
      }

      // A non-blank SSL path is treated as relative and prefixed by plain concatenation, with no
      // separator added. For example, path_base "/opt/app/" and "keys/mq.jks" give
      // "/opt/app/keys/mq.jks". Null or blank paths are passed through unchanged.
      if (sslpath_put!=null && sslpath_put.trim().length()>0) {
        sslpath_put=path_base+sslpath_put;
      }
      if (sslpath_get!=null && sslpath_get.trim().length()>0) {
        sslpath_get=path_base+sslpath_get;
      }

      // This runs once per entry, giving names such as "Startpoint-MQ-Orders-0".
      for (int i=0; i<1; i++) {
        String endName="Startpoint-"+type.trim()+"-"+name.trim()+"-"+Integer.toString(i);
        startpoints.add(
           new ServerSPMQ(
               ti,
               endName,
               tn,
               LoadHTTPServers.getStartupCount(path_vers,true),
               q_parser_request,
               hmap_q_startpoint_response.get(name.trim()),

               associated_endpoint,
               associated_content,
               associated_timeout_,

               ip_put,
               port_put,
               manager_put,
               channel_put,
               user_put,
               queue_put,
               queuereturn_put,
               ccsid_put,
               sslpath_put,
               sslpassword_put,
               sslcontext_put,
               sslsuite_put,

               ip_get,
               port_get,
               manager_get,
               channel_get,
               user_get,
               queue_get,
               ccsid_get,
               sslpath_get,
               sslpassword_get,
               sslcontext_get,
               sslsuite_get,

               mt
           )
      );
    }
  }

    return startpoints;

  }

  /**
   * Probes one data queue and returns a VerifiedDTAQEP holding a status code and a queue path. The
   * code is 0 when connected and the queue exists, -2 when connected but the queue was not
   * confirmed, and -1 when there was no connection. The path is the library-resolved one when
   * found, otherwise the path passed in. With failfast false, every exception is swallowed and the
   * code is derived from how far the steps got.
   */
  private static VerifiedDTAQEP verifyDTAQEndpoint(
      String remoteIp,
      String user,
      String password,
      String queue,
      boolean failfast,
      AS400 olocal
  ) throws Exception {
    int verified=-1;

    boolean isLocal=false;
    boolean testAs400=false;
    boolean testDtaq=false;
    AS400 as400=null;
    DataQueue dtaq=null;
    String queue_=null;
    try {
      // A non-blank remoteIp opens a new connection with the given credentials. A null or empty
      // one reuses the caller's local connection, which this method never resets.
      if (remoteIp!=null && remoteIp.length()!=0) {
        as400 =new AS400();
        as400.setSystemName(remoteIp);
        as400.setUserId(user);
        as400.setPassword(password);
        as400.connectService(AS400.DATAQUEUE);
        // testAs400 is set only after connectService returns, so a failed sign-on or host lookup
        // leaves it false and the result is -1.
        testAs400=true;
      } else {
        as400=olocal;
        isLocal=true;
        testAs400=true;
      }

      dtaq=new DataQueue(as400,queue);
      // If exists() returns false, testDtaq stays false and the result is -2. If exists() throws,
      // the catch block runs and the result is also -2.
      if (dtaq.exists()) {
        testDtaq=true;
      }

    // resolve a library-list queue path to the library it was found in
    if (queue.startsWith("/QSYS.LIB/%LIBL%.LIB")) {
      ObjectDescription obj=new ObjectDescription(as400,queue);
      obj.refresh();
      String nam=obj.getName();
      String lib=obj.getLibrary();
      // If the description still reports *LIBL, queue_ stays null and the original %LIBL% path is
      // returned. If refresh throws after exists() has succeeded, the result is 0 with the
      // unresolved path.
      if (!lib.trim().equalsIgnoreCase("*LIBL")) {
        queue_="/QSYS.LIB/"+lib.trim()+".LIB/"+nam.trim()+".DTAQ";
      }
    }

    } catch (Exception ex) {
      // Both callers in this class pass false, so in practice the warning and the rethrow never
      // run and the method always returns a status.
      if (failfast) {
        EventLogger.warn("Endpoint "+remoteIp.trim()+":"+queue+" is unreachable.");
        throw ex;
      }
    } finally {
      if (dtaq!=null) {
        dtaq=null;
      }
      // Only a connection this method opened is reset. The local one belongs to
      // loadDTAQStartpoints, which resets it after all probes are done.
      if (!isLocal && as400!=null) {
        try {
          as400.resetAllServices();
        } catch (Exception e) {
        }
        as400=null;
      }
    }

    // The result depends on the two flags: both true gives 0, connected only gives -2, and
    // anything else gives -1.
    if (testAs400 && testDtaq) {
      verified=0;
    } else if (testAs400) {
      verified=-2;
    } else {
      verified=-1;
    }

    return new VerifiedDTAQEP(verified,(queue_==null)?queue:queue_);

  }

}
