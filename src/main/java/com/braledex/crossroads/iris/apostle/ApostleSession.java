/*
 * Builds the logging session from its configuration files, runs it, and stops it. The constructor
 * reads the web config, engines, rules and actions files and each XML message definition. It
 * checks a file against its XSD only when the schema folder exists and isMatched rejects the
 * file's timestamp. It fills the inherited md_ fields by definition id, then hands the parsers to
 * loadJDBC, loadParsers and loadEventsTable. run starts the queues, loggers, listeners, event
 * server and a shutdown watcher, then waits on the inherited syncObject until isEnd is set.
 * shutdown() stops the components, sets isEnd and wakes run, which prints the live threads and
 * calls System.exit(0).
 */
package com.braledex.crossroads.iris.apostle;

import com.braledex.crossroads.iris.foundation.QueueStatusObject;
import com.braledex.crossroads.iris.foundation.StatusObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

/**
 * <p>ApostleSession class</p>
 */
public class ApostleSession extends ApostleLoaderAbs {
    /**
     * Holds the parsed web config from the constructor until run has launched the local loggers;
     * run then sets it to null.
     */
    private XMLParser x_webconfig;
    private String path_base;
    /**
     * Formats the shutdown time as year-month-day-hour.minute.second.millis.
     */
    protected static SimpleDateFormat DATE_FORMAT_0 = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS");
    
