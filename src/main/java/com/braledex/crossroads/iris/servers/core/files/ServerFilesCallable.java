/*
 * Streams one file to an HTTP client on a worker thread by one of three paths: a byte range read
 * by seeking, a gzip-compressed chunked body, or a plain chunked body. The constructor captures
 * the client descriptor, request, path, size and range bounds. call() checks the range flag first
 * and then the compression flag. Each sender writes through the descriptor's doOutput and returns
 * it, and call() then destroys the descriptor, pausing five seconds first when no exception
 * occurred. Socket errors whose messages match client hang-ups are not logged.
 */
package com.braledex.crossroads.iris.servers.core.files;

import com.braledex.crossroads.iris.foundation.ClientDescriptorHTTP;
import com.braledex.crossroads.iris.foundation.HTTPResponse;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

public class ServerFilesCallable implements Callable<ServerFilesResponse> {
    /**
     * isRange wins over isCompressed in call(), so when both are set the range is sent raw and
     * uncompressed.
     */
    private boolean isRange, isCompressed;
    private ClientDescriptorHTTP cd_;
    private HTTPMessage ohttp_;
    private String path_;
    /**
     * rangeStart_ and rangeFinish_ are inclusive offsets, so a range of 0 to 99 sends 100 bytes;
     * size_ is used only by the two chunked senders.
     */
    private long size_, rangeStart_, rangeFinish_;

    public ServerFilesCallable(boolean isRange, boolean isCompressed, ClientDescriptorHTTP cd_, HTTPMessage ohttp_, String path_, long size_, long rangeStart_, long rangeFinish_) {
        this.isRange = isRange;
        this.isCompressed = isCompressed;
        this.cd_ = cd_;
        this.ohttp_ = ohttp_;
        this.path_ = path_;
        this.size_ = size_;
        this.rangeStart_ = rangeStart_;
        this.rangeFinish_ = rangeFinish_;
    }

    public ServerFilesResponse call () throws Exception {
        ServerFilesResponse oresp = null;
        boolean isError = false;

        EventLogger.info(new StringBuilder("File server temporary thread ").append(Thread.currentThread().getName()).append(" started.").toString());
        try {
            if(isRange) {
                cd_ = sendObjectRange(cd_, ohttp_, path_, rangeStart_, rangeFinish_);
            }
            else if(isCompressed) {
                cd_ = sendChunkCompressed(cd_, ohttp_, path_, size_);
            }
            else {
                cd_ = sendChunkUncompressed(cd_, ohttp_, path_, size_);
            }
        }
        catch(SocketException ex) {
            isError = true;
            String errmsg = ex.getMessage();
            if(errmsg != null) {
                // A SocketException with one of these client-disconnect messages is swallowed
                // silently, but isError is still set so the descriptor is destroyed without the
                // delay; a null message is always logged.
                if(!errmsg.equalsIgnoreCase("Invalid argument") && !errmsg.equalsIgnoreCase("Connection reset") && !errmsg.startsWith("Connection reset by peer")) {
                    ErrorLogger.log(ex.getMessage(), ex, ohttp_ != null ? ohttp_.getReferenceAndCount() : null);
                }
            }
            else {
                ErrorLogger.log(null, ex, ohttp_ != null ? ohttp_.getReferenceAndCount() : null);
            }
        }
        catch(Exception ex) {
            isError = true;
            String errmsg = ex.getMessage();
            if(errmsg != null) {
                // The general handler ignores a wider set of disconnect and closed-stream messages
                // than the SocketException handler, including "Socket closed" and "Stream closed".
                if(!errmsg.equalsIgnoreCase("Connection reset") && !errmsg.startsWith("Connection reset by peer") &&
                    !errmsg.equalsIgnoreCase("Socket closed") && !errmsg.equalsIgnoreCase("Socket is closed") &&
                    !errmsg.equalsIgnoreCase("Software caused connection abort: recv failed") && !errmsg.equalsIgnoreCase("Stream closed")) {
                    ErrorLogger.log(ex.getMessage(), ex, ohttp_ != null ? ohttp_.getReferenceAndCount() : null);
                }
            }
            else {
                ErrorLogger.log(null, ex, ohttp_ != null ? ohttp_.getReferenceAndCount() : null);
            }
        }
        finally {
            // isError only decides the delay: a successful send waits five seconds before destroy,
            // a failed one destroys at once, and exceptions from destroy or an interrupted sleep
            // are ignored.
            if(cd_ != null) {
                if(!isError) {
                    try {
                        Thread.sleep(5000);
                    }
                    catch(InterruptedException ex0) {}
                }
                try {
                    cd_.destroy();
                }
                catch(Exception ex1) {}
                cd_ = null;
            }
        }
        EventLogger.info(new StringBuilder("File server temporary thread ").append(Thread.currentThread().getName()).append(" ended.").toString());

        return(oresp);
    }

