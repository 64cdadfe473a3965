/*
 * Builds ResponseObject instances through static factories, each making the same 35-argument
 * constructor call with request metadata copied from a different source: a header map, an
 * HTTPMessage, an InternalErrorObject, an EPObject, loose parameters, or an existing
 * ResponseObject. The factories differ mainly in a few flag slots, the compression pair, and
 * whether the body is kept. Slots are named here by the ResponseObject getter that
 * getResponseObjectModify reads to fill them, since that method copies every slot in order. Except
 * in getResponseObjectTransform and getResponseObjectModify, the six timing slots are -1L and the
 * host reference and host response slots are null.
 */
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.InternalErrorObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseHelper
{
  /**
   * Reads every value from a header map under keys such as Host, Uri, Method and X-Timestamp.
   * X-Timestamp and X-Timeout must be present and hold decimal longs, otherwise Long.parseLong
   * throws NumberFormatException to the caller. Reference, counter, node, DSP parameters, cookies
   * and body are null and the minimum compression size is 0. The close slot takes isCloseUponWrite
   * as given rather than an inverted keep-alive flag.
   */
  public static final ResponseObject getResponseObjectUsingHashMap(HashMap<String, String> hhttp, ArrayList<String> ahead, boolean isCloseUponWrite)
  {
    return new ResponseObject(false, hhttp.get("Host"), 0, hhttp.get("Accept-Encoding"), null, null, null, true, isCloseUponWrite, false, Long.parseLong(hhttp.get("X-Timestamp")), Long.parseLong(hhttp.get("X-Timeout")), -1L, -1L, -1L, -1L, -1L, -1L, null, null, hhttp.get("X-Remote-Ip"), hhttp.get("X-Remote-Port"), hhttp.get("User-Agent"), hhttp.get("Uri"), hhttp.get("Method"), hhttp.get("X-Requested-With"), hhttp.get("X-Correlation-Id"), hhttp.get("X-Message-Id"), hhttp.get("X-Message-Sequence"), hhttp.get("X-Return-Queue"), null, ahead, null, null, null);
  }
  
  /**
   * Passes null as the supported compression with size 0. As in the other HTTPMessage factories,
   * the close slot is !isKeepAlive, and a HEAD request gets a null body even when bdata holds
   * data.
   */
  public static final ResponseObject getResponseObjectNoCompression(HTTPMessage ohttp, ArrayList<String> ahead, boolean isKeepAlive, boolean isHead, byte[] bdata)
  {
    return new ResponseObject(false, ohttp.getHost(), 0, null, ohttp.getReference(), ohttp.getCounter(), ohttp.getNode(), true, !isKeepAlive, false, ohttp.getTimestamp(), ohttp.getTimeout(), -1L, -1L, -1L, -1L, -1L, -1L, null, null, ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getUserAgent(), ohttp.getURI(), ohttp.getMethod(), ohttp.getRequestedWith(), ohttp.getCorrelationId(), ohttp.getMessageId(), ohttp.getMessageSequence(), ohttp.getReturnQueue(), ohttp.getDSPParameters(), ahead, ohttp.getCookies(), null, isHead ? null : bdata);
  }
  
  /**
   * Puts getRequest in the request-time slot and getTransmissionCount in the counter slot. Close
   * is always true whatever the keep-alive state, no compression is offered, and the body is kept
   * because there is no HEAD check.
   */
  public static final ResponseObject getResponseObjectError(InternalErrorObject oerror, ArrayList<String> ahead, byte[] bdata)
  {
    return new ResponseObject(false, oerror.getHost(), 0, null, oerror.getReference(), oerror.getTransmissionCount(), oerror.getWorkflowNode(), true, true, false, oerror.getRequest(), oerror.getTimeout(), -1L, -1L, -1L, -1L, -1L, -1L, null, null, oerror.getRemoteIp(), oerror.getRemotePort(), oerror.getUserAgent(), oerror.getURI(), oerror.getMethod(), oerror.getRequestedWith(), oerror.getCorrelationId(), oerror.getMessageId(), oerror.getMessageSequence(), oerror.getReturnQueue(), oerror.getDSPParameters(), ahead, oerror.getCookies(), null, bdata);
  }
  
  /**
   * The only factory that sets the isTimeout slot to true. It also forces close, leaves host, DSP
   * parameters and cookies null, and takes every other value as a parameter. req fills the
   * request-time slot and timeout fills the timeout-time slot.
   */
  public static final ResponseObject getResponseObjectTimeout(ArrayList<String> ahead, String ref, String tmno, String node, long req, long timeout, String ip, String port, String userAgent, String uri, String method, String requestedWith, String correlationId, String messageId, String messageSequence, String returnQueue, byte[] bdata)
  {
    return new ResponseObject(false, null, 0, null, ref, tmno, node, true, true, true, req, timeout, -1L, -1L, -1L, -1L, -1L, -1L, null, null, ip, port, userAgent, uri, method, requestedWith, correlationId, messageId, messageSequence, returnQueue, null, ahead, null, null, bdata);
  }
  
  /**
   * Offers compression only when gzip is true, passing the request's Accept-Encoding and gzipsize.
   * For example, gzip false with gzipsize 1024 keeps 1024 in the size slot but leaves the encoding
   * null.
   */
  public static final ResponseObject getResponseObjectWSDL(HTTPMessage ohttp, ArrayList<String> ahead, int gzipsize, boolean gzip, boolean isKeepAlive, boolean isHead, byte[] bdata)
  {
    return new ResponseObject(false, ohttp.getHost(), gzipsize, gzip ? ohttp.getAcceptEncoding() : null, ohttp.getReference(), ohttp.getCounter(), ohttp.getNode(), true, !isKeepAlive, false, ohttp.getTimestamp(), ohttp.getTimeout(), -1L, -1L, -1L, -1L, -1L, -1L, null, null, ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getUserAgent(), ohttp.getURI(), ohttp.getMethod(), ohttp.getRequestedWith(), ohttp.getCorrelationId(), ohttp.getMessageId(), ohttp.getMessageSequence(), ohttp.getReturnQueue(), ohttp.getDSPParameters(), ahead, ohttp.getCookies(), null, isHead ? null : bdata);
  }
  
  /**
   * Matches getResponseObjectWSDL except that msgid and msgseq replace the request's message id
   * and sequence, and the isNoDataLogging slot is false instead of true.
   */
  public static final ResponseObject getResponseObjectOverrideMessageID(HTTPMessage ohttp, ArrayList<String> ahead, int gzipsize, boolean gzip, boolean isKeepAlive, boolean isHead, String msgid, String msgseq, byte[] bdata)
  {
    return new ResponseObject(false, ohttp.getHost(), gzipsize, gzip ? ohttp.getAcceptEncoding() : null, ohttp.getReference(), ohttp.getCounter(), ohttp.getNode(), false, !isKeepAlive, false, ohttp.getTimestamp(), ohttp.getTimeout(), -1L, -1L, -1L, -1L, -1L, -1L, null, null, ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getUserAgent(), ohttp.getURI(), ohttp.getMethod(), ohttp.getRequestedWith(), ohttp.getCorrelationId(), msgid, msgseq, ohttp.getReturnQueue(), ohttp.getDSPParameters(), ahead, ohttp.getCookies(), null, isHead ? null : bdata);
  }
  
  /**
   * Always passes the request's Accept-Encoding, with 0 as the minimum size, instead of gating it
   * on a gzip flag.
   */
  public static final ResponseObject getResponseObjectFiles(HTTPMessage ohttp, ArrayList<String> ahead, boolean isKeepAlive, boolean isHead, byte[] bdata)
  {
    return new ResponseObject(false, ohttp.getHost(), 0, ohttp.getAcceptEncoding(), ohttp.getReference(), ohttp.getCounter(), ohttp.getNode(), true, !isKeepAlive, false, ohttp.getTimestamp(), ohttp.getTimeout(), -1L, -1L, -1L, -1L, -1L, -1L, null, null, ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getUserAgent(), ohttp.getURI(), ohttp.getMethod(), ohttp.getRequestedWith(), ohttp.getCorrelationId(), ohttp.getMessageId(), ohttp.getMessageSequence(), ohttp.getReturnQueue(), ohttp.getDSPParameters(), ahead, ohttp.getCookies(), null, isHead ? null : bdata);
  }
  
  /**
   * Sets the isDummy slot to true, which no other factory except getResponseObjectModify can do.
   * It also forces close and has no body.
   */
  public static final ResponseObject getResponseObjectDummy(HTTPMessage ohttp, ArrayList<String> ahead)
  {
    return new ResponseObject(true, ohttp.getHost(), 0, ohttp.getAcceptEncoding(), ohttp.getReference(), ohttp.getCounter(), ohttp.getNode(), true, true, false, ohttp.getTimestamp(), ohttp.getTimeout(), -1L, -1L, -1L, -1L, -1L, -1L, null, null, ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getUserAgent(), ohttp.getURI(), ohttp.getMethod(), ohttp.getRequestedWith(), ohttp.getCorrelationId(), ohttp.getMessageId(), ohttp.getMessageSequence(), ohttp.getReturnQueue(), ohttp.getDSPParameters(), ahead, ohttp.getCookies(), null, null);
  }
  
  /**
   * Gated compression, false in the isNoDataLogging slot, close taken from !isKeepAlive, and no
   * body for HEAD. getResponseWorkflow passes the same arguments.
   */
  public static final ResponseObject getResponseObjectNoLogData(HTTPMessage ohttp, ArrayList<String> ahead, int gzipsize, boolean gzip, boolean isKeepAlive, boolean isHead, byte[] bdata)
  {
    return new ResponseObject(false, ohttp.getHost(), gzipsize, gzip ? ohttp.getAcceptEncoding() : null, ohttp.getReference(), ohttp.getCounter(), ohttp.getNode(), false, !isKeepAlive, false, ohttp.getTimestamp(), ohttp.getTimeout(), -1L, -1L, -1L, -1L, -1L, -1L, null, null, ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getUserAgent(), ohttp.getURI(), ohttp.getMethod(), ohttp.getRequestedWith(), ohttp.getCorrelationId(), ohttp.getMessageId(), ohttp.getMessageSequence(), ohttp.getReturnQueue(), ohttp.getDSPParameters(), ahead, ohttp.getCookies(), null, isHead ? null : bdata);
  }
  
  /**
   * Fills the six timing slots from the EPObject's TCP write/read and request/response
   * transformation times, and takes hostref and hostrsp for the host reference and host response
   * slots. When gzip is true, compression uses getCompression.
   */
  public static final ResponseObject getResponseObjectTransform(EPObject otcp, ArrayList<String> ahead, int gzipsize, boolean gzip, boolean isKeepAlive, boolean isHead, String hostref, String hostrsp, byte[] bdata)
  {
    return new ResponseObject(false, otcp.getHost(), gzipsize, gzip ? otcp.getCompression() : null, otcp.getReference(), otcp.getCounter(), otcp.getNode(), true, !isKeepAlive, false, otcp.getRequestTime(), otcp.getTimeoutTime(), otcp.getTCPWriteTime(), otcp.getTCPReadTime(), otcp.getRequestTransformationStartsTime(), otcp.getRequestTransformationEndsTime(), otcp.getResponseTransformationStartsTime(), otcp.getResponseTransformationEndsTime(), hostref, hostrsp, otcp.getIp(), otcp.getPort(), otcp.getUserAgent(), otcp.getURI(), otcp.getMethod(), otcp.getRequestedWith(), otcp.getCorrelationId(), otcp.getMessageId(), otcp.getMessageSequence(), otcp.getReturnQueue(), otcp.getDSPParameters(), ahead, otcp.getCookies(), null, isHead ? null : bdata);
  }
  
  /**
   * Copies each slot from oresp, replacing only the header list and the body. The set-cookie slot
   * is replaced only when cookie is non-null; a null cookie keeps oresp's value. bdata is used as
   * given with no HEAD check, so null clears the body.
   */
  public static final ResponseObject getResponseObjectModify(ResponseObject oresp, ArrayList<String> ahead, String cookie, byte[] bdata)
  {
    return new ResponseObject(oresp.isDummy(), oresp.getHost(), oresp.getMinimumSizeToUseCompression(), oresp.getSupportedCompression(), oresp.getReference(), oresp.getCounter(), oresp.getNode(), oresp.isNoDataLogging(), oresp.isClose(), oresp.isTimeout(), oresp.getRequestTime(), oresp.getTimeoutTime(), oresp.getTCPWriteTime(), oresp.getTCPReadTime(), oresp.getRequestTransformationStartsTime(), oresp.getRequestTransformationEndsTime(), oresp.getResponseTransformationStartsTime(), oresp.getResponseTransformationEndsTime(), oresp.getHostReference(), oresp.getHostResponse(), oresp.getRemoteIP(), oresp.getRemotePort(), oresp.getUserAgent(), oresp.getURI(), oresp.getMethod(), oresp.getRequestedWith(), oresp.getCorrelationId(), oresp.getMessageId(), oresp.getMessageSequence(), oresp.getReturnQueue(), oresp.getDSPParameters(), ahead, oresp.getCookies(), cookie == null ? oresp.getSetCookie() : cookie, bdata);
  }
  
  public static final ResponseObject getResponseWorkflow(HTTPMessage ohttp, ArrayList<String> ahead, int gzipsize, boolean gzip, boolean isKeepAlive, boolean isHead, byte[] bdata)
  {
    return new ResponseObject(false, ohttp.getHost(), gzipsize, gzip ? ohttp.getAcceptEncoding() : null, ohttp.getReference(), ohttp.getCounter(), ohttp.getNode(), false, !isKeepAlive, false, ohttp.getTimestamp(), ohttp.getTimeout(), -1L, -1L, -1L, -1L, -1L, -1L, null, null, ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getUserAgent(), ohttp.getURI(), ohttp.getMethod(), ohttp.getRequestedWith(), ohttp.getCorrelationId(), ohttp.getMessageId(), ohttp.getMessageSequence(), ohttp.getReturnQueue(), ohttp.getDSPParameters(), ahead, ohttp.getCookies(), null, isHead ? null : bdata);
  }
}