    /**
     * <p>ApostleSession constructor</p>
     * 
     * @param path_base Engine home or base path
     * @param path_webconfig webconfig.xml file path
     * @param path_webengine webengines.xml file path
     * @param path_webrules webrules.xml file path
     * @param path_webactions webactions.xml file path
     * @param path_dbschema DB Schema definition file path
     * @param path_irisschema Iris Schema folder path
     * @exception Exception on invalid or unreadable configuration
     **/
    public ApostleSession(
            String path_base, 
            String path_webconfig, 
            String path_webengine, 
            String path_webrules,
            String path_webactions,             
            String path_dbschema,
            String path_irisschema) 
        throws Exception
    {
        // The superclass receives only the base, rules and actions paths; the other paths are used
        // only inside this constructor.
        super(path_base, path_webrules, path_webactions);

        // Holds the XSD path for the file being validated.
        String pch;
        
        // Set thread name
        Thread.currentThread().setName("Apostle");
        
        // Check XSD existence
        boolean isSchemaExists = FileTools.isDirectoryExists(path_irisschema);
        
        // Load version numbers
        Properties pvers_lst = loadVersions();               
        // Falls back to an empty table so the isMatched calls and setProperty calls below always
        // have one.
        if (pvers_lst == null)
            pvers_lst = new Properties();
        
        // Load & validate web configuration file
        long v_webconfig = FileTools.getLastModified(path_webconfig);
        byte[] b_webconfig = FileTools.readFromTextFile(path_webconfig);        
        // After a passing check, the file's timestamp is stored in the table under its path.
        if (isSchemaExists && !isMatched(v_webconfig, pvers_lst, path_webconfig)) {
            try {
                // The XSD is taken from the base path plus iris_cfg/schemas. path_irisschema only
                // decides whether validation runs.
                pch = path_base + "iris_cfg/schemas/webconfig.xsd";
                SchemaTools.validateXML(pch, b_webconfig);
            }
            catch (Exception ex) {
                // Wraps the validation error with its cause, so the constructor throws and main
                // exits with status -1.
                throw new Exception("Error(s) found in Web configuration.", ex);
            }
            pvers_lst.setProperty(path_webconfig, Long.toString(v_webconfig));
        }                 
        XMLParser x_webconfig = new XMLParser(b_webconfig);
        b_webconfig = null;         // To clear memory for next use
                
        // Load & validate web engines file
        XMLParser x_webengine = null;
        // The engines, rules and actions files are optional. A missing file leaves its parser
        // null, and that null is what the load methods below receive.
        if (FileTools.isFileExists(path_webengine)) {
            long v_webengine = FileTools.getLastModified(path_webengine);
            byte[] b_webengine = FileTools.readFromTextFile(path_webengine);
            if (isSchemaExists && !isMatched(v_webengine, pvers_lst, path_webengine)) {
                try {
                    pch = path_base + "iris_cfg/schemas/webengines.xsd";
                    SchemaTools.validateXML(pch, b_webengine);
                }
                catch (Exception ex) {
                    throw new Exception("Error(s) found in Web Engine configuration.", ex);
                }
                pvers_lst.setProperty(path_webengine, Long.toString(v_webengine));
            }                 
            x_webengine = new XMLParser(b_webengine);
            b_webengine = null;         // To clear memory for next use
        }
        
        // Load & validate web rules file
        XMLParser x_rule = null;
        if (FileTools.isFileExists(path_webrules)) {
            long v_rule = FileTools.getLastModified(path_webrules);
            byte[] b_rule = FileTools.readFromTextFile(path_webrules);
            if (isSchemaExists && !isMatched(v_rule, pvers_lst, path_webrules)) {
                try {
                    pch = path_base + "iris_cfg/schemas/webrules.xsd";
                    SchemaTools.validateXML(pch, b_rule);
                }
                catch (Exception ex) {
                    throw new Exception("Error(s) found in Web rules configuration.", ex);
                }
                pvers_lst.setProperty(path_webrules, Long.toString(v_rule));
            }                 
            x_rule = new XMLParser(b_rule);
            b_rule = null;         // To clear memory for next use
        }
        
        // Load & validate web actions file
        XMLParser x_action = null;
        if (FileTools.isFileExists(path_webactions)) {
            long v_action = FileTools.getLastModified(path_webactions);
            byte[] b_action = FileTools.readFromTextFile(path_webactions);
            if (isSchemaExists && !isMatched(v_action, pvers_lst, path_webactions)) {
                try {
                    pch = path_base + "iris_cfg/schemas/webactions.xsd"; 
                    SchemaTools.validateXML(pch, b_action);
                }
                catch (Exception ex) {
                    throw new Exception("Error(s) found in Web actions configuration.", ex);
                }
                pvers_lst.setProperty(path_webactions, Long.toString(v_action));
            }                 
            x_action = new XMLParser(b_action);
            b_action = null;         // To clear memory for next use
        }
        
        // Load & validate schema definition files
        File[] ammap = FileTools.listDirectory(path_dbschema, ".xml");
        // Adds a trailing slash when needed, so "iris_cfg/dbschema" becomes "iris_cfg/dbschema/".
        MessageLoader mloader = new MessageLoader((path_dbschema.endsWith("/") ? path_dbschema : path_dbschema + "/"), false);
        // Definitions load only when the schema folder exists and the listing isn't null;
        // otherwise every md_ field keeps its inherited value.
        if (isSchemaExists && ammap != null) {
            for (File mmap : ammap) {
                long v_dbschema = FileTools.getLastModified(mmap.getPath());
                byte[] b_dbschema = FileTools.readFromTextFile(mmap);
                if (isSchemaExists && !isMatched(v_dbschema, pvers_lst, mmap.getPath())) {
                    try {
                        pch = path_base + "iris_cfg/schemas/phoenixmmap.xsd";
                        SchemaTools.validateXML(pch, b_dbschema);
                    }
                    catch (Exception ex) {
                        throw new Exception("Error(s) found in DB schema.", ex);
                    }
                    pvers_lst.setProperty(mmap.getPath(), Long.toString(v_dbschema));
                }                 
                b_dbschema = null;
            
                // Get message format
                MessageDefinition md = mloader.getMessageDefinition(mmap.getName());
                // Ids are compared ignoring case. An id with no match is dropped, and if two files
                // share an id, the later one in the listing wins.
                if (md.getId().equalsIgnoreCase("ev")) md_events = md;
                else if (md.getId().equalsIgnoreCase("er")) md_errors = md;
                else if (md.getId().equalsIgnoreCase("xs")) md_summary = md;
                else if (md.getId().equalsIgnoreCase("rq")) md_request = md;
                else if (md.getId().equalsIgnoreCase("rs")) md_response = md;
                else if (md.getId().equalsIgnoreCase("cx")) md_control = md;
                else if (md.getId().equalsIgnoreCase("kq")) md_transform_request = md;
                else if (md.getId().equalsIgnoreCase("ks")) md_transform_response = md;
                else if (md.getId().equalsIgnoreCase("cm")) md_comms = md;
            }
        }
        
        // Load up JDBC
        loadJDBC(x_webconfig);
        
        // Load up parsers
        loadParsers(x_webengine);
        
        // Create the events table data structures
        loadEventsTable(x_webconfig, x_rule, x_action);
        
        // Unload Properties
        pvers_lst.clear();      // To clear up memory 
        // Clearing and nulling here drops the timestamps gathered above; the table is not kept
        // after construction.
        pvers_lst = null;       // Make it null
        
        // Unload mloader
        mloader.destroy();
        // The loader is destroyed once the definitions it produced are held in the md_ fields.
        mloader = null;
        
        // Set globals 
        this.x_webconfig = x_webconfig;        
        // Only the web config parser and base path outlive the constructor; run needs both.
        this.path_base = path_base;
    }
    
