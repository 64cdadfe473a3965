/*
 * Accepts log connections on one address and port and starts one worker thread per connection. The
 * kind of worker is chosen from the listening port, so each instance of the server only ever
 * creates one kind of worker. Every worker gets the same shared SQL log queue and table settings,
 * and the two transform workers also get the event queue and the parser map. When the accept loop
 * ends, the server socket is closed, each worker that was started is shut down, and the parent is
 * told.
 */
package com.braledex.crossroads.iris.apostle.servers.core;

import com.braledex.crossroads.iris.apostle.foundation.ApostleConstants;
import com.braledex.crossroads.iris.foundation.Server;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadChildImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.sockets.Network;
import com.braledex.fenghuang.core.ProprietaryInterface;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Threaded TCP-socket server that hands each log connection to a worker chosen by port.
 */

public class ApostleServerLogger extends ThreadChild implements ThreadParentImpl
{
	private SerializedSQLLogObjectQueueImpl q_sql_logger;
	private EventQueueImpl q_events;
	private boolean isdb2;
	private String dbname;
	private String tableid;
	private ArrayList<FieldDefinition> afds;
	private HashMap<String, ProprietaryInterface> hparsers;
	private int port;
	private ArrayList<ThreadChildImpl> athreads;
	private Server server;
	/**
	 * Counter used to give worker threads their names. It starts at 0, so the first connection
	 * gets 1.
	 */
	private long connseq;
	
	public ApostleServerLogger(ThreadParentImpl ti, String name, String pi, SerializedSQLLogObjectQueueImpl q_sql_logger, EventQueueImpl q_events, boolean isdb2, String dbname, String tableid, ArrayList<FieldDefinition> afds, HashMap<String, ProprietaryInterface> hparsers, String ip, int port) throws Exception
	{
		super(ti, name, pi);
		this.q_sql_logger = q_sql_logger;
		this.q_events = q_events;
		this.isdb2 = isdb2;
		this.dbname = dbname;
		this.tableid = tableid;
		this.afds = afds;
		this.hparsers = hparsers;
		this.port = port;
		// The listening socket is opened and initialised here in the constructor, so a bind
		// failure surfaces as a constructor exception before any thread is started.
		this.server = new Server(ip, port, 200, 58000, name, false, null, null, null);
		server.initialize();
		this.athreads = new ArrayList<ThreadChildImpl>();
	}
	
