/*
 * Parses a raw HTTP message held in a byte array as a request, a response or a plain parameter
 * string, and passes its fields to the inherited set method. The constructor runs parseElement,
 * which sniffs the leading bytes to choose parseRequest, parseResponse or parseOthers. Each of
 * those fills instance fields such as method, uri, headers, keys and body. parseElement then
 * splits any query string into name/value pairs and appends them after the headers and the
 * pseudo-fields Method, Uri, Version, ResponseCode and ResponseText. Finally it maps them onto the
 * FormatDefinition's message fields or sets each one under its own name, sanitizing values along
 * the way.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

public class HTTPParser extends HTTPParserIris {

	public static final String ACCEPT="Accept";
	public static final String ACCEPT_ENCODING="Accept-Encoding";
	public static final String ACCEPT_LANGUAGE="Accept-Language";
	public static final String CONNECTION="Connection";
    public static final String CACHE_CONTROL="Cache-Control";
	/**
	 * Content-Length is recognised only by these three exact spellings at the start of a line; a
	 * casing such as CONTENT-LENGTH is not taken as a body length.
	 */
	public static final String CONTENT_LENGTH_0="Content-Length";
	public static final String CONTENT_LENGTH_1="Content-length";
	public static final String CONTENT_LENGTH_2="content-length";
	public static final String CONTENT_TYPE="Content-Type";
	public static final String CONTENT_TYPE_BOUNDARY="boundary";
	public static final String CONTENT_ENCODING="Content-Encoding";
	public static final String COOKIE="Cookie";
	public static final String EXPECT="Expect";
	public static final String FORWARDED_FOR="X-Forwarded-For";
	public static final String HOST="Host";
	/**
	 * Names of pseudo-fields that parseElement appends after the real headers, so the request line
	 * and status line are set like headers.
	 */
	public static final String METHOD="Method";
	public static final String RESPCODE="ResponseCode";
	public static final String RESPTEXT="ResponseText";
	public static final String RANGE="Range";
	public static final String SET_COOKIE="Set-Cookie";
	public static final String USER_AGENT="User-Agent";
	public static final String TRANSFER_ENCODING="Transfer-Encoding";
	public static final String URI="Uri";
	public static final String VERSION="Version";
	/**
	 * A header line ends at CR or at an LF not preceded by CR, so both CRLF and bare-LF messages
	 * are split into lines.
	 */
	public static final byte CR='\r';
	public static final byte LF='\n';

	private String method;
	private String uri;
	private String version;
	private String respcode;
	private String resptext;
	/**
	 * Stays 0 when no Content-Length is seen, and can be set while no body is captured: a value
	 * too large for an int is stored here while the copied body length stays 0.
	 */
	private long contentLength;
	private String contentEncoding;
	private String contentType;
	/**
	 * Text after the first ';' of Content-Type with its leading space kept: for 'text/html;
	 * charset=UTF-8' it holds ' charset=UTF-8' and contentType holds 'text/html'.
	 */
	private String contentTypeAdditional;
	private String transferEncoding;
	private String expect;
	private String cookie;
	private String host;
	/**
	 * True only for requests whose Connection header is present and is not 'close'; responses and
	 * a missing header leave it false.
	 */
	private boolean isKeepAlive;
	private String acceptEncoding;
	private String range;
	private String parameters;
	private String base_uri;
	private String user_agent;
	private String forwardedfor;
	/**
	 * keys records every header name in arrival order, repeats included, while headers keeps only
	 * the last value per name, so a repeated header is set twice with that last value.
	 */
	private LinkedHashMap<String, String> headers;
	private ArrayList<String> keys;
	/**
	 * Raw Set-Cookie values, filled only when the input is parsed as a response.
	 */
	private ArrayList<String> cookies;
	private byte[] head;
	private byte[] body;
	/**
	 * Index where header scanning stopped; stays -1 when the input is taken neither as a request
	 * nor as a response.
	 */
	private int pos_head_ends=-1;

	public HTTPParser(byte[] bdata) throws Exception {
		this(bdata, null);
	}

	/**
	 * A null fmt_def means UTF-8 decoding and no message definitions, so each field is set under
	 * its own name.
	 */
	public HTTPParser(byte[] bdata, FormatDefinition fmt_def) throws Exception {
		super(fmt_def);
		parseElement(bdata, fmt_def);
	}

	private final void parseElement(byte[] bdata, FormatDefinition fmt_def) throws Exception {
		String global_cp=fmt_def==null?null:fmt_def.getEncoding();
		if (global_cp==null) global_cp="UTF-8";
		// sniff at most the first 32768 bytes to determine the message type
		byte[] btemp=new byte[32768];
		// Shorter input shrinks the buffer to its exact length, so a 100-byte message gives a
		// 100-byte sniff string.
		if (btemp.length>bdata.length) btemp=new byte[bdata.length];
		System.arraycopy(bdata, 0, btemp, 0, btemp.length);
		String stemp=null;
		try {
			// If decoding fails with ArrayIndexOutOfBoundsException, a shorter prefix of 256, 64
			// or 32 bytes is tried, with plain Java decoding as the last resort; any other failure
			// goes straight to Java decoding.
			stemp=StringTools.toString(btemp);
		} catch (ArrayIndexOutOfBoundsException ex) {
			if (btemp.length>256) btemp=new byte[256];
			else if (btemp.length>64) btemp=new byte[64];
			else btemp=new byte[32];
			System.arraycopy(bdata, 0, btemp, 0, btemp.length);
			try {
				stemp=StringTools.toString(btemp);
			} catch (Exception ex2) {
				stemp=StringTools.toStringJava(btemp);
			}
		} catch (Exception ex) {
			stemp=StringTools.toStringJava(btemp);
		}
		int start=-1, httpPos=-1;
		// check the sniffed bytes to see if any of the following can be found
		// <method> <uri> <HTTP/n.0>
		// <HTTP/n.0>
		if ((stemp.startsWith("GET")) || (stemp.startsWith("POST")) || (stemp.startsWith("HEAD")) || (stemp.startsWith("PUT")) || (stemp.startsWith("DELETE")) || (stemp.startsWith("PROPFIND")) || (stemp.startsWith("OPTIONS")) || (stemp.startsWith("TRACE")) || (stemp.startsWith("CONNECT"))) {
			start=0;
			httpPos=stemp.indexOf("HTTP/", start+1);
		} else {
			// Otherwise the names below are tried in this fixed order, each searched backwards
			// from the first 'HTTP/'; the first name found anywhere before it wins, even if
			// another name lies nearer.
			httpPos=stemp.indexOf("HTTP/");
			if (httpPos>0) {
				// look for the start of the request
				if (start<0) start=stemp.lastIndexOf("GET", httpPos);
				if (start<0) start=stemp.lastIndexOf("POST", httpPos);
				if (start<0) start=stemp.lastIndexOf("HEAD", httpPos);
				if (start<0) start=stemp.lastIndexOf("PUT", httpPos);
				if (start<0) start=stemp.lastIndexOf("DELETE", httpPos);
				if (start<0) start=stemp.lastIndexOf("PROPFIND", httpPos);
				if (start<0) start=stemp.lastIndexOf("OPTIONS", httpPos);
				if (start<0) start=stemp.lastIndexOf("TRACE", httpPos);
				if (start<0) start=stemp.lastIndexOf("CONNECT", httpPos);
			}
		}
		// if the <method> <uri> <HTTP> exists then the message is a request
		boolean isReq=(start>=0) & (httpPos>start);

		// Even when start is above zero, the request is parsed from byte 0 of bdata.
		if (isReq) {
			parseRequest(bdata);
		} else {
			// if the message starts with <HTTP/n.0>, it is a response
			if (httpPos==0) {
				parseResponse(bdata);
			} else {
				// it's another type
				parseOthers(bdata, global_cp);
			}
		}

		ArrayList<String> afields_=null, avalues_=null;
		// A null uri gives p 0, so neither branch runs, and a '?' at position 0 is ignored too.
		// For URI-method input without '?', p is -1 and the whole text becomes the parameter
		// string.
		int p=uri==null?0:uri.indexOf("?");
		String uri_=null;
		if ((p>0) || (p<0 && method!=null && method.equalsIgnoreCase("URI"))) {
			// For '/a/b?x=1&y=2', p is 4, uri_ is 'x=1&y=2' and base_uri becomes '/a/b';
			// StringTools splits the pairs on '&' and then on '='.
			uri_=uri.substring(p+1);
			ArrayList<String> apairs=StringTools.parseDelimiter(uri_, "&", null);
			PairedString paired=StringTools.parsePropertyValue(apairs, "=", null);
			afields_=paired.getFields();
			avalues_=paired.getValues();
		}
		base_uri=p>0?uri.substring(0, p):uri;
		if (uri_!=null) set("X-Parameters", uri_, null);
		parameters=uri_;

		// get ready to populate the headers
		ArrayList<String> afields=new ArrayList<String>(), avalues=new ArrayList<String>();
		// keys is null only on the parseOthers path, so plain parameter input gets no
		// pseudo-fields, just the query pairs.
		if (keys!=null) {
			for (String key:keys) {
				afields.add(key);
				avalues.add(headers.get(key));
			}
			// Pseudo-fields are added even when their value is null, such as ResponseCode for a
			// request.
			afields.add(METHOD);
			avalues.add(method);
			afields.add(URI);
			avalues.add(base_uri);
			afields.add(VERSION);
			avalues.add(version);
			afields.add(RESPCODE);
			avalues.add(respcode);
			afields.add(RESPTEXT);
			avalues.add(resptext);
		}
		// Query pairs go last, so in the HashMap below a parameter named like a header replaces
		// that header's value.
		if (afields_!=null) afields.addAll(afields_);
		if (avalues_!=null) avalues.addAll(avalues_);

		ArrayList<MessageDefinition> amds=fmt_def==null?null:fmt_def.getMessageDefinitions();
		if ((amds!=null) && (amds.size()>0)) {
			HashMap<String, String> hmap=new HashMap<String, String>();
			// afields and avalues are parallel lists: index i of one belongs to index i of the
			// other.
			for (int i=0; i<afields.size(); i++) {
				hmap.put(afields.get(i), avalues.get(i));
			}
			for (MessageDefinition md:amds) {
				ArrayList<FieldDefinition> afds=md.getFields();
				for (FieldDefinition fd:afds) {
					// Encoding precedence is the field's, then the message's, then the format's,
					// then UTF-8.
					String localized_cp=fd.getEncoding();
					if (localized_cp==null) localized_cp=md.getEncoding();
					if (localized_cp==null) localized_cp=fmt_def.getEncoding();
					if (localized_cp==null) localized_cp="UTF-8";
					// Values are looked up by field id alone, so two messages with the same field
					// id get the same value under keys such as 'm1/Host' and 'm2/Host'.
					String key=md.getId()+"/"+fd.getId();
					String val=hmap.get(fd.getId());
					if (val!=null && val.length()>0) {
						val=Sanitizer.sanitizeHTTPValue(val, localized_cp);
					}
					set(key, val, fd);
				}
			}
		} else {
			String localized_cp=fmt_def==null?null:fmt_def.getEncoding();
			if (localized_cp==null) localized_cp="UTF-8";
			for (int i=0; i<afields.size(); i++) {
				String key=afields.get(i);
				String val=null;
				// User-Agent, matched in any case, is the one value set without sanitizing.
				if (key!=null && key.equalsIgnoreCase(USER_AGENT)) {
					val=avalues.get(i);
				} else {
					val=avalues.get(i);
					if (val!=null && val.length()>0) {
						val=Sanitizer.sanitizeHTTPValue(val, localized_cp);
					}
				}
				set(key, val, null);
			}
		}
	}

	/**
	 * Splits data into lines up to the blank line, reading Content-Length and the body during the
	 * scan, then turns the lines into the request line and headers. next means a terminator was
	 * just seen and further CR/LF bytes are being skipped; end means the blank line was found, so
	 * the next byte stops the scan.
	 */
	private final void parseRequest(byte[] data) throws Exception {
		ArrayList<String> adata=new ArrayList<String>();
		byte[] body=null;
		int prv=0, bdy=0;
		boolean next=false, end=false;
		int len=0;
		// Trace for 'A\r\n\r\nB': the CR at 1 ends line 'A', the LF at 2 is skipped, the CR at 3
		// sees a CR at 1 and sets end, and the loop stops at i=4 with bdy and pos_head_ends on the
		// last LF.
		for (int i=0; i<data.length; i++) {
			if (next && !end) {
				if (data[i]==CR || data[i]==LF) {
					if (data[i]==CR) {
						// the end of header must start with CR then LF followed by another CR and LF
						// CR LF CR LF
						if ((i>1 && data[i-2]==CR) || (i>0 && data[i-1]==CR)) end=true;
					} else if (data[i]==LF && data[i-1]!=CR) {
						// the end of header must start with CR then LF followed by another CR and LF
						// CR LF CR LF
						if ((i>1 && data[i-2]==LF) || (i>0 && data[i-1]==LF)) end=true;
					}
					continue;
				}
				// A non-terminator byte starts a new line at i and then falls through to the
				// terminator test below, which it cannot match.
				prv=i;
				next=false;
			} else if (next) {
				// exits the loop at the first byte after the blank line; the body should start at i
				bdy=i;
				pos_head_ends=i;
				break;
			}
			// An LF ends a line only when the previous byte is not CR, because in CRLF the CR has
			// already closed the line.
			if (data[i]==CR || (data[i]==LF && data[i-1]!=CR)) {
				byte[] tdata=new byte[i-prv];
				System.arraycopy(data, prv, tdata, 0, tdata.length);
				next=true;
				String sdata=StringTools.toString(tdata);
				adata.add(sdata);
				// Content-Length is read only while len is still 0, so the first usable value wins
				// and a value of 0 lets a later line be read.
				if (len==0) {
					if (sdata.startsWith(CONTENT_LENGTH_0) || sdata.startsWith(CONTENT_LENGTH_1) || sdata.startsWith(CONTENT_LENGTH_2)) {
						int pos=sdata.indexOf(":");
						if (pos>0) {
							String stemp=sdata.substring(pos+1).trim();
							try {
								len=Integer.parseInt(stemp);
								contentLength=len;
							} catch (NumberFormatException ex) {
								// A length beyond int range but within long is kept in
								// contentLength while len stays 0, so no body is copied; a
								// non-numeric value throws NumberFormatException.
								try {
									len=0;
									contentLength=Long.parseLong(stemp);
								} catch (NumberFormatException ex2) {
									throw ex2;
								}
							}
						}
					}
				}
			}
		}
		if (pos_head_ends<0) pos_head_ends=data.length;
		// head excludes the byte at pos_head_ends; in the CRLF trace it stops just before the last
		// LF.
		head=new byte[pos_head_ends];
		System.arraycopy(data, 0, head, 0, head.length);
		if (len>0) {
			// Steps past the LF of the final CRLF, moving the body start from 4 to 5 in the trace
			// so it begins at 'B'; with bare LFs bdy already points at the body.
			if ((bdy>0) && (bdy<data.length) && (data[bdy]==LF) && (data[bdy-1]==CR)) {
				bdy++;
			}
			// The body is cut to the bytes present: Content-Length 100 with only 40 bytes after
			// bdy gives a 40-byte body.
			if ((data.length-bdy)<len) len=data.length-bdy;
			body=new byte[len];
			System.arraycopy(data, bdy, body, 0, body.length);
		}
		String method=null, uri=null, version=null;
		ArrayList<String> keys=new ArrayList<String>(30);
		LinkedHashMap<String, String> headers=new LinkedHashMap<String, String>(30);
		for (String sdata:adata) {
			// Any line starting with one of these uppercase method names is read as the request
			// line, and a later such line overwrites the earlier values.
			if (sdata.startsWith("POST") || sdata.startsWith("GET") || sdata.startsWith("HEAD") || sdata.startsWith("DELETE") || sdata.startsWith("PROPFIND") || sdata.startsWith("PUT") || sdata.startsWith("OPTIONS") || sdata.startsWith("TRACE") || sdata.startsWith("CONNECT")) {
				try {
					// 'GET /x?a=1 HTTP/1.1' gives method GET, uri '/x?a=1' and version 'HTTP/1.1';
					// tokens past the third are ignored.
					String heads[]=StringTools.tokenize(sdata, " ");
					if (heads.length>=1) method=heads[0].trim();
					if (heads.length>=2) uri=heads[1].trim();
					if (heads.length>=3) version=heads[2].trim();
				} catch (NoSuchElementException ex) {
					// A tokenizer failure is rethrown with the offending line as its message.
					throw new Exception(sdata);
				}
			} else {
				// Lines with no colon after position 0 are dropped; only the first colon splits,
				// so values may contain colons.
				int pos=sdata.indexOf(":");
				if (pos>0) {
					String shead=sdata.substring(0, pos).trim();
					String svalue=sdata.substring(pos+1).trim();
					// Every header, known or not, is stored before the checks below, and each
					// check matches the name in any case.
					headers.put(shead, svalue);
					keys.add(shead);

					// A Version header replaces the version taken from the request line.
					if (shead.equalsIgnoreCase(VERSION)) {
						version=svalue;
						continue;
					}
					if (shead.equalsIgnoreCase(CONTENT_ENCODING)) {
						contentEncoding=svalue;
						continue;
					}
					if (shead.equalsIgnoreCase(CONTENT_TYPE)) {
						// The value is split only when ';' is not its first character; a value
						// that starts with ';' is kept whole as contentType.
						int sep=svalue.indexOf(";");
						if (sep>0) {
							contentType=svalue.substring(0, sep);
							contentTypeAdditional=svalue.substring(sep+1);
						} else contentType=svalue;
						continue;
					}
					if (shead.equalsIgnoreCase(TRANSFER_ENCODING)) {
						transferEncoding=svalue;
						continue;
					}
					if (shead.equalsIgnoreCase(EXPECT)) {
						expect=svalue;
						continue;
					}
					if (shead.equalsIgnoreCase(COOKIE)) {
						cookie=svalue;
						continue;
					}
					if (shead.equalsIgnoreCase(HOST)) {
						host=svalue;
						continue;
					}
					if (shead.equalsIgnoreCase(USER_AGENT)) {
						user_agent=svalue;
						continue;
					}
					if (shead.equalsIgnoreCase(CONNECTION)) {
						isKeepAlive=!svalue.equalsIgnoreCase("close");
						continue;
					}
					if (shead.equalsIgnoreCase(ACCEPT_ENCODING)) {
						acceptEncoding=svalue;
						continue;
					}
					if (shead.equalsIgnoreCase(RANGE)) {
						range=svalue;
						continue;
					}
					if (shead.equalsIgnoreCase(FORWARDED_FOR)) {
						forwardedfor=svalue;
						continue;
					}
					// Headers not matched above go to the inherited parseCustomHeaderValues.
					parseCustomHeaderValues(shead, svalue);
				}
			}
		}
		// The locals shadow same-named fields and are published only here, after every line is
		// parsed, so an exception thrown earlier leaves these fields unset.
		this.method=method;
		this.uri=uri;
		this.version=version;
		this.headers=headers;
		this.keys=keys;
		this.body=body;
	}

	/**
	 * Uses the same line scanner as parseRequest. Every Content-Length line is parsed, and every
	 * other line with a colon after position 0, Set-Cookie included, goes to
	 * parseCustomHeaderValues during the scan.
	 */
	private final void parseResponse(byte[] data) throws Exception {
		ArrayList<String> adata=new ArrayList<String>();
		byte[] body=null;
		int prv=0, bdy=0;
		boolean next=false, end=false;
		int len=0;
		for (int i=0; i<data.length; i++) {
			if (next && !end) {
				if (data[i]==CR || data[i]==LF) {
					if (data[i]==CR) {
						// the end of header must start with CR then LF followed by another CR and LF
						// CR LF CR LF
						if ((i>1 && data[i-2]==CR) || (i>0 && data[i-1]==CR)) end=true;
					} else if (data[i]==LF && data[i-1]!=CR) {
						// the end of header must start with CR then LF followed by another CR and LF
						// CR LF CR LF
						if ((i>1 && data[i-2]==LF) || (i>0 && data[i-1]==LF)) end=true;
					}
					continue;
				}
				prv=i;
				next=false;
			} else if (next) {
				// exits the loop at the first byte after the blank line; the body should start at i
				bdy=i;
				pos_head_ends=i;
				break;
			}
			if (data[i]==CR || (data[i]==LF && data[i-1]!=CR)) {
				byte[] tdata=new byte[i-prv];
				System.arraycopy(data, prv, tdata, 0, tdata.length);
				next=true;
				String sdata=StringTools.toString(tdata);
				adata.add(sdata);
				// Unlike requests, a later Content-Length replaces an earlier one, and a value
				// beyond int range throws.
				if (sdata.startsWith(CONTENT_LENGTH_0) || sdata.startsWith(CONTENT_LENGTH_1) || sdata.startsWith(CONTENT_LENGTH_2)) {
					int pos=sdata.indexOf(":");
					if (pos>0) {
						String stemp=sdata.substring(pos+1).trim();
						try {
							len=Integer.parseInt(stemp);
							contentLength=len;
						} catch (NumberFormatException ex) {
							throw ex;
						}
					}
				} else {
					int pos=sdata.indexOf(":");
					if (pos>0) {
						String shead=sdata.substring(0, pos).trim();
						String svalue=sdata.substring(pos+1).trim();
						parseCustomHeaderValues(shead, svalue);
					}
				}
			}
		}
		if (pos_head_ends<0) pos_head_ends=data.length;
		head=new byte[pos_head_ends];
		System.arraycopy(data, 0, head, 0, head.length);
		if (len>0) {
			if ((bdy>0) && (bdy<data.length) && (data[bdy]==LF) && (data[bdy-1]==CR)) bdy++;
			if ((data.length-bdy)<len) len=data.length-bdy;
			body=new byte[len];
			System.arraycopy(data, bdy, body, 0, body.length);
		}
		String version=null, respcode=null, resptext=null;
		ArrayList<String> keys=new ArrayList<String>(30);
		ArrayList<String> cookies=new ArrayList<String>(5);
		LinkedHashMap<String, String> headers=new LinkedHashMap<String, String>(30);
		for (String sdata:adata) {
			if (sdata.startsWith("HTTP/")) {
				// parse out the status line - for example: HTTP/1.1 200 OK
				try {
					String heads[]=StringTools.tokenize(sdata, " ");
					if (heads.length>=1) version=heads[0].trim();
					if (heads.length>=2) respcode=heads[1].trim();
					// Tokens from the third on are joined with single spaces, so 'HTTP/1.1 404 Not
					// Found' gives version 'HTTP/1.1', code '404' and text 'Not Found'.
					if (heads.length>=3) {
						resptext=heads[2].trim();
						for (int n=3; n<heads.length; n++) {
							resptext=resptext.trim()+" "+heads[n].trim();
						}
					}
				} catch (NoSuchElementException ex) {
					throw new Exception(sdata);
				}
			} else if (sdata.startsWith(SET_COOKIE)) {
				int pos=sdata.indexOf(":");
				if (pos>0) cookies.add(sdata.substring(pos+1).trim());
			} else {
				// Content-Length lines also reach this branch and are stored as ordinary headers.
				int pos=sdata.indexOf(":");
				if (pos>0) {
					String shead=sdata.substring(0, pos).trim();
					String svalue=sdata.substring(pos+1).trim();
					headers.put(shead, svalue);
					keys.add(shead);
				}
			}
		}
		if (cookies.size()>0) {
			// handle setCookie
			StringBuilder sb=new StringBuilder();
			// Cookies a and b become '[a] [b]' once the trailing space is cut, stored under one
			// Set-Cookie entry.
			for (String cookie:cookies) sb.append("["+cookie+"] ");
			String cke=sb.toString();
			cke=cke.substring(0, cke.length()-1);
			headers.put(SET_COOKIE, cke);
			keys.add(SET_COOKIE);
		}
		this.version=version;
		this.respcode=respcode;
		this.resptext=resptext;
		this.headers=headers;
		this.keys=keys;
		this.cookies=cookies;
		this.body=body;
	}

	/**
	 * Treats the whole input as text under the pseudo-method URI, decoded with the format
	 * encoding; names other than UTF-8 and Cp037 go to the String constructor, which throws
	 * UnsupportedEncodingException for an unknown charset. parseElement then reads this text as a
	 * parameter string.
	 */
	private final void parseOthers(byte[] bdata, String global_cp) throws Exception {
		if (method==null) method="URI";
		if (global_cp.equalsIgnoreCase("UTF-8")) uri=StringTools.toString(bdata);
		else if (global_cp.equalsIgnoreCase("Cp037")) uri=StringTools.fromCp037ByteArray(bdata);
		else uri=new String(bdata, global_cp);
	}

	/**
	 * Bytes before pos_head_ends, or the whole input when no blank line was found; null on the URI
	 * path.
	 */
	public final byte[] getRawHeader() {
		return head;
	}

	@Override
	public final LinkedHashMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * -1 when the input was parsed neither as a request nor as a response.
	 */
	public final int getPositionHeaderEnds() {
		return pos_head_ends;
	}

	/**
	 * Null unless the message was a response; an empty list when that response had no Set-Cookie
	 * line.
	 */
	public final ArrayList<String> getRawCookies() {
		return cookies;
	}

	/**
	 * Null when no positive Content-Length that fits an int was read.
	 */
	public final byte[] getRawBody() {
		return body;
	}

	public final long getContentLength() {
		return contentLength;
	}

	public final String getContentEncoding() {
		return contentEncoding;
	}

	public final String getContentType() {
		return contentType;
	}

	public final String getContentTypeAdditional() {
		return contentTypeAdditional;
	}

	public final String getTransferEncoding() {
		return transferEncoding;
	}

	public final String getExpect() {
		return expect;
	}

	public final String getCookie() {
		return cookie;
	}

	public final String getHost() {
		return host;
	}

	public final String getForwardedFor() {
		return forwardedfor;
	}

	public final boolean isKeepAlive() {
		return isKeepAlive;
	}

	public final String getURI() {
		// this method returns the base uri without the parameters
		return base_uri;
	}

	public final String getUserAgent() {
		return user_agent;
	}

	/**
	 * For requests, the third token of the request line or a Version header; for responses, the
	 * first token of the status line.
	 */
	public final String getVersion() {
		return version;
	}

	public final String getAcceptEncoding() {
		return acceptEncoding;
	}

	public final String getRange() {
		return range;
	}

	/**
	 * 'URI' when the input was neither a request nor a response.
	 */
	public final String getMethod() {
		return method;
	}

	/**
	 * Text after '?', or the whole input on the URI path; null when there is none.
	 */
	public final String getParameters() {
		return parameters;
	}

}