    /**
     * <p>Launches the queues, loggers, listeners and servers, then waits until shutdown.</p>
     */        
    public void run()
    {
        // Stays null if startup throws before the watcher is created, and the shutdown step after
        // the loop then skips it.
        ApostleShutdown shutdown = null;
        Runtime rt = Runtime.getRuntime();
        
        try {
            // Components start in this order. An exception stops the rest, is logged, and control
            // falls through to the exit steps below.
            createQueues();
            launchLocalLoggers(x_webconfig);
            launchSQLTasks();
            launchTCPListeners();
            launchEventServer();
            
            // Monitor shutdown requests
            shutdown = new ApostleShutdown(this, "ShutdownServer", getFullName(), this, path_base);
            // The watcher polls the base folder and calls this session's shutdown() when the
            // trigger file appears.
            shutdown.start();
            
            // To enforce clearing up of memory
            x_webconfig = null;
                        
            // Integer division by 1048576 truncates to whole megabytes; for example, 268435456
            // bytes logs as 256MB.
            EventLogger.info("Monitoring State" 
                    + " [Allocated] "
                    + rt.totalMemory()/(1024 * 1024)
                    + "MB"
                    + " [Free] "
                    + rt.freeMemory()/(1024 * 1024)
                    + "MB"
                    + " [Used] "
                    + (rt.totalMemory() - rt.freeMemory())/(1024*1024)
                    + "MB"
                    + " [Maximum] "
                    + rt.maxMemory()/(1024*1024)
                    + "MB");

            // Only shutdown() sets isEnd. The timed wait means the flag is checked again at least
            // every five minutes, even without a notify.
            while (!isEnd) {            
                synchronized (syncObject) {
                    try {
                        syncObject.wait(300000);     // 5 minutes
                    }
                    catch (InterruptedException ex) {}
                }
            }
        }
        catch (Exception ex) {
            // Log exceptions
            ErrorLogger.log(ex.getMessage(), ex, null);        
        }    
        finally {
            rt = null;
        }
        
        // Shutdown
        if (shutdown != null) {
            // Stops the watcher thread; by now isEnd is set, or startup failed.
            shutdown.shutdown();
            shutdown = null;
        }
        

        // Wait shutdown
        try {
            // Gives stopping threads half a second before the live threads are listed.
            Thread.sleep(500);
        }
        catch (InterruptedException ex) { }

        // To list the remaining threads
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        // Prints every thread that is still alive, by name and id, before the exit.
        Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
        for (Thread t : threadArray) {
            System.out.println(t.getName() + " : " + t.getId());
        }               

        System.out.println("Server shutdown at "
                + DATE_FORMAT_0.format(System.currentTimeMillis())
                + ".");
        // Ends the JVM with status 0 whether run ended through shutdown or through a logged
        // startup exception.
        System.exit(0);        
    }
    
    /**
     * <p>Status is not reported; always returns null.</p>
     */  
    @ Override
    public ArrayList<StatusObject> getStatus() throws Exception {
        return null;
    }
    
    /**
     * <p>Queue status is not reported; always returns null.</p>
     */  
    @ Override
    public ArrayList<QueueStatusObject> getQueues() throws Exception {
        return null;
    }
    
