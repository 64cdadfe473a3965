/*
 * Runs as a worker thread that takes parsed HTTP requests for SQL-backed web services from a
 * queue, runs the service's SQL statements over one JDBC connection it owns, and posts the built
 * HTTP response to a response queue. run dequeues each request and hands it to processWebService,
 * which chooses a description page, a plain greeting, the REST path or the SOAP path. Both data
 * paths go through executeSQL, which runs the service's statements in order and may fire follow-up
 * actions such as text messages. REST results larger than 1 MiB skip the normal response body:
 * getResponseChunked writes them straight to the client socket with chunked encoding,
 * gzip-compressed if the client accepts it. The conn field is shared by the methods on this
 * thread: it is opened at start, kept alive while idle, and dropped after an SQL error so that the
 * next request reopens it.
 */
package com.braledex.crossroads.iris.servers.core;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.BadRequestObject;
import com.braledex.crossroads.iris.foundation.ClientDescriptorHTTP;
import com.braledex.crossroads.iris.foundation.HTTPResponse;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.ResponseWrapper;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTPImpl;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.ResponseLogger;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.tables.JDBCConnectionTableImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebSQLConnectionObject;
import com.braledex.crossroads.iris.tables.WebSQLConnectionTableImpl;
import com.braledex.crossroads.iris.tables.WebSQLServiceObject;
import com.braledex.crossroads.iris.tables.WebSQLServiceStatementObject;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.SQLString;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.SQLResultWrapper;
import com.braledex.fenghuang.proprietary.SLSQLParser;
import com.braledex.fenghuang.sms.textmagic.SendSMSTextMagic;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Worker thread whose loop in run keeps going until the inherited isEnd flag is set, then shuts
 * down through shutdownParent.
 */
public class ServerSQLExecutor extends ThreadChild {

	//	parameters
	private String						enginename;
	/**
	 * Used only when generating the WSDL description through SQLHelper.
	 */
	private String						exthost;
	/**
	 * Receives the raw HTTP message when the route's engine list does not contain this thread's
	 * enginename.
	 */
	private HTTPQueueImpl				q_route_not_found;
	/**
	 * Input queue; each ParseableObject carries the HTTP message and the WebSQLServiceObject
	 * describing its statements.
	 */
	private ParseableQueueImpl			q_sql;
	/**
	 * Receives the ResponseObject built by processWebService, including the dummy object returned
	 * after a chunked write.
	 */
	private ResponseQueueImpl			q_parser_response;
	/**
	 * Receives a BadRequestObject for any exception thrown while handling a dequeued request.
	 */
	private BadRequestQueueImpl			q_bad_request;
	/**
	 * Handed to the request and response helpers, and sent a SHUTDOWN object when this thread
	 * ends.
	 */
	private TransformLogQueueImpl		q_transform_logger;
	/**
	 * Compared case-insensitively with "REST" and "SOAP" to choose the dispatch path in
	 * processWebService.
	 */
	private String						type;
	/**
	 * Default output format, used when the request's __prefer value is missing or not one of the
	 * accepted formats.
	 */
	private String						prefer;
	/**
	 * Looked up by enginename to find the connection definition for this thread.
	 */
	private WebSQLConnectionTableImpl	wci;
	/**
	 * Opens JDBC connections; its isDB2 result decides whether idle upkeep pings the connection or
	 * reopens it.
	 */
	private JDBCConnectionTableImpl		jdbci;
	/**
	 * Maps a format or extension such as "xml" or the prefer value to the MIME text used in
	 * responses.
	 */
	private MIMETableImpl				mi;
	/**
	 * Socket registry from which getResponseChunked takes the client socket so it can write to it
	 * directly.
	 */
	private SocketRegistryHTTPImpl		si;
	private ArrayList<AdditionalDataObject>	aadds;
	/**
	 * Passed through to the response helpers together with gzip.
	 */
	private int							gzipsize;
	private boolean						gzip;
	private boolean						showstacktrace;

	//	local variables
	private SLSQLParser					sqlparser;
	/**
	 * Null means there is no open connection; executeSQL reopens it when it finds null, and an SQL
	 * error sets it back to null through destroyConnection.
	 */
	private Connection					conn;
	/**
	 * Counts consecutive empty 2-minute waits on q_sql; any dequeued request resets it to 0.
	 */
	private int							idleCount;

	public ServerSQLExecutor( ThreadParentImpl ti, String name, String pi, String enginename, String exthost, HTTPQueueImpl q_route_not_found,
							ParseableQueueImpl q_sql, ResponseQueueImpl q_parser_response, BadRequestQueueImpl q_bad_request, TransformLogQueueImpl q_transform_logger,
							String phoenixpath, String type, String prefer, WebSQLConnectionTableImpl wci, JDBCConnectionTableImpl jdbci, MIMETableImpl mi,
							SocketRegistryHTTPImpl si, ArrayList<AdditionalDataObject> aadds, int gzipsize, boolean gzip, boolean showstacktrace )
																																throws Exception {

		super( ti, name, pi );

		this.idleCount = 0;

		this.enginename = enginename;
		this.exthost = exthost;
		this.q_route_not_found = q_route_not_found;
		this.q_sql = q_sql;
		this.q_parser_response = q_parser_response;
		this.q_bad_request = q_bad_request;
		this.q_transform_logger = q_transform_logger;
		this.type = type;
		this.prefer = prefer;
		this.wci = wci;
		this.jdbci = jdbci;
		this.mi = mi;
		this.si = si;
		this.aadds = aadds;
		this.gzipsize = gzipsize;
		this.gzip = gzip;
		this.showstacktrace = showstacktrace;

		// A single parser per thread, shared by WSDL generation, metadata loading, statement
		// results and response building.
		this.sqlparser = new SLSQLParser( phoenixpath );

	}

