/*
 * Central store of fixed settings: header-line prefixes, configuration and schema file paths under
 * one base folder, transfer and buffer sizes in bytes, thread and executor counts, priority and
 * category codes, waits and timeouts in milliseconds, output format codes and logging switches.
 * Every field is a static final String, int or boolean set from a constant expression, so Java
 * inlines the values into each class that reads them. Changing a value therefore only takes effect
 * in classes that are recompiled with it.
 */
package com.braledex.crossroads.iris.foundation;

public class Constants
{
	/**
	 * Allowed kinds of web service field value.
	 */
	public enum WebServiceFieldType { ALPHANUMERIC, NUMERIC, BOOLEAN };

	/**
	 * Each prefix in this group and the next ends with a colon and a space, so a value appended
	 * straight after it forms a complete header line, for example EXTRA_PROPERTIES_XCOUNT followed
	 * by 12 gives "X-Count: 12".
	 */
	public static final String EXTRA_PROPERTIES_XREFERENCE="X-Reference: ";
	public static final String EXTRA_PROPERTIES_XCOUNT="X-Count: ";
	public static final String EXTRA_PROPERTIES_XLOGNODATA="X-LogNoData: ";
	public static final String EXTRA_PROPERTIES_XELAPSED="X-Elapsed: ";

	public static final String EXTRA_PROPERTIES_XREQUEST="X-Request: ";
	public static final String EXTRA_PROPERTIES_XREMOTEIP="X-Remote-Ip: ";
	public static final String EXTRA_PROPERTIES_XREMOTEPORT="X-Remote-Port: ";
	public static final String EXTRA_PROPERTIES_XURI="X-URI: ";
	public static final String EXTRA_PROPERTIES_XCOOKIES="X-Cookie: ";

	/**
	 * Unlike the prefixes above, these three names carry no trailing colon and space, so a caller
	 * must add its own separator before a value.
	 */
	public static final String EXTRA_PROPERTIES_XWORKFLOWNAME="X-Workflow-Name";
	public static final String EXTRA_PROPERTIES_XWORKFLOWCOUNTER="X-Workflow-Counter";
	public static final String EXTRA_PROPERTIES_XWORKFLOWINDEX="X-Workflow-Index";

	/**
	 * Relative base folder for every configuration path below, kept with a trailing slash so plain
	 * concatenation gives paths such as iris_cfg/webconfig.xml; changing it moves all of them at
	 * once.
	 */
	public static final String PATH_WEB="iris_cfg/";
	public static final String PATH_WEBCONFIG=PATH_WEB+"webconfig.xml";
	public static final String PATH_WEBENDPOINTS=PATH_WEB+"webendpoints.xml";
	public static final String PATH_WEBSTARTPOINTS=PATH_WEB+"webstartpoints.xml";
	public static final String PATH_WEBENGINES=PATH_WEB+"webengines.xml";
	public static final String PATH_WEBMIMES=PATH_WEB+"webmimes.xml";
	public static final String PATH_WEBROUTES=PATH_WEB+"webroutes.xml";
	public static final String PATH_WEBIPVALIDATION=PATH_WEB+"webipvalidation.xml";
	public static final String PATH_WEBSERVICES=PATH_WEB+"webservices.xml";
	public static final String PATH_WEBCONTAINERS=PATH_WEB+"webcontainers.xml";
	public static final String PATH_WEBAPPLICATIONS=PATH_WEB+"webapplications.xml";
	public static final String PATH_WEBSQLENGINES=PATH_WEB+"websqlengines.xml";
	public static final String PATH_WEBSQLSERVICES=PATH_WEB+"websqlservices.xml";
	public static final String PATH_WEBTRANSACTIONS=PATH_WEB+"webtransactions.xml";
	public static final String PATH_WEBWORKFLOWS=PATH_WEB+"webworkflows.xml";
	public static final String PATH_WEBRULES=PATH_WEB+"webrules.xml";
	public static final String PATH_WEBACTIONS=PATH_WEB+"webactions.xml";
	/**
	 * These two .dat files sit in the same folder as the XML files but have no matching schema
	 * entry below.
	 */
	public static final String PATH_WEBCONTROL=PATH_WEB+"control.dat";
	public static final String PATH_WEBVERSION=PATH_WEB+"version.dat";