    /**
     * Sends rangeFinish - rangeStart + 1 bytes from rangeStart as raw blocks of at most 1 MiB,
     * with no chunk framing. For rangeStart 1048000 and rangeFinish 2097151 that is 1049152 bytes:
     * one full 1048576-byte block, then 576 bytes. If the file ends first, read returns -1 and
     * fewer bytes are sent without error.
     */
    private final ClientDescriptorHTTP sendObjectRange(ClientDescriptorHTTP cd, HTTPMessage ohttp, String path, long rangeStart, long rangeFinish) throws Exception {
        RandomAccessFile f = null;
        byte[] buff = new byte[1048576];
        long contentLength = (rangeFinish - rangeStart) + 1;
        long procLength = 0L;

        try {
            f = new RandomAccessFile(path, "r");
            f.seek(rangeStart);
            while(procLength < contentLength) {
                // The min stops the read at the range end, and the cast cannot overflow because
                // the value never exceeds buff.length.
                int rc = f.read(buff, 0, (int)Math.min(buff.length, contentLength - procLength));
                if(rc < 0) {
                    break;
                }
                procLength += rc;
                // A full block is handed over as the buffer itself; a short block is trimmed to rc
                // bytes so no stale bytes from an earlier read go out.
                cd.doOutput((rc == buff.length) ? buff : Arrays.copyOf(buff, rc));
            }
        }
        catch(Exception ex) {
            throw(ex);
        }
        finally {
            if(f != null) {
                try {
                    f.close();
                }
                catch(Exception ex0) {}
                f = null;
            }
        }
        return(cd);
    }

