/*
 * Watches a set of XML configuration files and reloads the matching in-memory tables when one
 * changes. Every five seconds each watched file's modification time and length are compared with
 * the values recorded at the last detected change. A changed file is read, validated against an
 * XSD under path_base, parsed, and loaded into a new table that is passed to the update method of
 * the shared table object. A file is watched only when its table argument is non-null. Web
 * services are split across a primary file and one file per application code, and a change in any
 * of them reloads them all together. Read or validation errors are logged and leave the current
 * table as it is, while an exception that escapes the loop ends the thread and shuts down the
 * parent.
 */
package com.braledex.crossroads.iris.servers;

import com.braledex.crossroads.iris.loader.tables.LoadAction;
import com.braledex.crossroads.iris.loader.tables.LoadApplications;
import com.braledex.crossroads.iris.loader.tables.LoadIPValidation;
import com.braledex.crossroads.iris.loader.tables.LoadMIME;
import com.braledex.crossroads.iris.loader.tables.LoadRouting;
import com.braledex.crossroads.iris.loader.tables.LoadRules;
import com.braledex.crossroads.iris.loader.tables.LoadSQLConnections;
import com.braledex.crossroads.iris.loader.tables.LoadSQLServices;
import com.braledex.crossroads.iris.loader.tables.LoadServices;
import com.braledex.crossroads.iris.loader.tables.LoadWorkFlow;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.tables.ActionTable;
import com.braledex.crossroads.iris.tables.ActionTableImpl;
import com.braledex.crossroads.iris.tables.IPValidTable;
import com.braledex.crossroads.iris.tables.IPValidTableImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.RoutingTable;
import com.braledex.crossroads.iris.tables.RoutingTableImpl;
import com.braledex.crossroads.iris.tables.RuleTable;
import com.braledex.crossroads.iris.tables.RuleTableImpl;
import com.braledex.crossroads.iris.tables.WebApplicationTableImpl;
import com.braledex.crossroads.iris.tables.WebSQLConnectionTableImpl;
import com.braledex.crossroads.iris.tables.WebSQLServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowTable;
import com.braledex.crossroads.iris.tables.WebWorkflowTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs as a ThreadChild whose loop in run keeps going until the inherited isEnd flag is set.
 */
public class ServerChangesMonitor extends ThreadChild {
  /**
   * Application codes used to build the per-application web service file names; index i here
   * matches index i of every array_*_webservice list.
   */
  private ArrayList<String> aappcode;
  /**
   * Joined directly with "iris_cfg/schemas/..." with no separator added, so it must already end in
   * a path separator.
   */
  private String path_base;
  /**
   * Each path_* field names the file watched for the table object that follows it; the table
   * objects are updated in place and never reassigned here.
   */
  private String path_webrouting;
  private RoutingTableImpl rt;
  private String path_webservice;
  private WebServiceTableImpl wt;
  private String path_sqlservice;
  private WebSQLServiceTableImpl st;
  private String path_jdbc;
  private WebSQLConnectionTableImpl ct;
  private String path_mime;
  private MIMETableImpl mt;
  private String path_webip;
  private IPValidTableImpl ip;
  private String path_webapp;
  private WebApplicationTableImpl ai;
  private String path_webwf;
  private WebWorkflowTableImpl wi;
  private String path_rule;
  private RuleTableImpl ru;
  private String path_action;
  private ActionTableImpl ac;

  /**
   * For each file, time_* and size_* hold the latest probe, and last_* hold the values seen at the
   * last detected change. last_* are advanced before the file is read, so a file that fails to
   * read, validate or load is reported once and not retried until it changes again.
   */
  private long last_time_webrouting;
  private long last_size_webrouting;
  private long time_webrouting;
  private long size_webrouting;
  private long last_time_webservice;
  private long last_size_webservice;
  private long time_webservice;
  private long size_webservice;
  /**
   * Per-application counterparts of the four web service fields, one element per aappcode entry,
   * created by initWebServices.
   */
  private ArrayList<Long> array_last_time_webservice;
  private ArrayList<Long> array_last_size_webservice;
  private ArrayList<Long> array_time_webservice;
  private ArrayList<Long> array_size_webservice;
  private long last_time_webapp;
  private long last_size_webapp;
  private long time_webapp;
  private long size_webapp;
  private long last_time_sqlservice;
  private long last_size_sqlservice;
  private long time_sqlservice;
  private long size_sqlservice;
  private long last_time_jdbc;
  private long last_size_jdbc;
  private long time_jdbc;
  private long size_jdbc;
  private long last_time_mime;
  private long last_size_mime;
  private long time_mime;
  private long size_mime;
  private long last_time_webip;
  private long last_size_webip;
  private long time_webip;
  private long size_webip;
  private long last_time_webwf;
  private long last_size_webwf;
  private long time_webwf;
  private long size_webwf;
  private long last_time_rule;
  private long last_size_rule;
  private long time_rule;
  private long size_rule;
  private long last_time_action;
  private long last_size_action;
  private long time_action;
  private long size_action;