	@Override
	public void run() {

		try {
			// Raises this thread to 3 above normal priority; a failure is only logged and the
			// thread carries on.
			this.setPriority( Thread.NORM_PRIORITY + 3 );
		} catch ( Exception ex ) {
			//	log error
			ErrorLogger.log( ex.getMessage(), ex, null );
		}

		EventLogger.debug( new StringBuilder().append( "Thread started: [" ).append( Long.toString( Thread.currentThread().getId() ) ).append( "] " ).append( this.getFullName() )
						.append( "." ).toString() );

		// A failed first connect is only logged; conn then stays null, and executeSQL tries again
		// on the first request.
		try {
			//	open the database connection
			getDatabaseConnection();
		} catch ( Exception ex ) {
			//	log error message
			ErrorLogger.log( ex.getMessage(), ex, null );
		}

		while ( this.isEnd == false ) {

			//	dequeue object
			ParseableObject po = null;

			try {

				// Waits up to 120000 ms (2 minutes); a null result means the wait timed out, not
				// that the queue was closed.
				po = q_sql.dequeue( 120000 );

				if ( po != null ) {

					idleCount = 0;

					// The route's engine list must contain this thread's enginename; otherwise the
					// message is handed to the route-not-found queue and the loop moves to the
					// next request.
					WebSQLServiceObject wo = po.getWebSQLServiceObject();
					HTTPMessage ohttp = po.getHttpMessage();

					//	check that this engine is allowed for the route
					if ( wo.getEngines().contains( this.enginename ) == false ) {

						//	route not found queue
						q_route_not_found.enqueue( ohttp );
						//	log error
						ErrorLogger.log( new StringBuilder().append( "Route not allowed on " ).append( ohttp.getURI() ).toString(), null, ohttp.getReferenceAndCount() );
						continue;

					} else {
						//	process the web service
						processWebService( ohttp, po, wo );
					}

				} else {
					//	idle timeout reached
					idleCount++;

					//	every 4 minutes
					if ( idleCount >= 2 ) {
						// Two timeouts in a row, about 4 minutes idle, trigger connection upkeep:
						// connections for which isDB2 is true get a trivial query on the same
						// connection, and others are closed and reopened.
						idleCount = 0;

						if ( jdbci.isDB2() ) {
							//	run dummy query with same connection
							sendDummyQuery();
						} else {
							//	reopen the connection
							getDatabaseConnection();
						}

					}
				}

			} catch ( Exception ex ) {

				//	notify if bad request
				if ( po != null ) {
					// Any failure for a dequeued request, including "Method not supported" from
					// processWebService, is reported through the bad-request queue; an error while
					// enqueuing is swallowed so that the logging below still runs.
					try {
						q_bad_request.enqueue( new BadRequestObject( po.getHttpMessage(), ex ) );
					} catch ( Exception ex2 ) {
						//	ignore errors here
					}
				}

				//	log error
				String ref = null;
				// The log reference comes from the request's HTTP message when there is one;
				// idle-upkeep failures have no request and are logged with a null reference.
				if ( po != null ) {
					HTTPMessage ohttp = po.getHttpMessage();

					if ( ohttp != null ) {
						ref = ohttp.getReferenceAndCount();
					}
				}

				ErrorLogger.log( ex.getMessage(), ex, ref );

			}
		}

		// Once isEnd is set, the transform logger thread is sent a TransformLogObject whose second
		// argument is "SHUTDOWN", and then shutdownParent ends this thread's part.
		try {

			//	send stop to transform logger thread
			q_transform_logger.enqueue( new TransformLogObject( "", "SHUTDOWN", null, null, null, null, false, false, null, null, null, null, null, null, null, null,
									null, null, null, null, null, null, null, -1, -1, null, null, null, null ) );

		} catch ( Exception ex ) {
			//	ignore errors here, this is to try to shutdown logger thread
		}

		//	shutdown thread on end
		shutdownParent();

	}

	/**
	 * Uses the value of getNoKeyParameter first: "wsdl" gives the WSDL for SOAP services, "wadl"
	 * and "test" give generated documents for REST, "mmap" goes to getMessageMap, and the other
	 * combinations get the plain greeting from getOkay. Without one of these values, REST requests
	 * are always processed, SOAP requests only when the method is POST, and other SOAP methods get
	 * getOkay. A path that leaves ro null throws "Method not supported", which run turns into a
	 * bad request.
	 */
	private final void processWebService( HTTPMessage ohttp, ParseableObject po, WebSQLServiceObject wo ) throws Exception {

		ResponseObject ro = null;

		String wsdl = po.getHttpMessage().getNoKeyParameter();

		//	check if this may be a wsdl or mmap generation
		if ( wsdl != null && wsdl.equalsIgnoreCase( "wsdl" ) ) {

			//	checking for SOAP or REST
			if ( type.equalsIgnoreCase( "SOAP" ) ) {
				//	return wsdl
				ro = getWSDL( po, wo, ohttp );
			} else {
				ro = getOkay( wo, ohttp );
			}

		} else if ( wsdl != null && wsdl.equalsIgnoreCase( "wadl" ) ) {

			//	checking for SOAP or REST
			if ( type.equalsIgnoreCase( "REST" ) ) {
				//	return wsdl
				ro = getWADL( po, wo, ohttp );
			} else if ( type.equalsIgnoreCase( "SOAP" ) ) {
				ro = getOkay( wo, ohttp );
			} else {
				ro = getOkay( wo, ohttp );
			}

		} else if ( wsdl != null && wsdl.equalsIgnoreCase( "test" ) ) {

			//	checking for SOAP or REST
			if ( type.equalsIgnoreCase( "REST" ) ) {
				//	return wsdl
				ro = getForm( po, wo, ohttp );
			} else if ( type.equalsIgnoreCase( "SOAP" ) ) {
				ro = getOkay( wo, ohttp );
			} else {
				ro = getOkay( wo, ohttp );
			}

		} else if ( wsdl != null && wsdl.equalsIgnoreCase( "mmap" ) ) {

			//	return the message map
			ro = getMessageMap( wo, ohttp );

		} else if ( type.equalsIgnoreCase( "REST" ) ) {

			//	process REST
			ro = processREST( po, wo, ohttp );

		} else if ( type.equalsIgnoreCase( "SOAP" ) && ohttp.getMethod().equalsIgnoreCase( "POST" ) ) {

			//	process SOAP
			ro = processSOAP( po, wo, ohttp );

		} else if ( type.equalsIgnoreCase( "SOAP" ) ) {
			//	look for wsdl from client, return only 200
			ro = getOkay( wo, ohttp );

		}

		// Responses reach the client only through q_parser_response; this thread never writes to
		// the socket except on the chunked path.
		if ( ro != null ) {
			//	send response to parse service queue
			q_parser_response.enqueue( ro );
		} else {
			throw new Exception( "Method not supported" );
		}

	}