	public void run()
	{
		try
		{
			// If the priority cannot be set, the error is logged and the server still goes on to
			// accept connections.
			this.setPriority(ApostleConstants.PRIORITY_SOCKET);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		
 		EventLogger.debug(new StringBuilder().append("Thread started: [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(getFullName()).append(".").toString());
		// Wait for connections...
		while (!isEnd)
		{
			try
			{
				Socket client = server.acceptConnection();
				// A null from acceptConnection just loops back, which lets isEnd be checked again.
				if (client != null)
				{
					// When the counter is negative or has reached Long.MAX_VALUE - 1, it restarts
					// at 1. This keeps it from overflowing, for example 1, 2, 3 and so on up to
					// MAX_VALUE - 2, then MAX_VALUE - 1, and then back to 1.
					if ((this.connseq < 0) || (this.connseq == Long.MAX_VALUE - 1))
					{
						this.connseq = 1;
					}
					else
					{
						this.connseq++;
					}
					Network nw = new Network(client, 0, 16, 4, getFullName());
					// The switch uses this server's own listening port, not anything sent by the
					// client, so the branch taken is the same for every connection this instance
					// accepts.
					switch (this.port)
					{
						case ApostleConstants.LOG_SUMMARY_LOCAL_PORT:
							ApostleWorkerLoggerSummary srv_summary = new ApostleWorkerLoggerSummary(this, new StringBuilder().append("ServerSummaryWorker-").append(Long.toString(this.connseq)).toString(), this.getFullName(), nw, q_sql_logger, isdb2, dbname, tableid, afds);
							srv_summary.start();
							// Every worker started is kept in athreads for the shutdown pass.
							// Entries are never removed while the loop runs.
							athreads.add(srv_summary);
						break;
	
						case ApostleConstants.LOG_EVENTS_LOCAL_PORT:
							ApostleWorkerLoggerEvents srv_events = new ApostleWorkerLoggerEvents(this, new StringBuilder().append("ServerEventsWorker-").append(Long.toString(this.connseq)).toString(), this.getFullName(), nw, q_sql_logger, isdb2, dbname, tableid, afds);
							srv_events.start();
							athreads.add(srv_events);
						break;
						
						case ApostleConstants.LOG_COMMS_LOCAL_PORT:
							ApostleWorkerLoggerComms srv_comms = new ApostleWorkerLoggerComms(this, new StringBuilder().append("ServerCommsWorker-").append(Long.toString(this.connseq)).toString(), this.getFullName(), nw, q_sql_logger, isdb2, dbname, tableid, afds);
							srv_comms.start();
							athreads.add(srv_comms);
						break;
						
						case ApostleConstants.LOG_REQUESTS_LOCAL_PORT:
							ApostleWorkerLoggerRequest srv_request = new ApostleWorkerLoggerRequest(this, new StringBuilder().append("ServerRequestWorker-").append(Long.toString(this.connseq)).toString(), this.getFullName(), nw, q_sql_logger, isdb2, dbname, tableid, afds);
							srv_request.start();
							athreads.add(srv_request);
						break;
						
						case ApostleConstants.LOG_RESPONSES_LOCAL_PORT:
							ApostleWorkerLoggerResponse srv_response = new ApostleWorkerLoggerResponse(this, new StringBuilder().append("ServerResponseWorker-").append(Long.toString(this.connseq)).toString(), this.getFullName(), nw, q_sql_logger, isdb2, dbname, tableid, afds);
							srv_response.start();
							athreads.add(srv_response);
						break;
						
						case ApostleConstants.LOG_TRANSFORM_REQUEST_LOCAL_PORT:
							// Only the transform workers also receive q_events and hparsers.
							ApostleWorkerLoggerTransformRequest srv_trf_request = new ApostleWorkerLoggerTransformRequest(this, new StringBuilder().append("ServerTransformRequestWorker-").append(Long.toString(this.connseq)).toString(), this.getFullName(), nw, q_sql_logger, q_events, isdb2, dbname, tableid, afds, hparsers);
							srv_trf_request.start();
							athreads.add(srv_trf_request);
						break;
						
						case ApostleConstants.LOG_TRANSFORM_RESPONSE_LOCAL_PORT:
							ApostleWorkerLoggerTransformResponse srv_trf_response = new ApostleWorkerLoggerTransformResponse(this, new StringBuilder().append("ServerTransformResponseWorker-").append(Long.toString(this.connseq)).toString(), this.getFullName(), nw, q_sql_logger, q_events, isdb2, dbname, tableid, afds, hparsers);
							srv_trf_response.start();
							athreads.add(srv_trf_response);
						break;
						
						// A listening port that is none of the seven log ports gets no worker, and
						// the connection is closed at once.
						default:
							// this is a weird case - who is calling?
							nw.close();
					}
				}
			}
			catch (Exception ex)
			{
				// A failure on a single connection is logged and the loop keeps accepting.
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}
		
		// The socket may already have been closed and set to null by shutdown(); the null check
		// keeps it from being closed twice.
		if (server != null)
		{
			server.close();
			server = null;
		}
		
		// First stop all threads on this server
		for (ThreadChildImpl t : athreads)
		{
			// Each worker gets a shutdown call, including workers that may already have finished.
			t.shutdown();
		}
		
		shutdownParent();
	}
	
	/**
	 * Runs the inherited shutdown, then closes and clears the server socket under this object's
	 * lock.
	 */
	public synchronized void shutdown()
	{
		super.shutdown();
		if (server != null)
		{
			server.close();
			server = null;
		}
	}
	
	// Callbacks =============================================================
	
	public void callbackShutdown(int id)
	{
		// Do nothing
	}

	/**
	 * Both callbackShutdown forms are no-ops, so a worker that finishes triggers nothing in this
	 * server.
	 */
	public void callbackShutdown()
	{
		// Do nothing
	}
}
