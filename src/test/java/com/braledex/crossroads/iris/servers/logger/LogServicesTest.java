/*
 * Starts each log service as a thread reading its own queue, posts one entry through the matching
 * static logger, and polls the file the service writes under a temporary directory until the
 * expected text appears. The static logger and the service must share the same queue object, which
 * each test sets before starting the service. After each test, stop() clears those queues and
 * stops every service that was started. Files land in <dir>/<log>/I1, named by kind and
 * generation, such as EV.0.log.
 */
package com.braledex.crossroads.iris.servers.logger;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.loader.tables.LoadQueues;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.RequestLogger;
import com.braledex.crossroads.iris.logger.ResponseLogger;
import com.braledex.crossroads.iris.queues.ErrorQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The log services started as IrisLoaderAbs.loadLoggers starts them, without a database. */
class LogServicesTest {

  /**
   * JUnit gives each test a fresh directory, so one test never sees another test's files.
   */
  @TempDir
  Path dir;

  /**
   * Every service started in the current test, kept so that stop() can end each one.
   */
  private final ArrayList<ThreadChild> services = new ArrayList<ThreadChild>();

  @AfterEach
  void stop() throws Exception {
    // The loggers hold their queues statically, so clearing them keeps the next test from posting
    // to a queue whose service has stopped.
    EventLogger.setMessageQueue(null);
    ErrorLogger.setMessageQueue(null);
    RequestLogger.setMessageQueue(null);
    ResponseLogger.setMessageQueue(null);
    for (ThreadChild s : services) {
      s.shutdown();
      // Waits at most 5 seconds for the thread to end.
      s.join(5000);
      // Logger.getLogger returns the same logger for a given name across tests, so handlers left
      // on it would carry over into later tests.
      for (Handler h : Logger.getLogger(s.getName()).getHandlers()) {
        Logger.getLogger(s.getName()).removeHandler(h);
        h.close();
      }
    }
  }

  private <T extends ThreadChild> T start(T s) {
    // The service is added before start, so stop() still ends it if start throws.
    services.add(s);
    s.start();
    return s;
  }

  private String path(String log) {
    return dir.resolve(log).resolve("I1").toString() + "/";
  }

  /** the file's text once it contains all the parts (waits up to 5 s) */
  private String awaitText(Path file, String... parts) throws Exception {
    // Polls 100 times at 50 ms, about 5 seconds in all. A file not yet created counts as empty
    // text, and the whole file is reread on each round.
    String text = "";
    for (int i = 0; i < 100; i++) {
      text = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
      if (Arrays.stream(parts).allMatch(text::contains)) return text;
      Thread.sleep(50);
    }
    // The error message carries the last text read, showing what the service did write.
    throw new AssertionError(file + " lacks " + Arrays.toString(parts) + ": " + text);
  }

  private HTTPMessage request() {
    // Reference R42 and counter 7 are what the request and response logs print as X-Reference and
    // X-Count.
    HTTPMessage ohttp = new HTTPMessage("/test/ping", new HashMap<String, String>(), new HashMap<String, String>(),
        "GET /test/ping HTTP/1.1\r\nHost: h\r\n\r\n".getBytes(StandardCharsets.UTF_8), null, HTTPMessage.ERROR_NO_ERROR);
    ohttp.setReference("R42");
    ohttp.setCounter("7");
    return ohttp;
  }

  @Test
  void eventLineIsWrittenTimeStampedUnderItsLevel() throws Exception {
    StringQueueImpl q = LoadQueues.loadEventsLogQueue();
    EventLogger.setMessageQueue(q);
    // The size limit here is 100000. The rotation test passes 100 and 3 instead, and it is the
    // small size that makes that file rotate.
    start(new EventLoggerService(null, "EventLogger", "Test", "I1", q, null, path("events"), false, false, 100000, 2, false, null, null, null));
    EventLogger.warn("disk nearly full");
    String text = awaitText(dir.resolve("events/I1/EV.0.log"), "[WARNING] disk nearly full");
    // The line must consist of a bracketed time stamp (year-month-day-hour.minute.second.millis),
    // then the level, then the text. The (?m) flag lets ^ and $ match at every line.
    assertTrue(Pattern.compile("(?m)^\\[\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{3}\\] \\[WARNING\\] disk nearly full$").matcher(text).find(), text);
  }