	/**
	 * Schema folder nested in the base folder, so PATH_XSD_WEBCONFIG resolves to
	 * iris_cfg/schemas/webconfig.xsd.
	 */
	public static final String PATH_XSD_SCHEMA=PATH_WEB+"schemas/";
	public static final String PATH_XSD_WEBCONFIG=PATH_XSD_SCHEMA+"webconfig.xsd";
	public static final String PATH_XSD_WEBENDPOINTS=PATH_XSD_SCHEMA+"webendpoints.xsd";
	public static final String PATH_XSD_WEBSTARTPOINTS=PATH_XSD_SCHEMA+"webstartpoints.xsd";
	public static final String PATH_XSD_WEBENGINES=PATH_XSD_SCHEMA+"webengines.xsd";
	public static final String PATH_XSD_WEBCONTAINERS=PATH_XSD_SCHEMA+"webcontainers.xsd";
	public static final String PATH_XSD_WEBMIMES=PATH_XSD_SCHEMA+"webmimes.xsd";
	public static final String PATH_XSD_WEBROUTES=PATH_XSD_SCHEMA+"webroutes.xsd";
	public static final String PATH_XSD_WEBIPVALIDATION=PATH_XSD_SCHEMA+"webipvalidation.xsd";
	public static final String PATH_XSD_WEBSERVICES=PATH_XSD_SCHEMA+"webservices.xsd";
	public static final String PATH_XSD_WEBAPPLICATIONS=PATH_XSD_SCHEMA+"webapplications.xsd";
	public static final String PATH_XSD_WEBSQLENGINES=PATH_XSD_SCHEMA+"websqlengines.xsd";
	public static final String PATH_XSD_WEBSQLSERVICES=PATH_XSD_SCHEMA+"websqlservices.xsd";
	public static final String PATH_XSD_WEBWORKFLOWS=PATH_XSD_SCHEMA+"webworkflows.xsd";
	public static final String PATH_XSD_WEBTRANSACTIONS=PATH_XSD_SCHEMA+"webtransactions.xsd";
	public static final String PATH_XSD_WEBRULES=PATH_XSD_SCHEMA+"webrules.xsd";
	public static final String PATH_XSD_WEBACTIONS=PATH_XSD_SCHEMA+"webactions.xsd";
	public static final String PATH_XSD_MMAP=PATH_XSD_SCHEMA+"phoenixmmap.xsd";
	public static final String PATH_XSD_MMAPREF=PATH_XSD_SCHEMA+"phoenixmmapref.xsd";
	public static final String PATH_XSD_MAP=PATH_XSD_SCHEMA+"phoenixmap.xsd";

	/**
	 * No trailing slash here, so appending a file name needs an explicit separator.
	 */
	public static final String PATH_OTH_DBSCHEMA=PATH_WEB+"dbschema";
	
	/**
	 * Fixed names for the input and output contexts of a workflow.
	 */
	public static final String CONTEXT_WORKFLOW_INPUT="Input";
	public static final String CONTEXT_WORKFLOW_OUTPUT="Output";

	/**
	 * Sizes in bytes, as multiples of 1024: 1048576 is 1024*1024, 2097152 is twice that, 3145728
	 * three times, and 65536 is 64*1024. They keep the order MIN < BATCH < INIT < MAX.
	 */
	public static final int RANGE_TRANSFER_SIZE_BATCH=1048576; // 1MB
	public static final int RANGE_TRANSFER_SIZE_INIT=2097152;  // 2MB
	public static final int RANGE_TRANSFER_SIZE_MAX=3145728;   // 3MB
	public static final int RANGE_TRANSFER_SIZE_MIN=65536;     // 64KB