	/**
	 * Builds the description document from the service's statements, using exthost and the gzip
	 * settings.
	 */
	private final ResponseObject getWSDL( ParseableObject po, WebSQLServiceObject wo, HTTPMessage ohttp ) throws Exception {

		return SQLHelper.getSQLWSDL( exthost, sqlparser, wo, ohttp, gzip, gzipsize );
	}

	private final ResponseObject getWADL( ParseableObject po, WebSQLServiceObject wo, HTTPMessage ohttp ) throws Exception {

		return SQLHelper.getSQLWSDL( exthost, sqlparser, wo, ohttp, gzip, gzipsize );
	}

	private final ResponseObject getForm( ParseableObject po, WebSQLServiceObject wo, HTTPMessage ohttp ) throws Exception {

		return SQLHelper.getSQLWSDL( exthost, sqlparser, wo, ohttp, gzip, gzipsize );
	}

	private final ResponseObject getMessageMap( WebSQLServiceObject wo, HTTPMessage ohttp ) throws Exception {

		return null;
	}

	/**
	 * Runs the service's statements in list order on conn, substituting request values from hmap,
	 * and returns one SQLResultWrapper per statement that ran. An "end" action stops the remaining
	 * statements. Any exception stops the loop, adds a wrapper holding the last statement and the
	 * error message, and closes the connection so that the next call reconnects.
	 */
	private final ArrayList<SQLResultWrapper> executeSQL( WebSQLServiceObject wo, HashMap<String, String> hmap, String ref, int limit ) throws Exception {

		ArrayList<SQLResultWrapper> asqlrw = new ArrayList<>();

		//	check for connection if null get one
		if ( conn == null ) {
			//	make an sql connection
			getDatabaseConnection();
		}

		ArrayList<FieldDefinition> afds = null;

		//	load metadata from the data structures
		try {

			// Field definitions come from the message map when it can be loaded; a failure is
			// swallowed and leaves afds null, which makes each statement derive definitions from
			// the database instead.
			afds = SQLHelper.getInputFieldDefinitions( sqlparser, wo );

		} catch ( Exception ex ) {
			//	metadata file can't be loaded
		}

		//	check if we have loaded metadata from the datastructures
		//		if not then try to load metadata from database connection

		String laststmt = null;

		// True while afds was built from database metadata for the current statement, so that it
		// is dropped after that statement.
		boolean generated = false;
		boolean error = false;

		//	do the sql statements
		PreparedStatement ps = null;
		ResultSet rs = null;
		int rc = -1;
		boolean isSuccess = false;
		// Local flag, separate from the thread's inherited isEnd; set when an "end" action runs,
		// and ends the statement loop.
		boolean isEnd = false;
		try {

			//	loop through statements
			ArrayList<WebSQLServiceStatementObject> astos = wo.getStatements();

			WebSQLServiceStatementObject sto = null;
			String type = null;
			String statement = null;

			for ( int i = 0; i < astos.size(); i++ ) {

				sto = astos.get( i );
				type = sto.getType();
				statement = sto.getStatement();

				// Statement type code for SQLString: "Query" is 1, "Insert" is 2, and any other
				// type is -1.
				int type_ = -1;

				if ( type.equalsIgnoreCase( "Query" ) ) {
					type_ = 1;
				} else if ( type.equalsIgnoreCase( "Insert" ) ) {
					type_ = 2;
				}

				SQLString sql = new SQLString( statement, type_ );

				// Without message-map definitions, column metadata is read for the table name that
				// SQLString finds in the statement; errors here are ignored and fall through to an
				// empty definition list.
				if ( afds == null ) {
					//	load the metadata from the database connection
					ResultSet mdrs = null;
					try {

						String tablename = sql.getPossibleTableName();

						//	validate the tablename
						if ( tablename != null && tablename.length() > 0 ) {

							//	get the metadata from the database connection for this statement table name
							mdrs = conn.getMetaData().getColumns( null, null, tablename, null );
							afds = sqlparser.loadMetadata( wo.getMessageMapName(), mdrs );

							if ( afds != null ) {
								generated = true;
							}

						}

					} catch ( Exception ex ) {

						//	error generating the metadata from database connection

					} finally {
						if ( mdrs != null ) {
							try {
								mdrs.close();
							} catch ( Exception ex ) {
							}
							mdrs = null;
						}
					}
				}

				// Makes sure replaceVariables always gets a list, even when no definitions could
				// be found.
				if ( afds == null ) {
					afds = new ArrayList<>();
				}

				//	substitute the request values into the statement
				String stmt = sql.replaceVariables( afds, hmap );

				//	do the insertion of the limit query parameter if query
				if ( type.equalsIgnoreCase( "Query" ) && limit > 0 ) {

					// The limit is appended only when the database product name contains "DB2";
					// for example a limit of 50 turns the statement into "... fetch first 50 rows
					// only", and other databases run the statement without a limit.
					String dbproduct = conn.getMetaData().getDatabaseProductName();
					if ( dbproduct.indexOf( "DB2" ) >= 0 ) {
						stmt = new StringBuilder().append( stmt ).append( " fetch first " + Integer.toString( limit ) + " rows only" ).toString();
					}
				}

				//	make a copy of statment for last statment tracking
				laststmt = new String( stmt );

				// If preparing fails with a message starting "The connection does not exist", the
				// connection is reopened and ps stays null so that the type branches below prepare
				// the statement again on the new connection; any other error is rethrown into the
				// outer catch.
				try {
					//	make sure we null out the current before making new
					ps = null;
					//	set the statement
					ps = conn.prepareStatement( stmt );
				} catch ( Exception ex ) {
					String msg = ex.getMessage();

					if ( msg.startsWith( "The connection does not exist" ) ) {
						//	this may be a server time out
						getDatabaseConnection();
					} else {
						throw ex;
					}
				}

				if ( type.equalsIgnoreCase( "Query" ) ) {
					//	query preference
					//	get response

					if ( ps == null ) {
						// Prepares again only after the reconnect above left ps null.
						ps = conn.prepareStatement( stmt );
					}

					rs = ps.executeQuery();

				} else if ( type.equalsIgnoreCase( "Insert" ) || type.equalsIgnoreCase( "Update" ) || type.equalsIgnoreCase( "Delete" ) ) {

					if ( ps == null ) {
						ps = conn.prepareStatement( stmt );
					}

					// Holds the update count used for the success check and the update response.
					rc = ps.executeUpdate();
				}

				//	success when the result set has rows or the update count is positive

				isSuccess = false;

				// A statement succeeds when its result set has rows or its update count is above
				// 0; for example an UPDATE that matches no rows returns 0 and runs the reject
				// actions.
				isEnd = false;

				// Query results are turned into a wrapper by the parser using the message map
				// name, and the result set is closed right away.
				if ( rs != null ) {

					//	get the response from resultset
					SQLResultWrapper sqlrs = sqlparser.getResponse( type, rs, wo.getMessageMapName() );

					//	place the resultset in wrapper
					asqlrw.add( sqlrs );

					//	check if empty or no result if an insert
					isSuccess = sqlrs.isContainRows();

					//	close the result set
					try {
						rs.close();
					} catch ( Exception ex ) {
						//	ignore error here
					}
					// Cleared so that the next statement's rs test reflects only that statement.
					rs = null;

				} else {

					//	get the response from update counts
					asqlrw.add( sqlparser.getResponse( type, rc, wo.getMessageMapName() ) );

					if ( rc > 0 ) {
						isSuccess = true;
					}

				}

				//	clean up
				if ( generated == true ) {
					// Derived definitions belong to one statement's table, so they are dropped and
					// the next statement reads its own table's metadata.
					afds.clear();
					afds = null;
					generated = false;
				}

				if ( ps != null ) {
					try {
						ps.close();
					} catch ( Exception ex ) {
						//	ignore error here
					}
					ps = null;
				}

				//	do action on success or reject
				if ( isSuccess ) {
					//	process action with on successes
					for ( String action : sto.getActionSuccess() ) {
						// Actions run in list order; "end" (trimmed, case-insensitive) stops the
						// remaining actions and, through isEnd, the remaining statements, while an
						// exception from one action is logged and the next action still runs.
						if ( action.trim().equalsIgnoreCase( "end" ) ) {
							isEnd = true;
							break;
						} else {
							try {
								processAction( afds, hmap, action );
							} catch ( Exception ex ) {
								//	log error and continue
								ErrorLogger.log( ex.getMessage(), ex, ref );
							}
						}
					}
				} else {
					//	process action with on rejects
					for ( String action : sto.getActionReject() ) {
						if ( action.trim().equalsIgnoreCase( "end" ) ) {
							isEnd = true;
							break;
						} else {
							try {
								processAction( afds, hmap, action );
							} catch ( Exception ex ) {
								//	log error and continue
								ErrorLogger.log( ex.getMessage(), ex, ref );
							}
						}
					}
				}

				// Leaves the statement loop after an "end" action in either the success list or
				// the reject list.
				if ( isEnd ) {
					break;
				}

			}

		} catch ( Exception ex ) {

			// The logged message has the last prepared statement appended after a CRLF, so the SQL
			// that failed appears in the error log.
			String errmsg = ex.getMessage();

			if ( laststmt != null ) {
				errmsg = new StringBuilder().append( errmsg ).append( "\r\n" ).append( laststmt ).toString();
			}

			ErrorLogger.log( errmsg, ex, ref );

			error = true;
			// The error wrapper is appended after any earlier results, so callers always get at
			// least one entry when an exception occurs.
			asqlrw.add( new SQLResultWrapper( laststmt, ex.getMessage() ) );

		} finally {

			//	clean up
			if ( rs != null ) {
				try {
					rs.close();
				} catch ( Exception ex ) {
					//	ignore error here
				}
				rs = null;
			}
			if ( ps != null ) {
				try {
					ps.close();
				} catch ( Exception ex ) {
					//	ignore error here
				}
				ps = null;
			}

			// After an error the connection is closed and conn set to null; the next executeSQL
			// call sees null and opens a new one.
			if ( error ) {
				//	close opened connection
				destroyConnection();
			}

		}

		return asqlrw;
	}