  /**
   * Takes pairs of file path and live table; passing a null table disables watching that file.
   * When wt is non-null, aappcode must be non-null and path_webservice must contain a '.', because
   * the derived file names are built with lastIndexOf(".") and substring.
   */
  public ServerChangesMonitor(ThreadParentImpl ti, String name, String pi,
                              ArrayList<String> aappcode,
                              String path_base,
                              String path_webrouting, RoutingTableImpl rt,
                              String path_webservice, WebServiceTableImpl wt,
                              String path_sqlservice, WebSQLServiceTableImpl st,
                              String path_jdbc, WebSQLConnectionTableImpl ct,
                              String path_mime, MIMETableImpl mt,
                              String path_webip, IPValidTableImpl ip,
                              String path_webapp, WebApplicationTableImpl ai,
                              String path_webwf, WebWorkflowTableImpl wi,
                              String path_rule, RuleTableImpl ru,
                              String path_action, ActionTableImpl ac) throws Exception {
    super(ti, name, pi);
    this.aappcode = aappcode;
    this.path_base = path_base;
    this.path_webrouting = path_webrouting;
    this.rt = rt;
    this.path_webservice = path_webservice;
    this.wt = wt;
    this.path_sqlservice = path_sqlservice;
    this.st = st;
    this.path_jdbc = path_jdbc;
    this.ct = ct;
    this.path_mime = path_mime;
    this.mt = mt;
    this.path_webip = path_webip;
    this.ip = ip;
    this.path_webapp = path_webapp;
    this.ai = ai;
    this.path_webwf = path_webwf;
    this.wi = wi;
    this.path_rule = path_rule;
    this.ru = ru;
    this.path_action = path_action;
    this.ac = ac;
    // Records a baseline so the first poll reloads nothing unless the file changed after
    // construction; the tables are assumed to be loaded already by the caller.
    if (rt != null) {
      getWebRouting();
      last_time_webrouting = time_webrouting;
      last_size_webrouting = size_webrouting;
    }
    if (wt != null) {
      // Must run before getWebServices, which uses set(i) and needs the zero-filled elements to
      // exist.
      initWebServices();
      getWebServices();
      // Copies the current per-application probes into the baseline; a missing file keeps its
      // initial 0 in both lists, so it counts as unchanged.
      for (int i = 0; i < aappcode.size(); i++) {
        array_last_time_webservice.set(i, array_time_webservice.get(i));
        array_last_size_webservice.set(i, array_size_webservice.get(i));
      }
      // The primary web service file has its own baseline, separate from the per-application
      // lists.
      getWebService();
      last_time_webservice = time_webservice;
      last_size_webservice = size_webservice;
    }
    if (ai != null) {
      getWebApplication();
      last_time_webapp = time_webapp;
      last_size_webapp = size_webapp;
    }
    if (st != null) {
      getSQLService();
      last_time_sqlservice = time_sqlservice;
      last_size_sqlservice = size_sqlservice;
    }
    if (ct != null) {
      getJDBC();
      last_time_jdbc = time_jdbc;
      last_size_jdbc = size_jdbc;
    }
    if (mt != null) {
      getMIME();
      last_time_mime = time_mime;
      last_size_mime = size_mime;
    }
    if (ip != null) {
      getWebIP();
      last_time_webip = time_webip;
      last_size_webip = size_webip;
    }
    if (wi != null) {
      getWebWorkFlow();
      last_time_webwf = time_webwf;
      last_size_webwf = size_webwf;
    }
    if (ru != null) {
      getWebRule();
      last_time_rule = time_rule;
      last_size_rule = size_rule;
    }
    if (ac != null) {
      getWebAction();
      last_time_action = time_action;
      last_size_action = size_action;
    }
  }

