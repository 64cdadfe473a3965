package com.braledex.crossroads.iris.loader.services;

import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTPImpl;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPReader;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPWriter;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

import java.util.ArrayList;

/**
 * Class to initialise the HTTP reader and writer servers
 *
 */
public class LoadHTTPReaderWriter {

    /**
     * Loads instances of the {@link com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPReader}, adding a name and registering the server
     *
     * @param ti                   The parent thread
     * @param tn                   The thread name
     * @param q_http_disconnect    The HTTP disconnect queue
     * @param q_http_reader        The HTTP reader queue
     * @param q_parser_request     The HTTP object request queue
     * @param q_bad_request        The bad request queue
     * @param q_comms_log          The communications queue, sends data to outgoing communications
     * @param si                   Reference to the HTTP socket registry
     * @return                     An array of {@link com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPReader} objects
     * @throws Exception           Throws all exceptions that occur
     */
    public static final ArrayList<ServerHTTPReader> loadHTTPReader(ThreadParentImpl ti,String tn,StringQueueImpl q_http_disconnect,StringQueueImpl q_http_reader,HTTPQueueImpl q_parser_request,BadRequestQueueImpl q_bad_request,CommsLogQueueImpl q_comms_log,SocketRegistryHTTPImpl si) throws Exception
     {
         // Builds 30 reader instances. Every one gets the same parent thread, queues and socket
         // registry, so only the name tells them apart.
         ArrayList<ServerHTTPReader> v_servers = new ArrayList<ServerHTTPReader>();
         // This is a fixed count with no configuration. For 30, the names run from "Reader-0" to
         // "Reader-29".
         int nreader = 30;

         for (int ii=0;ii<nreader;ii++)
         {
              // The index is appended in decimal, so names are unique within one call but repeat
              // if the method is called again.
              String name = new StringBuilder("Reader-").append(Integer.toString(ii)).toString();

              // 120*1000 evaluates to 120000 and is passed to every reader unchanged.
              ServerHTTPReader server = new ServerHTTPReader(ti,name,tn,q_http_disconnect,q_http_reader,q_parser_request,q_bad_request,q_comms_log,120*1000,si);
              v_servers.add(server);
         }

        return v_servers;

     }

     /**
     * Loads instances of the {@link com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPWriter}, adding a name and registering the server
     *
     * @param ti                   The parent thread
     * @param tn                   The thread name
     * @param q_http_disconnect    The HTTP disconnect queue
     * @param q_http_writer        The HTTP writer queue
     * @param q_http_reader        The HTTP reader queue
     * @param q_comms_log          The communications queue, sends data to outgoing communications
     * @param si                   Reference to the HTTP socket registry
     * @return                     An array of {@link com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPWriter} objects
     * @throws Exception           Throws all exceptions that occur
     */
     public static final ArrayList<ServerHTTPWriter> loadHTTPWriter(ThreadParentImpl ti,String tn,StringQueueImpl q_http_disconnect,ResponseQueueImpl q_http_writer,StringQueueImpl q_http_reader,CommsLogQueueImpl q_comms_log,SocketRegistryHTTPImpl si) throws Exception
     {
         // Builds writer instances that share the same queues and registry. With a count of 5, the
         // names run from "Writer-0" to "Writer-4".
         ArrayList<ServerHTTPWriter> v_servers = new ArrayList<ServerHTTPWriter>();
         int nwriter = 5;



         for (int ii=0;ii<nwriter;ii++)
         {
              String name = new StringBuilder("Writer-").append(Integer.toString(ii)).toString();
              ServerHTTPWriter server = new ServerHTTPWriter(ti,name,tn,q_http_disconnect,q_http_writer,q_http_reader,q_comms_log,si);
              v_servers.add(server);
         }

        return v_servers;

     }
}