	/**
	 * Takes the text after the first "?" as properties; for example "sendSMS?phone=A|B;message=Hi"
	 * gives "phone=A|B;message=Hi". When there is no "?" or it is the first character, the whole
	 * action is used.
	 */
	private final void processAction( ArrayList<FieldDefinition> afds, HashMap<String, String> hmap, String action ) throws Exception {

		String props = null;
		int n = action.indexOf( "?" );

		if ( n > 0 ) {
			props = action.substring( n + 1 );
		} else {
			props = action;
		}

		// Only actions starting with "sendSMS" (case-sensitive) do anything; any other action is
		// ignored without error.
		if ( action.startsWith( "sendSMS" ) ) {

			//	do action on text message
			sendTextMessage( afds, hmap, props );

		}

	}

	/**
	 * Splits the properties on ";" and each pair on "="; keys are matched case-insensitively, a
	 * later duplicate key overrides an earlier one, and a pair without "=" yields a null value.
	 */
	private final void sendTextMessage( ArrayList<FieldDefinition> afds, HashMap<String, String> hmap, String action ) throws Exception {

		String phone = "";
		String message = "";

		String[] aprops = StringTools.tokenize( action, ";" );

		for ( String prop : aprops ) {

			String[] p = StringTools.tokenize( prop, "=" );

			String k = p[0];
			String v = p.length > 1 ? p[1] : null;

			if ( k.equalsIgnoreCase( "phone" ) ) {
				phone = v;
			} else if ( k.equalsIgnoreCase( "message" ) ) {
				message = v;
			}

		}

		//	parse any variables in the message
		SQLString sqlString = new SQLString( message, 0 );
		// Request and field variables are substituted into the message text with statement type 0,
		// in the same way as in SQL statements.
		message = sqlString.replaceVariables( afds, hmap );

		// The phone value is split on "|", so one action can text several numbers; "A|B" sends the
		// message to A and to B.
		SendSMSTextMagic.sendTextMessage( StringTools.tokenize( phone, "|" ), message );

	}

