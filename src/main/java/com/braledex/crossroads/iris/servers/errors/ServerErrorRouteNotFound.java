/*
 * Worker thread that answers each request it receives with an HTTP 404 HTML page showing the
 * requested URI. Each HTTPMessage from q_route_not_found has its escaped URI put into the [uri]
 * placeholder of the static 404 page. The reply gets a fixed header list that closes the
 * connection and is enqueued on the parser response queue. After the reply is queued, any upload
 * file recorded on the request is deleted. The loop ends when isEnd is set, and then the parent is
 * shut down.
 */
package com.braledex.crossroads.iris.servers.errors;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.staticpages.HTTP404NotFoundError;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;

/*
 * Handles page not found errors
 *
 */

public class ServerErrorRouteNotFound
      extends ThreadChild
{
   // private vars
   private HTTPQueueImpl q_route_not_found = null;
   /**
    * The input queue carries raw HTTPMessage objects. Replies leave only through
    * q_parser_response.
    */
   private ResponseQueueImpl   q_parser_response = null;

   /*
    * Constructor
    */
   public ServerErrorRouteNotFound(ThreadParentImpl ti,
                                   String           name,
                                   String           pi,
                                   HTTPQueueImpl    q_route_not_found,
                                   ResponseQueueImpl      q_parser_response)
   {
      super(ti,name,pi);

      this.q_route_not_found  = q_route_not_found;
      this.q_parser_response  = q_parser_response;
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
            HTTPMessage ohttp = null;
            // A bounded wait of 120000 in the queue's time unit. A null result is skipped so that
            // isEnd is checked again.
            ohttp = q_route_not_found.dequeue(120000);

            if (ohttp != null)
            {
               // get request URI
               String uri = ohttp.getURI();

               // get the content of the not found page
               String sbody = HTTP404NotFoundError.getData();
               // replace URI in the page, escaped for HTML
               sbody = sbody.replace("[uri]",escapeHtml(uri));

               // convert to byte data
               byte[] bdata = StringTools.toByteArray(sbody);

               // construct the HTTP header
               ArrayList<String> ahead = new ArrayList<String>(20);
               ahead.add("HTTP/1.1 404 Not Found\r\n");
               ahead.add("Server: scc\r\n");
               ahead.add("Content-Type: text/html\r\n");
               ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
               ahead.add("Content-Length: "+Integer.toString(bdata.length)+"\r\n");
               // Every 404 reply closes the connection. The first false passed below sits where
               // the image handler passes its keep-alive flag.
               ahead.add("Connection: close\r\n");

               // get the response
               ResponseObject oresp = ResponseHelper.getResponseObjectNoCompression(ohttp,ahead,false,false,bdata);
               // pass on to response queue
               q_parser_response.enqueue(oresp);

               // get file path
               String path = ohttp.getUploadPath();

               // Deletion runs only after the response is queued and only for a non-empty upload
               // path. Its own try keeps a delete failure from reaching the outer catch, so the
               // queued response is unaffected.
               if ((path != null)&&(path.length()>0))
               {
                  try
                  {
                     // delete file if uploaded
                     FileTools.deleteFile(path);
                  }
                  catch (Exception ex)
                  {
                     ErrorLogger.log(ex.getMessage(),ex,null);
                  }
               }


            }
         }
         catch (Exception ex)
         {
            // Any other failure for one request is logged, and the loop goes on to the next
            // request.
            ErrorLogger.log(ex.getMessage(),ex,null);
         }

      }
      // thread is marked to die, shutdown parent
      shutdownParent();
   }


   /*
    * Escape characters with a special meaning in HTML
    */
   private static String escapeHtml(String value)
   {
      // A null input is returned as null rather than as an empty string.
      if (value == null)
      {
         return null;
      }

      StringBuilder sb = new StringBuilder(value.length());

      // Each of < > & " and ' is replaced by its entity; all other characters are copied
      // unchanged. For example, /q?a="1" becomes /q?a=&quot;1&quot;.
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);

         switch (c)
         {
            case '<':  sb.append("&lt;");   break;
            case '>':  sb.append("&gt;");   break;
            case '&':  sb.append("&amp;");  break;
            case '"':  sb.append("&quot;"); break;
            case '\'': sb.append("&#39;");  break;
            default:   sb.append(c);        break;
         }
      }

      return sb.toString();
   }

}