  @Test
  void errorIsWrittenWithReferenceAndStackTrace() throws Exception {
    ErrorQueueImpl q = LoadQueues.loadErrorLogQueue();
    ErrorLogger.setMessageQueue(q);
    start(new ErrorLoggerService(null, "ErrorLogger", "Test", "I1", q, null, path("errors"), false, false, 100000, 2, false, null, null, null));
    // The third argument is the reference, written in brackets in front of the exception.
    ErrorLogger.log(null, new IllegalStateException("no route"), "R42:7:0");
    // The trace must include this test method's frame, which shows the stack is written and not
    // only the message.
    awaitText(dir.resolve("errors/I1/ER.0.log"), "[ERROR] [", "[R42:7:0] java.lang.IllegalStateException: no route",
        "at com.braledex.crossroads.iris.servers.logger.LogServicesTest.errorIsWrittenWithReferenceAndStackTrace");
  }

  @Test
  void requestIsWrittenAsHeaderAndDebugBlock() throws Exception {
    HTTPQueueImpl q = LoadQueues.loadRequestLogQueue();
    RequestLogger.setMessageQueue(q);
    start(new RequestLoggerService(null, "RequestLogger", "Test", "I1", q, null, path("transactions"), false, false, 100000, 2, false, null, null, null));
    RequestLogger.log(request());
    // Request and response logs share the transactions directory and are told apart by the RQ and
    // RS file names.
    awaitText(dir.resolve("transactions/I1/RQ.0.log"), "[HEADER] [", "] [00000000] ", "GET /test/ping HTTP/1.1",
        "X-Reference: R42", "X-Count: 7", "X-URI: /test/ping", "[END]");
  }

  @Test
  void responseIsWrittenAsHeaderAndDebugBlock() throws Exception {
    ResponseQueueImpl q = LoadQueues.loadResponseLogQueue();
    ResponseLogger.setMessageQueue(q);
    start(new ResponseLoggerService(null, "ResponseLogger", "Test", "I1", q, null, path("transactions"), false, false, 100000, 2, false, null, null, null));
    ArrayList<String> ahead = new ArrayList<String>();
    ahead.add("HTTP/1.1 404 Not Found\r\n");
    // A 404 status line with an empty body; the response still carries the request's reference
    // into the log.
    ResponseLogger.log(ResponseHelper.getResponseObjectNoCompression(request(), ahead, false, false, new byte[0]));
    awaitText(dir.resolve("transactions/I1/RS.0.log"), "[HEADER] [", "HTTP/1.1 404 Not Found", "X-Reference: R42", "[END]");
  }

  @Test
  void logFilePastMaximumSizeRotates() throws Exception {
    StringQueueImpl q = LoadQueues.loadEventsLogQueue();
    EventLogger.setMessageQueue(q);
    // With a 100-byte limit, the first line alone goes past it.
    start(new EventLoggerService(null, "EventLogger", "Test", "I1", q, null, path("events"), false, false, 100, 3, false, null, null, null));
    EventLogger.info("first line, longer than the maximum size of one hundred bytes of the log file (MaximumSize)");
    // the file that went past the size is moved to generation 1
    awaitText(dir.resolve("events/I1/EV.1.log"), "[INFO] first line");
  }

  @Test
  void dequeueOnEmptyQueueReturnsNullAfterTimeout() throws Exception {
    // The timeout is in milliseconds: dequeue must block for about 100 ms and then return null,
    // rather than returning at once.
    long t = System.currentTimeMillis();
    assertNull(LoadQueues.loadRequestLogQueue().dequeue(100));
    assertTrue(System.currentTimeMillis() - t >= 100);
  }
}
