/*
 * Worker thread that turns InternalErrorObject entries into HTTP 500 HTML pages. For each entry it
 * builds an optional HTML fragment describing the exception. That fragment, together with the
 * entry's reference and transmission count, is put into the static 500 page. The page gets a fixed
 * header list that closes the connection and is handed to the parser response queue via
 * ResponseHelper.getResponseObjectError. The showstack flag, fixed at construction, chooses
 * between a listing of stack frames and a single escaped exception line. The loop ends when isEnd
 * is set, and then the parent is shut down.
 */
package com.braledex.crossroads.iris.servers.errors;

import com.braledex.crossroads.iris.foundation.InternalErrorObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.InternalErrorQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.staticpages.HTTP500InternalError;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.util.ArrayList;

/*
 * Handles internal server errors
 *
 */

public class ServerErrorInternalError
      extends ThreadChild
{
   // private vars
   private boolean                  showstack         = false;
   /**
    * showstack only changes how much of the exception appears in the page. The status and headers
    * are the same either way.
    */
   private InternalErrorQueueImpl   q_internal_error  = null;
   private ResponseQueueImpl        q_parser_response = null;

   /*
    * Constructor
    */
   public ServerErrorInternalError(ThreadParentImpl         ti,
                                   String                   name,
                                   String                   pi,
                                   boolean                  showstack,
                                   InternalErrorQueueImpl   q_internal_error,
                                   ResponseQueueImpl        q_parser_response)
   {
      super(ti,name,pi);

      this.showstack        = showstack;
      this.q_internal_error = q_internal_error;
      this.q_parser_response= q_parser_response;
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
            InternalErrorObject oerror = null;
            // A bounded wait of 120000 in the queue's time unit. A null entry is skipped so that
            // isEnd is checked again.
            oerror = q_internal_error.dequeue(120000);

            if (oerror != null)
            {
               String stacktrace = null;

               // With showstack on there are three layouts. An exception with a cause lists the
               // cause's frames, an exception without a cause lists its own frames, and a null
               // frame array yields only the exception line. The outer exception's toString heads
               // the text in every layout.
               if (showstack==true)
               {
                  if (oerror.getException()!=null)
                  {

                     try
                     {
                        StackTraceElement[] elements  = null;
                        StringBuilder sbtrace         = new StringBuilder(4096);
                        // When a cause exists, the heading names the outer exception, but the
                        // frames listed under it are those of the cause.
                        Throwable e                   = oerror.getException().getCause();

                        if (e != null)
                        {
                           sbtrace.append(escapeHtml(String.valueOf(oerror.getException()))+" at<br/>\r\n");
                           elements = e.getStackTrace();

                           // loop through traces of the cause
                           for (StackTraceElement element : elements)
                           {
                              // Each frame renders as Class.method(File:line)<br/>, for example
                              // a.B.run(B.java:42)<br/>. A frame without source information shows
                              // null as its file name and a negative line number.
                              sbtrace.append(element.getClassName()+"."+element.getMethodName()+"("+element.getFileName()+":"+element.getLineNumber()+")<br/>\r\n");
                           }

                           stacktrace = sbtrace.toString();
                        }
                        else
                        {
                           elements = oerror.getException().getStackTrace();

                           if (elements != null)
                           {
                              // stack trace
                              sbtrace.append(escapeHtml(String.valueOf(oerror.getException()))+" at<br/>\r\n");

                              // loop through traces
                              for (StackTraceElement element : elements)
                              {
                                 sbtrace.append(element.getClassName()+"."+element.getMethodName()+"("+element.getFileName()+":"+element.getLineNumber()+")<br/>\r\n");
                              }

                              stacktrace = sbtrace.toString();
                           }
                           else
                           {
                              // Fallback for a null frame array: only the escaped exception text
                              // is shown.
                              stacktrace = escapeHtml(String.valueOf(oerror.getException()))+"<br/>\r\n";
                           }
                        }
                        
                        elements = null;
                        sbtrace = null;
                     }
                     catch(Exception e2)
                     {
                        // A failure while formatting leaves stacktrace null. The page is still
                        // sent, with the placeholder blanked.
                        ErrorLogger.log(e2.getMessage(),e2,null);
                     }
                  }
               }
               else
               {
                  if (oerror.getException()!=null)
                  {
                     // Without showstack, the page shows only the exception's toString, which is
                     // its class name plus message, escaped and without frames.
                     stacktrace = escapeHtml(String.valueOf(oerror.getException()))+"<br/>\r\n";
                  }
               }
               
               // get the content of the internal error page
               String sbody = HTTP500InternalError.getData();
               // replace reference and count
               sbody = sbody.replace("[ref]",oerror.getReference());
               // String.replace substitutes every occurrence of [ref] and [cnt], taking both
               // values straight from the error entry.
               sbody = sbody.replace("[cnt]",oerror.getTransmissionCount());
               
               // replace stack trace
               if (stacktrace != null)
               {
                  sbody = sbody.replace("[stacktrace]",stacktrace);
               }
               else
               {
                  // The placeholder is always removed, so the raw [stacktrace] marker never
                  // reaches the client.
                  sbody = sbody.replace("[stacktrace]","");
               }

               // convert to byte data
               byte[] bdata = StringTools.toByteArray(sbody);

               // construct the HTTP header
               ArrayList<String> ahead = new ArrayList<String>(20);
               ahead.add("HTTP/1.1 500 Internal Server Error\r\n");
               ahead.add("Server: scc\r\n");
               ahead.add("Content-Type: text/html\r\n");
               ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
               // The length is counted on the encoded bytes, not on the String's characters.
               ahead.add("Content-Length: "+Integer.toString(bdata.length)+"\r\n");
               ahead.add("Connection: close\r\n");

               // get the response object to be passed on to sockets.
               ResponseObject oresp = ResponseHelper.getResponseObjectError(oerror,ahead,bdata);
               // pass on to the waiting response queue.
               q_parser_response.enqueue(oresp);
            }
         }
         catch (Exception ex)
         {
            // A failure for one entry is logged, and the loop goes on to the next entry.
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

      // Escapes < > & " and ' so that exception text cannot be read as markup. For example,
      // Map<K,V> becomes Map&lt;K,V&gt;.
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