    /**
     * <p>Shuts down the TCP listeners, SQL loggers and other servers, then signals run to end.</p>
     */    
    @ Override
    public void shutdown() {
        // Shutdown TCP channel
        if (tcpEventLogger != null) {
            // Each component is shut down and nulled, so a second call to shutdown() skips it.
            tcpEventLogger.shutdown();
            tcpEventLogger = null;
        }                        
        if (tcpCommsLoggers != null) {
            tcpCommsLoggers.shutdown();
            tcpCommsLoggers = null;
        }
        if (tcpServerRequests != null) {
            tcpServerRequests.shutdown();
            tcpServerRequests = null;
        }                
        if (tcpServerResponse != null) {
            tcpServerResponse.shutdown();
            tcpServerResponse = null;
        }
        if (tcpServerTransformRequest != null) {
            tcpServerTransformRequest.shutdown();
            tcpServerTransformRequest = null;
        }
        if (tcpServerTransformResponse != null) {    
            tcpServerTransformResponse.shutdown();
            tcpServerTransformResponse = null;
        }
        if (tcpSummaryLogger != null) {
            tcpSummaryLogger.shutdown();
            tcpSummaryLogger = null;
        }                                        
        
        try {
            // TCP components close first, with a five-second pause before the SQL loggers.
            Thread.sleep(5000);
        } 
        catch (InterruptedException ex) {}        

        // Shutdown SQL channel
        if (sqlEventLogger != null) {
            // The SQL loggers close next, one by one, in the same null-check pattern.
            sqlEventLogger.shutdown();
            sqlEventLogger = null;
        }
        if (sqlCommsLogger1 != null) {
            sqlCommsLogger1.shutdown();
            sqlCommsLogger1 = null;
        }        
        if (sqlCommsLogger2 != null) {
            sqlCommsLogger2.shutdown();
            sqlCommsLogger2 = null;
        }        
        if (sqlCommsLogger3 != null) {
            sqlCommsLogger3.shutdown();
            sqlCommsLogger3 = null;
        }
        if (sqlRequestsLogger1 != null) {
            sqlRequestsLogger1.shutdown();
            sqlRequestsLogger1 = null;
        }        
        if (sqlRequestsLogger2 != null) {
            sqlRequestsLogger2.shutdown();
            sqlRequestsLogger2 = null;
        }            
        if (sqlResponseLogger1 != null) {
            sqlResponseLogger1.shutdown();
            sqlResponseLogger1 = null;
        }
        if (sqlResponseLogger2 != null) {
            sqlResponseLogger2.shutdown();
            sqlResponseLogger2 = null;
        }
        if (sqlTransformRequestLogger1 != null) {
            sqlTransformRequestLogger1.shutdown();
            sqlTransformRequestLogger1 = null;
        }        
        if (sqlTransformRequestLogger2 != null) {
            sqlTransformRequestLogger2.shutdown();
            sqlTransformRequestLogger2 = null;
        }            
        if (sqlTransformResponseLogger1 != null) {
            sqlTransformResponseLogger1.shutdown();
            sqlTransformResponseLogger1 = null;
        }
        if (sqlTransformResponseLogger2 != null) {
            sqlTransformResponseLogger2.shutdown();
            sqlTransformResponseLogger2 = null;
        }
        if (sqlSummaryLogger != null) {
            sqlSummaryLogger.shutdown();
            sqlSummaryLogger = null;
        }
        if (sqlLocalLogger != null) {
            sqlLocalLogger.shutdown();
            sqlLocalLogger = null;
        }
            
        // Shutdown any other thread
        if (serverEvent != null) {
            // The event and change servers and the event and error loggers close last.
            serverEvent.shutdown();
            serverEvent = null;
        }
        if (serverChanges != null) {
            serverChanges.shutdown();
            serverChanges = null;
        }
        if (eventLogger != null) {
            eventLogger.shutdown();
            eventLogger = null;
        }
        if (errorLogger != null) {
            errorLogger.shutdown();
            errorLogger = null;
        }
       
        try {
            // A two-second pause before run is released.
            Thread.sleep(2000);
        } 
        catch (InterruptedException ex) {}         
            
        // To signal to terminate
        isEnd = true;
        synchronized (syncObject) {
            syncObject.notify();
        }
    }
}