  /**
   * Runs the polling loop until isEnd is set; shutdownParent is called whether the loop ends
   * normally or through an exception.
   */
  public void run() {
    try {
      // A failure to lower the priority is only logged, and the thread keeps going at its current
      // priority.
      this.setPriority(Thread.MIN_PRIORITY + 1);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex.getMessage(), ex, null);
    }
    EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + this.getFullName() + ".");
    try {
      while (!isEnd) {
        try {
          // The wait comes before the first check, so nothing is examined in the first five
          // seconds. An interrupt only shortens the wait; the loop then tests isEnd again.
          Thread.sleep(5000);
        }
        catch (InterruptedException e) {
        }
        if (rt != null) {
          checkWebRouting();
        }
        if (wt != null) {
          checkWebServices();
        }
        if (ai != null) {
          checkWebApplication();
        }
        // Runs before checkJDBC, so when both files change in the same pass, the SQL services are
        // loaded against the connection table ct as it was before this pass reloads it.
        if (st != null) {
          checkSQLService();
        }
        if (ct != null) {
          checkJDBC();
        }
        if (mt != null) {
          checkMIME();
        }
        if (ip != null) {
          checkWebIP();
        }
        if (wi != null) {
          checkWebWorkFlow();
        }
        if (ru != null) {
          checkWebRule();
        }
        if (ac != null) {
          checkWebAction();
        }
      }
    }
    catch (Exception ex) {
      // Per-file problems are caught inside each check method, so only an exception that escapes
      // them reaches here, and it ends the loop.
      ErrorLogger.log(ex.getMessage(), ex, null);
    }
    shutdownParent();
  }

  /**
   * Reloads the routing table when the routing file's time or length differs from the baseline.
   * Every check* method below follows the same pattern of probe, compare, read, validate, parse,
   * load and update.
   */
  private final void checkWebRouting() throws Exception {
    getWebRouting();
    // A change in either value triggers a reload. For example, a baseline of time 1000 and size
    // 200 followed by an edit that gives time 6000 and size 200 triggers one reload, after which
    // 6000 and 200 become the new baseline.
    if (time_webrouting != last_time_webrouting || size_webrouting != last_size_webrouting) {
      last_time_webrouting = time_webrouting;
      last_size_webrouting = size_webrouting;
      byte[] b_webroute = null;
      try {
        // A read failure returns after logging, and the baseline has already moved, so this
        // version of the file is skipped.
        b_webroute = FileTools.readFromTextFile(path_webrouting);
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
        return;
      }
      // validate schema
      try {
        // The XSD path comes from path_base plus a fixed relative path; invalid XML stops the
        // reload before any parsing or loading.
        SchemaTools.validateXML(path_base + "iris_cfg/schemas/webroutes.xsd", b_webroute);
      }
      catch (Exception ex) {
        ErrorLogger.log("Error(s) found in Routing configuration.", ex, null);
        return;
      }
      // parse
      XMLParser x_webroute = new XMLParser(b_webroute);
      // The raw bytes are no longer needed once the parser holds the document.
      b_webroute = null;
      // load
      RoutingTable rt_ = null;
      try {
        // The routing definitions are read from the "Routing" child of the document root.
        rt_ = LoadRouting.loadRouting(x_webroute.getRootElement().getChild("Routing"));
        // The existing rt object receives the new routes, so every component holding rt keeps the
        // same reference.
        rt.updateRoutes(rt_);
        rt_ = null;
        EventLogger.info("Routing table updated.");
      }
      catch (Exception ex) {
        // A load or update failure is logged, and the routing table stays as updateRoutes left it.
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }
  }

  /**
   * For a missing file, File.lastModified and File.length both return 0. Deleting a watched file
   * therefore counts as a change, and the read that follows fails and is logged.
   */
  private final void getWebRouting() throws Exception {
    final File f = new File(path_webrouting);
    time_webrouting = f.lastModified();
    size_webrouting = f.length();
  }

  /**
   * Refreshes the per-application and primary probes, marks a change if any of them moved, and
   * then rebuilds the service table from every existing file rather than only the changed ones.
   */
  private final void checkWebServices() throws Exception {
    getWebServices();
    getWebService();
    ArrayList<XMLElement> eWebServices = new ArrayList<XMLElement>();
    boolean isChanged = false;
    for (int i = 0; i < aappcode.size(); i++) {
      // Each per-application baseline is advanced on its own as soon as a difference is seen,
      // before any file is read.
      if (array_time_webservice.get(i).longValue() != array_last_time_webservice.get(i).longValue() ||
          array_size_webservice.get(i).longValue() != array_last_size_webservice.get(i).longValue()) {
        array_last_time_webservice.set(i, array_time_webservice.get(i));
        array_last_size_webservice.set(i, array_size_webservice.get(i));
        if (!isChanged) {
          isChanged = true;
        }
        // The change is logged for each changed file, and the loop does not stop at the first one.
        EventLogger.debug("Web Service definition changes detected in " + aappcode.get(i) + " file.");
      }
    }
    // A change to the primary file also triggers the combined reload, even when no per-application
    // file changed.
    if (time_webservice != last_time_webservice || size_webservice != last_size_webservice) {
      last_time_webservice = time_webservice;
      last_size_webservice = size_webservice;
      if (!isChanged) {
        isChanged = true;
      }
      EventLogger.debug("Web Service definition changes detected in primary file.");
    }
    if (isChanged) {
      for (int i = 0; i < aappcode.size(); i++) {
        final String appcode = aappcode.get(i);
        // The application code is inserted before the last '.' of the primary path. For example,
        // "cfg/webservices.xml" with code "crm" gives "cfg/webservices_crm.xml".
        String p = path_webservice.substring(0, path_webservice.lastIndexOf(".")) +
            "_" + appcode + path_webservice.substring(path_webservice.lastIndexOf("."));
        File f = new File(p);
        // A per-application file that does not exist, or is not a regular file, is simply left out
        // of the merged list.
        if (f.exists() && f.isFile()) {
          byte[] b_webserve = null;
          // validate schema
          try {
            b_webserve = FileTools.readFromTextFile(p);
            SchemaTools.validateXML(path_base + "iris_cfg/schemas/webservices.xsd", b_webserve);
          }
          catch (Exception ex) {
            ErrorLogger.log("Error(s) found in Web Services configuration.", ex, null);
            // One invalid file stops the whole reload, so services from files that are still valid
            // are not applied either. Baselines have already advanced, so the reload waits for the
            // next change.
            return;
          }
          // parse
          XMLParser x_webserve = new XMLParser(b_webserve);
          // WebService elements are gathered in aappcode order, and the primary file's elements
          // are added last.
          eWebServices.addAll(x_webserve.getRootElement().getChild("WebServices").getChildren("WebService"));
          b_webserve = null;
          x_webserve = null;
        }
        f = null;
      }
      if (FileTools.isFileExists(path_webservice)) {
        byte[] b_webserve = null;
        // validate schema
        try {
          b_webserve = FileTools.readFromTextFile(path_webservice);
          SchemaTools.validateXML(path_base + "iris_cfg/schemas/webservices.xsd", b_webserve);
        }
        catch (Exception ex) {
          ErrorLogger.log("Error(s) found in Web Services configuration.", ex, null);
          return;
        }
        // parse
        XMLParser x_webserve = new XMLParser(b_webserve);
        eWebServices.addAll(x_webserve.getRootElement().getChild("WebServices").getChildren("WebService"));
        b_webserve = null;
        x_webserve = null;
      }
      // An empty result is passed to loadService as null rather than as an empty list.
      if (eWebServices.size() == 0) {
        eWebServices = null;
      }
      WebServiceTableImpl wt_ = null;
      try {
        wt_ = LoadServices.loadService(eWebServices);
        // The existing wt object receives the merged services, so components holding wt see them.
        wt.updateServices(wt_);
        wt_ = null;
        EventLogger.info("Service table updated.");
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }
    // Clears the gathered elements after the update, whether or not a reload happened.
    if (eWebServices != null) {
      eWebServices.clear();
    }
    eWebServices = null;
  }

  /**
   * Probes only the primary web service file; a missing file reads as 0 for both time and size.
   */
  private final void getWebService() throws Exception {
    File f = new File(path_webservice);
    time_webservice = f.lastModified();
    size_webservice = f.length();
    f = null;
  }

  /**
   * The ArrayList constructor only sets capacity, so each list is filled with zeros to give it
   * aappcode.size() elements that set(i) can replace.
   */
  private final void initWebServices() throws Exception {
    array_last_time_webservice = new ArrayList<Long>(aappcode.size());
    array_last_size_webservice = new ArrayList<Long>(aappcode.size());
    array_time_webservice = new ArrayList<Long>(aappcode.size());
    array_size_webservice = new ArrayList<Long>(aappcode.size());
    for (int i = 0; i < aappcode.size(); i++) {
      array_last_time_webservice.add(new Long(0));
      array_last_size_webservice.add(new Long(0));
      array_time_webservice.add(new Long(0));
      array_size_webservice.add(new Long(0));
    }
  }

  /**
   * Updates an entry only when its file exists as a regular file. A per-application file that is
   * deleted keeps its old values and so is not reported as changed.
   */
  private final void getWebServices() throws Exception {
    for (int i = 0; i < aappcode.size(); i++) {
      final String appcode = aappcode.get(i);
      // Must build the same file names as checkWebServices, so the probed files and the loaded
      // files stay the same.
      String p = path_webservice.substring(0, path_webservice.lastIndexOf(".")) + "_" +
          appcode + path_webservice.substring(path_webservice.lastIndexOf("."));
      File f = new File(p);
      if (f.exists() && f.isFile()) {
        array_time_webservice.set(i, f.lastModified());
        array_size_webservice.set(i, f.length());
      }
      f = null;
    }
  }

  /**
   * Reloads the web application table when its file changes, following the same pattern as
   * checkWebRouting.
   */
  private final void checkWebApplication() throws Exception {
    getWebApplication();
    if (time_webapp != last_time_webapp || size_webapp != last_size_webapp) {
      last_time_webapp = time_webapp;
      last_size_webapp = size_webapp;
      byte[] b_webapp = null;
      // validate schema
      try {
        b_webapp = FileTools.readFromTextFile(path_webapp);
        SchemaTools.validateXML(path_base + "iris_cfg/schemas/webapplications.xsd", b_webapp);
      }
      catch (Exception ex) {
        ErrorLogger.log("Error(s) found in Web Applications configuration.", ex, null);
        return;
      }
      // parse
      XMLParser x_webapp = new XMLParser(b_webapp);
      b_webapp = null;
      // load
      WebApplicationTableImpl ai_ = null;
      try {
        // The applications are read from the "WebApplications" child of the document root.
        ai_ = LoadApplications.loadApplication(x_webapp.getRootElement().getChild("WebApplications"));
        // Unlike the other loads, a null result is checked here, and the table is then left
        // untouched without logging an update.
        if (ai_ != null) {
          ai.updateApplications(ai_);
          ai_ = null;
          EventLogger.info("Application table updated.");
        }
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }
  }

  /**
   * Probes the web application file; a missing file reads as 0 for both time and size.
   */
  private final void getWebApplication() throws Exception {
    File f = new File(path_webapp);
    time_webapp = f.lastModified();
    size_webapp = f.length();
    f = null;
  }

  /**
   * Reloads the SQL service table when its file changes.
   */
  private final void checkSQLService() throws Exception {
    getSQLService();
    if (time_sqlservice != last_time_sqlservice || size_sqlservice != last_size_sqlservice) {
      last_time_sqlservice = time_sqlservice;
      last_size_sqlservice = size_sqlservice;
      byte[] b_sqlserve = null;
      // validate schema
      try {
        b_sqlserve = FileTools.readFromTextFile(path_sqlservice);
        SchemaTools.validateXML(path_base + "iris_cfg/schemas/websqlservices.xsd", b_sqlserve);
      }
      catch (Exception ex) {
        ErrorLogger.log("Error(s) found in Web SQL Services configuration.", ex, null);
        return;
      }
      // parse
      XMLParser x_sqlserve = new XMLParser(b_sqlserve);
      b_sqlserve = null;
      // load
      WebSQLServiceTableImpl st_ = null;
      try {
        // The loader also receives the live connection table ct; when ct is null, null is passed
        // on.
        st_ = LoadSQLServices.loadService(x_sqlserve.getRootElement().getChild("WebSQLServices"), ct);
        st.updateSQLServices(st_);
        st_ = null;
        EventLogger.info("SQL service table updated.");
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }
  }

  /**
   * Probes the SQL service file; a missing file reads as 0 for both values.
   */
  private final void getSQLService() throws Exception {
    File f = new File(path_sqlservice);
    time_sqlservice = f.lastModified();
    size_sqlservice = f.length();
    f = null;
  }

  /**
   * Reloads the SQL connection table from the engines file when that file changes.
   */
  private final void checkJDBC() throws Exception {
    getJDBC();
    if (time_jdbc != last_time_jdbc || size_jdbc != last_size_jdbc) {
      last_time_jdbc = time_jdbc;
      last_size_jdbc = size_jdbc;
      byte[] b_jdbc = null;
      // validate schema
      try {
        b_jdbc = FileTools.readFromTextFile(path_jdbc);
        SchemaTools.validateXML(path_base + "iris_cfg/schemas/websqlengines.xsd", b_jdbc);
      }
      catch (Exception ex) {
        ErrorLogger.log("Error(s) found in Web SQL Engine configuration.", ex, null);
        return;
      }
      // parse
      XMLParser x_jdbc = new XMLParser(b_jdbc);
      b_jdbc = null;
      // load
      WebSQLConnectionTableImpl ct_ = null;
      try {
        // The engine definitions are read from the "WebSQLEngines" child of the document root.
        ct_ = LoadSQLConnections.loadConnections(x_jdbc.getRootElement().getChild("WebSQLEngines"));
        ct.updateSQLConnections(ct_);
        ct_ = null;
        EventLogger.info("SQL engines table updated.");
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }
  }

  /**
   * Probes the SQL engines file; a missing file reads as 0 for both values.
   */
  private final void getJDBC() throws Exception {
    File f = new File(path_jdbc);
    time_jdbc = f.lastModified();
    size_jdbc = f.length();
  }

  /**
   * Reloads the MIME table when its file changes.
   */
  private final void checkMIME() throws Exception {
    getMIME();
    if (time_mime != last_time_mime || size_mime != last_size_mime) {
      last_time_mime = time_mime;
      last_size_mime = size_mime;
      byte[] b_mime = null;
      // validate schema
      try {
        b_mime = FileTools.readFromTextFile(path_mime);
        SchemaTools.validateXML(path_base + "iris_cfg/schemas/webmimes.xsd", b_mime);
      }
      catch (Exception ex) {
        ErrorLogger.log("Error(s) found in MIME configuration.", ex, null);
        return;
      }
      // parse
      XMLParser x_mime = new XMLParser(b_mime);
      b_mime = null;
      // load
      MIMETableImpl mt_ = null;
      try {
        // The MIME entries are read from the "MIMES" child of the document root.
        mt_ = LoadMIME.loadMIMETable(x_mime.getRootElement().getChild("MIMES"));
        mt.updateMIMES(mt_);
        mt_ = null;
        EventLogger.info("MIME table updated.");
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }
  }

  /**
   * Probes the MIME file; a missing file reads as 0 for both values.
   */
  private final void getMIME() throws Exception {
    File f = new File(path_mime);
    time_mime = f.lastModified();
    size_mime = f.length();
    f = null;
  }

  /**
   * Reloads the IP validation table when its file changes.
   */
  private final void checkWebIP() throws Exception {
    getWebIP();
    if (time_webip != last_time_webip || size_webip != last_size_webip) {
      last_time_webip = time_webip;
      last_size_webip = size_webip;
      byte[] b_webip = null;
      // validate schema
      try {
        b_webip = FileTools.readFromTextFile(path_webip);
        SchemaTools.validateXML(path_base + "iris_cfg/schemas/webipvalidation.xsd", b_webip);
      }
      catch (Exception ex) {
        ErrorLogger.log("Error(s) found in IP validation configuration.", ex, null);
        return;
      }
      // parse
      XMLParser x_webip = new XMLParser(b_webip);
      b_webip = null;
      // load
      IPValidTable ip_ = null;
      try {
        // The rules are read from the "IPValidations" child, and the result is held through the
        // IPValidTable interface type.
        ip_ = LoadIPValidation.loadIP(x_webip.getRootElement().getChild("IPValidations"));
        ip.updateIPTable(ip_);
        ip_ = null;
        EventLogger.info("IP validation table updated.");
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }
  }

  /**
   * Probes the IP validation file; a missing file reads as 0 for both values.
   */
  private final void getWebIP() throws Exception {
    File f = new File(path_webip);
    time_webip = f.lastModified();
    size_webip = f.length();
    f = null;
  }

  /**
   * Reloads the workflow table when its file changes.
   */
  private final void checkWebWorkFlow() throws Exception {
    getWebWorkFlow();
    if (time_webwf != last_time_webwf || size_webwf != last_size_webwf) {
      last_time_webwf = time_webwf;
      last_size_webwf = size_webwf;
      byte[] b_webwf = null;
      // validate schema
      try {
        b_webwf = FileTools.readFromTextFile(path_webwf);
        SchemaTools.validateXML(path_base + "iris_cfg/schemas/webworkflows.xsd", b_webwf);
      }
      catch (Exception ex) {
        ErrorLogger.log("Error(s) found in workflow configuration.", ex, null);
        return;
      }
      // parse
      XMLParser x_webwf = new XMLParser(b_webwf);
      b_webwf = null;
      // load
      WebWorkflowTable wf_ = null;
      try {
        // A new loader is built for every reload and given path_base, unlike the static loaders
        // used by the other checks.
        LoadWorkFlow wfloader = new LoadWorkFlow(path_base);
        wf_ = wfloader.loadWorkflowService(x_webwf.getRootElement().getChild("Workflows"));
        wi.updateWorkflows(wf_);
        wf_ = null;
        EventLogger.info("Workflow table updated.");
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }
  }

  /**
   * Reloads the rule table when its file changes, and also stamps the table with a version.
   */
  private final void checkWebRule() throws Exception {
    getWebRule();
    if (time_rule != last_time_rule || size_rule != last_size_rule) {
      last_time_rule = time_rule;
      last_size_rule = size_rule;
      byte[] b_rules = null;
      // validate schema
      try {
        b_rules = FileTools.readFromTextFile(path_rule);
        SchemaTools.validateXML(path_base + "iris_cfg/schemas/webrules.xsd", b_rules);
      }
      catch (Exception ex) {
        ErrorLogger.log("Error(s) found in rules configuration.", ex, null);
        return;
      }
      // parse
      XMLParser x_rules = new XMLParser(b_rules);
      b_rules = null;
      // load
      RuleTable ru_ = null;
      try {
        ru_ = LoadRules.loadRuleTable(x_rules.getRootElement().getChild("Constraints"));
        ru.updateRuleConstraints(ru_);
        // The version is the rule file's modification time from this poll. For example, an edit
        // saved at time 6000 gives version 6000, and the version is set only after
        // updateRuleConstraints returns without an exception.
        ru.setVersion(time_rule);
        ru_ = null;
        EventLogger.info("Rule table updated.");
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }
  }

  /**
   * Reloads the action table when its file changes.
   */
  private final void checkWebAction() throws Exception {
    getWebAction();
    if (time_action != last_time_action || size_action != last_size_action) {
      last_time_action = time_action;
      last_size_action = size_action;
      byte[] b_actions = null;
      // validate schema
      try {
        b_actions = FileTools.readFromTextFile(path_action);
        SchemaTools.validateXML(path_base + "iris_cfg/schemas/webactions.xsd", b_actions);
      }
      catch (Exception ex) {
        ErrorLogger.log("Error(s) found in actions configuration.", ex, null);
        return;
      }
      // parse
      XMLParser x_actions = new XMLParser(b_actions);
      b_actions = null;
      // load
      ActionTable ac_ = null;
      try {
        // The actions are read only from the "ActionsSendSMS" child of the document root.
        ac_ = LoadAction.loadAction(x_actions.getRootElement().getChild("ActionsSendSMS"));
        ac.updateAction(ac_);
        ac_ = null;
        EventLogger.info("Action table updated.");
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }
  }

  /**
   * Probes the workflow file; a missing file reads as 0 for both values.
   */
  private final void getWebWorkFlow() throws Exception {
    File f = new File(path_webwf);
    time_webwf = f.lastModified();
    size_webwf = f.length();
    f = null;
  }

  /**
   * Probes the rule file; the time recorded here is the value that checkWebRule later uses as the
   * rule table version.
   */
  private final void getWebRule() throws Exception {
    File f = new File(path_rule);
    time_rule = f.lastModified();
    size_rule = f.length();
    f = null;
  }

  /**
   * Probes the action file; a missing file reads as 0 for both values.
   */
  private final void getWebAction() throws Exception {
    File f = new File(path_action);
    time_action = f.lastModified();
    size_action = f.length();
    f = null;
  }

}
