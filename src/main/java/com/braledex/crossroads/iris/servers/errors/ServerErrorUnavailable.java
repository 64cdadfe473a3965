/*
 * Runs as a worker thread that answers each HTTP request from the unavailable queue with a fixed
 * 503 page. It passes the built response to the parser response queue and deletes any uploaded
 * file for that request. It loops until the inherited isEnd flag is set and then calls
 * shutdownParent. Failures inside the loop are logged, and the loop moves on to the next request.
 */
package com.braledex.crossroads.iris.servers.errors;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.staticpages.HTTP503Unavailable;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;

/*
 * Handles requests that cannot be served now (shutdown in progress, service or workflow disabled)
 *
 */

public class ServerErrorUnavailable
      extends ThreadChild
{
   // private vars
   private HTTPQueueImpl q_unavailable = null;
   /**
    * Receives each ResponseObject built for a refused request.
    */
   private ResponseQueueImpl   q_parser_response = null;

   /*
    * Constructor
    */
   public ServerErrorUnavailable(ThreadParentImpl ti,
                                 String           name,
                                 String           pi,
                                 HTTPQueueImpl    q_unavailable,
                                 ResponseQueueImpl      q_parser_response)
   {
      super(ti,name,pi);

      this.q_unavailable      = q_unavailable;
      this.q_parser_response  = q_parser_response;
   }


   /*
    * Run-thread
    */
   public void run()
   {
      // If lowering the priority fails, the error is logged and the thread still runs.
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
            HTTPMessage ohttp = null;
            // Waits at most 120000 ms, two minutes; a null result just loops again, so isEnd is
            // rechecked at least that often.
            ohttp = q_unavailable.dequeue(120000);

            if (ohttp != null)
            {
               // get the content of the unavailable page
               String sbody = HTTP503Unavailable.getData();
               // replace reference and count
               sbody = sbody.replace("[ref]",ohttp.getReference());
               // Fills the page template's [ref] and [cnt] placeholders with the request's
               // reference and counter.
               sbody = sbody.replace("[cnt]",ohttp.getCounter());

               // convert to byte data
               byte[] bdata = StringTools.toByteArray(sbody);

               // construct the HTTP header
               ArrayList<String> ahead = new ArrayList<String>(20);
               ahead.add("HTTP/1.1 503 Temporarily Unavailable\r\n");
               ahead.add("Server: scc\r\n");
               ahead.add("Content-Type: text/html\r\n");
               ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
               // The length comes from the byte array, so it counts bytes after conversion, not
               // characters of sbody.
               ahead.add("Content-Length: "+Integer.toString(bdata.length)+"\r\n");
               // Connection: close tells the client not to reuse the connection after this reply.
               ahead.add("Connection: close\r\n");

               // get the response
               ResponseObject oresp = ResponseHelper.getResponseObjectNoCompression(ohttp,ahead,false,false,bdata);
               // pass on to response queue
               q_parser_response.enqueue(oresp);

               // get file path
               String path = ohttp.getUploadPath();

               // Requests with a null or empty upload path skip the delete.
               if ((path != null)&&(path.length()>0))
               {
                  try
                  {
                     // delete file if uploaded
                     FileTools.deleteFile(path);
                  }
                  catch (Exception ex)
                  {
                     // A failed delete is logged on its own; the response has already been queued
                     // by then.
                     ErrorLogger.log(ex.getMessage(),ex,null);
                  }
               }
            }
         }
         catch (Exception ex)
         {
            // Errors such as enqueue giving up on a full response queue are logged here, and that
            // request is not retried.
            ErrorLogger.log(ex.getMessage(),ex,null);
         }

      }
      // thread is marked to die, shutdown parent
      shutdownParent();
   }

}
