/*
 * Turns an input-format XML element into a FormatDefinition whose message definitions come from
 * MessageLoader. loadBuffer first flattens nested Buffer elements, in document order, into
 * parallel lists held by a BufferDefinition. getInputBuffer then adds messages for the leading
 * buffers that need no input data. It stops at the first buffer that repeats or has bracketed
 * placeholders in its path, builds a parser over the data with the format built so far, and uses
 * it to resolve repeat counts and path placeholders for that buffer and every one after it.
 */
package com.braledex.crossroads.phoenix.loader;

import com.braledex.crossroads.phoenix.common.ParserTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.BufferDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.OccurrenceDefinition;
import com.braledex.crossroads.phoenix.parser.ParserInterface;

import java.util.ArrayList;

public class InputBufferLoader {

    private MessageLoader messageLoader;
    
    public InputBufferLoader(MessageLoader messageLoader) {
        this.messageLoader = messageLoader;
    }
    
    // ///////////////////////////////////////////////////
    // Parse input format according to XMLElement
    // Read the necessary schema, if available
    // ///////////////////////////////////////////////////
    public final FormatDefinition getInputBuffer(String id, XMLElement xinp,
            byte[] data) throws Exception {

        BufferDefinition bd = new BufferDefinition();

        String type = xinp.getAttribute("Type");

        String fld_delim = xinp.getAttribute("FieldDelimiter");

        String str_delim = xinp.getAttribute("StringDelimiter");

        String rec_delim = xinp.getAttribute("RecordDelimiter");

        String encoding = xinp.getAttribute("Encoding");

        // An absent or empty Encoding attribute falls back to UTF-8 for the whole format.
        if (encoding == null || encoding.length() == 0) {
            encoding = "UTF-8";
        }

        // Index of the first buffer that needs the data to be resolved; it stays -1 when every
        // buffer is static, which skips the second phase below.
        int lastIndex = -1;

        if (xinp.hasChild()) {
            // xinp is passed with a null prefix, so top-level Buffer ids are used as names as they
            // are and nested ones are joined with "/", e.g. "Header/Item".
            bd = loadBuffer(xinp, null, bd);
        }

        ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();

        boolean hasVariable = false;

        // Buffers are taken in order until one has an OccursPath, a positive OccursCount or a "["
        // after position 0 in its path; that buffer and every one after it are left to the
        // data-driven loop.
        for (int i = 0; i < bd.getNameSize(); i++) {

            String occurspath = bd.getOccurencePath(i);
            int occurscount = bd.getOccurenceCount(i);
            String path = bd.getPath(i);

            if (occurspath != null && occurspath.length() > 0) {
                lastIndex = i;
                break;
            } else if (occurscount > 0) {
                lastIndex = i;
                break;
            } else if (path != null && path.indexOf("[") > 0) {
                hasVariable = true;
                lastIndex = i;
                break;
            }

            amds.add(messageLoader.getMessageDefinition(
                    bd.getName(i),
                    null,
                    0,
                    bd.getEncoding(i),
                    path));
        }

        FormatDefinition inp_fmt_def = new FormatDefinition(id,
                type,
                amds,
                fld_delim,
                str_delim,
                rec_delim,
                encoding);

        // Without data, or with no repeating or variable buffer, only the static prefix is
        // returned and the buffers from lastIndex on are not added.
        if (data != null && (bd.hasOccurs() || hasVariable) && lastIndex >= 0) {

            // The parser gets the format as it stands here, which holds only the prefix messages.
            ParserInterface psi = ParserTools.getParser(type,
                    data,
                    inp_fmt_def);

            ArrayList<MessageDefinition> amdsext = new ArrayList<MessageDefinition>();

            for (int i = lastIndex; i < bd.getNameSize(); i++) {

                boolean occurs = false;

                int count = 1;

                String occurspath = bd.getOccurencePath(i);

                // OccursPath wins over OccursCount: its count is read from the data through the
                // parser; otherwise a fixed positive OccursCount is used, and a buffer with
                // neither keeps count 1.
                if (occurspath != null && occurspath.length() > 0) {
                    occurs = true;
                    count = psi.getOccurrenceCount(occurspath);
                } else {
                    int occurscount = bd.getOccurenceCount(i);
                    if (occurscount > 0) {
                        occurs = true;
                        count = occurscount;
                    }
                }

                String name = bd.getName(i);

                OccurrenceDefinition ocd = null;

                if (occurs) {

                    // A count of zero or less read from the data is raised to 1, so each repeating
                    // buffer yields at least one message.
                    if (count < 1) {
                        count = 1;
                    }

                    // The occurrence is named by the last segment of the slash-joined buffer name,
                    // e.g. "Item" from "Header/Item".
                    ocd = new OccurrenceDefinition(
                            name.substring(name.lastIndexOf("/") + 1),
                            count,
                            occurspath);
                }

                String path = bd.getPath(i);

                int bracket = 0;
                int end = 0;
                String val = null;

                // Each "[key]" is replaced by the trimmed parser value for key, with null taken as
                // empty; e.g. "maps/[REGION].xml" with value " EU " becomes "maps/EU.xml", and end
                // then points past the inserted text, so a value containing "[" is not scanned
                // again.
                while (path != null && (bracket = path.indexOf("[", end)) >= 0) {
                    end = path.indexOf("]", bracket + 1);
                    String key = path.substring(bracket + 1, end);
                    val = psi.getValue(key);
                    if (val == null) {
                        val = "";
                    } else {
                        val = val.trim();
                    }
                    // A substituted value must stay a single path name; an empty value is
                    // accepted.
                    if (!isPathSegment(val)) {
                        throw new Exception("Invalid value for " + key);
                    }
                    path = path.substring(0, bracket) + val
                            + path.substring(end + 1);
                    end = bracket + val.length();
                }

                // One message per occurrence, each given its index n, so MessageLoader can suffix
                // field ids as "AMOUNT_@0", "AMOUNT_@1" when the count exceeds 1.
                for (int n = 0; n < count; n++) {
                    amdsext.add(messageLoader.getMessageDefinition(
                            bd.getName(i),
                            ocd,
                            n,
                            bd.getEncoding(i),
                            path));
                }
            }

            inp_fmt_def.addMessageDefinitions(amdsext);

            return inp_fmt_def;
        }

        return inp_fmt_def;
    }

