/*
 * Runs as a worker thread that takes reversible beans from a queue and runs each through a
 * ServerWSReversibleCallable on a two-thread pool with a 30-second limit. Responses of type ABCS
 * become reversal work items on a second queue. To build such an item, the encrypted payload is
 * decrypted with the cipher set up in the constructor, the URI is rewritten, and an HTTP POST is
 * rebuilt from the stored request headers. The clear payload is then mapped to request fields by
 * the parser of the web service's first engine. run() builds the parser map in initialize() before
 * its loop. When isEnd is set, the loop exits, the cipher is dropped, the pool is shut down and
 * the parent is notified.
 */
package com.braledex.crossroads.iris.servers.core.webservices;

import com.braledex.crossroads.iris.foundation.WorkflowReversalObject;
import com.braledex.crossroads.iris.foundation.beans.BeanReversible;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.ReversibleQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.JDBCConnectionTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.proprietary.SLABCSParser;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerWSReversible extends ThreadChild {
    private ThreadParentImpl ti;
    private String name;
    private String pi;
    private ReversibleQueueImpl q_reversible;
    private WorkflowReversalQueueImpl q_reversal;
    private ArrayList<ServerWSImpl> wsrequest;
    private WebServiceTableImpl wi;
    private String path_base;
    private JDBCConnectionTableImpl jdbc;
    private boolean usedb;
    /**
     * Engine name to parser: one clone per distinct engine, filled only by initialize() and read
     * by getTransactionProcessingMessage.
     */
    private HashMap<String, ProprietaryInterface> parser;
    /**
     * A single decrypt cipher set up in the constructor and reused for every payload on this
     * thread.
     */
    private Cipher decryptCipher;
    private ExecutorService executor = null;

    public ServerWSReversible(ThreadParentImpl ti, String name, String pi, ReversibleQueueImpl q_reversible, WorkflowReversalQueueImpl q_reversal, ArrayList<ServerWSImpl> wsrequest, WebServiceTableImpl wi, String path_base, JDBCConnectionTableImpl jdbc, boolean usedb) throws Exception {
        super(ti, name, pi);
        this.ti = ti;
        this.name = name;
        this.pi = pi;
        this.q_reversible = q_reversible;
        this.q_reversal = q_reversal;
        this.wsrequest = wsrequest;
        this.wi = wi;
        this.path_base = path_base;
        this.jdbc = jdbc;
        this.usedb = usedb;

        // The cipher is set up before the thread starts, so a failure here aborts construction.
        initCipher("CHANGE_ME_KEY_16", "AES", "00000000000000000000000000000000", "AES/CBC/NoPadding");
        executor = Executors.newFixedThreadPool(2);
    }

    public void run() {
        try {
            setPriority(Thread.MAX_PRIORITY - 2);
        }
        catch(Exception ex) {
            ErrorLogger.log(ex.getMessage(), ex, null);
        }

        EventLogger.debug(new StringBuilder("Thread started: [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(getFullName()).append(".").toString());

        initialize();

        // dequeue waits up to 120000 ms, so isEnd may go unnoticed for up to two minutes after it
        // is set.
        while(!isEnd) {
            BeanReversible obean = null;

            try {
                obean = q_reversible.dequeue(120000);
                if(obean != null) {
                    ServerWSReversibleResponse oresp = null;
                    WorkflowReversalObject wfo = null;
                    FutureTask<ServerWSReversibleResponse> userMethod = null;

                    try {
                        userMethod = new FutureTask<ServerWSReversibleResponse>(new ServerWSReversibleCallable(ti, name, pi, obean, path_base, jdbc, usedb));
                        executor.execute(userMethod);
                        // On timeout or task failure, the exception is logged and oresp stays
                        // null, so no reversal is queued for this bean.
                        oresp = userMethod.get(30000, TimeUnit.MILLISECONDS);
                    }
                    catch(Exception ex) {
                        ErrorLogger.log(ex.getMessage(), ex, obean.getReferenceAndCount());
                    }
                    finally {
                        // cancel(true) always runs; it returns true only if the task had not
                        // completed, so a timed-out task is interrupted and logged as cancelled.
                        boolean cancelled = userMethod.cancel(true);
                        userMethod = null;
                        if(cancelled) {
                            EventLogger.debug(new StringBuilder("Cancelled auto-reversal: ").append(obean.getReferenceAndCount()).toString());
                        }
                    }

                    // Responses of any other type are dropped here without a reversal.
                    if((oresp != null) && oresp.getType().equalsIgnoreCase("ABCS")) {
                        wfo = processABCSMessage(obean, oresp);
                    }
                    // processABCSMessage either returns an object or throws, and the outer catch
                    // logs the throw and moves on to the next bean.
                    if(wfo != null) {
                        q_reversal.enqueue(wfo);
                    }
                }
            }
            catch(Exception ex) {
                ErrorLogger.log(ex.getMessage(), ex, null);
            }
        }
        finishCipher();
        if(executor != null) {
            try {
                executor.shutdownNow();
            }
            catch(Exception ex0) {}
            executor = null;
        }
        shutdownParent();
    }

    private final WorkflowReversalObject processABCSMessage(BeanReversible oreversible, ServerWSReversibleResponse oresp) throws Exception {
        WorkflowReversalObject wfo = null;
        byte[] enc_data = oresp.getEncryptedData();
        byte[] dec_data = null;

        if(enc_data != null) {
            // AES/CBC/NoPadding accepts only whole 16-byte blocks, so shorter tails are
            // zero-filled up: (len | 0xF) + 1 rounds up to the next multiple of 16, e.g. 37 gives
            // 47 + 1 = 48.
            if((enc_data.length & 0xF) != 0) {
                int data_length = (enc_data.length | 0xF) + 1;
                byte[] b = new byte[data_length];
                System.arraycopy(enc_data, 0, b, 0, enc_data.length);
                dec_data = getDecryptedData(b);
            }
            else {
                dec_data = getDecryptedData(enc_data);
            }
        }

        if(dec_data != null) {
            String uri = oresp.getURI();

            try {
                // Replaces SOAP in the first path segment with REST: "/billingSOAP/op" gives x=0,
                // y=12, tmp "billingSOAP", z=7, result "/billingREST/op". A segment without SOAP,
                // or starting with it, is left alone, and a URI without a second slash makes
                // substring throw, which leaves uri unchanged.
                int x = uri.indexOf("/");
                int y = uri.indexOf("/", x + 1);
                String tmp = uri.substring(x + 1, y);
                int z = tmp.indexOf("SOAP");
                if(z > 0) {
                    uri = uri.substring(0, x + 1) + tmp.substring(0, z) + "REST" + uri.substring(y);
                }
            }
            catch(Exception ex0) {}
            HTTPParser reqParser = new HTTPParser(StringTools.toByteArray(oresp.getRequestHeader()));
            StringBuilder sb_head = new StringBuilder();

            // One leading slash is stripped so the request line has exactly one, and fixed query
            // parameters are appended.
            sb_head.append("POST /" + ((uri.startsWith("/")) ? uri.substring(1) : uri) + "?__prefer=xml&__alias=n HTTP/1.1" + "\r\n");
            sb_head.append("Host: localhost\r\n");
            // The length is that of the decrypted bytes, which include any zero fill added before
            // decryption.
            sb_head.append("Content-Length: " + dec_data.length + "\r\n");
            sb_head.append("Content-Type: text/xml;charset=UTF-8\r\n");
            String user_agent = reqParser.getUserAgent();
            if(user_agent != null) {
                sb_head.append("User-Agent: " + user_agent + "\r\n");
            }
            // DSP parameter lines from the stored request are copied through verbatim.
            ArrayList<String> hdspk = reqParser.getDSPParameters();
            if(hdspk != null) {
                for(String dspk : hdspk) {
                    sb_head.append(dspk + "\r\n");
                }
            }
            String reference = reqParser.getReferenceID();
            if(reference != null) {
                sb_head.append("X-Sender-Reference: " + reference + "\r\n");
            }
            String senderinfo = reqParser.getSenderInfo();
            if(senderinfo != null) {
                sb_head.append("X-Sender-Info: " + senderinfo + "\r\n");
            }
            sb_head.append("Connection: keep-alive\r\n");

            // The built header is parsed again to obtain its values. The X- entries below go only
            // into that values map handed to HTTPMessage, not into the header text.
            HTTPParser outParser = new HTTPParser(StringTools.toByteArray(sb_head.toString()), null);
            HashMap<String, String> hhttp = outParser.getValues();
            hhttp.put("X-Original-Method", outParser.getValue("Method"));
            hhttp.put("X-Timestamp", Long.toString(oresp.getRequestTime()));
            hhttp.put("X-Timeout", Long.toString(oresp.getTimeoutTime()));
            // The rebuilt message is marked as coming from the loopback address with port 0, both
            // in the map and in the constructor arguments.
            hhttp.put("X-Remote-Ip", "127.0.0.1");
            hhttp.put("X-Remote-Port", "0");
            HTTPMessage ohttp = new HTTPMessage(
                outParser.getHost(),
                outParser.isKeepAlive(),
                outParser.getUserAgent(),
                outParser.getURI(),
                outParser.getVersion(),
                outParser.getMethod(),
                outParser.getAcceptEncoding(),
                outParser.getContentType(),
                outParser.getContentTypeAdditional(),
                outParser.getContentEncoding(),
                outParser.getRange(),
                outParser.getParameters(),
                oresp.getRequestTime(),
                oresp.getTimeoutTime(),
                "127.0.0.1",
                "0",
                null,
                null,
                outParser.getRequestedWith(),
                outParser.getMaxAllowedPerRequest(),
                outParser.getSenderInfo(),
                outParser.getCorrelationID(),
                outParser.getMessageId(),
                outParser.getMessageSequence(),
                outParser.getReturnQueue(),
                outParser.getDSPParameters(),
                hhttp,
                null,
                StringTools.toByteArray(sb_head.toString()),
                dec_data
            );
            // Reference, counter and node are taken from the bean so the reversal carries the
            // original transaction's identity.
            ohttp.setReference(oreversible.getReference());
            ohttp.setCounter(oreversible.getCounter());
            ohttp.setNode(oreversible.getNode());

            // The mapping uses the URI as received, while the work item carries the rewritten one.
            HashMap<String, String> hm_reqs = getTransactionProcessingMessage(oresp.getURI(), dec_data, oresp.getWebServiceName());
            wfo = new WorkflowReversalObject(ohttp, hm_reqs, null, uri);

            return(wfo);
        }
        // Reached only when the response had no encrypted data.
        throw new Exception("Unable to obtain clear data.");
    }

    /**
     * Finds the web service by name with one trailing slash removed, takes its first engine, and
     * maps the clear payload with that engine's parser. A missing service, an empty engine list,
     * an unregistered parser or any parser type other than the two below each raises an exception
     * naming the URI.
     */
    private final HashMap<String, String> getTransactionProcessingMessage(String uri, byte[] bdata_, String wsname) throws Exception {
        HashMap<String, String> hmap = null;

        if(wsname.endsWith("/")) {
            wsname = wsname.substring(0, (wsname.length() - 1));
        }
        WebServiceObject wso = wi.getWebService(null, wsname);
        if(wso == null) {
            throw new Exception(new StringBuilder("Web Service object ").append(uri).append(" not defined.").toString());
        }

        ArrayList<String> aengines = wso.getEngines();
        if((aengines == null) || ((aengines != null) && (aengines.size() == 0))) {
            throw new Exception(new StringBuilder("Web Service engine ").append(uri).append(" not defined.").toString());
        }

        ProprietaryInterface pi = parser.get(aengines.get(0));
        if(pi == null) {
            throw new Exception(new StringBuilder("Web Service format ").append(uri).append(" not defined.").toString());
        }

        // The SLMBASE parser also receives the service name; the SLABCS parser takes only the
        // message map name.
        if(pi instanceof SLMBASEParser) {
            SLMBASEParser pse = (SLMBASEParser)pi;
            hmap = pse.getRequestHashMap(bdata_, wso.getMessageMapName(), wso.getName(), true);
        }
        else if(pi instanceof SLABCSParser) {
            SLABCSParser pse = (SLABCSParser)pi;
            hmap = pse.getRequestHashMap(bdata_, wso.getMessageMapName(), true);
        }
        else {
            throw new Exception("Unsupported data transformation.");
        }

        return(hmap);
    }

    /**
     * After a one-second wait, builds the parser map by cloning the parser of each engine name the
     * first time it appears in wsrequest. A failed attempt discards the map and retries after one
     * second. The tenth failure is logged and ends the loop, leaving the map from that last
     * attempt in place.
     */
    private final void initialize() {
        try {
            Thread.sleep(1000);
        }
        catch(InterruptedException ex0) {}

        boolean isError = true;
        int nRetry = 0;
        while(isError) {
            try {
                parser = new HashMap<String, ProprietaryInterface>();
                for(ServerWSImpl wsreq : wsrequest) {
                    if(!parser.containsKey(wsreq.getEngineName())) {
                        parser.put(wsreq.getEngineName(), wsreq.getParser().clone());
                    }
                }
                isError = false;
            }
            catch(Exception ex1) {
                if(++nRetry < 10) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch(InterruptedException ex0) {}
                    continue;
                }
                ErrorLogger.log(ex1.getMessage(), ex1, null);
                break;
            }
        }
    }

    /**
     * Builds the secret key from the key string's bytes and puts decryptCipher into decrypt mode
     * with the IV parsed from hex; the local key reference is cleared in finally.
     */
    private final void initCipher(String key, String cipher, String iv, String mode) throws Exception {
        SecretKey bsecretKey = new SecretKeySpec(StringTools.toByteArray(key), cipher);

        try {
            this.decryptCipher = Cipher.getInstance(mode);
            this.decryptCipher.init(Cipher.DECRYPT_MODE, bsecretKey, new IvParameterSpec(StringTools.packHex(iv)));
        }
        catch(Exception ex) {
            throw(ex);
        }
        finally {
            bsecretKey = null;
        }
    }

    /**
     * Streams data through decryptCipher 1 KiB at a time into memory. Reading to end of stream
     * runs the cipher's final step, which also returns it to its initialized state so the next
     * payload starts from the same key and IV. The output bytes are collected in finally, after
     * the cipher stream is closed.
     */
    private final byte[] getDecryptedData(byte[] data) throws Exception {
        byte[] outputData = null;
        ByteArrayInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        CipherInputStream cipherInputStream = null;

        try {
            inputStream = new ByteArrayInputStream(data);
            outputStream = new ByteArrayOutputStream();
            cipherInputStream = new CipherInputStream(inputStream, this.decryptCipher);
            int bytesRead;
            byte[] buf = new byte[1024];
            while((bytesRead = cipherInputStream.read(buf)) >= 0) {
                outputStream.write(buf, 0, bytesRead);
            }
        }
        catch(Exception ex) {
            throw(ex);
        }
        finally {
            if(cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                    cipherInputStream = null;
                }
                catch(Exception ex0) {}
            }
            if(inputStream != null) {
                try {
                    inputStream.close();
                }
                catch(Exception ex0) {}
                inputStream = null;
            }
            if(outputStream != null) {
                try {
                    outputData = outputStream.toByteArray();
                    outputStream.close();
                }
                catch(Exception ex0) {}
                outputStream = null;
            }
        }
        return(outputData);
    }

    /**
     * Called once after the run loop ends; no decryption can follow.
     */
    private final void finishCipher() {
        this.decryptCipher = null;
    }
}