    /**
     * Pushes the file through one gzip stream into an in-memory buffer and after each read sends
     * whatever compressed bytes have built up as one HTTP chunk: hex length, CRLF, data,
     * TERMINATE_HEADER. The gzip stream holds data back, so a read can add nothing to the buffer
     * and then no chunk is sent for it.
     */
    private final ClientDescriptorHTTP sendChunkCompressed(ClientDescriptorHTTP cd, HTTPMessage ohttp, String path, long size) throws Exception {
        FileInputStream fis = null;
        boolean sockerr = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(baos);

        try {
            int rc = 0; //number of bytes in last read operation (return value)
            long work = 0L; //total number of bytes already read
            byte[] bbuff = new byte[1048576];

            fis = new FileInputStream(path);
            // The inner loop reads until read returns 0 or -1; the outer loop ends when work
            // reaches size or the last read hit end of file.
            while((work < size) && (rc >= 0) && !sockerr) { //while has something to read, end of file not reached and error flag is false
                while(((rc = fis.read(bbuff, 0, bbuff.length)) > 0) && !sockerr) { //while read bytes from file and error flag is false
                    work += rc;
                    out.write(bbuff, 0, rc);
                    byte[] bcomp = baos.toByteArray();
                    if(bcomp.length > 0) {
                        // The chunk size line is hexadecimal: 4096 compressed bytes gives
                        // "1000\r\n".
                        String slen = Integer.toString(bcomp.length, 16) + "\r\n";
                        byte[] blen = StringTools.toByteArray(slen);
                        byte[] bdata = new byte[blen.length + bcomp.length + HTTPResponse.TERMINATE_HEADER.length];
                        System.arraycopy(blen, 0, bdata, 0, blen.length);
                        System.arraycopy(bcomp, 0, bdata, blen.length, bcomp.length);
                        System.arraycopy(HTTPResponse.TERMINATE_HEADER, 0, bdata, (blen.length + bcomp.length), HTTPResponse.TERMINATE_HEADER.length);
                        cd.doOutput(bdata);
                        // Resetting after each send keeps every chunk limited to bytes not yet
                        // sent.
                        baos.reset();
                    }
                }
            }
            // finish() flushes the remaining deflate output and the gzip trailer into baos without
            // closing it, so the last chunk below can still be read from it.
            out.finish();
            byte[] bcomp = baos.toByteArray();

            if(bcomp.length > 0) {
                String slen = Integer.toString(bcomp.length, 16) + "\r\n";
                byte[] blen = StringTools.toByteArray(slen);
                byte[] bdata = new byte[blen.length + bcomp.length + HTTPResponse.TERMINATE_HEADER.length];
                System.arraycopy(blen, 0, bdata, 0, blen.length);
                System.arraycopy(bcomp, 0, bdata, blen.length, bcomp.length);
                System.arraycopy(HTTPResponse.TERMINATE_HEADER, 0, bdata, (blen.length + bcomp.length), HTTPResponse.TERMINATE_HEADER.length);
                cd.doOutput(bdata);
            }
            // TERMINATE_CHUNK goes out after the final data chunk to end the chunked body.
            cd.doOutput(HTTPResponse.TERMINATE_CHUNK);
            baos.reset();
        }
        catch(Exception ex) {
            throw(ex);
        }
        finally {
            if(fis != null) {
                try {
                    fis.close();
                }
                catch(Exception ex2) {}
                fis = null;
            }
            if(out != null) {
                try {
                    out.close();
                }
                catch(Exception ex2) {}
                out = null;
            }
            if(baos != null) {
                try {
                    baos.close();
                }
                catch(Exception ex2) {}
                baos = null;
            }
        }
        return(cd);
    }

    /**
     * Frames each file read directly as one chunk: a full 1048576-byte read becomes "100000\r\n",
     * the bytes, then TERMINATE_HEADER. With size 0 the loops are skipped and only TERMINATE_CHUNK
     * is sent.
     */
    private final ClientDescriptorHTTP sendChunkUncompressed(ClientDescriptorHTTP cd, HTTPMessage ohttp, String path, long size) throws Exception {
        FileInputStream fis = null;
        boolean sockerr = false;

        try {
            int rc = 0; //number of bytes in last read operation (return value)
            long work = 0L; //total number of bytes already read
            byte[] bbuff = new byte[1048576];

            fis = new FileInputStream(path);
            while((work < size) && (rc >= 0) && !sockerr) { //while has something to read, end of file not reached and error flag is false
                // Once reading starts, this loop continues to end of file regardless of size, so
                // size only decides whether any reading happens.
                while(((rc = fis.read(bbuff, 0, bbuff.length)) > 0) && !sockerr) { //while read bytes from file and error flag is false
                    work += rc;
                    String slen = Integer.toString(rc, 16) + "\r\n";
                    byte[] blen = StringTools.toByteArray(slen);
                    byte[] bdata = new byte[blen.length + rc + HTTPResponse.TERMINATE_HEADER.length];
                    System.arraycopy(blen, 0, bdata, 0, blen.length);
                    System.arraycopy(bbuff, 0, bdata, blen.length, rc);
                    System.arraycopy(HTTPResponse.TERMINATE_HEADER, 0, bdata, (blen.length + rc), HTTPResponse.TERMINATE_HEADER.length);
                    cd.doOutput(bdata);
                }
            }
            cd.doOutput(HTTPResponse.TERMINATE_CHUNK);
        }
        catch(Exception ex) {
            throw(ex);
        }
        finally {
            if(fis != null) {
                try {
                    fis.close();
                }
                catch(Exception ex2) {}
                fis = null;
            }
        }
        return(cd);
    }
}