    /**
     * True when val has no '/' or '\\' separator and no NUL, and is neither "." nor "..".
     */
    private static boolean isPathSegment(String val) {
        return val.indexOf('/') < 0 && val.indexOf('\\') < 0
                && val.indexOf('\0') < 0 && !val.equals(".")
                && !val.equals("..");
    }

    /**
     * Walks xwrk depth-first and appends one entry per Buffer element to the five parallel lists
     * of bd, so index i refers to the same buffer in each. buffer_id carries the slash-joined ids
     * of the enclosing Buffers; non-Buffer elements pass it through unchanged. bd is changed in
     * place and returned.
     */
    private final BufferDefinition loadBuffer(XMLElement xwrk,
            String buffer_id, BufferDefinition bd) {

        if (xwrk.getName().equalsIgnoreCase("Buffer")) {

            String id = xwrk.getAttribute("Id");

            buffer_id = (buffer_id == null) ? id : (buffer_id + "/" + id);

            String path = xwrk.getAttribute("Path");

            String encoding = xwrk.getAttribute("Encoding");

            // dun forget to check for Occurs

            int occurscount = 0;

            String occurspath = xwrk.getAttribute("OccursPath");

            // OccursPath takes precedence, and OccursCount is read only when OccursPath is absent
            // or empty. A non-numeric count is ignored and leaves 0, which means no repetition.
            // Either kind of repetition marks bd as having occurs, which getInputBuffer checks.
            if (occurspath != null && occurspath.length() > 0) {
                if (!bd.hasOccurs()) {
                    bd.setOccurs(true);
                }
            } else {
                String occurscount_ = xwrk.getAttribute("OccursCount");
                try {
                    if (occurscount_ != null) {
                        occurscount = Integer.parseInt(occurscount_);
                    }
                } catch (Exception e) {
                }

                if (occurscount > 0) {
                    if (!bd.hasOccurs()) {
                        bd.setOccurs(true);
                    }
                }
            }

            // All five lists are appended together, even with a null path or encoding, so they
            // stay aligned by index.
            bd.addName(buffer_id);
            bd.addPath(path);
            bd.addOccurencePath(occurspath);
            bd.addOccurenceCount(occurscount);
            bd.addEncoding(encoding);
        }

        if (xwrk.hasChild()) {

            ArrayList<XMLElement> awrks = xwrk.getChildren();

            for (XMLElement xwrk_ : awrks) {
                bd = loadBuffer(xwrk_, buffer_id, bd);
            }

            return bd;
        }

        return bd;
    }

}