	/**
	 * Builds a plain-text greeting naming the service, and the message map name when it is set.
	 */
	private final ResponseObject getOkay( WebSQLServiceObject wo, HTTPMessage ohttp ) throws Exception {

		byte[] bdata = null;

		if ( wo.getMessageMapName() != null && wo.getMessageMapName().length() > 0 ) {
			bdata = StringTools.toByteArray( new StringBuilder().append( "Hello, this is " ).append( wo.getName() ).append( " web service for transaction code " )
							.append( wo.getMessageMapName() ).append( "." ).toString() );

		} else {
			bdata = StringTools.toByteArray( new StringBuilder().append( "Hello, this is " ).append( wo.getName() ).append( " web service." ).toString() );
		}

		ArrayList<String> ahead = new ArrayList<String>( 20 );
		ahead.add( "HTTP/1.1 200 OK\r\n" );
		ahead.add( "Server: scc\r\n" );
		ahead.add( "Content-Type: text/plain\r\n" );
		ahead.add( "Cache-Control: max-age=3600, must revalidate\r\n" );
		// Content-Length is the byte length of the encoded body, so multi-byte characters are
		// counted correctly.
		ahead.add( new StringBuilder().append( "Content-Length: " ).append( Integer.toString( bdata.length ) ).append( "\r\n" ).toString() );

		boolean isKeepAlive = ohttp.isKeepAlive();

		// Keeps the client's keep-alive choice in the Connection header.
		if ( isKeepAlive == false ) {
			ahead.add( "Connection: close\r\n" );
		} else {
			ahead.add( "Connection: keep-alive\r\n" );
		}

		//	If method is HEAD then no body
		String method = ohttp.getMethod();

		boolean head = false;
		// For HEAD requests the flag is passed on to the helper, which builds the response without
		// a body.
		if ( method != null && method.equalsIgnoreCase( "HEAD" ) ) {
			head = true;
		}

		//    get the response object without log data
		return ResponseHelper.getResponseObjectNoLogData( ohttp, ahead, gzipsize, head, isKeepAlive, head, bdata );

	}

	/**
	 * Turns the REST request into data and system values, runs the statements, turns each result
	 * into a response in the chosen format, and merges several results into one body. The
	 * timestamps taken before and after executeSQL are passed to every response builder.
	 */
	private final ResponseObject processREST( ParseableObject po, WebSQLServiceObject wo, HTTPMessage ohttp ) throws Exception {

		long start = System.currentTimeMillis();

		RequestWrapper rw = SQLHelper.processRESTSQL( enginename, type, po, wo, aadds, q_transform_logger, ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getForwardedFor(),
								ohttp.getURI(), ohttp.getReference(), ohttp.getCounter(), ohttp.getNode(), ohttp.getRequestedWith(), ohttp.getMaxAllowedPerRequest(), ohttp
												.getCorrelationId(), ohttp.getMessageId(), ohttp.getMessageSequence() );

		//	execute sql
		boolean isLimit = false;
		int limit = 0;
		// __limit must parse as an int; a value that does not parse is ignored, and the limit
		// passed is 0, which executeSQL treats as no limit.
		String limit_ = rw.getSystemValues().get( "__limit" );

		if ( limit_ != null ) {
			try {
				limit = Integer.parseInt( limit_ );
				isLimit = true;
			} catch ( Exception ex ) {
			}
		}

		//	do the sql
		ArrayList<SQLResultWrapper> asqls = null;
		asqls = executeSQL( wo, rw.getDataValues(), ohttp.getReferenceAndCount(), isLimit ? limit : 0 );

		long end = System.currentTimeMillis();

		//	check prefer for XML JSON TXT
		String prefer_ = rw.getSystemValues().get( "__prefer" );

		// Accepted __prefer values are XML, JSON, TXT, RecordSet, DataSet and HashMap, in any
		// case; anything else falls back to the configured prefer.
		if ( prefer_ == null || !(prefer_.equalsIgnoreCase( "XML" ) || prefer_.equalsIgnoreCase( "JSON" ) || prefer_.equalsIgnoreCase( "TXT" )
						|| prefer_.equalsIgnoreCase( "RecordSet" ) || prefer_.equalsIgnoreCase( "DataSet" ) || prefer_.equalsIgnoreCase( "HashMap" )) ) {

			//	if not acceptable prefer then get default
			prefer_ = prefer;
		}

		//	do the response
		ResponseWrapper resp = null;

		ArrayList<ResponseWrapper> aresp_ = new ArrayList<ResponseWrapper>();

		// Results are converted in statement order, so the merged body keeps the statement order.
		for ( SQLResultWrapper sql : asqls ) {

			//	process following statements
			aresp_.add( SQLHelper.processRESTSQLResponse( enginename, type, ohttp, wo, sqlparser, sql, prefer_, q_transform_logger, ohttp.getRemoteIP(),
									ohttp.getRemotePort(), ohttp.getForwardedFor(), ohttp.getURI(), ohttp.getReference(), ohttp.getCounter(), ohttp.getNode(),
									ohttp.getRequestedWith(), start, end, showstacktrace ) );

		}

		//	need to merge for XML or JSON
		//	check how many responsewrappers in array list
		if ( aresp_.size() > 1 ) {

			//	combine the results into one response
			byte[] bdata = null;

			//	JSON
			if ( prefer_.equalsIgnoreCase( "JSON" ) ) {
				// JSON and XML results are wrapped into one document; every other format is joined
				// byte for byte with no separator.
				bdata = mergeJSONResponse( aresp_ );
			} else if ( prefer_.equalsIgnoreCase( "XML" ) ) {
				bdata = mergeXMLResponse( aresp_ );
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				for ( ResponseWrapper rwd : aresp_ ) {
					baos.write( rwd.getData() );
				}
				bdata = baos.toByteArray();
			}

			// The merged response keeps the transformation start of the first result and the end
			// of the last.
			resp = new ResponseWrapper( bdata, aresp_.get( 0 ).getTransformationStart(), aresp_.get( aresp_.size() - 1 ).getTransformEnd() );

		} else {
			//	only one
			resp = aresp_.get( 0 );
		}

		//	check if result is too large
		int size = resp.getData().length;
		// Bodies over 1048576 bytes (1 MiB) are streamed in chunks; for example a 2,000,000-byte
		// body takes the chunked path.
		boolean isChunked = size > 1048576;

		if ( isChunked ) {

			return getResponseChunked( ohttp, resp.getData(), size, prefer_ );

		} else {
			return SQLHelper.makeHTTPResponse( ohttp, mi, gzipsize, gzip, resp.getData(), mi.getMIMEAsString( prefer_ ) );
		}
	}