	/**
	 * One byte less than RANGE_TRANSFER_SIZE_MIN.
	 */
	public static final int MAX_COMMS_DATA=65535; // use for effective buffers

	/**
	 * Socket counts, not times; the suspect limit of 90 is below the general per-address limit of
	 * 200.
	 */
	public static final int MAX_SOCKET_CONCURRENT_SAME_IP=200; // default max concurrency per ip
	public static final int MAX_SOCKET_CONCURRENT_SUSPECT=90; // suspected linger timeouts

	/**
	 * Thread counts per task; all are 1 except readers at 30, Java endpoint threads at 25 and
	 * writers at 5.
	 */
	public static final int MAX_THREADS_ACCEPTOR=1;
	public static final int MAX_THREADS_DISCONNECT=1;
	public static final int MAX_THREADS_READER=30;
	public static final int MAX_THREADS_WRITER=5;
	public static final int MAX_THREADS_PARSER=1;
	public static final int MAX_THREADS_PARSER_NON_TRANSACTION=1;
	public static final int MAX_THREADS_WEBSERVICE=1;
	public static final int MAX_THREADS_WORKFLOW=1;
	public static final int MAX_THREADS_JAVAEP=25;
	public static final int MAX_THREADS_ENDPOINT=1;
	public static final int MAX_THREADS_RULES=1;
	public static final int MAX_THREADS_PROXY=1;
	public static final int MAX_THREADS_FILES=1;

	/**
	 * Executor counts kept apart from the thread counts above; MAX_EXECUTORS_JAVAEP is 4 while
	 * MAX_THREADS_JAVAEP is 25.
	 */
	public static final int MAX_EXECUTORS_EVENTS=10;
	public static final int MAX_EXECUTORS_FILES=20;
	public static final int MAX_EXECUTORS_REVERSALS=2;
	public static final int MAX_EXECUTORS_JAVAEP=4;

	/**
	 * Ten distinct values running from 1 to 10 without gaps, ERROR first and CONSOLE last; a new
	 * entry needs a value none of these already use.
	 */
	public static final int PRIORITY_ERROR=1;
	public static final int PRIORITY_MONITOR=2;
	public static final int PRIORITY_LOGGER_SQL=3;
	public static final int PRIORITY_LOGGER_TXT=4;
	public static final int PRIORITY_BROWSE=5;
	public static final int PRIORITY_PARSER=6;
	public static final int PRIORITY_USER_METHOD=7;
	public static final int PRIORITY_SERVICE=8;
	public static final int PRIORITY_SOCKET=9;
	public static final int PRIORITY_CONSOLE=10;

	/**
	 * All SLEEP_ values are milliseconds: 300000 is 5*60*1000, or five minutes, and 90000 is
	 * ninety seconds.
	 */
	public static final int SLEEP_PRIMARY_THREAD=300000; // 5 mins
	public static final int SLEEP_DEQUEUE_JDBC=90000; // after 90 secs it shall be deemed timed out for jdbc connections
	public static final int SLEEP_DEQUEUE_FILE=300000; // after 300 secs it shall be deemed timed out for file operations
	public static final int SLEEP_DEQUEUE=120000; // 120 secs for everything else
	public static final int SLEEP_DEQUEUE_AS400=5000; // default timeout for devices such as dspr100 and dspr200
	public static final int SLEEP_MONITOR=5000; // interval between monitor sleeps
	public static final int SLEEP_MONITOR_THREADS=300000; // interval between monitor threading calculations

	/**
	 * Both pauses are two seconds.
	 */
	public static final int SLEEP_RETRY=2000;
	public static final int SLEEP_THREAD_DELAY=2000;

