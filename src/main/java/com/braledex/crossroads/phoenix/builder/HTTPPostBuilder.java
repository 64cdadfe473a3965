/*
 * Builds a URL-encoded form body of name=value pairs from the mapped values of a format definition
 * and stores it as bytes through setBytes. It visits each message's fields in definition order. A
 * field's value comes from the mapping keyed "messageId/fieldId", or is made empty, or the field
 * is skipped. The value is then trimmed or run through Masking according to its type code and
 * URL-encoded in the format's codepage. The joined text is turned into bytes in that same
 * codepage.
 */
package com.braledex.crossroads.phoenix.builder;

import com.braledex.crossroads.phoenix.common.Masking;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class HTTPPostBuilder extends BuilderAbstract {

	public HTTPPostBuilder(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped, boolean empty, boolean alias) throws Exception {

		super("JSON");

		initialize(fmtdef, hmapped, empty, alias);
	}

	private final void initialize(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped, boolean empty, boolean alias) throws Exception {

        StringBuilder sb = new StringBuilder(4096);

		// The format's encoding, defaulting to UTF-8, is used both for URL-encoding each value and
		// for turning the finished body into bytes.
		String globalCodepage = fmtdef.getEncoding();
		if(globalCodepage == null) {
			globalCodepage = "UTF-8";
		}
        
        ArrayList<MessageDefinition> mds = fmtdef.getMessageDefinitions();
        for(int idx = 0; idx < mds.size(); idx++) {
            MessageDefinition md = mds.get(idx);

            ArrayList<FieldDefinition> fds = md.getFields();
            for(int f = 0; f< fds.size(); f++) {

                FieldDefinition  fd = fds.get(f);

                // The lookup key joins message and field ids with a slash, so message "HDR" and
                // field "AMT" give "HDR/AMT".
                String key = new StringBuilder().append(md.getId()).append("/").append(fd.getId()).toString();
               
                MappedDefinition mapped = hmapped.get(key);

                String val = null;

				String fieldFormat = fd.getFormat();
				String mask = null;
				if(fieldFormat != null && fieldFormat.startsWith("mask://")) {
					mask = fieldFormat.substring(7);
				}
                if(mapped != null) { // mapped value
                    TargetDefinition td = mapped.getTargetDefinition();

					String targetFormat = td.getFormat();
					// A mask on the target definition replaces any mask taken from the field
					// definition.
					if(targetFormat != null && targetFormat.startsWith("mask://")) {
						mask = targetFormat.substring(7);
					}

                    val = mapped.getValue();
					// A mapped field whose value is null is still emitted, with an empty value.
					if(val == null) {
						val = "";
					}
                }
                else if(empty) { // generate empty value
                    val = "";
                }
                else{
                    // Without a mapping and without the empty flag, the field is left out of the
                    // body altogether.
                    continue;
                }

                switch(fd.getType()) {
                    case 0:
						break;
                    case 1:
					case 2:
					case 21:
						if(mask != null) {
							val = Masking.mask(true, fd.getLength(), 0, mask, val);
						}
						else {
							// Without a mask, text types only get StringTools.trimTrailing
							// applied; no padding to the field length happens here.
							val = StringTools.trimTrailing(val);
						}
						break;
					case 11:
					case 12:
					case 13:
						if(mask == null) {
							final int dec = fd.getDecimal();
							if(dec > 0) {
								// With no explicit mask, a numeric mask is built from length-1 '#'
								// characters, then "0." and one '0' per decimal place, so length 6
								// with 2 decimals gives "#####0.00". Both filler strings hold 128
								// characters, so length and decimals must stay within that.
								mask = new StringBuilder().
										append("################################################################################################################################".substring(0, fd.getLength()-1)).
										append("0.").append("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, fd.getDecimal()))
										.toString();
							}
							else {
								// With no decimals the mask ends in a single '0', so length 4
								// gives "###0".
								mask = new StringBuilder().
										append("################################################################################################################################".substring(0, fd.getLength()-1)).
										append("0")
										.toString();
							}
						}
						val = Masking.mask(false, fd.getLength(), fd.getDecimal(), mask, val);
						break;
					case 14:
						if(mask == null) {
							final int dec = fd.getDecimal();
							if(dec > 0) {
								// Type 14 uses length*2-1 '#' positions, so length 3 with 1
								// decimal gives "#####0.0".
								mask = new StringBuilder().
										append("################################################################################################################################".substring(0, fd.getLength()*2-1)).
										append("0.").append("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, fd.getDecimal()))
										.toString();
							}
							else {
								mask = new StringBuilder().
										append("################################################################################################################################".substring(0, fd.getLength()*2-1)).
										append("0")
										.toString();
							}
						}
						val = Masking.mask(false, fd.getLength(), fd.getDecimal(), mask, val);
						break;
					case 23:
						try {
							// Only "true", in any letter case, becomes "Y"; anything else,
							// including an empty value, becomes "N".
							val = Boolean.parseBoolean(val)? "Y":"N";
						}
						catch(Exception ex) {
							val = "N";
						}
						break;
					default:
						if(mask == null) {
							final int dec = fd.getDecimal();
							if(dec > 0) {
								mask = new StringBuilder().
										append("################################################################################################################################".substring(0, fd.getLength()-1)).
										append("0.").append("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, fd.getDecimal()))
										.toString();
							}
							else {
								mask = new StringBuilder().
										append("################################################################################################################################".substring(0, fd.getLength()-1)).
										append("0")
										.toString();
							}
						}
						val = Masking.mask(false, fd.getLength(), fd.getDecimal(), mask, val);
						break;
                }
                
                String fieldNode = null;
                ArrayList<String> aliases = fd.getAlias();
                // With the alias flag set, the first alias names the field; a null or empty first
                // alias falls back to the key.
                if(alias && aliases != null && aliases.size() > 0) {
                    fieldNode = aliases.get(0);
                    if(fieldNode == null || fieldNode.length() == 0) {
                        fieldNode = key;
                    }
                }
                else {
                    fieldNode = key;
                }

				// Only the part after the last slash is kept, so "HDR/AMT" becomes "AMT"; a name
				// whose only slash is at index 0 is left unchanged.
				if(fieldNode.indexOf("/") > 0) {
					fieldNode = fieldNode.substring(fieldNode.lastIndexOf("/") + 1);
				}

                boolean isLast = f == fds.size() - 1;
                if(isLast && idx < mds.size() - 1) {
                    String nextId = mds.get(idx + 1).getId();
                    if(nextId.lastIndexOf("/") >= 0 && nextId.substring(0, nextId.lastIndexOf("/")).equalsIgnoreCase(md.getId())) {
                        isLast = false;
                    }
                }

                // The name passes through Sanitizer and the value is URL-encoded in the global
                // codepage; every pair ends with "&", and the final one is removed after the loop.
                sb.append(sanitizeNode(fieldNode)).append("=").append(URLEncoder.encode(val, globalCodepage)).append("&");
            }
        }

		String httpbody = sb.toString();
		// drop the trailing separator
		if(httpbody.length() > 0) {
			httpbody = httpbody.substring(0, httpbody.length() - 1);
		}

		// UTF-8 and Cp037 go through StringTools helpers; any other name goes to String.getBytes,
		// which throws UnsupportedEncodingException if the JVM does not know it.
		if(globalCodepage.equalsIgnoreCase("UTF-8")) {
			setBytes(StringTools.toByteArray(httpbody));
		}
		else if(globalCodepage.equalsIgnoreCase("Cp037")) {
			setBytes(StringTools.toCp037ByteArray(httpbody));
		}
		else {
			setBytes(httpbody.getBytes(globalCodepage));
		}
	}

	private final String sanitizeNode(String node) {
		return Sanitizer.sanitizeNode(node);
	}
}