	/**
	 * Wraps each response's lines in a "sqls" array, indenting every line by six spaces and
	 * separating the entries with ",\r\n". Two responses "{a}" and "{b}" give "{", "   \"sqls\":
	 * [", "      {a},", "      {b}", "   ]", "}" joined by CRLF.
	 */
	private final byte[] mergeJSONResponse( ArrayList<ResponseWrapper> aresp_ ) throws Exception {

		BufferedReader br = null;
		InputStreamReader isr = null;
		ByteArrayInputStream bais = null;

		StringBuilder sb = new StringBuilder( 64 * 1024 );
		sb.append( "{\r\n   \"sqls\": [\r\n" );

		try {

			for ( int i = 0; i < aresp_.size(); i++ ) {
				bais = new ByteArrayInputStream( aresp_.get( i ).getData() );
				isr = new InputStreamReader( bais );

				br = new BufferedReader( isr );

				StringBuilder sbrec = new StringBuilder( 12 * 1024 );
				String rec = null;
				while ( (rec = br.readLine()) != null ) {
					sbrec.append( new StringBuilder().append( "      " ).append( rec ).append( "\r\n" ).toString() );
				}

				String srec = sbrec.toString();
				// Drops the CRLF added after the entry's last line so the comma follows the entry
				// directly.
				srec = srec.substring( 0, srec.length() - 2 );

				sb.append( srec );

				//	continue
				sb.append( ",\r\n" );
			}

		} catch ( Exception ex ) {

			throw ex;

		} finally {
			if ( bais != null ) {
				try {
					bais.close();
				} catch ( Exception ex ) {
				}
				bais = null;
			}

			if ( isr != null ) {
				try {
					isr.close();
				} catch ( Exception ex ) {
				}
				isr = null;
			}

			if ( br != null ) {
				try {
					br.close();
				} catch ( Exception ex ) {
				}
				br = null;
			}
		}

		//	clean up last entry
		String sjson = sb.toString();
		// Removes the ",\r\n" after the last entry before closing the array and the object.
		sjson = sjson.substring( 0, sjson.length() - 3 );
		sjson = new StringBuilder().append( sjson ).append( "\r\n   ]\r\n}" ).toString();

		return StringTools.toByteArray( sjson );
	}

	/**
	 * Wraps the responses in one "<sqls>" element, keeping each response only from its first
	 * "<sql>" tag, so any text before that tag is dropped.
	 */
	private final byte[] mergeXMLResponse( ArrayList<ResponseWrapper> aresp_ ) throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write( StringTools.toByteArray( "<sqls>" ) );

		for ( int i = 0; i < aresp_.size(); i++ ) {
			String sresp = StringTools.toString( aresp_.get( i ).getData() );
			int n = sresp.indexOf( "<sql>" );

			sresp = sresp.substring( n, sresp.length() );
			baos.write( StringTools.toByteArray( sresp ) );
		}

		baos.write( StringTools.toByteArray( "</sqls>" ) );

