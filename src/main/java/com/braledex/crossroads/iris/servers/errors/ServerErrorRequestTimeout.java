/*
 * Worker thread that answers timed-out requests with an HTTP 408 HTML page. Each BeanTimeoutHTTP
 * taken from q_request_timeout has its key tokenized on ':' into reference, transmission count and
 * node. These values, together with the bean's connection and messaging fields, the static 408
 * page and a fixed header list that closes the connection, go to
 * ResponseHelper.getResponseObjectTimeout. The result is placed on the parser response queue. The
 * loop ends when isEnd is set, and then the parent is shut down.
 */
package com.braledex.crossroads.iris.servers.errors;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutHTTP;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutHTTPObjectQueueImpl;
import com.braledex.crossroads.iris.staticpages.HTTP408RequestTimeout;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.util.ArrayList;

/*
 * Handles request timeout errors
 *
 */

public class ServerErrorRequestTimeout
      extends ThreadChild
{
   // private vars
   private TimeoutHTTPObjectQueueImpl q_request_timeout = null;
   private ResponseQueueImpl          q_parser_response = null;

   /*
    * Constructor
    */
   public ServerErrorRequestTimeout(ThreadParentImpl           ti,
                                    String                     name,
                                    String                     pi,
                                    TimeoutHTTPObjectQueueImpl q_request_timeout,
                                    ResponseQueueImpl          q_parser_response)
   {
      super(ti,name,pi);

      this.q_request_timeout = q_request_timeout;
      this.q_parser_response = q_parser_response;
   }


   /*
    * Run-thread
    */
   public void run()
   {
      try
      {
         // lower priority
         setPriority(Thread.MIN_PRIORITY);
      }
      catch (Exception ex)
      {
         ErrorLogger.log(ex.getMessage(),ex,null);
      }

      // logging
      EventLogger.debug("Thread started: ["+Long.toString(Thread.currentThread().getId())+"] "+getFullName()+".");

      while (!isEnd)
      {
         try
         {
            BeanTimeoutHTTP otimeout = null;
            // A bounded wait of 120000 in the queue's time unit. A null bean is skipped so that
            // isEnd is checked again.
            otimeout = q_request_timeout.dequeue(120000);

            if (otimeout != null)
            {
               // get the key
               String[] akeys = StringTools.tokenize(otimeout.getKey(),":");
               // get the reference from the key
               String ref     = (akeys.length>=1)?akeys[0]:null;
               // get the transmission count from the key
               String tmno    = (akeys.length>=2)?akeys[1]:null;
               // get the node from the key
               String node    = (akeys.length>=3)?akeys[2]:null;

               // get the content of the request timeout page
               String sbody = HTTP408RequestTimeout.getData();
               // convert to byte data
               byte[] bdata = StringTools.toByteArray(sbody);

               // construct the HTTP header
               ArrayList<String> ahead = new ArrayList<String>(20);
               ahead.add("HTTP/1.1 408 Request Timeout\r\n");
               ahead.add("Server: scc\r\n");
               ahead.add("Content-Type: text/html\r\n");
               ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
               // The length is counted on the encoded bytes, so it matches the body actually sent.
               ahead.add("Content-Length: "+Integer.toString(bdata.length)+"\r\n");
               ahead.add("Connection: close\r\n");

               // get the response to send over the socket
               ResponseObject oresp = ResponseHelper.getResponseObjectTimeout(ahead,ref,tmno,node,otimeout.getStarted(),otimeout.getTimeout(),otimeout.getRemoteIP(),otimeout.getRemotePort(),otimeout.getUserAgent(),otimeout.getURI(),otimeout.getMethod(),otimeout.getRequestedWith(),otimeout.getCorrelationId(),otimeout.getMessageId(),otimeout.getMessageSequence(),otimeout.getReturnQueue(),bdata);
               // pass on to the waiting response queue.
               q_parser_response.enqueue(oresp);
            }
         }
         catch (Exception ex)
         {
            // A failure for one timeout is logged, no response is enqueued for it, and the loop
            // continues.
            ErrorLogger.log(ex.getMessage(),ex,null);
         }

      }
      // thread is marked to die, shutdown parent
      shutdownParent();
   }

}