	/**
	 * Timeouts are milliseconds and sizes are bytes; 4194304 is 4*1024*1024 and 1073741824 is
	 * 1024*1024*1024, about half of Integer.MAX_VALUE, so it fits in an int.
	 */
	public static final int SOCKET_BACKLOG=200;
	public static final int SOCKET_TIMEOUT=58000; // 58 seconds after request
	public static final int SOCKET_TIMEOUT_FILE=600000; // 600 seconds for all file communications
	public static final int SOCKET_TIMEOUT_LOGGER=5000;
	public static final int SOCKET_TIMEOUT_UPLOAD_MISSING_BYTES=2000;
	public static final int SOCKET_BUFFER_SIZE=4096;
	public static final int SOCKET_MESSAGE_THRESHOLD=2097152; // threshold for expiry for reverse messages
	public static final int SOCKET_UPLOAD_THRESHOLD=4194304; // threshold for where upload process is limited
	public static final int SOCKET_MESSAGE_SIZE_LIMIT=1073741824; // hard limit for message size at 1GB
	public static final int SOCKET_LINGER_TIMEOUT=2000;
	public static final int SOCKET_SIGNON_TIMEOUT=5000;
	public static final int SOCKET_SYSTEM_TIMEOUT=30000;

	/**
	 * Milliseconds. Each default is below its matching maximum: composite 60000 against 90000,
	 * composite and single 35000 against 60000, single 55000 against 60000. The events single
	 * maximum of 1200000 (twenty minutes) is the only one above the overall 120000.
	 */
	public static final int TRANSACTION_SQL_TIMEOUT_MAXIMUM=30000; // cancel statements after 30 secs
	public static final int TRANSACTION_OVERALL_TIMEOUT_MAXIMUM=120000; // override for all workflows
	public static final int TRANSACTION_COMPOSITE_TIMEOUT_MAXIMUM=90000; // override for composite workflows
	public static final int TRANSACTION_COMPOSITE_SINGLE_TIMEOUT_MAXIMUM=60000; // override for composite and single workflows
	public static final int TRANSACTION_SINGLE_TIMEOUT_MAXIMUM=60000; // override for single workflows
	public static final int TRANSACTION_EVENTS_SINGLE_TIMEOUT_MAXIMUM=1200000; // override for events single workflows
	public static final int TRANSACTION_COMPOSITE_TIMEOUT_DEFAULT=60000; // default for composite workflows
	public static final int TRANSACTION_COMPOSITE_SINGLE_TIMEOUT_DEFAULT=35000; // default for composite and single workflows
	public static final int TRANSACTION_SINGLE_TIMEOUT_DEFAULT=55000; // default for single workflows

	/**
	 * Format codes run from 0 to 4 without gaps; a new format must take a value not already
	 * listed.
	 */
	public static final int OUTPUT_TYPE_XML= 0;
	public static final int OUTPUT_TYPE_JSON= 1;
	public static final int OUTPUT_TYPE_CSV= 2;
	public static final int OUTPUT_TYPE_RECORDSET= 3;
	public static final int OUTPUT_TYPE_DATASET= 4;

	/**
	 * Category codes run from 2 to 9; no category uses 0 or 1.
	 */
	public static final int CATEGORY_HTTP=2;
	public static final int CATEGORY_PARSERS=3;
	public static final int CATEGORY_SERVICES=4;
	public static final int CATEGORY_BROWSE=5;
	public static final int CATEGORY_STARTPOINTS=6;
	public static final int CATEGORY_ENDPOINTS=7;
	public static final int CATEGORY_SUPPORTS=8;
	public static final int CATEGORY_SQL=9;

	/**
	 * Compile-time switches; Java may drop code guarded by a switch that is false, so flipping one
	 * needs a rebuild.
	 */
	public static final boolean LOG_COMMS=false;
	public static final boolean LOG_TRANSFORMATION=true;
	public static final boolean LOG_PRINT_DATA=false;
	public static final boolean LOG_PRINT_HEX=false;
	public static final boolean LOG_DB_LOCAL=false;
	public static final boolean LOG_GOOGLE=false;

}