		return baos.toByteArray();
	}

	/**
	 * Handles a SOAP POST like REST, but only the first result wrapper is turned into the
	 * response, and the body is always typed with the "xml" MIME entry.
	 */
	private final ResponseObject processSOAP( ParseableObject po, WebSQLServiceObject wo, HTTPMessage ohttp ) throws Exception {

		long start = System.currentTimeMillis();

		//	execute service
		RequestWrapper rw = SQLHelper.processSOAPSQL( enginename, type, po, wo, null,

		ohttp.getRemoteIP(),

		ohttp.getRemotePort(),

		ohttp.getForwardedFor(),

		ohttp.getURI(),

		ohttp.getReference(),

		ohttp.getCounter(),

		ohttp.getNode(),

		ohttp.getRequestedWith(),

		ohttp.getMaxAllowedPerRequest(),

		ohttp.getCorrelationId(),

		ohttp.getMessageId(),

		ohttp.getMessageSequence());

		//	execute sql
		boolean isLimit = false;
		int limit = 0;
		// Same __limit rule as the REST path: a value that does not parse means no limit.
		String limit_ = rw.getSystemValues().get( "__limit" );

		if ( limit_ != null ) {
			try {
				limit = Integer.parseInt( limit_ );
				isLimit = true;
			} catch ( Exception ex ) {
			}
		}

		ArrayList<SQLResultWrapper> asqls = executeSQL( wo, rw.getDataValues(), ohttp.getReferenceAndCount(), isLimit ? limit : 0 );

		long end = System.currentTimeMillis();

		// Only the first statement's result is used for the SOAP response; results of later
		// statements are not sent.
		ResponseWrapper resp = SQLHelper.processSOAPSQLResponse( enginename, type, ohttp, wo, sqlparser, null, null, asqls.get( 0 ), q_transform_logger, ohttp.getRemoteIP(),

		ohttp.getRemotePort(),

		ohttp.getForwardedFor(),

		ohttp.getURI(),

		ohttp.getReference(),

		ohttp.getCounter(),

		ohttp.getNode(),

		ohttp.getRequestedWith(),

		start, end );

		return SQLHelper.makeHTTPResponse( ohttp, mi, gzipsize, gzip, resp.getData(), mi.getMIMEAsString( "xml" ) );
	}

	/**
	 * Takes the client socket out of the registry without closing it, writes the headers and a
	 * chunked body straight to it, then closes it. It returns a dummy response object so that the
	 * normal response queue still gets an entry. If the socket is no longer registered, nothing is
	 * written and only the dummy is returned.
	 */
	private final ResponseObject getResponseChunked( HTTPMessage ohttp, byte[] bdata, int size, String ext ) throws Exception {

		//	writes the data straight to the client socket in chunks
		//		and returns a dummy response object

		boolean sockerr = false;

		ArrayList<String> ahead = new ArrayList<String>( 20 );
		ahead.add( "HTTP/1.1 200 OK\r\n" );
		ahead.add( "Server: scc\r\n" );

		ClientDescriptorHTTP cd = null;

		try {

			//	do not close socket yet until dump is complete
			cd = si.removeSocket( ohttp.getReference(), false );

			if ( cd != null ) {

				//	send header
				//	dump the header now since response
				String sext = mi.getMIMEAsString( ext );

				// Falls back from the requested format's MIME entry to the "*" entry, and then to
				// application/octet-stream.
				if ( sext == null ) {
					sext = mi.getMIMEAsString( "*" );
				}

				if ( sext == null ) {
					sext = "Content-Type: application/octet-stream";
				}

				ahead.add( sext );

				boolean compress = false;

				String enc = ohttp.getAcceptEncoding();
				// The body is gzip-compressed whenever the client's Accept-Encoding contains
				// "gzip".
				if ( enc != null && enc.indexOf( "gzip" ) >= 0 ) {
					compress = true;
				}

				ahead.add( "Accept-Ranges:\tbytes\r\n" );
				ahead.add( "Transfer-Encoding: chunked\r\n" );

				if ( compress ) {
					ahead.add( "Content-Encoding: gzip\r\n" );
				}

				// Chunked responses always close the connection once they are sent, whatever the
				// client asked for.
				ahead.add( "Connection: close\r\n" );

				try {

					//	close after sending for chunked responses
					ByteArrayOutputStream baos = new ByteArrayOutputStream( 512 );
					for ( String head : ahead ) {
						baos.write( StringTools.toByteArray( head ) );
					}
					// The headers are ended with HTTPResponse.TERMINATE_HEADER and sent in one
					// write before any body chunk.
					baos.write( HTTPResponse.TERMINATE_HEADER );

					//	send the HTTP response headers
					cd.doOutput( baos.toByteArray() );

					//	log the response headers
					ResponseLogger.log( ResponseHelper.getResponseObjectNoCompression( ohttp, ahead, false, false, null ) );

				} catch ( Exception ex ) {

					ErrorLogger.log( ex.getMessage(), ex, ohttp.getReferenceAndCount() );

					sockerr = true;

					if ( cd != null ) {
						cd.destroy();
						cd = null;
					}

				}

				// The body is sent only when the headers went out; each sender returns null after
				// it has destroyed a failed socket.
				if ( sockerr == false ) {
					//	now send data
					//	first check if compressed
					if ( compress == false ) {
						//	normal send
						cd = sendChunkUncompressed( cd, ohttp, bdata, size );

					} else {
						//	send gzip compressed
						cd = sendChunkCompressed( cd, ohttp, bdata, size );
					}

				}

				//	close the socket
				if ( cd != null ) {
					// Closes the socket after the body has been sent; the finally block below
					// covers the exception paths.
					cd.destroy();
					cd = null;
				}
			}

		} catch ( Exception ex ) {

			ErrorLogger.log( ex.getMessage(), ex, ohttp.getReferenceAndCount() );

		} finally {

			if ( cd != null ) {
				cd.destroy();
				cd = null;
			}
		}

		//    dummy response object
		return ResponseHelper.getResponseObjectDummy( ohttp, ahead );

	}

	/**
	 * Reads the body in 1 MiB pieces and sends each as a hex length line, the bytes and
	 * HTTPResponse.TERMINATE_HEADER, then sends HTTPResponse.TERMINATE_CHUNK. A 1,500,000-byte
	 * body becomes chunks of length "100000" (1048576) and "6e360" (451424). On a write error the
	 * socket is destroyed and null is returned.
	 */
	private final ClientDescriptorHTTP sendChunkUncompressed( ClientDescriptorHTTP cd, HTTPMessage ohttp, byte[] data, int size ) throws Exception {

		ByteArrayInputStream fis = null;
		boolean sockerr = false;

		try {
			int rc = 0;
			int work = 0;
			byte[] bbuff = new byte[1048576];

			fis = new ByteArrayInputStream( data );

			while ( work < size && sockerr == false ) {

				while ( (rc = fis.read( bbuff, 0, bbuff.length )) > 0 && sockerr == false ) {

					//	first need to send the length of bbuff in hex
					work += rc;
					// Integer.toString with radix 16 gives the lower-case hex length that chunked
					// encoding expects.
					String slen = new StringBuilder().append( Integer.toString( rc, 16 ) ).append( "\r\n" ).toString();
					byte[] blen = StringTools.toByteArray( slen );

					byte[] bdata = new byte[blen.length + rc + HTTPResponse.TERMINATE_HEADER.length];

					System.arraycopy( blen, 0, bdata, 0, blen.length );
					System.arraycopy( bbuff, 0, bdata, blen.length, rc );
					System.arraycopy( HTTPResponse.TERMINATE_HEADER, 0, bdata, (blen.length + rc), HTTPResponse.TERMINATE_HEADER.length );

					try {
						//	send the length, the chunk and cr lf
						cd.doOutput( bdata );

					} catch ( Exception ex ) {

						//	log the error
						ErrorLogger.log( ex.getMessage(), ex, ohttp.getReferenceAndCount() );

						sockerr = true;

						// After a failed write, sockerr stops both loops and the null cd skips the
						// termination chunk.
						cd.destroy();
						cd = null;
					}

				}
			}

			if ( cd != null ) {
				try {

					//	send termination sequence
					cd.doOutput( HTTPResponse.TERMINATE_CHUNK );

				} catch ( Exception ex ) {

					//	log the error
					ErrorLogger.log( ex.getMessage(), ex, ohttp.getReferenceAndCount() );

					sockerr = true;

					cd.destroy();
					cd = null;
				}
			}

		} catch ( Exception ex ) {

			ErrorLogger.log( ex.getMessage(), ex, ohttp.getReferenceAndCount() );

		} finally {

			if ( fis != null ) {
				try {
					fis.close();
				} catch ( Exception ex ) {
				}
				fis = null;
			}

		}
		return cd;
	}

	/**
	 * Feeds each 1 MiB piece into a gzip stream and sends whatever compressed bytes the stream has
	 * produced so far as one chunk, then finishes the stream and sends the remaining bytes and the
	 * terminating chunk. As in the uncompressed path, a socket that failed is destroyed and null
	 * is returned.
	 */
	private final ClientDescriptorHTTP sendChunkCompressed( ClientDescriptorHTTP cd, HTTPMessage ohttp, byte[] data, int size ) throws Exception {

		ByteArrayInputStream fis = null;
		boolean sockerr = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream( baos );

		try {

			int rc = 0;
			int work = 0;
			byte[] bbuff = new byte[1048576];

			fis = new ByteArrayInputStream( data );

			while ( work < size && sockerr == false ) {

				while ( (rc = fis.read( bbuff, 0, bbuff.length )) > 0 && sockerr == false ) {

					work += rc;
					out.write( bbuff, 0, rc );

					// The gzip stream may hold input back, so this can be empty; then no chunk is
					// sent and the buffer keeps filling.
					byte[] bcomp = baos.toByteArray();

					if ( bcomp.length > 0 ) {

						String slen = new StringBuilder().append( Integer.toString( bcomp.length, 16 ) ).append( "\r\n" ).toString();
						byte[] blen = StringTools.toByteArray( slen );

						byte[] bdata = new byte[blen.length + bcomp.length + HTTPResponse.TERMINATE_HEADER.length];

						System.arraycopy( blen, 0, bdata, 0, blen.length );
						System.arraycopy( bcomp, 0, bdata, blen.length, bcomp.length );
						System.arraycopy( HTTPResponse.TERMINATE_HEADER, 0, bdata, (blen.length + bcomp.length), HTTPResponse.TERMINATE_HEADER.length );

						try {
							//	send sequence
							cd.doOutput( bdata );

						} catch ( SocketException ex ) {

							//	check error
							String errmsg = ex.getMessage();

							// These socket messages are treated as the client going away and are
							// not logged; any other socket error is logged, and in every case the
							// socket is destroyed and sending stops.
							if ( errmsg.equalsIgnoreCase( "Connection reset" ) || errmsg.equalsIgnoreCase( "Socket closed" )
											|| errmsg.equalsIgnoreCase( "Socket is closed" )
											|| errmsg.equalsIgnoreCase( "Software caused connection abort: recv failed" ) || errmsg
															.equalsIgnoreCase( "Invalid argument" ) ) {
								//	error ignore this
							} else {

								ErrorLogger.log( ex.getMessage(), ex, ohttp.getReferenceAndCount() );

							}

							sockerr = true;

							if ( cd != null ) {
								cd.destroy();
								cd = null;
							}

						} catch ( Exception ex ) {

							//	log the error
							ErrorLogger.log( ex.getMessage(), ex, ohttp.getReferenceAndCount() );

							sockerr = true;

							if ( cd != null ) {
								cd.destroy();
								cd = null;
							}

						}

						// Clears the bytes already sent so the next chunk holds only new
						// compressed output.
						baos.reset();
					}

				}

			}

			if ( cd != null ) {
				try {

					//	send last bit
					out.finish();

					// finish writes the remaining compressed data and the gzip trailer, which go
					// out as the last data chunk.
					byte[] bcomp = baos.toByteArray();

					if ( bcomp.length > 0 ) {

						String slen = new StringBuilder().append( Integer.toString( bcomp.length, 16 ) ).append( "\r\n" ).toString();
						byte[] blen = StringTools.toByteArray( slen );

						byte[] bdata = new byte[blen.length + bcomp.length + HTTPResponse.TERMINATE_HEADER.length];

						System.arraycopy( blen, 0, bdata, 0, blen.length );
						System.arraycopy( bcomp, 0, bdata, blen.length, bcomp.length );
						System.arraycopy( HTTPResponse.TERMINATE_HEADER, 0, bdata, (blen.length + bcomp.length), HTTPResponse.TERMINATE_HEADER.length );

						try {
							//	send sequence
							cd.doOutput( bdata );

						} catch ( Exception ex ) {

							//	log the error
							ErrorLogger.log( ex.getMessage(), ex, ohttp.getReferenceAndCount() );

							sockerr = true;

							cd.destroy();
							cd = null;

						}
					}

					// The terminating chunk is sent only if the last data chunk was written
					// without error.
					if ( cd != null ) {
						//	send termination sequence
						cd.doOutput( HTTPResponse.TERMINATE_CHUNK );
					}
				} catch ( Exception ex ) {

					//	log the error
					ErrorLogger.log( ex.getMessage(), ex, ohttp.getReferenceAndCount() );

					sockerr = true;

					cd.destroy();
					cd = null;

				}

				baos.reset();

			}

		} catch ( Exception ex ) {

			ErrorLogger.log( ex.getMessage(), ex, ohttp.getReferenceAndCount() );

		} finally {

			if ( fis != null ) {
				try {
					fis.close();
				} catch ( Exception ex ) {
				}
				fis = null;
			}

			if ( out != null ) {
				try {
					out.close();
				} catch ( Exception ex ) {
				}
				out = null;
			}

			if ( baos != null ) {
				try {
					baos.close();
				} catch ( Exception ex ) {
				}
				baos = null;
			}

		}
		return cd;
	}

	/**
	 * Keeps an idle connection in use by running a fixed one-table query on it. A "The connection
	 * does not exist" error reopens the connection; any other error is rethrown to run, which logs
	 * it without a request reference.
	 */
	private final void sendDummyQuery() throws Exception {

		//	check for connection
		final String DUMMY_QUERY = "select * from sysibm.sysdummy1";

		//	send query
		PreparedStatement ps = null;

		try {

			ps = conn.prepareStatement( DUMMY_QUERY );
			ps.executeQuery();

		} catch ( Exception ex ) {

			String msg = ex.getMessage();

			//	if connection closed between query execution then try a new connection
			if ( msg.startsWith( "The connection does not exist" ) ) {
				//	try reconnect
				getDatabaseConnection();

			} else {
				//	some other error not to do with connection
				throw ex;
			}

		} finally {

			//	clean up
			if ( ps != null ) {

				try {
					ps.close();
				} catch ( Exception ex ) {
					//	ignore error here
				}
				ps = null;
			}

		}

	}

	/**
	 * Closing errors are ignored; conn is always left null, which makes the next executeSQL
	 * reconnect.
	 */
	private final void destroyConnection() {

		if ( conn != null ) {
			try {
				conn.close();
			} catch ( Exception ex ) {
				//	ignore error here
			}
			conn = null;
		}

	}

	/**
	 * Always closes the current connection first, so a failed lookup or open leaves conn null
	 * instead of the old connection.
	 */
	private final void getDatabaseConnection() throws Exception {

		destroyConnection();

		// The connection definition is chosen by this thread's enginename; a missing entry throws
		// and leaves the thread without a connection.
		WebSQLConnectionObject wco = wci.getSQLConnection( this.enginename );

		if ( wco != null ) {
			//	force connection
			this.conn = jdbci.getConnection( wco );
		} else {
			throw new Exception( "SQL database not found in table." );
		}

	}

}
