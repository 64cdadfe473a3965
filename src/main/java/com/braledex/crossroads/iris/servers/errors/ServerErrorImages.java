/*
 * Worker thread that serves the images embedded in the static error pages. Each HTTPMessage from
 * q_error_images is matched by URI prefix against five fixed image paths, one each for the 400,
 * 404, 408, 500 and 503 page classes. The image bytes are taken either gzip-compressed or plain,
 * depending on the Accept-Encoding header. A match yields a 200 response that follows the
 * request's keep-alive flag and goes to the parser response queue. Any other URI is forwarded
 * unchanged to q_route_not_found. The loop ends when isEnd is set, and then the parent is shut
 * down.
 */
package com.braledex.crossroads.iris.servers.errors;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.staticpages.HTTP400BadRequest;
import com.braledex.crossroads.iris.staticpages.HTTP404NotFoundError;
import com.braledex.crossroads.iris.staticpages.HTTP408RequestTimeout;
import com.braledex.crossroads.iris.staticpages.HTTP500InternalError;
import com.braledex.crossroads.iris.staticpages.HTTP503Unavailable;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;

/*
 * Handles error images which accompany specific error pages and sends back the image as a response,
 * unknown images are passed on to the route not found queue
 *
 */

public class ServerErrorImages
      extends ThreadChild
{
   // private vars
   private HTTPQueueImpl q_error_images      = null;
   /**
    * q_route_not_found is an output here: it receives the unanswered HTTPMessage itself, not a
    * built response.
    */
   private HTTPQueueImpl q_route_not_found   = null;
   private ResponseQueueImpl   q_parser_response   = null;


   /*
    * Constructor
    */
   public ServerErrorImages(ThreadParentImpl ti,
                            String           name,
                            String           pi,
                            HTTPQueueImpl    q_error_images,
                            HTTPQueueImpl    q_route_not_found,
                            ResponseQueueImpl      q_parser_response)
   {
      super(ti,name,pi);

      // private vars
      this.q_error_images     = q_error_images;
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

      // Declared outside the loop so that the catch block can still read the message that failed
      // and log its reference. It is reset at the top of each pass, so a failure before the next
      // dequeue is not tied to the previous request.
      HTTPMessage ohttp = null;

      while (!isEnd)
      {
         try
         {
            ohttp = null;
            // A bounded wait of 120000 in the queue's time unit. A null return is skipped so that
            // isEnd is checked again.
            ohttp = q_error_images.dequeue(120000);

            if (ohttp != null)
            {
               // get the request URI
               String uri = ohttp.getURI();
               byte[] bdata = null;

               // check if this browser is supporting gzip
               String acceptEncoding = ohttp.getAcceptEncoding();

               if (acceptEncoding == null)
               {
                  // A missing Accept-Encoding header is treated as empty, which selects the
                  // uncompressed image.
                  acceptEncoding = "";
               }

               // check for gzip
               boolean gzip = (acceptEncoding.indexOf("gzip")>=0);

               // prepare the result header
               ArrayList<String> ahead = new ArrayList<String>(20);

               // check for images based on URL
               if (uri.startsWith("/error/images/400_bad_request_1.jpg"))
               {
                  if (gzip)
                  {
                     bdata = HTTP400BadRequest.getCompressedImage();
                  }
                  else
                  {
                     bdata = HTTP400BadRequest.getImage();
                  }
               }
               else if (uri.startsWith("/error/images/404_content_not_found.jpg"))
               {
                  if (gzip)
                  {
                     bdata = HTTP404NotFoundError.getCompressedImage();
                  }
                  else
                  {
                     bdata = HTTP404NotFoundError.getImage();
                  }
               }
               else if (uri.startsWith("/error/images/408_request_timeout.jpg"))
               {
                  if (gzip)
                  {
                     bdata = HTTP408RequestTimeout.getCompressedImage();
                  }
                  else
                  {
                     bdata = HTTP408RequestTimeout.getImage();
                  }
               }
               else if (uri.startsWith("/error/images/500_internal_server_error.jpg"))
               {
                  if (gzip)
                  {
                     bdata = HTTP500InternalError.getCompressedImage();
                  }
                  else
                  {
                     bdata = HTTP500InternalError.getImage();
                  }
               }
               else if (uri.startsWith("/error/images/503_unavailable.jpg"))
               {
                  if (gzip)
                  {
                     bdata = HTTP503Unavailable.getCompressedImage();
                  }
                  else
                  {
                     bdata = HTTP503Unavailable.getImage();
                  }
               }

               // if we have a data-buffer prepared..
               if (bdata != null)
               {
                  ahead.add("HTTP/1.1 200 OK\r\n");
                  ahead.add("Server: scc\r\n");
                  ahead.add("Content-Type: image/gif\r\n");
                  ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");

                  if (gzip)
                  {
                     // This header is sent only when the gzip variant was chosen, so it always
                     // matches the bytes in the body.
                     ahead.add("Content-Encoding: gzip\r\n");
                  }

                  // add content length data
                  ahead.add("Content-Length: "+Integer.toString(bdata.length)+"\r\n");

                  // check for keep-alive
                  boolean isKeepAlive = ohttp.isKeepAlive();

                  // Unlike the error pages, image replies keep the connection open when the
                  // request asked for it. The same flag is handed to ResponseHelper so that the
                  // header and the response object agree.
                  if (!isKeepAlive)
                  {
                     ahead.add("Connection: close\r\n");
                  }
                  else
                  {
                     ahead.add("Connection: keep-alive\r\n");
                  }

                  // get the response object to be passed on to sockets
                  ResponseObject oresp = ResponseHelper.getResponseObjectNoCompression(ohttp,ahead,isKeepAlive,false,bdata);
                  // pass on to response queue
                  q_parser_response.enqueue(oresp);
               }
               else
               {
                  // continue to error pages
                  q_route_not_found.enqueue(ohttp);
               }
            }
         }
         catch (Exception ex)
         {
            String ref = null;

            if (ohttp != null)
            {
               // The reference ties the log entry to the request being handled when the failure
               // happened. It stays null if the failure came before a message was dequeued.
               ref = ohttp.getReferenceAndCount();
            }

            ErrorLogger.log(ex.getMessage(),ex,ref);
         }

      }
      // thread is marked to die, shutdown parent
      shutdownParent();
   }
   
}
