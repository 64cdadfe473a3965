/*
 * Worker thread that takes bad requests from a queue and answers each one with an HTTP 400 HTML
 * page. Each dequeued BadRequestObject carries the original HTTPMessage and an optional exception.
 * The exception message and the request headers are HTML-escaped and put into the [error] and
 * [headers] placeholders of the static 400 page. The page is converted to bytes, given a fixed
 * header list that closes the connection, wrapped by ResponseHelper and placed on the parser
 * response queue. The loop runs until the inherited isEnd flag is set, then asks the parent to
 * shut down.
 */
package com.braledex.crossroads.iris.servers.errors;

import com.braledex.crossroads.iris.foundation.BadRequestObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.staticpages.HTTP400BadRequest;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 * Handles bad requests and sends back a specific bad request page as a response
 *
 */

public class ServerErrorBadRequest
      extends ThreadChild
{
   // private vars
   private BadRequestQueueImpl q_bad_request       = null;
   /**
    * Both queues come from the constructor: q_bad_request is the only input and is also returned
    * by getInputQueue, and every reply leaves through q_parser_response.
    */
   private ResponseQueueImpl   q_parser_response   = null;

   /*
    * Constructor
    */
   public ServerErrorBadRequest(ThreadParentImpl ti,
                                String           name,
                                String           pi,
                                BadRequestQueueImpl    q_bad_request,
                                ResponseQueueImpl      q_parser_response)
   {
      super(ti,name,pi);

      this.q_bad_request      = q_bad_request;
      this.q_parser_response  = q_parser_response;
   }


   /*
    * Run-thread
    */
   public void run()
   {
      // A failure to change priority is only logged, so the thread still goes on to serve
      // requests; setPriority can throw, for example a SecurityException.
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
            BadRequestObject obad = null;
            // A bounded wait of 120000 in the queue's time unit. A null return is skipped, so the
            // loop gets back to checking isEnd instead of blocking with no limit.
            obad = q_bad_request.dequeue(120000);

            if (obad != null)
            {
               HTTPMessage ohttp    = obad.getHTTPMessage();
               Exception excp       = obad.getException();
               String    errmsg     = null;

               // Without an exception, errmsg stays null and the [error] placeholder is later
               // blanked.
               if (excp != null)
               {
                  errmsg = excp.getMessage();
               }

               StringBuilder sb = new StringBuilder();
               HashMap<String,String> hmap = ohttp.getHeaders();

               Iterator<String> ikeys = hmap.keySet().iterator();
               String k;

               while (ikeys.hasNext())
               {
                  k = ikeys.next();

                  if (k != null)
                  {
                     // Headers whose names start with X or Response are left out of the echoed
                     // list. The test is case-sensitive, so x-foo is still shown. Names and values
                     // come from the client and are placed inside HTML, which is why both are
                     // escaped.
                     if ((!k.startsWith("X"))&&(!k.startsWith("Response")))
                     {
                        sb.append(escapeHtml(k)+": "+escapeHtml(hmap.get(k))+"\r\n");
                     }
                  }
               }

               // add crlf
               sb.append("\r\n");

               // get the content of the bad request page
               String sbody = HTTP400BadRequest.getData();
               // replace entry for error
               if ((errmsg!=null)&&(errmsg.trim().length()>0))
               {
                  // Only a message with non-whitespace content is shown. A message of "  " is
                  // treated like no message, and the placeholder is removed.
                  sbody = sbody.replace("[error]",escapeHtml(errmsg));
               }
               else
               {
                  sbody = sbody.replace("[error]","");
               }

               // replace entry for headers
               sbody = sbody.replace("[headers]",sb.toString());
               // convert to byte data
               byte[] bdata = StringTools.toByteArray(sbody);

               // construct the HTTP header
               ArrayList<String> ahead = new ArrayList<String>(20);
               ahead.add("HTTP/1.1 400 Bad Request\r\n");
               ahead.add("Server: scc\r\n");
               ahead.add("Content-Type: text/html\r\n");
               ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
               // The length is taken from the encoded byte array, not the String, so it matches
               // the body bytes.
               ahead.add("Content-Length: "+Integer.toString(bdata.length)+"\r\n");
               // Every 400 reply closes the connection. The first false passed below sits where
               // the image handler passes its keep-alive flag.
               ahead.add("Connection: close\r\n");

               // get the response object
               ResponseObject oresp = ResponseHelper.getResponseObjectNoCompression(ohttp,ahead,false,false,bdata);

               // just pass on to response queue
               q_parser_response.enqueue(oresp);
            }

         }
         catch (Exception ex)
         {
            // A failure for one request is logged, and no response is enqueued for it. The loop
            // then carries on with the next request.
            ErrorLogger.log(ex.getMessage(),ex,null);
         }

      }
      // thread is marked to die, shutdown parent
      shutdownParent();
   }


   /*
    * Get the queue for incoming requests
    */
   public final BadRequestQueueImpl getInputQueue()
   {
      return q_bad_request;
   }


   /*
    * Escape characters with a special meaning in HTML
    */
   private static String escapeHtml(String value)
   {
      // A null input is returned as null. If a caller concatenates it, the text null appears.
      if (value == null)
      {
         return null;
      }

      StringBuilder sb = new StringBuilder(value.length());

      // Replaces the five characters that are significant in HTML text and attribute values. For
      // example, <a href='x'> becomes &lt;a href=&#39;x&#39;&gt;, and an existing &amp; becomes
      // &amp;amp;.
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
