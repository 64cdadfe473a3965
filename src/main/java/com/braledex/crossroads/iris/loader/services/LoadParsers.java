package com.braledex.crossroads.iris.loader.services;

import com.braledex.crossroads.iris.foundation.registry.EventsQueueRegistryImpl;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutHTTPObjectQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerParserInput;
import com.braledex.crossroads.iris.servers.core.ServerParserOutput;
import com.braledex.crossroads.iris.tables.BlockedTableImpl;
import com.braledex.crossroads.iris.tables.RoutingTableImpl;
import com.braledex.crossroads.iris.tables.WebSQLServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowTableImpl;
import com.braledex.crossroads.iris.threads.ThreadIrisSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to intialise instances of the parser layer for both in-bound and out-bound messages
 *
 */
public class LoadParsers {

    /**
     * Creates instances of the parser layer server that processes in-bound messages
     *
     * @param ti                            THe parent thread
     * @param ts                            Thread reference to the session
     * @param tn                            Thread name
     * @param isAdminInstance               True if the instance being loaded is an admin instance
     * @param q_parser_request              Queue for all in-bound HTTP requests
     * @param q_parser_response             Queue for all out-bound HTTP responses
     * @param q_files                       Queue for all requests for a) security redirects, and b) static files
     * @param q_proxy                       Queue for requests to a proxy for cachable content
     * @param q_events                      Queue for all requests for a response to the client when an Event occurs
     * @param hmap_q_sql                    Hashmap of queues for all requests for Immediate SQL
     * @param hmap_q_ws_request             Hashmap of queues for all in-bound web service requests
     * @param hmap_q_ws_workflow            Hashmap of queues for all out-bnound web service requests
     * @param q_route_not_found             Queue for all requests where no mapping was found in the routing table
     * @param q_error_images                Queue for all requests where an image should be returned (usually for Captchas)
     * @param q_bad_request                 Queue for all fields where a bad HTTP request was made
     * @param q_unavailable                 Queue for all requests where no suitable server was found for handing and/or processing the request
     * @param q_status                      Queue for all requests for server status
     * @param q_blocking                    Queue for all requests to block and IP address
     * @param q_timer                       Queue for all requests to lengthen or shorted timeouts
     * @param q_comms_log                   Queue for all out-bound messages to the communications layer
     * @param ri                            Reference to a table containing information on the routing and status of external servers
     * @param wc                            Reference to a table containing information on available out-bound workflows
     * @param wi                            Reference to a table containing information on available in-bound web services
     * @param si                            Reference to a table containing information on available immediate SQL requests
     * @param bi                            Reference to a table containing information on IP addresses that should be blcoked
     * @return                              An array of instances of {@link com.braledex.crossroads.iris.servers.core.ServerParserInput} servers
     * @throws Exception                    Throws all exceptions that occur
     */
    public static final ArrayList<ServerParserInput> loadInputParser(ThreadParentImpl ti,ThreadIrisSessionImpl ts,String tn,boolean isAdminInstance,HTTPQueueImpl q_parser_request,ResponseQueueImpl q_parser_response,ParseableQueueImpl q_files,ParseableQueueImpl q_proxy,EventQueueImpl q_events,HashMap<String,ParseableQueueImpl> hmap_q_sql,HashMap<String,ParseableQueueImpl> hmap_q_ws_request,HashMap<String,WorkflowQueueImpl> hmap_q_ws_workflow,HTTPQueueImpl q_route_not_found,HTTPQueueImpl q_error_images,BadRequestQueueImpl q_bad_request,HTTPQueueImpl q_unavailable,HTTPQueueImpl q_status,HTTPQueueImpl q_blocking,TimeoutHTTPObjectQueueImpl q_timer,CommsLogQueueImpl q_comms_log,RoutingTableImpl ri,WebWorkflowTableImpl wc,WebServiceTableImpl wi,WebSQLServiceTableImpl si,BlockedTableImpl bi) throws Exception
     {
         // Builds the in-bound parser. It receives every routing queue, queue map and table by
         // position, so adding a destination means changing this signature and the
         // ServerParserInput constructor in the same order.
         ArrayList<ServerParserInput> v_servers = new ArrayList<ServerParserInput>();
         // Only one parser is created. Raising this count adds instances named "ParserIn-1" and
         // upward, all sharing the same queues, maps and tables.
         int nparser = 1;

         for (int ii=0;ii<nparser;ii++)
         {
              // Numbering restarts at 0 on every call to this method.
              String name = new StringBuilder("ParserIn-").append(Integer.toString(ii)).toString();
              ServerParserInput server = new ServerParserInput(ti,ts,name,tn,isAdminInstance,q_parser_request,q_parser_response,q_files,q_proxy,q_events,hmap_q_sql,hmap_q_ws_request,hmap_q_ws_workflow,q_route_not_found,q_error_images,q_bad_request,q_unavailable,q_status,q_blocking,q_timer,q_comms_log,ri,wc,wi,si,bi);
              v_servers.add(server);
         }

        return v_servers;

     }

