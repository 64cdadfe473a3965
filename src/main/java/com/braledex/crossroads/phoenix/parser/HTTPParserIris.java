/*
 * Base class for HTTP parsers that picks selected custom X- header values out of the headers as
 * they are parsed. Subclasses pass each header name and value to parseCustomHeaderValues, which
 * stores the recognised ones in per-instance fields, and callers read them back through the final
 * getters. Each getter returns null until its header has been passed in, so the getters are
 * meaningful only after the subclass has processed the headers.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class HTTPParserIris extends ParserAbstract {

    /**
     * Those used in parseCustomHeaderValues are compared with String.equals, so they must match
     * the incoming header name exactly, including case.
     */
    public static final String X_REFERENCE = "X-Reference";
    public static final String X_COUNT = "X-Count";
    public static final String X_NODE = "X-Node";
    public static final String X_ORIGINAL_REFERENCE = "X-Original-Reference";
    public static final String X_ORIGINAL_COUNT = "X-Original-Count";
    public static final String X_ORIGINAL_NODE = "X-Original-Node";
    public static final String X_REQUESTED_WITH = "X-Requested-With";
    public static final String X_MAX_ALLOWED_PER_REQUEST = "X-Max-Allowed-Per-Request";
    public static final String X_CORRELATION_ID = "X-Correlation-Id";
    public static final String X_SENDER_INFO = "X-Sender-Info";
    public static final String X_SENDER_REFERENCE = "X-Sender-Reference";
    public static final String X_MESSAGE_ID = "X-Message-Id";
    public static final String X_MESSAGE_SEQUENCE = "X-Message-Sequence";
    public static final String X_RETURN_QUEUE = "X-Return-Queue";
    public static final String X_PARAMETERS = "X-Parameters";
    public static final String X_REMOTE_IP = "X-Remote-Ip";
    public static final String X_REMOTE_PORT = "X-Remote-Port";
    public static final String X_TIMESTAMP = "X-Timestamp";
    public static final String X_TIMEOUT = "X-Timeout";
    public static final String X_UPLOAD_PATH = "X-UploadedPath";
    public static final String X_DSP = "X-DSP";
    public static final String X_RULE = "X-Rule";
    public static final String X_ORIGINAL_METHOD = "X-Original-Method";
    public static final String X_TRANSACTION_ID = "X-Transaction-Id";
    public static final String X_LOCAL_IP = "X-Local-Ip";
    public static final String X_LOCAL_PORT = "X-Local-Port";
    public static final String X_CI_MODULE = "X-CI-Module";
    /**
     * Per-instance state filled by parseCustomHeaderValues; a repeated header overwrites the
     * earlier value, except X-DSP headers, which accumulate in dspParams.
     */
    private String rtnQueue;
    private String sndrInfo;
    private String correlation_id;
    private String message_id;
    private String message_sequence;
    private String transaction_id;
    private String reference_id;
    private String requestedWith;
    private String maxAllowedPerRequest;
    private ArrayList<String> dspParams;

    /**
     * Fixes the format name to HTTP and passes four new empty LinkedHashMaps and a false flag to
     * ParserAbstract; LinkedHashMap keeps entries in the order they are added.
     */
    protected HTTPParserIris(FormatDefinition fmt_def) {
        super("HTTP", fmt_def, new LinkedHashMap(), new LinkedHashMap(), new LinkedHashMap(), new LinkedHashMap(), false);
    }

    /**
     * Matching stops at the first hit, and headers not listed are ignored. The X-DSP prefix test
     * comes last, so exact names win, and any name starting with X-DSP, such as X-DSP-Route with
     * value a, is stored as the single string "X-DSP-Route: a".
     */
    protected final void parseCustomHeaderValues(String header, String value) {
        if (header.equals(X_SENDER_INFO))
            sndrInfo = value;            
        else if (header.equals(X_CORRELATION_ID))
            correlation_id = value;
        else if (header.equals(X_MESSAGE_ID))
            message_id = value;
        else if (header.equals(X_MESSAGE_SEQUENCE))
            message_sequence = value;
        else if (header.equals(X_TRANSACTION_ID))
            transaction_id = value;
        else if (header.equals(X_REFERENCE))
            reference_id = value;
        else if (header.equals(X_REQUESTED_WITH))
            requestedWith = value;
        else if (header.equals(X_MAX_ALLOWED_PER_REQUEST))
            maxAllowedPerRequest = value;
        else if (header.equals(X_RETURN_QUEUE))
            rtnQueue = value;
        else if (header.startsWith(X_DSP)) {
            // The list is created on the first DSP header, so it stays null when none is seen.
            if (dspParams == null)
                dspParams = new ArrayList<String>();
            dspParams.add(header + ": " + value);
        }

    }

    public final String getTransactionID() {
        return transaction_id;
    }
    

    public final String getSenderInfo() {
        return sndrInfo;
    }

    public final String getCorrelationID() {
        return correlation_id;
    }

    public final String getMessageId() {
        return message_id;
    }

    public final String getMessageSequence() {
        return message_sequence;
    }

    public final String getReferenceID() {
        return reference_id;
    }

    public final String getRequestedWith() {
        return requestedWith;
    }
    
    public final String getMaxAllowedPerRequest() {
        return maxAllowedPerRequest;
    }
    
    public final String getReturnQueue() {
        return rtnQueue;
    }
    
    /**
     * Returns the instance's own list, not a copy, or null if no X-DSP header was parsed; changes
     * made by the caller show up in later reads.
     */
    public final ArrayList<String> getDSPParameters() {
        return dspParams;
    }

}
