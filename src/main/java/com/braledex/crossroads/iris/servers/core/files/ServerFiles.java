/*
 * Serves and stores files as a worker thread: run takes parsed requests from q_files and, by
 * method, route and URI, sends each to multipart upload, PUT, config-archive upload or GET
 * handling. A response that has a header goes to q_parser_response, a null one sends the request
 * to q_route_not_found, and an exception becomes a bad-request entry. GET resolves the route path
 * under path_base and returns a listing (HTML, JSON or zip) or a file, either whole, as a range or
 * streamed. Streaming takes the socket from socketRegistry and finishes on the executor pool.
 * Writes are confined by the canonical-path test in isWithin.
 */
package com.braledex.crossroads.iris.servers.core.files;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400FileRecordDescription;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.RecordFormat;
import com.braledex.crossroads.iris.foundation.BadRequestObject;
import com.braledex.crossroads.iris.foundation.ClientDescriptorHTTP;
import com.braledex.crossroads.iris.foundation.HTTPResponse;
import com.braledex.crossroads.iris.foundation.IrisEnvironment;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.UploadedFileStatus;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTPImpl;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.ResponseLogger;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.staticpages.HTTP200FavoriteIcon;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.RoutingObject;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.ConvertMessageMapXMLToJSON;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.JSONTools;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class ServerFiles extends ThreadChild {
  /**
   * Root that relative route paths, the iris_cfg directory and PUT targets are appended to by
   * plain concatenation, so it is expected to end with a separator; "/srv/iris/" + "iris_cfg/"
   * gives "/srv/iris/iris_cfg/".
   */
  private String                        path_base;
  /**
   * Input queue drained by run; each entry carries the parsed HTTP message and the route it
   * matched, and that route may be null.
   */
  private ParseableQueueImpl            q_files;
  /**
   * Output queues: q_parser_response receives finished responses, q_route_not_found gets the raw
   * message when no handler produced one, and q_bad_request gets the message together with the
   * exception when handling failed.
   */
  private ResponseQueueImpl             q_parser_response;
  private HTTPQueueImpl                 q_route_not_found;
  private BadRequestQueueImpl           q_bad_request;
  /**
   * Maps a file extension to a complete Content-Type header line; its "*" entry serves as the
   * fallback for unknown extensions.
   */
  private MIMETableImpl                 mimeTable;
  /**
   * Registry holding client sockets by request reference; the streaming paths remove the socket
   * from it so they can write to it directly.
   */
  private SocketRegistryHTTPImpl        socketRegistry;
  /**
   * Pool that runs the streaming tasks for large ranges and chunked downloads; run shuts it down
   * when its loop ends.
   */
  private ExecutorService               executor           = null;
  /**
   * One static formatter shared by every instance and method here, rendering day name, month name,
   * day, year and 24-hour time for listings and upload results.
   */
  private static SimpleDateFormat       DATE_FORMAT        = new SimpleDateFormat("EEE, MMM dd yyyy HH:mm:ss");

  // ---------------------------------------------------------------------------
  // ServerFiles
  // ---------------------------------------------------------------------------
  public ServerFiles(
      ThreadParentImpl ti,
      String name,
      String pi,
      String path_base,
      ParseableQueueImpl q_files,
      ResponseQueueImpl q_parser_response,
      HTTPQueueImpl q_route_not_found,
      BadRequestQueueImpl q_bad_request,
      MIMETableImpl mimeTable,
      SocketRegistryHTTPImpl socketRegistry)
  {
    // Hands the parent, name and pi on to ThreadChild before the collaborators are stored.
    super(ti, name, pi);
    this.path_base = path_base;
    this.q_files = q_files;
    this.q_parser_response = q_parser_response;
    this.q_route_not_found = q_route_not_found;
    this.q_bad_request = q_bad_request;
    this.mimeTable = mimeTable;
    this.socketRegistry = socketRegistry;
    // The pool exists before any request is handled; its 20 threads cap how many range or chunked
    // transfers stream at once, and further tasks wait in the pool's queue.
    executor = Executors.newFixedThreadPool(20);
  }

  // ---------------------------------------------------------------------------
  // run
  // ---------------------------------------------------------------------------
  /**
   * ServerFiles :: run
   */
  @Override
  public void run() {
    // A failure to set the priority is only logged, so the worker still starts.
    try { setPriority(Thread.NORM_PRIORITY); } catch (Exception ex) { ErrorLogger.log(ex.getMessage(), ex, null); }
    EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
    // Loops until the inherited isEnd flag is set; each pass handles at most one request.
    while(!isEnd) {
      ParseableObject po = null;
      try {
        // Waits on the queue with a 300000 timeout argument; a null result simply starts the next
        // pass, which lets the loop recheck isEnd even when no traffic arrives.
        po = q_files.dequeue(300000);
        if (po != null) {
          ResponseObject oresp = null;
          RoutingObject ro = po.getRoutingObject();
          HTTPMessage ohttp = po.getHttpMessage();
          // Dispatch order matters: a POST is an upload only when a route exists and its subtype
          // is "upload"; any PUT with a route goes to putFileMethod; the config branch is
          // therefore reached only for a PUT to "/irisconfig.zip" without a route; everything
          // else, including other POSTs and HEAD, goes to getFile.
          if (ro != null && ohttp.getMethod().equalsIgnoreCase("POST") && ro.getSubType().equalsIgnoreCase("upload")) {
            oresp = putFile(ro, ohttp);
          }
          else if (ro != null && ohttp.getMethod().equalsIgnoreCase("PUT")) {
            oresp = putFileMethod(ro, ohttp);
          }
          else if (ohttp.getMethod().equalsIgnoreCase("PUT") && ohttp.getURI().equalsIgnoreCase("/irisconfig.zip")) {
            oresp = putIrisConfig(ro, ohttp);
          }
          else {
            // GET
            oresp = getFile(ro, ohttp);
          }
          // Only a response carrying a header list is queued; a null response means no handler
          // matched, so the raw message goes to the not-found queue instead.
          if (oresp != null) {
            if (oresp.getHeader() != null) {
              q_parser_response.enqueue(oresp);
            }
            oresp = null;
          }
          else {
            q_route_not_found.enqueue(ohttp);
          }
        }
      }
      catch (Exception ex) {
        // A handler exception is reported as a bad request for that message and logged with the
        // message reference and count when available; a failure while queuing the bad request is
        // ignored so the logging still happens.
        if (po != null) {
          try {
            q_bad_request.enqueue((new BadRequestObject(po.getHttpMessage(), ex)));
          }
          catch (Exception ex2) { };        
        }
        String ref = null;
        if (po != null) {
          HTTPMessage ohttp = po.getHttpMessage();
          if (ohttp != null) {
            ref = ohttp.getReferenceAndCount();
          }
        }
        ErrorLogger.log(ex.getMessage(), ex, ref);
      }
      po = null;
    }
    // After the loop, shutdownNow interrupts streaming tasks still running on the pool, and only
    // then is the parent told that this child has ended.
    if (executor != null) {
      try { executor.shutdownNow(); } catch (Exception ex) { }
      executor = null;
    }
    shutdownParent();
  }

  // ---------------------------------------------------------------------------
  // putIrisConfig
  // ---------------------------------------------------------------------------
  private final ResponseObject putIrisConfig(RoutingObject ro, HTTPMessage ohttp) throws Exception {
    // Tracks whether any entry failed; one failure turns the whole reply into 400 even though the
    // remaining entries are still written.
    boolean is400 = false;
    HashMap<String, String> hresult = new HashMap<String, String>();
    // The request body is treated as a zip archive and expanded in memory into a map from entry
    // name to entry bytes.
    HashMap<String, byte[]> hmap = SerializeTools.unzipDirectory(ohttp.getData());
    Iterator<String> ikeys = hmap.keySet().iterator();
    EventLogger.info("Begin Iris configuration upload.");
    while (ikeys.hasNext()) {
      String k = ikeys.next();
      byte[] b = hmap.get(k);
      // Each entry name is resolved under path_base + "iris_cfg/" and rejected when its canonical
      // path falls outside that directory, as a name like "../x" would; rejected entries are not
      // written but are listed with a 400 status.
      if (!isWithin(new File(path_base + "iris_cfg/"), new File(path_base + "iris_cfg/" + k))) {
        is400 = true;
        hresult.put(k, "HTTP/1.1 400 Bad Request\r\n");
        continue;
      }
      // Writes the entry through the same routine as a plain PUT, so an existing file yields 200,
      // a new one 201, and a directory or a write error 400.
      ResponseObject oresp_ = putFile(path_base + "iris_cfg/" + k, ohttp, b);
      String status = oresp_.getHeader().get(0);
      if (!is400 && status.equalsIgnoreCase("HTTP/1.1 400 Bad Request\r\n")) {
        is400 = true;
      }
      hresult.put(k, status);
      // trim removes the CRLF kept in the status line before it goes into the log.
      EventLogger.info("Iris configuration " + k + " upload completed with response code " + status.trim() + ".");
    }
    EventLogger.info("Finished Iris configuration upload.");
    // Builds a text/plain reply whose body lines read "name : status line"; since each status
    // keeps its CRLF, a freshly written a.xml appears as "a.xml : HTTP/1.1 201 Created" followed
    // by CRLF. Line order follows HashMap iteration, not archive order.
    ArrayList<String> ahead = new ArrayList<String>();
    if (is400) {
      ahead.add("HTTP/1.1 400 Bad Request\r\n");
    }
    else {
      ahead.add("HTTP/1.1 200 OK\r\n");
    }
    ahead.add("Server: scc\r\n");
    ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
    ahead.add("Content-Type: " + "text/plain" + "\r\n");
    ahead.add("Connection: close\r\n");
    StringBuilder sb = new StringBuilder();
    ikeys = hresult.keySet().iterator();
    while (ikeys.hasNext()) {
      String k = ikeys.next();
      sb.append(k + " : " + hresult.get(k));
    }
    byte[] bresp = StringTools.toByteArray(sb.toString());
    // Content-Length is taken from the byte array that is sent, not from the string length.
    ahead.add("Content-Length: " + Integer.toString(bresp.length) + "\r\n");
    return ResponseHelper.getResponseObjectFiles(ohttp, ahead, false, false, bresp);
  }
  
  // ---------------------------------------------------------------------------
  // putFileMethod
  // ---------------------------------------------------------------------------
  private final ResponseObject putFileMethod(RoutingObject ro, HTTPMessage ohttp) throws Exception {
    String path_root = ro.getPath();
    if (!path_root.endsWith("/")) {
      path_root += "/";
    }
    int w = path_root.indexOf("://");
    int x = ohttp.getURI().indexOf(ro.getURI());
    int y = ohttp.getURI().indexOf("/", x + 1);    
    String path_dir = path_base + path_root.substring(w + 3);
    String path_file = path_dir + ohttp.getURI().substring(y + 1);
    // Rejects a target whose canonical path leaves path_dir, such as one reached through ".."; the
    // reply is a bare 400 with no body.
    if (!isWithin(new File(path_dir), new File(path_file))) {
      ArrayList<String> ahead = new ArrayList<String>(2);
      ahead.add("HTTP/1.1 400 Bad Request\r\n");
      ahead.add("Server: scc\r\n");
      return ResponseHelper.getResponseObjectFiles(ohttp, ahead, false, false, null);
    }
    // Passing null makes putFile write the request body itself.
    return putFile(path_file, ohttp, null);
  }

  // ---------------------------------------------------------------------------
  // putFile
  // ---------------------------------------------------------------------------  
  private final ResponseObject putFile(String path_file, HTTPMessage ohttp, byte[] bdata) throws Exception {
    ArrayList<String> ahead = null;
    boolean isExists = false;
    boolean isError = false;
    boolean isFile = false;
    // The status depends on the state before the write: an existing file gives 200 and a new one
    // 201, while a directory at that path or any write failure gives 400. No Content-Length or
    // body is added to the reply.
    File fo = new File(path_file);
    if (fo.exists()) {
      isExists = true;
    }
    // isFile is true for any path that is not a directory, including one that does not exist yet,
    // which is how new files get created here.
    if (!fo.isDirectory()) {
      isFile = true;
    }
    if (!isExists) {
      EventLogger.info("Client " + ohttp.getRemoteIP() + ":" + ohttp.getRemotePort() + " requests to write " + fo.getAbsolutePath() + " via " + ohttp.getURI() + " with reference " + ohttp.getReferenceAndCount());
    }
    else {
      EventLogger.info("Client " + ohttp.getRemoteIP() + ":" + ohttp.getRemotePort() + " requests to override " + fo.getAbsolutePath() + " via " + ohttp.getURI() + " with reference " + ohttp.getReferenceAndCount());
    }
    if (isFile) {
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(fo);
        // Bytes passed in by the caller win when non-empty; otherwise the request body is written,
        // which is how a plain PUT supplies its data.
        if (bdata != null && bdata.length > 0) {
          // bdata provided externally
          fos.write(bdata);
        }
        else {
          // take bdata from HTTP
          fos.write(ohttp.getData());
        }
        fos.flush();
      }
      catch (Exception ex) {
        // A failed open or write is logged with the request reference and turned into a 400 rather
        // than rethrown, so the caller still gets a response and the config loop carries on.
        ErrorLogger.log(ex.getMessage(), ex, ohttp.getReferenceAndCount());
        isError = true;
      }
      finally {
        if (fos != null) {
          try { fos.close(); } catch (Exception ex) { };
          fos = null;
        }
        if (fo != null) {
          fo = null;
        }
      }
    }
    else {
      isError = true;
    }
    if (!isError) {
      if (isExists) {
        ahead = new ArrayList<String>(2);
        ahead.add("HTTP/1.1 200 OK\r\n");
        ahead.add("Server: scc\r\n");
      }
      else {
        ahead = new ArrayList<String>(2);
        ahead.add("HTTP/1.1 201 Created\r\n");
        ahead.add("Server: scc\r\n");
      }
    }
    else {
      ahead = new ArrayList<String>(2);
      ahead.add("HTTP/1.1 400 Bad Request\r\n");
      ahead.add("Server: scc\r\n");      
    }
    return ResponseHelper.getResponseObjectFiles(ohttp, ahead, false, false, null);
  }

  // ---------------------------------------------------------------------------
  // putFile
  // ---------------------------------------------------------------------------
  private final ResponseObject putFile(RoutingObject ro, HTTPMessage ohttp) throws Exception {
    // Handles a multipart POST: reads the destName, destPath, destMode and __prefer query
    // parameters, finds the boundary, stores the file part through parseUpload or
    // parseLargeUpload, and answers with the stored file's name, size, type, CRC32 and path.
    UploadedFileStatus upload = null;
    String overrideName = null;
    String overridePath = null;
    String overrideMode = null;
    String prefer = null;
    String uri_ = ohttp.getParameters();
    if (uri_ != null && uri_.length() > 0) {
      ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
      PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
      ArrayList<String> afields_ = paired.getFields();
      ArrayList<String> avalues_ = paired.getValues();
      for (int n = 0; n < afields_.size(); n++) {
        String key = afields_.get(n);
        String val = avalues_.get(n);
        // Each value goes through the sanitizer, and the raw value is kept if that throws. Unknown
        // keys are ignored, and a repeated key keeps its last value.
        try { val = Sanitizer.sanitizeHTTPValue(val, "UTF-8"); } catch (Exception ex) { };
        if (key.equalsIgnoreCase("destName")) {
          overrideName = val;
        }
        else if (key.equalsIgnoreCase("destPath")) {
          overridePath = val;
        }
        else if (key.equalsIgnoreCase("destMode")) {
          overrideMode = val;
        }
        else if (key.equalsIgnoreCase("__prefer")) {
          prefer = val;
        }
      }
    }
    String boundary = null;
    String[] actypes = null;
    // The boundary is looked for first in the extra Content-Type parameters, so "boundary=XyZ"
    // yields "XyZ"; a later boundary token overwrites an earlier one.
    if (ohttp.getContentTypeAdditional() != null) {
      actypes = StringTools.tokenize(ohttp.getContentTypeAdditional(), ";");
      for (String ctype : actypes) {
        if (ctype.trim().startsWith("boundary")) {
          String[] pair = StringTools.tokenize(ctype.trim(), "=");
          boundary = pair[1];
        }
      }
    }
    // If that finds nothing, the Content-Type value itself is searched the same way. With no
    // boundary at all the method returns null, which run treats as no matching handler and
    // forwards to the not-found queue.
    if (boundary == null) {
      if (ohttp.getContentTypeAdditional() != null) {      
        actypes = StringTools.tokenize(ohttp.getContentType(), ";");
        for (String ctype : actypes) {
          if (ctype.trim().startsWith("boundary")) {
            String[] pair = StringTools.tokenize(ctype.trim(), "=");
            boundary = pair[1];
          }
        }
      }
      if (boundary == null) {
        ErrorLogger.log("Boundary not found", null, ohttp.getReferenceAndCount());
        return null;
      }
    }    
    // The X-UploadedPath header names a file that already holds the body; it is used only when no
    // body bytes are in memory, and parsing then reads from that file instead.
    String uploadedPath = ohttp.getHeader("X-UploadedPath");
    byte[] cboundary = StringTools.toByteArray(boundary);
    byte[] bdata = ohttp.getData();
    if (bdata == null && uploadedPath != null) {
      upload = parseLargeUpload(ro, ohttp, uploadedPath, cboundary, overrideName, overridePath, overrideMode);
    }
    else {
      upload = parseUpload(ro, ohttp, bdata, cboundary, overrideName, overridePath, overrideMode);
    }
    String crc32 = null;
    try {
      // A CRC32 failure is only logged; the reply still goes out with an empty CRC32 value.
      crc32 = FileTools.getCRC32(upload.getPath());
    }
    catch (Exception ex) {
      ErrorLogger.log(ex.getMessage(), ex, null);
    }
    // upload is null when no part produced a file; the dereference here then throws, and run
    // reports the request as a bad request.
    String lastModified = DATE_FORMAT.format(upload.getLastModified());
    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 200 OK\r\n");
    ahead.add("Server: scc\r\n");
    ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
    StringBuilder sb = new StringBuilder();
    // __prefer=XML in any case selects an XML body; any other value, or none, gives JSON. Values
    // from the upload status are inserted as they are.
    if (prefer != null && prefer.equalsIgnoreCase("XML")) {
      sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      sb.append("<FileUpload Status=\"success\">");
      sb.append("<Name>").append(upload.getName()).append("</Name>");
      sb.append("<Override>").append(Boolean.toString(upload.isOverride())).append("</Override>");
      sb.append("<LastModified>").append(lastModified).append("</LastModified>");
      sb.append("<Type>").append(upload.getType()).append("</Type>");
      sb.append("<Size>").append(upload.getSize()).append("</Size>");
      sb.append("<CRC32>").append((crc32 != null ? crc32 : "")).append("</CRC32>");
      sb.append("<Path>").append(upload.getPath()).append("</Path>");
      sb.append("</FileUpload>");
      ahead.add("Content-Type: text/xml\r\n");
    }
    else {
      sb.append("{\r\n  \"fileupload\":\r\n    {\r\n");
      sb.append("      \"Status\": \"success\",\r\n");
      sb.append("      \"Name\": \"").append(upload.getName()).append("\",\r\n");
      sb.append("      \"Override\": \"").append(Boolean.toString(upload.isOverride())).append("\",\r\n");
      sb.append("      \"LastModified\": \"").append(lastModified).append("\",\r\n");
      sb.append("      \"Type\": \"").append(upload.getType()).append("\",\r\n");
      sb.append("      \"Size\": ").append(upload.getSize()).append(",\r\n");
      sb.append("      \"CRC32\": ").append((crc32 != null ? crc32 : "")).append(",\r\n");
      sb.append("      \"Path\": \"").append(upload.getPath()).append("\"\r\n");
      sb.append("    }\r\n}");
      ahead.add("Content-Type: application/json\r\n");
    }
    // Content-Length counts the encoded bytes of the body.
    byte[] bresp = StringTools.toByteArray(sb.toString());
    ahead.add("Content-Length: " + Integer.toString(bresp.length) + "\r\n");
    // As in the listing and file replies, the Connection header follows the request's keep-alive,
    // and a HEAD flag is passed to the helper.
    boolean isKeepAlive = ohttp.isKeepAlive();
    if (!isKeepAlive) {
      ahead.add("Connection: close\r\n");
    }
    else {
      ahead.add("Connection: keep-alive\r\n");
    }
    String method = ohttp.getMethod();
    boolean head = false;
    if (method != null && method.equalsIgnoreCase("HEAD")) {
      head = true;
    }
    return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bresp);
  }

  // ---------------------------------------------------------------------------
  // writeFile
  // ---------------------------------------------------------------------------  
  private final UploadedFileStatus writeFile(RoutingObject ro, HTTPMessage ohttp, byte[] bbody, String type, String filepath, String destname, String destpath, String destmode) throws Exception {
    // Chooses the stored name from destmode. The extension is everything from the last dot of the
    // client name minus a trailing quote, so a quoted report.pdf gives ".pdf"; a name with no dot
    // after its first character gets no extension.
    String filename = null;
    String extension = "";
    int exti = filepath.lastIndexOf(".");
    if (exti > 0) {
      extension = filepath.substring(exti);
      if (extension.endsWith("\"")) {
        extension = extension.substring(0, extension.length() - 1);
      }
    }
    // Mode 1 needs a non-blank destname: the file becomes destname plus the original extension in
    // the route directory, so destName=out with "a.csv" gives "<route>/out.csv".
    if (destmode != null && destmode.equalsIgnoreCase("1") &&
        destname != null && destname.trim().length() > 0) {
      // replace with destname + original extension
      filename = destname;
      if (filename.startsWith("\"")) {
        filename = filename.substring(1);
      }              
      if (filename.endsWith("\"")) {
        filename = filename.substring(0, filename.length() - 1);
      }
      filename = (ro.getPath().endsWith("/") ? ro.getPath() : ro.getPath() + "/") + filename + extension;
    }
    else if (destmode != null && destmode.equalsIgnoreCase("2") &&
             destpath != null && destpath.trim().length() > 0) {
      // original name
      filename = filepath;
      if (filename.startsWith("\"")) {
        filename = filename.substring(1);
      }
      if (filename.endsWith("\"")) {
        filename = filename.substring(0, filename.length() - 1);
      }      
      // Mode 2 needs a non-blank destpath: the original name is kept under destpath, prefixed with
      // the request reference in dashed form.
      filename = (destpath.endsWith("/") ? destpath : destpath + "/") + ohttp.getReferenceAndCountDash() + "-" + filename;
    }
    else if (destmode != null && destmode.equalsIgnoreCase("3") &&
             destname != null && destname.trim().length() > 0 &&
             destpath != null && destpath.trim().length() > 0) {
      // replace with destname and original extension
      filename = destname;
      if (filename.startsWith("\"")) {
        filename = filename.substring(1);
      }              
      if (filename.endsWith("\"")) {
        filename = filename.substring(0, filename.length() - 1);
      }
      // Mode 3 needs both parameters: destname plus the original extension, placed under destpath.
      filename = (destpath.endsWith("/") ? destpath : destpath + "/") + filename + extension;
    }
    else if (destmode != null && destmode.equalsIgnoreCase("5")) {
      // replace with original name including location
      filename = filepath;
      if (filename.startsWith("\"")) {
        filename = filename.substring(1);
      }              
      if (filename.endsWith("\"")) {
        filename = filename.substring(0, filename.length() - 1);
      }
      // Mode 5 keeps the client's name, including any folders in it, directly under the route
      // directory with no prefix, so a repeated upload replaces the earlier file.
      filename = (ro.getPath().endsWith("/") ? ro.getPath() : ro.getPath() + "/") + filename;
    }
    else {
      // original name
      filename = filepath;
      if (filename.startsWith("\"")) {
        filename = filename.substring(1);
      }
      if (filename.endsWith("\"")) {
        filename = filename.substring(0, filename.length() - 1);
      }
      // Reached for any other or missing mode, or when a mode's required parameter is blank;
      // reference and counter are prefixed, so reference R1 and counter 7 turn "a.txt" into
      // "<route>/R1-7-a.txt".
      filename = (ro.getPath().endsWith("/") ? ro.getPath() : ro.getPath() + "/") + ohttp.getReference() + "-" + ohttp.getCounter() + "-" + filename;          
    }
    if (filename.startsWith("file://")) {
      filename = filename.substring(7);
      filename = (filename.startsWith("/") || filename.indexOf(":\\") >= 0 ? "" : path_base) + filename;
    }
    File file = new File(filename);
    // The final path must resolve inside the route directory built the same way by
    // getRouteDirectory; this also binds destpath in modes 2 and 3, so a destpath outside the
    // route throws, and run reports a bad request.
    if (!isWithin(getRouteDirectory(ro), file)) {
      throw new Exception("Upload destination " + filename + " is outside of " + ro.getPath());
    }
    // Existence and timestamp are read before writing, because the write itself would change both;
    // they become the override flag and the reported last-modified time.
    boolean isFileExists = file.exists();
    long prevtstm = isFileExists ? file.lastModified() : 0;
    String nam = file.getName();
    FileOutputStream fos = null;
    try {
      // FileOutputStream truncates an existing file, so an upload always replaces the full
      // content.
      fos = new FileOutputStream(file);
      fos.write(bbody);
      fos.flush();
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      if (fos != null) {
        try { fos.close(); fos = null; } catch (Exception ex) { }
      }
      if (file != null) {
        file = null;
      }
    }
    EventLogger.info("File " + filepath + " uploaded to " + "\"" + filename + "\"" + " with size " + bbody.length + " bytes.");
    // The reported time is the previous modification time of a replaced file, or the current time
    // for a new one; a stored time of 0 is also reported as the current time.
    return new UploadedFileStatus(true, nam, type, bbody.length, filename, isFileExists, (prevtstm == 0 ? System.currentTimeMillis() : prevtstm));
  }

  // ---------------------------------------------------------------------------  
  // writeLargeFile
  // ---------------------------------------------------------------------------
  private final UploadedFileStatus writeLargeFile(RoutingObject ro, HTTPMessage ohttp, RandomAccessFile src, int start, int end, String type, String filepath, String destname, String destpath, String destmode) throws Exception {
    // Naming matches writeFile except that there is no mode 5 branch, so destMode=5 falls to the
    // default, and the default prefix uses the dashed reference form instead of reference and
    // counter.
    String filename = null;
    String extension = "";
    int exti = filepath.lastIndexOf(".");
    if (exti > 0) {
      extension = filepath.substring(exti);
      if (extension.endsWith("\"")) {
        extension = extension.substring(0, extension.length() - 1);
      }
    }
    if (destmode != null && destmode.equalsIgnoreCase("1") &&
        destname != null && destname.trim().length() > 0) {
      // replace with destname + original extension
      filename = destname;
      if (filename.startsWith("\"")) {
        filename = filename.substring(1);
      }              
      if (filename.endsWith("\"")) {
        filename = filename.substring(0, filename.length() - 1);
      }
      filename = (ro.getPath().endsWith("/") ? ro.getPath() : ro.getPath() + "/") + filename + extension;
    }
    else if (destmode != null && destmode.equalsIgnoreCase("2") &&
             destpath != null && destpath.trim().length() > 0) {
      // original name
      filename = filepath;
      if (filename.startsWith("\"")) {
        filename = filename.substring(1);
      }
      if (filename.endsWith("\"")) {
        filename = filename.substring(0, filename.length() - 1);
      }      
      filename = (destpath.endsWith("/") ? destpath : destpath + "/") + ohttp.getReferenceAndCountDash() + "-" + filename;
    }
    else if (destmode != null && destmode.equalsIgnoreCase("3") &&
             destname != null && destname.trim().length() > 0 &&
             destpath != null && destpath.trim().length() > 0) {
      // replace with destname and original extension
      filename = destname;
      if (filename.startsWith("\"")) {
        filename = filename.substring(1);
      }              
      if (filename.endsWith("\"")) {
        filename = filename.substring(0, filename.length() - 1);
      }
      filename = (destpath.endsWith("/") ? destpath : destpath + "/") + filename + extension;
    }
    else {
      // original name
      filename = filepath;
      if (filename.startsWith("\"")) {
        filename = filename.substring(1);
      }
      if (filename.endsWith("\"")) {
        filename = filename.substring(0, filename.length() - 1);
      }      
      filename = (ro.getPath().endsWith("/") ? ro.getPath() : ro.getPath() + "/") + ohttp.getReferenceAndCountDash() + "-" + filename;          
    }
    if (filename.startsWith("file://")) {
      filename = filename.substring(7);
      filename = (filename.startsWith("/") || filename.indexOf(":\\") >= 0 ? "" : path_base) + filename;
    }
    File file = new File(filename);
    // Same containment test as writeFile, run before anything is opened for writing.
    if (!isWithin(getRouteDirectory(ro), file)) {
      throw new Exception("Upload destination " + filename + " is outside of " + ro.getPath());
    }
    boolean isFileExists = file.exists();
    long prevtstm = isFileExists ? file.lastModified() : 0;
    String nam = file.getName();
    FileOutputStream fos = null;
    // Copies bytes start to end of the spooled request file in pieces of at most 2 MiB, so memory
    // stays bounded; a 5 MiB part is written as 2 MiB, 2 MiB and 1 MiB. readFully throws if the
    // file ends early, which aborts the upload.
    int written = 0;
    try {
      fos = new FileOutputStream(file);
      byte[] bbody = null;
      int left_ = end - start;
      int left = left_;
      int pos = start;
      while (left > 0) {
        if (left > 2 * 1024 * 1024) {
          bbody = new byte[2 * 1024 * 1024];
        }
        else {
          bbody = new byte[left];
        }
        src.seek(pos);
        src.readFully(bbody);
        written += bbody.length;
        pos += bbody.length;
        // left is recomputed from the running total rather than decremented, so it reaches 0
        // exactly when written equals end - start.
        left = left_ - written;
        fos.write(bbody);
      }
      fos.flush();
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      if (fos != null) {
        try { fos.close(); fos = null; } catch (Exception ex) { }
      }
      if (file != null) {
        file = null;
      }
    }
    EventLogger.info("File " + filepath + " uploaded to " + "\"" + filename + "\"" + " with size " + written + " bytes.");
    return new UploadedFileStatus(true, nam, type, written, filename, isFileExists, (prevtstm == 0 ? System.currentTimeMillis() : prevtstm));
  }
  
  // ---------------------------------------------------------------------------
  // getFile
  // ---------------------------------------------------------------------------  
  private final ResponseObject getFile(RoutingObject ro, HTTPMessage ohttp) throws Exception {
    // The three icon paths and the config archive are answered without looking at the route, so
    // they work even when the route is null.
    ResponseObject oresp = null;
    String uri = ohttp.getURI();
    if (uri.equalsIgnoreCase("/favicon.ico") ||
        uri.equalsIgnoreCase("/apple-touch-icon.png") ||
        uri.equalsIgnoreCase("/apple-touch-icon-precomposed.png"))
    {
      // The icon is sent in gzip form only when the client lists gzip in Accept-Encoding.
      String enc = ohttp.getAcceptEncoding();
      if (enc != null && enc.indexOf("gzip") >= 0) {
        oresp = HTTP200FavoriteIcon.getFavoriteIcon(ohttp, true);
      }
      else {
        oresp = HTTP200FavoriteIcon.getFavoriteIcon(ohttp, false);
      }
    }
    else if (uri.equalsIgnoreCase("/irisconfig.zip")) {
      // GET of "/irisconfig.zip" returns the configuration through IrisEnvironment, the
      // counterpart of the PUT handled by putIrisConfig.
      oresp = IrisEnvironment.getIrisConfig(path_base, ohttp);
    }
    else {
      String path = ro.getPath();
      int start = path.indexOf("//");
      start += 2;
      int end = path.indexOf(";");
      if (end < 0) {
        end = path.length();
      }      
      path = path.substring(start, end);
      if (!(path.startsWith("/") || path.indexOf(":\\") >= 0)) {
        path = path_base + path;   // OS independent, do not change this. It is using Unix format only.
      }
      // When the route points at a directory, the part of the URI after the route URI selects what
      // to serve. With route URI "/docs" and URI "/docs/a/b.txt", pos = 5 and the character there
      // is "/", so "a/b.txt" is sanitized and appended.
      if (FileTools.isDirectoryExists(path)) {
        if (!uri.equalsIgnoreCase("/")) {
          String route_uri = ro.getURI();
          int x = uri.indexOf(route_uri);
          int pos = x + route_uri.length();
          String path_ = path + (path.endsWith("/") ? "" : "/") + 
                         (pos >= uri.length() ? "" : 
                          (uri.charAt(pos) == '/' ? Sanitizer.sanitizeHTTPValue(uri.substring(pos + 1), "UTF-8"): Sanitizer.sanitizeHTTPValue(uri.substring(pos), "UTF-8")));
          // A directory gives a listing, or 403 when the route subtype is "nolist"; a file is
          // served after any trailing slash is dropped; anything else leaves oresp null, which run
          // reports as not found.
          if (FileTools.isDirectoryExists(path_)) {
            if (ro.getSubType().equalsIgnoreCase("nolist")) {
              oresp = getForbidden(path_, ro, ohttp);
            }
            else {
              oresp = getDirectory(path_, ro, ohttp);
            }
          }
          else if (FileTools.isFileExists(path_)) {
            oresp = getObject(path_.endsWith("/") ? path_.substring(0, path_.length() - 1) : path_, ro, ohttp);
          }
          // otherwise file not found
        }
        else {
          // A request for "/" lists, or forbids, the route directory itself.
          if (ro.getSubType().equalsIgnoreCase("nolist")) {
            oresp = getForbidden(path, ro, ohttp);
          }
          else {
            oresp = getDirectory(path, ro, ohttp);
          }
        }
      }
      else if (FileTools.isFileExists(path)) {
        oresp = getObject(path.endsWith("/") ? path.substring(0, path.length() - 1) : path, ro, ohttp);
      }
    }
    return oresp;
  }

  // ---------------------------------------------------------------------------
  // getDirectory
  // ---------------------------------------------------------------------------  
  private final ResponseObject getDirectory(String path, RoutingObject ro, HTTPMessage ohttp) throws Exception {
    // Picks the listing format from the query. The loop stops at the first recognised pair, so
    // "?__downloadall=yes&__prefer=json" yields a zip while the reverse order yields JSON;
    // __downloadall accepts true, t, yes or y in any case.
    boolean isJSON = false;
    boolean isDownload = false;
    ResponseObject oresp = null;
    String uri_ = ohttp.getParameters();
    if (uri_ != null && uri_.length() > 0) {
      ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
      PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
      ArrayList<String> afields_ = paired.getFields();
      ArrayList<String> avalues_ = paired.getValues();
      for (int n = 0; n < afields_.size(); n++) {
        String key = afields_.get(n);
        String val = avalues_.get(n);
        if (key != null && val != null) {
          if (key.equalsIgnoreCase("__prefer") && val.equalsIgnoreCase("json")) {
            isJSON = true;
            break;
          }
          if (key.equalsIgnoreCase("__downloadall") && (val.equalsIgnoreCase("true") ||
                                                        val.equalsIgnoreCase("t") ||
                                                        val.equalsIgnoreCase("yes") ||
                                                        val.equalsIgnoreCase("y")))
          {
            isDownload = true;
            break;
          }
        }
      }
    }
    // With no recognised parameter the HTML listing is produced.
    if (isJSON) {
      oresp = getDirectoryJSON(path, ro, ohttp);
    }
    else if (isDownload) {
      oresp = getDirectoryZipped(path, ro, ohttp);
    }
    else {
      oresp = getDirectoryHTML(path, ro, ohttp);
    }
    return oresp;
  }
  
  // ---------------------------------------------------------------------------
  // getDirectoryHTML
  // ---------------------------------------------------------------------------
  private final ResponseObject getDirectoryHTML(String path, RoutingObject ro, HTTPMessage ohttp) throws Exception {
    File dir = new File(path);
    StringBuilder sb = new StringBuilder();
    sb.append("<html>\r\n");
    sb.append("<head>\r\n");
    sb.append("<title>Listing directory " + ohttp.getURI() + "</title>\r\n");
    sb.append("<style type=\"text/css\">\r\n");
    sb.append("td{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}\r\n");
    sb.append("th{font-family:Verdana, Helvetica, Arial; color:black; font-size:9pt; text-align:left;}\r\n");
    sb.append("</style>\r\n");    
    sb.append("</head>\r\n");
    sb.append("<body>\r\n");
    sb.append("<p>\r\n");
    sb.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"2\">\r\n");
    sb.append("<tr>\r\n");
    sb.append("<td><b>Name</b></td>\r\n");
    sb.append("<td><b>Size</b></td>\r\n");
    sb.append("<td><b>Last Modified</b></td>\r\n");
    sb.append("</tr>\r\n");
    // sort files
    File[] files = FileTools.listDirectory(dir);
    // Entries are copied into a list so they can be sorted.
    ArrayList<File> afiles = new ArrayList<File>();
    for (File f : files) {
      afiles.add(f);
    }
    // Directories sort before files; within each group names compare with String.compareTo, so
    // uppercase names come before lowercase ones. Entries that are neither file nor directory
    // compare as equal to whatever they meet.
    Collections.sort(afiles, new Comparator<File>() {
      public int compare(File f1, File f2)
      {
        if ((f1.isDirectory() && f2.isDirectory()) || (f1.isFile() && f2.isFile())) {
          return f1.getName().compareTo(f2.getName());
        }
        else if (f1.isDirectory()) {
          return -1;
        }
        else if (f2.isDirectory()) {
          return 1;
        }
        return 0;
      }
    });    
    // Links are built from the request URI with a trailing slash added, so "/docs" and "/docs/"
    // both give links such as "/docs/a.txt".
    String uri_ = ohttp.getURI();
    if (!uri_.endsWith("/")) {
      uri_ += "/";
    }
    for (File f : afiles) {
      // Dot-files are hidden, and for the "irislogs" subtype so are ".lck" files.
      if (f.getName().startsWith(".") ||
          ((f.getName().endsWith(".lck") && (ro.getSubType().equalsIgnoreCase("irislogs"))))) {
        continue;
      }
      String formattedDate = "";
      // A formatting failure is logged together with the raw timestamp and leaves the date cell
      // empty.
      try {
        formattedDate = DATE_FORMAT.format(f.lastModified());
      }
      catch (Exception ex) {
        String msg = ex.getMessage() + " Value " + f.lastModified();
        ErrorLogger.log(msg, ex, null);
      }
      boolean isDir = f.isDirectory();
      sb.append("<tr>\r\n");
      // The link uses the URL-encoded name, with a trailing slash for directories so that
      // following it lists that directory; the visible text is the plain name.
      sb.append("<td><a href=\"" + uri_ + URLEncoder.encode(f.getName(), "UTF-8") +  (isDir ? "/" : "") + "\">" + f.getName() + "</a></td>\r\n");
      // Directories show no size; files show FileTools.getSize of their byte length.
      sb.append("<td align=\"right\">" + (isDir ? "" : FileTools.getSize(f.length())) + "</td>\r\n");
      sb.append("<td>" + formattedDate + "</td>\r\n");      
      sb.append("</tr>\r\n");
    }
    sb.append("</table>\r\n");
    sb.append("</p>\r\n");
    sb.append("<p>\r\n");
    sb.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"2\">\r\n");
    sb.append("<tr>\r\n");
    // The download-all link drops the trailing slash before adding the query, so "/docs/" becomes
    // "/docs?__downloadall=true", which getDirectory routes to getDirectoryZipped.
    String urx = uri_;
    if (urx.endsWith("/")) {
      urx = urx.substring(0, urx.length() - 1);
    }
    urx += "?__downloadall=true";    
    sb.append("<td>[<a href=\"" + urx + "\">Download all</a>]</td>\r\n");
    sb.append("</tr>\r\n");
    sb.append("</table>\r\n");
    sb.append("</p>\r\n");
    sb.append("</body>\r\n");
    sb.append("</html>\r\n");    
    byte[] bdata = StringTools.toByteArray(sb.toString());
    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 200 OK\r\n");
    ahead.add("Server: scc\r\n");
    ahead.add("Content-Type: text/html\r\n");
    ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");    
    ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
    boolean isKeepAlive = ohttp.isKeepAlive();
    if (!isKeepAlive) {
      ahead.add("Connection: close\r\n");
    }
    else {
      ahead.add("Connection: keep-alive\r\n");
    }
    String method = ohttp.getMethod();
    boolean head = false;
    if (method != null && method.equalsIgnoreCase("HEAD")) {
      head = true;
    }    
    return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bdata);
  }

  // ---------------------------------------------------------------------------
  // getDirectoryJSON
  // ---------------------------------------------------------------------------  
  private final ResponseObject getDirectoryJSON(String path, RoutingObject ro, HTTPMessage ohttp) throws Exception {
    // Builds the JSON listing with the same filters and ordering as the HTML one.
    File dir = new File(path);
    JSONTools json = new JSONTools();
    json.openGroup();
    // sort files
    File[] files = FileTools.listDirectory(dir);
    ArrayList<File> afiles = new ArrayList<File>();
    // Here hidden and lock files are dropped before sorting, so the last element of the list is
    // also the last entry written.
    for (File f : files) {
      if (f.getName().startsWith(".") ||
          ((f.getName().endsWith(".lck") && (ro.getSubType().equalsIgnoreCase("irislogs"))))) {
        continue;
      }
      afiles.add(f);
    }
    Collections.sort(afiles, new Comparator<File>() {
      public int compare(File f1, File f2)
      {
        if ((f1.isDirectory() && f2.isDirectory()) || (f1.isFile() && f2.isFile())) {
          return f1.getName().compareTo(f2.getName());
        }
        else if (f1.isDirectory()) {
          return -1;
        }
        else if (f2.isDirectory()) {
          return 1;
        }
        return 0;
      }
    });
    String uri_ = ohttp.getURI();
    if (!uri_.endsWith("/")) {
      uri_ += "/";
    }
    // Each entry becomes a group with Name (JSON-sanitized), Path (the URL-encoded link), Size,
    // Modified and Type; true is passed only for the last pair of a group and, to closeGroup, only
    // for the last entry.
    json.openDataGroup("directory");    
    for (int i = 0; i < afiles.size(); i++) {
      File f = afiles.get(i);
      boolean isDir = f.isDirectory();
      String name_ = f.getName();
      String path_ = uri_ + URLEncoder.encode(f.getName(), "UTF-8");
      String size_ = isDir ? "" : FileTools.getSize(f.length());
      String date_ = DATE_FORMAT.format(f.lastModified());
      String type_ = isDir ? "Directory" : "File";
      json.openGroup();
      json.appendPair("Name", Sanitizer.sanitizeJSONValue(name_), false);
      json.appendPair("Path", path_, false);
      json.appendPair("Size", size_, false);
      json.appendPair("Modified", date_, false);
      json.appendPair("Type", type_, true);
      json.closeGroup((i + 1 == afiles.size()));
    }
    json.closeDataGroup(true);
    json.closeGroup(true);
    byte[] bdata = StringTools.toByteArray(json.getString());
    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 200 OK\r\n");
    ahead.add("Server: scc\r\n");
    ahead.add("Content-Type: application/json\r\n");
    ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");    
    ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
    boolean isKeepAlive = ohttp.isKeepAlive();
    if (!isKeepAlive) {
      ahead.add("Connection: close\r\n");
    }
    else {
      ahead.add("Connection: keep-alive\r\n");
    }
    String method = ohttp.getMethod();
    boolean head = false;
    if (method != null && method.equalsIgnoreCase("HEAD")) {
      head = true;
    }    
    return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bdata);
  }

  // ---------------------------------------------------------------------------
  // getDirectoryZipped
  // ---------------------------------------------------------------------------  
  private final ResponseObject getDirectoryZipped(String path, RoutingObject ro, HTTPMessage ohttp) throws Exception {
    // Serves a whole directory as one zip, unless it has an index page.
    File dir = new File(path);
    boolean isIndexExists = false;
    String indexfile = null;
    File[] files = FileTools.listDirectory(dir);
    // look for an index file; collect the remaining plain files
    ArrayList<File> afiles = new ArrayList<File>();
    // Only the plain files of this directory are collected, without recursing, and hidden and lock
    // files are skipped as in the listings.
    for (File f : files) {
      if (f.getName().startsWith(".") ||
          ((f.getName().endsWith(".lck") && (ro.getSubType().equalsIgnoreCase("irislogs"))))) {
        continue;
      }
      if (f.isDirectory()) {
        continue;
      }
      // An index.html or index.htm, in any case, short-circuits the download: that page is served
      // instead of an archive.
      if (f.getName().equalsIgnoreCase("index.html") ||
          f.getName().equalsIgnoreCase("index.htm"))
      {
        isIndexExists = true;
        indexfile = f.getName();
        continue;
      }
      afiles.add(f);
    }
    if (isIndexExists) {
      return getObject(new StringBuilder(path.endsWith("/") ? path.substring(0, path.length() - 1) : path).append("/").append(indexfile).toString(), ro, ohttp);
    }
    // Only files are in the list, so the sort reduces to plain name order.
    Collections.sort(afiles, new Comparator<File>() {
      public int compare(File f1, File f2)
      {
        if ((f1.isDirectory() && f2.isDirectory()) || (f1.isFile() && f2.isFile())) {
          return f1.getName().compareTo(f2.getName());
        }
        else if (f1.isDirectory()) {
          return -1;
        }
        else if (f2.isDirectory()) {
          return 1;
        }
        return 0;
      }
    });
    ArrayList<String> ahead = new ArrayList<String>(20);
    byte[] bdata = null;
    // The archive is built in memory from the file list and sent with its exact length; an empty
    // list gives 204 with no body and no Content-Length.
    if (afiles.size() > 0) {
      bdata = SerializeTools.writeZipFile(afiles);
      ahead.add("HTTP/1.1 200 OK\r\n");
      ahead.add("Server: scc\r\n");
      ahead.add("Content-Type: application/zip\r\n");
      ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");    
      ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
    }
    else {
      ahead.add("HTTP/1.1 204 No Content\r\n");
      ahead.add("Server: scc\r\n");
    }
    boolean isKeepAlive = ohttp.isKeepAlive();
    if (!isKeepAlive) {
      ahead.add("Connection: close\r\n");
    }
    else {
      ahead.add("Connection: keep-alive\r\n");
    }
    String method = ohttp.getMethod();
    boolean head = false;
    if (method != null && method.equalsIgnoreCase("HEAD")) {
      head = true;
    }    
    return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bdata);
  }
  
  // ---------------------------------------------------------------------------
  // getObject
  // ---------------------------------------------------------------------------  
  private final ResponseObject getObject(String path, RoutingObject ro, HTTPMessage ohttp) throws Exception {
    // Chooses how to send a file. A Range header of the form "bytes=begin-end" gives a partial
    // reply; without one, files over 2097152 bytes are streamed chunked and smaller ones are read
    // whole.
    long size = FileTools.getFileSize(path);
    boolean isAsyncRange = false;
    boolean isRange = false;
    long rangeBegin = 0;
    long rangeFinish = 0;
    String range = ohttp.getRange();
    if (range != null && range.startsWith("bytes")) {
      isRange = true;
      int x = range.indexOf("=");
      String range_ = range.substring(x + 1);
      int y = range_.indexOf("-");
      String rangeBegin_ = range_.substring(0, y);
      String rangeFinish_ = range_.substring(y + 1);
      // The begin must parse as a number; an unparseable end is ignored and treated as 0.
      rangeBegin = Long.parseLong(rangeBegin_);
      try {
        if (rangeFinish_.length() > 0) {
          rangeFinish = Long.parseLong(rangeFinish_);
        }
      }
      catch (Exception ex) {
      }
      // An end past the file is clipped to size - 1. An open end such as "bytes=100-" becomes 100
      // + 3145728 + 1 = 3145829 and is then clipped, so on a 1000-byte file it becomes 999.
      if (rangeFinish >= size) {
        rangeFinish = size - 1;
      }
      else if (rangeFinish <= 0) {
        rangeFinish = rangeBegin + 3145728L + 1;
        if (rangeFinish >= size) {
          rangeFinish = size - 1;
        }        
      }
      // test for async
      long requested_size = rangeFinish - rangeBegin;
      // Spans over 3145728 bytes are streamed asynchronously. An open range that is not clipped
      // gives exactly 3145729, so it always streams, while "bytes=0-1023" gives 1023 and is read
      // into memory.
      if (requested_size > 3145728L) { // 3MB
        isAsyncRange = true;
      }
    }
    // Chunked streaming applies only to whole-file requests larger than 2097152 bytes.
    boolean isChunked = !isRange && size > 2097152L;
    // distinguish between files on iseries file system and IFS
    // flatfiles must be read differently, however index can be read in usual way
    boolean iseries = path.startsWith("/QSYS.LIB") && System.getProperty("os.name").equalsIgnoreCase("OS/400");
    if (iseries) {
      isAsyncRange = false;      
      isRange = false;
      isChunked = false;
    }
    ResponseObject oresp = null;
    if (isAsyncRange) {
      oresp = getObjectRangeAsync(path, ro, ohttp, size, rangeBegin, rangeFinish);
    }
    else if (isRange) {
      oresp = getObjectRange(path, ro, ohttp, size, rangeBegin, rangeFinish);
    }
    else if (isChunked) {
      oresp = getObjectChunked(path, ro, ohttp, size);
    }
    else {
      oresp = getObject(path, ro, ohttp, size);
    }
    return oresp;
  }

  // ---------------------------------------------------------------------------
  // getObject
  // ---------------------------------------------------------------------------  
  private final ResponseObject getObject(String path, RoutingObject ro, HTTPMessage ohttp, long size) throws Exception {
    boolean iseries = false;
    String ext = null;
    // The whole file is read into memory first; for a database member the bytes are then split
    // into records and converted.
    byte[] bdata = FileTools.readFromTextFile(path);
    // A path of exactly four segments whose last two end in .FILE and .MBR, such as
    // /QSYS.LIB/LIB.LIB/F.FILE/M.MBR, marks a file member; other QSYS.LIB paths are sent as read.
    if (path.startsWith("/QSYS.LIB/")) {
      String[] paths = StringTools.tokenize(path.substring(1), "/");
      if (paths.length == 4 && 
          paths[2].endsWith(".FILE") && 
          paths[3].endsWith(".MBR")) 
      {
        // file on iseries file system
        iseries = true;
        // The job's file encoding decides the later conversion; when it is unset or blank, Cp037
        // is assumed.
        String encoding = System.getProperty("os400.job.file.encoding");
        if (encoding == null || (encoding != null && encoding.trim().length() == 0)) {
          encoding = "Cp037"; // use EBCDIC file encoding as a default
        }
        AS400 as400 = null;
        AS400FileRecordDescription frd = null;
        RecordFormat[] arfs = null;
        FieldDescription[] afds = null;
        try {
          as400 = new AS400();
          frd = new AS400FileRecordDescription(as400, path);
          // The record length comes from the first record format. A source file, recognised by
          // exactly three fields named SRCSEQ, SRCDAT and SRCDTA, uses the SRCDTA length alone;
          // any other file uses the sum of all its field lengths.
          arfs = frd.retrieveRecordFormat();
          afds = arfs[0].getFieldDescriptions();
          int reclen = 0;
          boolean isSource = false;
          if (afds.length == 3) {
            String n1 = afds[0].getDDSName();
            String n2 = afds[1].getDDSName();
            String n3 = afds[2].getDDSName();
            isSource = n1.equalsIgnoreCase("SRCSEQ") && n2.equalsIgnoreCase("SRCDAT") && n3.equalsIgnoreCase("SRCDTA");
          }
          if (!isSource) {
            for (int idx = 0; idx < afds.length; idx++) {
              reclen += afds[idx].getLength();
            }
          }
          else {
            reclen = afds[2].getLength();
          }
          // Cuts the data into records of reclen bytes and appends EBCDIC CR and LF (0x0D, 0x25)
          // after each one, with a shorter last record: 200 bytes at reclen 80 give records of 80,
          // 80 and 40, and 206 bytes in all. With reclen 0 the data stays unsplit.
          if (reclen > 0) {
            byte[] crlf = new byte[] { 0x0D, 0x25 }; // in EBCDIC
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int idx = 0; idx < bdata.length; idx += reclen) {
              baos.write(bdata, idx, ((idx + reclen > bdata.length) ? bdata.length - idx : reclen));
              baos.write(crlf);
            }
            bdata = baos.toByteArray();
          }
        }
        catch (Exception ex) {
          throw ex;
        }
        finally {
          if (frd != null) {
            frd = null;
          }
          if (arfs != null) {
            afds = null;
          }
          if (afds != null) {
            afds = null;
          }
          // resetAllServices releases the connections opened to fetch the record description.
          if (as400 != null) {
            try { as400.resetAllServices(); } catch (Exception ex) { }
            as400 = null;
          }
        }
        // Cp037 data goes through the dedicated EBCDIC-to-ASCII conversion; other encodings are
        // decoded by name with Cp037 as the fallback, and a conversion that fails leaves the bytes
        // as read.
        if (encoding.equalsIgnoreCase("Cp037")) {
          try {
            bdata = StringTools.cvEBCDICASCII(bdata);
          }
          catch (Exception ex) {
            ErrorLogger.log(ex.getMessage(), ex, ohttp.getReferenceAndCount());
          }
        }
        else {
          try {
            String sdata = new String(bdata, encoding);
            bdata = StringTools.toByteArray(sdata);
          }
          catch (Exception ex) {
            try {
              String sdata = new String(bdata, "Cp037");
              bdata = StringTools.toByteArray(sdata);
            }
            catch (Exception ex2) {
              ErrorLogger.log(ex.getMessage(), ex, null);
            }
          }          
        }
      }
    }
    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 200 OK\r\n");
    ahead.add("Server: scc\r\n");
    // For the irislogs subtype, a name like "app.log.3" counts as a log: x is the last dot, y the
    // dot before it, and the text between them is "log", so ext is "log"; otherwise the last
    // extension is used. Database members are always typed as txt.
    if (ro.getSubType().equalsIgnoreCase("irislogs")) {
      int x = path.lastIndexOf(".");
      int y = path.lastIndexOf(".", x - 1);
      if (y > 0 && path.substring(y + 1, x).equalsIgnoreCase("log")) {
        ext = "log";
      }
      else {
        ext = path.substring(x + 1);
      }
    }
    else if (iseries) {
      ext = "txt";
    }
    else {
      int n = path.lastIndexOf(".");
      ext = path.substring(n + 1);
    }
    // convert MessageMap format to JSON
    if (bdata.length > 0 && ext.equalsIgnoreCase("xml")) {
      boolean isJSON = false;
      boolean isMMAP = false;
      try {
        XMLParser xmlp = new XMLParser(bdata);
        XMLElement eRoot = xmlp.getRootElement();
        if (eRoot.getName().equalsIgnoreCase("MessageMap")) {
          // we must know if this is the MMAP
          isMMAP = true;
        }
      }
      catch (Exception ex) {
      }
      if (isMMAP) {
        String uri_ = ohttp.getParameters();
        if (uri_ != null && uri_.length() > 0) {
          ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
          PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
          ArrayList<String> afields_ = paired.getFields();
          ArrayList<String> avalues_ = paired.getValues();
          for (int n = 0; n < afields_.size(); n++) {
            String key = afields_.get(n);
            String val = avalues_.get(n);
            if (key.equalsIgnoreCase("__prefer") && val.equalsIgnoreCase("json")) {
              isJSON = true;
              break;
            }
          }
        }
        if (isJSON) {
          bdata = ConvertMessageMapXMLToJSON.getJSON(bdata);
          ext = "json";
        }
      }
    }
    // The MIME table is asked for the extension first, then for its "*" entry, and only then is
    // the octet-stream literal used.
    String sext = mimeTable.getMIMEAsString(ext);
    if (sext == null) {
      sext = mimeTable.getMIMEAsString("*");
      if (sext == null) {
        sext = "Content-Type: application/octet-stream";
      }
    }
    ahead.add(sext);
    ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
    // Whole files may be cached for an hour, while listings and upload replies are marked
    // no-store.
    ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
    boolean isKeepAlive = ohttp.isKeepAlive();
    if (!isKeepAlive) {
      ahead.add("Connection: close\r\n");
    }
    else {
      ahead.add("Connection: keep-alive\r\n");
    }
    String method = ohttp.getMethod();
    boolean head = false;
    if (method != null && method.equalsIgnoreCase("HEAD")) {
      head = true;
    }
    return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bdata);
  }

  // ---------------------------------------------------------------------------
  // getObjectRangeAsync
  // ---------------------------------------------------------------------------  
  private final ResponseObject getObjectRangeAsync(String path, RoutingObject ro, HTTPMessage ohttp, long size, long rangeStart, long rangeFinish) throws Exception {
    // Streams a large range straight to the client. The socket is taken from the registry, the 206
    // header is written and logged at once, and the body is left to a ServerFilesCallable on the
    // pool; the returned dummy response only records the header.
    boolean sockerr = false;
    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 206 Partial Content\r\n");
    ahead.add("Server: scc\r\n");    
    FutureTask<ServerFilesResponse> userMethod = null;
    ClientDescriptorHTTP cd = null;
    // Removing the socket from the registry hands it over to this method and to the task it
    // starts.
    try {
      // pull out socket
      cd = socketRegistry.removeSocket(ohttp.getReference(), false);
      String ext = null;
      if (ro.getSubType().equalsIgnoreCase("irislogs")) {
        int x = path.lastIndexOf(".");
        int y = path.lastIndexOf(".", x - 1);
        if (y > 0 && path.substring(y + 1, x).equalsIgnoreCase("log")) {
          ext = "log";
        }
        else {
          ext = path.substring(x + 1);
        }
      }
      else {
        int n = path.lastIndexOf(".");
        ext = path.substring(n + 1);
      }
      String sext = mimeTable.getMIMEAsString(ext);
      if (sext == null) {
        sext = mimeTable.getMIMEAsString("*");
        if (sext == null) {
          sext = "Content-Type: application/octet-stream";
        }
      }
      ahead.add(sext);
      // do not compress!
      ahead.add("Accept-Ranges:\tbytes\r\n");
      // Both ends are inclusive, so "bytes=0-" on a large file (end 3145729) announces 3145730
      // bytes and a Content-Range of "bytes 0-3145729/size".
      ahead.add("Content-Length: " + Long.toString((rangeFinish - rangeStart) + 1) + "\r\n");
      ahead.add("Content-Range: bytes " + Long.toString(rangeStart) + "-" +
                                          Long.toString(rangeFinish) + "/" +
                                          Long.toString(size) + "\r\n");
      boolean isKeepAlive = ohttp.isKeepAlive();
      if (!isKeepAlive) {
        ahead.add("Connection: close\r\n");
      }
      else {
        ahead.add("Connection: keep-alive\r\n");
      }
      // The header goes out before the task is queued; if that write fails the socket is destroyed
      // and no task is started.
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        for (String head : ahead) {
          baos.write(StringTools.toByteArray(head));
        }
        baos.write(HTTPResponse.TERMINATE_HEADER);
        cd.doOutput(baos.toByteArray());
        ResponseObject ostats = ResponseHelper.getResponseObjectFiles(ohttp, ahead, false, false, null);
        ResponseLogger.log(ostats);
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, ohttp.getReferenceAndCount());
        sockerr = true;          
        cd.destroy();
        cd = null;
      }
      if (!sockerr) {
        // The task receives the socket, file path, size and both range ends, and runs on the
        // shared pool.
        userMethod = new FutureTask<ServerFilesResponse>(new ServerFilesCallable(true, true, cd, ohttp, path, size, rangeStart, rangeFinish));
        executor.execute(userMethod);
      }
    }
    catch (Exception ex) {
      // Any other failure cancels a task that was already created and destroys the socket.
      ErrorLogger.log(ex.getMessage(), ex, ohttp.getReferenceAndCount());
      if (userMethod != null) {
        userMethod.cancel(true);
        userMethod = null;
      }
      if (cd != null) {
        cd.destroy();
        cd = null;
      }
    }
    return ResponseHelper.getResponseObjectDummy(ohttp, ahead);
  }

  // ---------------------------------------------------------------------------
  // getObjectRange
  // ---------------------------------------------------------------------------  
  private final ResponseObject getObjectRange(String path, RoutingObject ro, HTTPMessage ohttp, long size, long rangeStart, long rangeFinish) throws Exception {
    // Reads the inclusive range into memory; the int cast holds because spans above 3145728 bytes
    // take the async path instead.
    long llen = (rangeFinish - rangeStart) + 1;
    int len = (int) llen;    
    byte[] data = new byte[len];
    RandomAccessFile f = null;
    int rc = 0;
    int rx = 0;
    try {
      f = new RandomAccessFile(path, "r");
      f.seek(rangeStart);
      // Reading continues until the buffer is full or read returns less than 1 at the end of the
      // file.
      while ((rc < data.length) && ((rx = f.read(data, rc, data.length - rc)) >= 1)) {
        rc += rx;
      }
    }
    catch (Exception ex) {
      // A read error is logged, and the reply is still built from the buffer.
      ErrorLogger.log(ex.getMessage(), ex, ohttp.getReferenceAndCount());
    }
    finally {
      if (f != null) {
        try { f.close(); } catch (Exception ex) { };
        f = null;
      }
    }
    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 206 Partial Content\r\n");
    ahead.add("Server: scc\r\n");
    String ext = null;
    if (ro.getSubType().equalsIgnoreCase("irislogs")) {
      int x = path.lastIndexOf(".");
      int y = path.lastIndexOf(".", x - 1);
      if (y > 0 && path.substring(y + 1, x).equalsIgnoreCase("log")) {
        ext = "log";
      }
      else {
        ext = path.substring(x + 1);
      }
    }
    else {
      int n = path.lastIndexOf(".");
      ext = path.substring(n + 1);
    }
    String sext = mimeTable.getMIMEAsString(ext);
    if (sext == null) {
      sext = mimeTable.getMIMEAsString("*");
      if (sext == null) {
        sext = "Content-Type: application/octet-stream";
      }     
    }
    ahead.add(sext);
    // do not compress!
    ahead.add("Accept-Ranges:\tbytes\r\n");
    // Content-Length is the buffer length, end - begin + 1, so "bytes=100-199" gives 100.
    ahead.add("Content-Length: " + data.length + "\r\n");
    ahead.add("Content-Range: bytes " + Long.toString(rangeStart) + "-" +
                                        Long.toString(rangeFinish) + "/" +
                                        Long.toString(size) + "\r\n");
    boolean isKeepAlive = ohttp.isKeepAlive();
    if (!isKeepAlive) {
      ahead.add("Connection: close\r\n");
    }
    else {
      ahead.add("Connection: keep-alive\r\n");
    }
    return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, false, data);
  }

  // ---------------------------------------------------------------------------
  // getObjectChunked
  // ---------------------------------------------------------------------------  
  private final ResponseObject getObjectChunked(String path, RoutingObject ro, HTTPMessage ohttp, long size) throws Exception {
    // Streams a whole large file: the header is written straight to the socket taken from the
    // registry, then a pool task sends the body in chunks.
    boolean sockerr = false;
    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 200 OK\r\n");
    ahead.add("Server: scc\r\n");    
    FutureTask<ServerFilesResponse> userMethod = null;
    ClientDescriptorHTTP cd = null;
    try {
      // pull out socket
      cd = socketRegistry.removeSocket(ohttp.getReference(), false);
      String ext = null;
      if (ro.getSubType().equalsIgnoreCase("irislogs")) {
        int x = path.lastIndexOf(".");
        int y = path.lastIndexOf(".", x - 1);
        if (y > 0 && path.substring(y + 1, x).equalsIgnoreCase("log")) {
          ext = "log";
        }
        else {
          ext = path.substring(x + 1);
        }
      }
      else {
        int n = path.lastIndexOf(".");
        ext = path.substring(n + 1);
      }
      String sext = mimeTable.getMIMEAsString(ext);
      if (sext == null) {
        sext = mimeTable.getMIMEAsString("*");
        if (sext == null) {
          sext = "Content-Type: application/octet-stream";
        }
      }
      ahead.add(sext);
      // Gzip is applied on the fly when the client accepts it, except for .zip files.
      boolean compress = false;
      String enc = ohttp.getAcceptEncoding();
      if (enc != null && enc.indexOf("gzip") >= 0) {
        compress = true;
      }
      if (compress && ext != null && ext.toLowerCase().equalsIgnoreCase("zip")) {
        // do not compress on the fly!
        compress = false;
      }
      ahead.add("Accept-Ranges:\tbytes\r\n");
      ahead.add("Transfer-Encoding: chunked\r\n");
      if (compress) {
        ahead.add("Content-Encoding: gzip\r\n");
      }
      // This reply always closes the connection, whatever the request's keep-alive setting.
      ahead.add("Connection: close\r\n");
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        for (String head : ahead) {
          baos.write(StringTools.toByteArray(head));
        }
        baos.write(HTTPResponse.TERMINATE_HEADER);
        cd.doOutput(baos.toByteArray());
        ResponseObject ostats = ResponseHelper.getResponseObjectFiles(ohttp, ahead, false, false, null);
        ResponseLogger.log(ostats);
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, ohttp.getReferenceAndCount());
        sockerr = true;          
        cd.destroy();
        cd = null;
      }
      if (!sockerr) {
        // The second flag given to the task carries the gzip choice.
        if (!compress) {
          userMethod = new FutureTask<ServerFilesResponse>(new ServerFilesCallable(false, false, cd, ohttp, path, size, 0, 0));
        }
        else {
          userMethod = new FutureTask<ServerFilesResponse>(new ServerFilesCallable(false, true, cd, ohttp, path, size, 0, 0));
        }
        executor.execute(userMethod);
      }
    }
    catch (Exception ex) {
      ErrorLogger.log(ex.getMessage(), ex, ohttp.getReferenceAndCount());
      if (userMethod != null) {
        userMethod.cancel(true);
        userMethod = null;
      }
      if (cd != null) {
        cd.destroy();
        cd = null;
      }
    }
    return ResponseHelper.getResponseObjectDummy(ohttp, ahead);
  }
  
  // ---------------------------------------------------------------------------
  // parseUpload
  // ---------------------------------------------------------------------------  
  /**
   * parseUpload :: Examine bounday indicator to separate uploaded files.
   *
   * @param ro
   * @param ohttp
   * @param bdata
   * @param cboundary
   * @param destname
   * @param destpath
   * @param destmode
   * @return
   * @throws Exception
   */
  private final UploadedFileStatus parseUpload(RoutingObject ro, HTTPMessage ohttp, byte[] bdata, byte[] cboundary, String destname, String destpath, String destmode) throws Exception {
    // Parses a multipart body held in memory. In the first pass every offset is compared with the
    // boundary bytes. At a hit on offset i, the next part starts at i + boundary length + 2, past
    // the CRLF, and the previous part ends at i - 4, before the CRLF and the two dashes; a 10-byte
    // boundary at 100 gives a start of 112 and an end of 96. The last part ends at the end of the
    // data.
    UploadedFileStatus upload = null;
    ArrayList<Integer> astart = new ArrayList<Integer>();
    ArrayList<Integer> aend = new ArrayList<Integer>();
    byte[] ccompare = new byte[cboundary.length];
    for (int i = 0; i < bdata.length - cboundary.length; i++) {
      System.arraycopy(bdata, i, ccompare, 0, ccompare.length);
      if (Arrays.equals(ccompare, cboundary)) {
        if (astart.size() > 0) {
          aend.add(i - 4);
        }
        astart.add(i + ccompare.length + 2);
      }
    }
    aend.add(bdata.length);
    // In the second pass, the first blank line in each part splits headers from body; header lines
    // are split on ':' into a map, and the body runs from after the blank line to the end of the
    // part.
    for (int i = 0; i < astart.size(); i++) {
      byte[] ccrlf = StringTools.toByteArray("\r\n\r\n");
      byte[] ccrlf_compare = new byte[ccrlf.length];
      for (int pos = astart.get(i); pos < aend.get(i) - ccrlf_compare.length; pos++) {
        System.arraycopy(bdata, pos, ccrlf_compare, 0, ccrlf_compare.length);
        if (Arrays.equals(ccrlf_compare, ccrlf)) {
          // MIME type and Content-Disposition found here (headers)
          int end = pos;
          byte[] bheader = new byte[end - astart.get(i)];
          System.arraycopy(bdata, astart.get(i), bheader, 0, bheader.length);
          // parse header part
          String rec = null;
          BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bheader)));
          HashMap<String, String> hrec = new HashMap<String, String>();
          while ((rec = br.readLine()) != null) {
            String[] pair = StringTools.tokenize(rec, ":");
            hrec.put(pair[0].trim(), pair[1].trim());
          }
          // the body starts after the blank line
          end += ccrlf_compare.length;
          byte[] bbody = new byte[aend.get(i) - end];
          System.arraycopy(bdata, end, bbody, 0, bbody.length);
          // Content-Disposition is split on ';' and then on '=', so 'form-data; name="f";
          // filename="a.txt"' maps filename to the quoted "a.txt"; writeFile removes the quotes
          // later.
          HashMap<String, String> hdispositions = new HashMap<String, String>();
          String dispositions = hrec.get("Content-Disposition");
          String[] adispositions = StringTools.tokenize(dispositions, ";");
          for (String disposition : adispositions) {
            String[] disposition_pairs = StringTools.tokenize(disposition, "=");
            hdispositions.put(disposition_pairs[0].trim(), (disposition_pairs.length > 1) && (disposition_pairs[1] != null) ? disposition_pairs[1].trim() : "");
          }
          String filename = hdispositions.get("filename");
          // Parts without a filename, such as plain form fields, are skipped. Each file part is
          // written as soon as it is found and replaces upload, so with several file parts the
          // status of the last one is returned.
          if (filename != null && filename.trim().length() > 0) {
            filename = Sanitizer.sanitizeHTTPValue(filename, "UTF-8");
            // File found, continue writing and proceed to the next file
            upload = writeFile(ro, ohttp, bbody, hrec.get("Content-Type"), filename, destname, destpath, destmode);
          }
          // Setting pos to the end of the part ends the scan of this part after its first blank
          // line.
          pos = aend.get(i);
        }
      }
    }
    // Fallback for when no part was written: the body is read line by line after the first line
    // that contains the boundary beyond its first character, such as "--B", collecting the
    // filename from Content-Disposition and the media type from Content-Type. If both are found,
    // an empty file with that name is written.
    if (upload == null) {
      // no file part found; scan the body line by line for the part headers
      String sboundary = StringTools.toString(cboundary);
      BufferedReader br = null;
      String content_type = null;
      String content_name = null;
      try {
        br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bdata)));
        String rec = null;
        boolean isReadMode = false;
        // look for all headers
        while((rec = br.readLine()) != null) {
          if (!isReadMode && rec.indexOf(sboundary) > 0) {
            isReadMode = true;
            continue;
          }
          String[] aprops = StringTools.tokenize(rec, ":", true);
          if (aprops.length == 2) {
            String propnam = aprops[0];
            String propval = aprops[1];
            if (propnam.equalsIgnoreCase("Content-Disposition")) {
              String[] avals = StringTools.tokenize(propval, ";", true);
              for (String val : avals) {
                String[] aprops2 = StringTools.tokenize(val, "=");
                if (aprops2.length == 2) {
                  String propnam2 = aprops2[0];
                  String propval2 = aprops2[1];
                  if (propnam2.equalsIgnoreCase("filename")) {
                    content_name = propval2;
                    break;
                  }                  
                }
              }
            }
            else if (propnam.equalsIgnoreCase("Content-Type")) {
              int n = propval.indexOf(";");
              if (n > 0) {
                content_type = propval.substring(0, n);
              }
              else {
                content_type = propval;
              }
            }
          }
        }
      }
      catch (Exception ex) {
        throw ex;
      }
      finally {
        if (br != null) {
          try { br.close(); } catch (Exception ex) { };
          br = null;
        }
      }
      if (content_type != null && content_name != null) {
        upload = writeFile(ro, ohttp, new byte[0], content_type, content_name, destname, destpath, destmode);
      }
    }
    return upload;
  }

  // ---------------------------------------------------------------------------
  // parseLargeUpload
  // ---------------------------------------------------------------------------  
  /**
   * parseLargeUpload :: Examine bounday indicator to separate uploaded files.
   *
   * @param ro
   * @param ohttp
   * @param uploadPath
   * @param cboundary
   * @param destname
   * @param destpath
   * @param destmode
   * @return
   * @throws Exception
   */
  private final UploadedFileStatus parseLargeUpload(RoutingObject ro, HTTPMessage ohttp, String uploadPath, byte[] cboundary, String destname, String destpath, String destmode) throws Exception {
    // Same multipart parsing as parseUpload, but the body is read through random access from the
    // spooled file at uploadPath, so it is never held in memory as a whole.
    UploadedFileStatus upload = null;
    RandomAccessFile raf = null;
    ArrayList<Integer> astart = new ArrayList<Integer>();
    ArrayList<Integer> aend = new ArrayList<Integer>();
    byte[] ccompare = new byte[cboundary.length];
    boolean foundhead = false;
    try {
      raf = new RandomAccessFile(uploadPath, "r");
      int rafsize = (int) raf.length();
      for (int i = 0; i < rafsize - cboundary.length; i++) {
        raf.seek(i);
        raf.read(ccompare, 0, ccompare.length);
        if (Arrays.equals(ccompare, cboundary)) {
          if (astart.size() > 0) {
            aend.add(i - 4);
          }
          astart.add(i + ccompare.length + 2);
          // After the first boundary the scan jumps to 2048 bytes before the end, so only the
          // opening boundary and those in the last 2048 bytes are found; the first part therefore
          // runs up to the closing boundary, which fits a single large file part.
          if (!foundhead) {
            // skip ahead to the tail, where the closing boundary is expected
            i = rafsize - 2048;      
            foundhead = true;
          }
        }
      }
      aend.add(rafsize);
      for (int i = 0; i < astart.size(); i++) {
        byte[] ccrlf = StringTools.toByteArray("\r\n\r\n");
        byte[] ccrlf_compare = new byte[ccrlf.length];
        for (int pos = astart.get(i); pos < aend.get(i) - ccrlf_compare.length; pos++) {
          raf.seek(pos);
          raf.read(ccrlf_compare, 0, ccrlf_compare.length);
          if (Arrays.equals(ccrlf_compare, ccrlf)) {
            // MIME type and Content-Disposition found here (headers)
            int end = pos;
            byte[] bheader = new byte[end - astart.get(i)];
            raf.seek(astart.get(i));
            raf.read(bheader, 0, bheader.length);
            // parse header part
            String rec = null;
            BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bheader)));
            HashMap<String, String> hrec = new HashMap<String, String>();
            while ((rec = br.readLine()) != null) {
              String[] pair = StringTools.tokenize(rec, ":");
              hrec.put(pair[0].trim(), pair[1].trim());
            }
            // the body starts after the blank line
            end += ccrlf_compare.length;
            HashMap<String, String> hdispositions = new HashMap<String, String>();
            String dispositions = hrec.get("Content-Disposition");
            String[] adispositions = StringTools.tokenize(dispositions, ";");
            for (String disposition : adispositions) {
              String[] disposition_pairs = StringTools.tokenize(disposition, "=");
              hdispositions.put(disposition_pairs[0].trim(), (disposition_pairs.length > 1) && (disposition_pairs[1] != null) ? disposition_pairs[1].trim() : "");
            }
            String filename = hdispositions.get("filename");
            // The body of the part is copied straight from the spooled file, from end up to the
            // end of the part, using the same open handle.
            if (filename != null && filename.trim().length() > 0) {
              filename = Sanitizer.sanitizeHTTPValue(filename, "UTF-8");              
              // File found, continue writing and proceed to the next file
              upload = writeLargeFile(ro, ohttp, raf, end, aend.get(i), hrec.get("Content-Type"), filename, destname, destpath, destmode);
            }
            pos = aend.get(i);          
          }
        }
      }
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      // The spooled file is closed only here, after writeLargeFile has finished with the handle.
      if (raf != null) {
        try { raf.close(); } catch (Exception ex) { };
      }
    }
    return upload;
  }

  // ---------------------------------------------------------------------------
  // getForbidden
  // ---------------------------------------------------------------------------
  private final ResponseObject getForbidden(String path, RoutingObject ro, HTTPMessage ohttp) throws Exception {
    // Plain 403 reply that closes the connection and is built without compression.
    byte[] bdata = StringTools.toByteArray("Forbidden. You do not have permission to list directory.\r\n");
    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 403 Forbidden\r\n");
    ahead.add("Server: scc\r\n");
    ahead.add("Content-Type: text/plain\r\n");
    ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");    
    ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
    ahead.add("Connection: close\r\n");
    return ResponseHelper.getResponseObjectNoCompression(ohttp, ahead, false, false, bdata);
  }

  // ---------------------------------------------------------------------------
  // getRouteDirectory
  // ---------------------------------------------------------------------------
  private final File getRouteDirectory(RoutingObject ro) {
    String dir = ro.getPath();
    if (dir.startsWith("file://")) {
      dir = dir.substring(7);
      dir = (dir.startsWith("/") || dir.indexOf(":\\") >= 0 ? "" : path_base) + dir;
    }
    return new File(dir);
  }

  // ---------------------------------------------------------------------------
  // isWithin
  // ---------------------------------------------------------------------------
  private static boolean isWithin(File dir, File f) throws Exception {
    // Canonical paths remove ".." and symbolic links before the comparison. A separator is
    // appended so that "/base/up" does not count as containing "/base/upload2"; the directory
    // itself does not count as inside it either.
    String d = dir.getCanonicalPath();
    String p = f.getCanonicalPath();
    return p.startsWith(d.endsWith(File.separator) ? d : d + File.separator);
  }

}