    /**
     * Creates instances of the parser layer server that processes out-bound messages
     *
     * @param ti                          Parent thread
     * @param tn                          Thread name
     * @param isMandatoryCookie           If a cookie is mandatory
     * @param q_parser_response           Queue for all out-bound HTTP responses
     * @param q_http_writer               Queue for all out-bound HTTP responses
     * @param hmap_q_ws_workflow          Hashmap for q_ws_workflow q_ws_workflow Queue for all out-bound web service requests
     * @param q_reversal                  Queue for workflow reversals
     * @param q_timer                     Increase or decrease the timeout period
     * @param q_comms_log                 Communications log
     * @param q_summary                   Log msg to the summary table
     * @param hmap_q_startpoint_response  Hashmap of the start point response queues
     * @param eq                          Instance of the events queue
     * @return                            An array of instances of {@link com.braledex.crossroads.iris.servers.core.ServerParserOutput} servers
     * @throws Exception                  Throws all exceptions that occur
     */
    public static final ArrayList<ServerParserOutput> loadOutputParser(ThreadParentImpl ti,String tn,boolean isMandatoryCookie,ResponseQueueImpl q_parser_response,ResponseQueueImpl q_http_writer,HashMap<String,WorkflowQueueImpl> hmap_q_ws_workflow,WorkflowReversalQueueImpl q_reversal,TimeoutHTTPObjectQueueImpl q_timer,CommsLogQueueImpl q_comms_log,StringQueueImpl q_summary,HashMap<String, ResponseQueueImpl> hmap_q_startpoint_response,EventsQueueRegistryImpl eq) throws Exception
     {
         // The queues, maps and events registry are passed straight to ServerParserOutput. This
         // method reads none of them itself.
         ArrayList<ServerParserOutput> v_servers = new ArrayList<ServerParserOutput>();
         int nparser = 1;

         for (int ii=0;ii<nparser;ii++)
         {
              String name = new StringBuilder("ParserOut-").append(Integer.toString(ii)).toString();
              ServerParserOutput server = new ServerParserOutput(ti,name,tn,isMandatoryCookie,q_parser_response,q_http_writer,hmap_q_ws_workflow,q_reversal,q_timer,q_comms_log,q_summary,hmap_q_startpoint_response,eq);
              v_servers.add(server);
         }

        return v_servers;
     }

    /**
     * Creates instances of the parser layer server that processes non-transaction based out-bound messages
     *
     * @param ti                          Parent thread
     * @param tn                          Thread name
     * @param isMandatoryCookie           If a cookie is mandatory
     * @param q_parser_response           Queue for all out-bound HTTP responses
     * @param q_http_writer               Queue for all out-bound HTTP responses
     * @param hmap_q_ws_workflow          Hashmap for q_ws_workflow q_ws_workflow Queue for all out-bound web service requests
     * @param q_reversal                  Queue for workflow reversals
     * @param q_timer                     Increase or decrease the timeout period
     * @param q_comms_log                 Communications log
     * @param q_summary                   Log msg to the summary table
     * @param hmap_q_startpoint_response  Hashmap of the start point response queues
     * @param eq                          Instance of the events queue
     * @return                            An array of instances of {@link com.braledex.crossroads.iris.servers.core.ServerParserOutput} servers
     * @throws Exception                  Throws all exceptions that occur
     */
    public static final ArrayList<ServerParserOutput> loadOutputParserNonTransaction(ThreadParentImpl ti,String tn,boolean isMandatoryCookie,ResponseQueueImpl q_parser_response,ResponseQueueImpl q_http_writer,HashMap<String,WorkflowQueueImpl> hmap_q_ws_workflow,WorkflowReversalQueueImpl q_reversal,TimeoutHTTPObjectQueueImpl q_timer,CommsLogQueueImpl q_comms_log,StringQueueImpl q_summary,HashMap<String, ResponseQueueImpl> hmap_q_startpoint_response,EventsQueueRegistryImpl eq) throws Exception
     {
         // Builds instances argument for argument as loadOutputParser does. The two results differ
         // only in the objects the caller supplies.
         ArrayList<ServerParserOutput> v_servers = new ArrayList<ServerParserOutput>();
         int nparser = 1;

         for (int ii=0;ii<nparser;ii++)
         {
              String name = new StringBuilder("ParserOut-").append(Integer.toString(ii)).toString();
              ServerParserOutput server = new ServerParserOutput(ti,name,tn,isMandatoryCookie,q_parser_response,q_http_writer,hmap_q_ws_workflow,q_reversal,q_timer,q_comms_log,q_summary,hmap_q_startpoint_response,eq);
              v_servers.add(server);
         }

        return v_servers;
     }

}
