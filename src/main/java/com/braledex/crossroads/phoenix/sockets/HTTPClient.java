/*
 * Implements a small HTTP/1.1 client over one plain or TLS socket that sends a request, optionally
 * reads the response, and keeps a cookie store across calls. writeAndRead normalises the path and
 * Host value, appends query parameters, connects on demand and then calls write and read. write
 * assembles the headers, matching cookies and the body. read collects the headers, reads a
 * Content-Length or chunked body, stores Set-Cookie values and decompresses gzip or deflate data.
 * The socket sd and the cookie list are shared state, and close leaves sd non-null, so a reconnect
 * is triggered by isClosed.
 */
package com.braledex.crossroads.phoenix.sockets;

import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.HTTPParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.Deflater;

import javax.net.ssl.SSLSocketFactory;

public class HTTPClient
{
	/**
	 * Terminates the request line, every header and the blank line that ends the header block.
	 */
	private static final String CRLF = "\r\n";

	private String remoteIp;
	private int remotePort;
	private boolean ssl;
	private int connect_timeout;
	private int read_timeout;

	/**
	 * When both drag values are above zero, write splits the request into drag_blocks pieces with
	 * drag_duration milliseconds of sleep between them. Zero for either value sends everything in
	 * one write.
	 */
	private int drag_blocks;
	private int drag_duration;

	/**
	 * Holds the current connection. connect replaces it and close never sets it back to null.
	 */
	private Socket sd;

	// local endpoint details, set on connect
  private String localIp;
  private int localPort;

	// internal store of cookies
	private ArrayList<HTTPCookie> acookies;

	// date format used inside http headers for expire date
	private SimpleDateFormat cookie_date_format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz");

	/**
	 * Same as the full constructor, with dragging disabled by passing zero for both drag values.
	 */
	public HTTPClient(String remoteIp, int remotePort, boolean ssl, int connect_timeout, int read_timeout)
	{
		this( remoteIp, remotePort, ssl, connect_timeout, read_timeout, 0, 0 );
	}

	public HTTPClient(String remoteIp, int remotePort, boolean ssl, int connect_timeout, int read_timeout, int drag_blocks, int drag_duration)
	{
		this.remoteIp = remoteIp;
		this.remotePort = remotePort;
		this.ssl = ssl;

		this.connect_timeout = connect_timeout;
		this.read_timeout = read_timeout;

		this.drag_blocks = drag_blocks;
		this.drag_duration = drag_duration;

		// An out-of-range timeout falls back to 60000 ms. For example, 0 or 150000 becomes 60000
		// while 30000 is kept, and 120000 itself counts as out of range.
		if (this.connect_timeout <= 0 || this.connect_timeout >= 120000)
		{
			this.connect_timeout = 60000;
		}

		if (this.read_timeout <= 0 || this.read_timeout >= 120000)
		{
			this.read_timeout = 60000;
		}

		// store of cookies
		acookies = new ArrayList<HTTPCookie>();
	}

	//	============================================================================
	//	protocol socket connection
	//	============================================================================

	public final void connect()
	  throws Exception
	{
		// Closes any earlier socket first, so a repeated connect replaces the old connection
		// instead of leaving it open.
		close();

		// The TLS socket comes unconnected from the default factory, so the same option setup and
		// connect path serve both modes.
		sd = ( ssl ) ? 
				SSLSocketFactory.getDefault().createSocket() : 
					new Socket();
		Network.identifyEndpoint( sd, this.remoteIp );
		sd.setSoLinger(true, 5);
		sd.setKeepAlive(true);
		sd.setReuseAddress(true);
		if (!ssl)
		{
			sd.setOOBInline(false);
		}
		// The connect timeout also acts as the read timeout until writeAndRead switches it to
		// read_timeout.
		sd.setSoTimeout(this.connect_timeout);


		// Chooses the target address. Null or blank uses the local host's address, and "localhost"
		// uses the IPv4 loopback literal. "all" builds the address from a null InetAddress, which
		// Java treats as the wildcard address, and any other value is resolved by name.
		if ( this.remoteIp == null || this.remoteIp.trim().length() == 0 )
		{
			sd.connect( new InetSocketAddress( InetAddress.getLocalHost(), remotePort ), this.connect_timeout );
		}
		else if ( this.remoteIp != null && this.remoteIp.trim().equalsIgnoreCase( "localhost" ) )
		{
			sd.connect( new InetSocketAddress( "127.0.0.1", remotePort ), this.connect_timeout );    
		}
		else if ( this.remoteIp != null && this.remoteIp.trim().equalsIgnoreCase( "all" ) )
		{
			sd.connect( new InetSocketAddress((InetAddress) null, remotePort ), this.connect_timeout );
		}
		else
		{
			sd.connect( new InetSocketAddress( remoteIp, remotePort ), this.connect_timeout );
		}

		// remember the local endpoint details
		this.localIp = sd.getLocalAddress().getHostAddress();
		this.localPort = sd.getLocalPort();
	}

	public final void close()
	{
		if ( sd != null )
		{
			// Close errors are swallowed so close can be called from any path, including exception
			// handlers.
			try { sd.close(); } catch(Exception ex) { ;; }
		}
	}

	//	============================================================================
	//	write and read
	//	============================================================================

	public final HTTPMessage writeAndRead()
	 throws Exception
	{
		// Sends a GET of "/" to the configured host with no parameters, headers or body, and waits
		// for a response.
		return writeAndRead( null, null, null, null, "GET", null, true, true );
	}

	public final HTTPMessage writeAndRead( String host, String uri )
	 throws Exception
	{
		return writeAndRead( host, uri, null, null, "GET", null, true, true );
	}

	public final HTTPMessage writeAndRead( String host, String uri, HashMap<String,String> hparm )
	 throws Exception
	{
		return writeAndRead( host, uri, hparm, null, "GET", null, true, true );
	}

	/**
	 * Returns null when wantsResponse is false, because the socket is then closed right after
	 * writing. wantsResponse is also passed to write as keepalive, which selects the Connection
	 * header.
	 */
	public final HTTPMessage writeAndRead( String host, String uri, HashMap<String,String> hparm, HashMap<String,String> hhead, String method, byte[] body, boolean wantsResponse, boolean isJavaClient )
	 throws Exception
	{
		String uri_ = null;

		// Normalises the path: null or empty becomes "/", "index.html" becomes "/index.html", and
		// "/a" is kept as is.
		if ( uri == null || uri.length() == 0 )
		{
			uri_ = "/";
		}
		else if ( uri.startsWith( "/" ) )
		{
			uri_ = uri;
		}
		else
		{
			uri_ = "/" + uri;
		}

		String host_ = null;
		if ( host != null && host.length() > 0 )
		{
			host_ = host;
		}
		else
		{
			host_ = ( this.remoteIp != null ) ? this.remoteIp : "localhost";
		}

		// Appends non-default ports unless the host already contains a colon. For example, host
		// "svc" with port 8080 gives "svc:8080", while ports 80 and 443 add nothing regardless of
		// ssl.
		if ( host_.indexOf( ":" ) < 0 && this.remotePort != 80 && this.remotePort != 443 )
		{
			host_ += ":" + Integer.toString( this.remotePort );
		}

		// parameters
		if ( hparm != null && hparm.size() > 0 )
		{
			StringBuilder sb = new StringBuilder();
			Iterator<String> ikeys = hparm.keySet().iterator();
			while ( ikeys.hasNext() )
			{
				String k = ikeys.next();
				String v = hparm.get( k );
				sb.append( k + "=" + URLEncoder.encode( v, "UTF-8" ) + "&" );
			}

			String parm = sb.toString();
			parm = parm.substring( 0, parm.length() - 1 );
			parm = "?" + parm;

			// A path that already has a "?" after position 0 gets the new pairs joined with "&".
			// For example, "/s?q=1" plus {p=2} gives "/s?q=1&p=2".
			if ( uri_.indexOf( "?" ) > 0 )
			{
				uri_ += "&" + parm.substring(1);
			}
			else
			{
				uri_ += parm;
			}
		}

		HTTPMessage resp = null;
    
    // Stores the request line under the empty-string key so write emits it first and skips it when
    // copying the remaining headers.
    HashMap<String,String> hreqs = new HashMap<String,String>();
    hreqs.put( "", method + " " + uri_ + " HTTP/1.1" );
    if ( hhead != null && hhead.size() > 0 )
    {
    	hreqs.putAll( hhead );
    }
    
    HTTPMessage http_reqs = new HTTPMessage( null, hreqs, null, null, body, -1 );

    // Connects on demand. Because close keeps sd non-null, a closed socket is detected through
    // isClosed.
    if ( sd == null || sd.isClosed() )
    {
      connect();

    }

    try
    {          
      sd.setSoTimeout( this.read_timeout );

      // write is the same for clear and ssl
      write( sd.getOutputStream(), host_, http_reqs, uri_, wantsResponse, isJavaClient );

      if ( wantsResponse )
      {
        resp = read( sd.getInputStream(), host_ );
      }
      else
      {
      	close();
      }
    }
    catch( Exception ex )
    {          
      String msg = ex.getMessage();

      // read throws "Socket closed" when the peer ends the stream, which can happen on a reused
      // keep-alive connection. That failure is retried once on a fresh connection, except for
      // POST, whose body may already have been accepted. A second failure propagates.
      if ( msg != null && msg.equalsIgnoreCase( "Socket closed" ) && !method.equalsIgnoreCase( "POST" ) )
      {
        // reconnect and rewrite since the data hasn't gone and try again (not a POST, which the server may have taken)
        this.close(); // just incase
        
        connect();

        write( sd.getOutputStream(), host_, http_reqs, uri_, wantsResponse, isJavaClient );

        if ( wantsResponse )
        {
          resp = read( sd.getInputStream(), host_ );
        }
        else
        {
        	close();
        }
      }
      else
      {
        // Any other failure closes the socket so the next call reconnects, then the exception is
        // rethrown.
        close();
        throw ex;
      }
    }

    return resp;

	}

  /**
   * Writes headers in a fixed order: request line, Host, built-in agent and accept headers,
   * Connection, Cookie, then the caller's headers. A caller header with the same name as a
   * built-in one is therefore sent twice rather than replacing it.
   */
  private final void write( OutputStream os, String host, HTTPMessage request, String path, boolean keepalive, boolean isJavaClient )
    throws Exception
  {
    StringBuilder sb = new StringBuilder();

    // the message
    HashMap<String,String> hhttp = request.getHeaders();
    byte[] data = request.getData();

    //
    // add the http header
    //
    sb.append( hhttp.get("") + CRLF );
    
    //
    // host
    //
    sb.append( "Host: " + host + CRLF );

    //
    // generic browser headers
    //
    if (isJavaClient) {
      sb.append( "User-Agent: SCC/5.24" + CRLF );
    }
    else {
      sb.append( "User-Agent: Mozilla/5.0 (compatible; MSIE 9/0; Windows NT 6.1; Trident/5.0) Silverlake/5.24" + CRLF );
    }
    sb.append( "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8" + CRLF );
    sb.append( "Accept-Language: en-us,en;q=0.5" + CRLF );
    // Advertising gzip and deflate relies on read decompressing the body according to
    // Content-Encoding.
    sb.append( "Accept-Encoding: gzip, deflate" + CRLF );

    if ( keepalive == true )
    {
      sb.append( "Connection: keep-alive" + CRLF );
    }
    else
    {
      sb.append( "Connection: close" + CRLF );
    }

    //
    // add the cookies
    //
    StringBuilder sb_cookie = new StringBuilder();
    // Sends a cookie when the host ends with its domain, the path starts with its path, it has not
    // expired, and the connection is TLS if the cookie is secure-only. The host may carry ":port",
    // so a bare domain "svc" does not match "svc:8080".
    for ( HTTPCookie cookie : acookies )
    {
      // do we send this cookie
      if (
          ( host.endsWith( cookie.getDomain() ) ) &&
          ( path.startsWith( cookie.getPath() ) ) &&
          ( this.isCookieExpired( cookie.getExpires() ) == false ) &&
          ( this.isAllowedOnConnection( cookie.isSecureOnly() ) )
      )
      {
        String name = cookie.getId();
        String value = cookie.getValue();
        sb_cookie.append( name + "=" + URLEncoder.encode( value, "UTF-8" ) + "; " );
      }
    }

    // Each pair ends with "; " and the last two characters are trimmed, so "a=1; b=2; " becomes
    // "a=1; b=2". With no matching cookies, no Cookie header is written.
    String cookies = sb_cookie.toString();
    if ( cookies.length() > 1 )
    {
      cookies = cookies.substring( 0, cookies.length() - 2 );
    }
    if ( cookies.length() > 1 )
    {
      sb.append( "Cookie: " + cookies + CRLF );
    }

    //
    // add the request headers
    //
    Iterator<String> ihkeys = hhttp.keySet().iterator();
    while ( ihkeys.hasNext() )
    {
      String key = ihkeys.next();

      // Skips the empty key that holds the request line.
      if ( key != null && key.trim().length() != 0 )
      {
        sb.append( key + ": " + hhttp.get(key) + CRLF );
      }
    }

    //
    // end of header
    //
    sb.append( CRLF );


    //
    // write all out
    //
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Header text is encoded with the platform default charset and the body bytes follow
    // unchanged. No Content-Length is added here, so callers sending a body supply it in hhead.
    baos.write( sb.toString().getBytes() );
    if (data != null && data.length > 0)
    	baos.write( data );
    
    try
    {
    	// A failed write is retried once on a new connection after half a second, writing to the
    	// new sd stream rather than the os passed in. connect has set SO_TIMEOUT back to
    	// connect_timeout at that point.
    	this.write(os, baos.toByteArray());
    }
    catch (Exception ex)
    {
    	// reconnect and try once more
    	this.close();      		
      try { Thread.sleep(500); } catch (InterruptedException e) { }
      this.connect();
    	
    	this.write(sd.getOutputStream(), baos.toByteArray());
    }
  }
  
  /**
   * With dragging, 1000 bytes in 3 blocks at 200 ms give three 333-byte writes with two 200 ms
   * sleeps between them. The final 1 byte is then sent immediately after the third block.
   */
  private final void write( OutputStream os, byte[] bdata )
	 throws Exception
  {
  	// there will always be a minimum of 1 block written 
  	if ( this.drag_blocks > 0 && this.drag_duration > 0 )
  	{
    	int drag_size = bdata.length / this.drag_blocks;
    	
    	int drag_written = 0;
    	os.write( bdata, drag_written, drag_size );
    	drag_written += drag_size;
    	os.flush();
    	for ( int i=1; i<this.drag_blocks; i++ )
    	{
        try
        {
        	Thread.sleep( drag_duration );        	
        }
        catch ( InterruptedException iex )
        {
        	;;
        }
        
	    	os.write( bdata, drag_written, drag_size );        
	    	drag_written += drag_size;
	    	os.flush();
    	}
    	
  		if ( drag_written < bdata.length )
  		{
  			os.write( bdata, drag_written, bdata.length - drag_written );        
    		drag_written += drag_size;
  			os.flush();
  		}
  	}
  	else
  	{
  		os.write(bdata);
  		os.flush();
  	}
  }
  

	//	============================================================================
	//	read data
	//	============================================================================

	private final HTTPMessage read( InputStream is, String host )
	  throws Exception
	{
	  // Reads one byte at a time until a blank line. cn counts consecutive LFs, CRs are ignored
	  // and any other byte resets it, so both "\r\n\r\n" and "\n\n" end the headers without
	  // consuming body bytes.
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();

	  //	status line and headers only
	  int rc = 0;
	  int cn = 0;
	  while ( ( rc = is.read() ) >= 0 )
	  {
	    baos.write( (byte) rc );

	    if ( rc == 0x0A )
	    {
	      cn += 1;
	      if ( cn == 2 )
	      {
	        break;
	      }
	    }
	    else if ( rc == 0x0D )
	    {
	      //	skip CR character
	      ;;
	    }
	    else
	    {
	      cn = 0;
	    }
	  }

	  // End of stream before the blank line reuses the "Socket closed" message that writeAndRead
	  // matches for its retry.
	  if ( rc < 0 )
	  {
	    throw new Exception( "Socket closed" );
	  }

	  //	decode header
	  HTTPParser parser = new HTTPParser( baos.toByteArray(), null );
	  HashMap<String,String> hhttp = parser.getValues();

    //
    // add the local details to the header
    //
    hhttp.put( "X-Local-Ip", this.localIp );
    hhttp.put( "X-Local-Port", Integer.toString( this.localPort ) );

	  //	read data until Content-Length bytes or Chunked data is read
	  int cl_ = 0;
	  String cl = hhttp.get( "Content-Length" );
	  if ( cl == null )
	  {
	    // fall back to the lower-case spelling
	    cl = hhttp.get( "Content-length" );
	  }

	  if ( cl != null )
	  {
	    try
	    {
	      // An unparsable length counts as zero, which falls through to the chunked check or to no
	      // body.
	      cl_ = Integer.parseInt( cl );
	    }
	    catch( Exception ex )
	    {
	      cl_ = 0;
	      // will be zero anyway
	    }
	  }

	  String te = hhttp.get( "Transfer-Encoding" );
	  boolean chunked = ( te != null && te.equalsIgnoreCase( "chunked" ) ) ? true : false;

	  // GZIP or other compressed?
	  String ce = hhttp.get( "Content-Encoding" );
	  if ( ce == null )
	  {
	  	ce = "";
	  }

	  byte[] data = null;
	  // Content-Length takes precedence over chunked encoding. With neither, data stays null and
	  // nothing past the headers is read.
	  if ( cl_ > 0 )
	  {
	    ByteArrayOutputStream baos_data = new ByteArrayOutputStream();
	    byte[] temp = new byte[( cl_ < 4096 ? cl_ : 4096 )];

	    int ln = 0;
	    while (( rc = is.read( temp, 0, temp.length )) > 0 )
	    {
	      baos_data.write( temp, 0, rc );

	      ln += rc;
	      if ( ln >=  cl_ )
	      {
	        break;
	      }
	    }

	    data = baos_data.toByteArray();
	  }
	  else if ( chunked == true )
	  {
	    // read chunks until getting a 0 length chunk
	    ByteArrayOutputStream baos_data = new ByteArrayOutputStream();
	    ByteArrayOutputStream baos_len = new ByteArrayOutputStream();

	    while( rc > -1 )
	    {
	      while( ( rc = is.read() ) > -1 )
	      {
	        if ( rc == '\r' )
	        {
	          // next has to be a 0x0A
	          continue;
	        }
	        else if ( rc == '\n' )
	        {
	          // done with chunk length
	          break;
	        }
	        else
	        {
	          baos_len.write( (byte) rc );
	        }
	      }

	      if ( rc == -1 )
	      {
	        break;
	      }
	      else
	      {
	        int ln = 0;

	        try
	        {
	          // A size line that is not hex closes the socket and throws with the raw text of that
	          // line.
	          ln = Integer.parseInt( StringTools.toString( baos_len.toByteArray() ).trim(), 16 );
	        }
	        catch( Exception ex )
	        {
	          close();

	          throw new Exception( "Invalid chunk length: " + StringTools.toString( baos_len.toByteArray() ) );
	        }

	        if ( ln > 0 )
	        {
	          // Each read asks for at most the smaller of the bytes left and 4096, so no bytes of
	          // the following chunk are consumed.
	          byte[] temp = new byte[( ln < 4096 ? ln : 4096 )];

	          int read = 0;
	          int left = ln - read;

	          while ( ( rc = is.read( temp, 0, ( left > temp.length ? temp.length : left ) ) ) > 0 )
	          {
	            baos_data.write( temp, 0, rc );

	            read += rc;

	            left = ln - read;

	            if ( read >= ln )
	            {
	              // until the next chunk length
	              break;
	            }
	          }

	          // skip the CR/LF after the chunk data and keep the
	          // first character of the next chunk length
	          baos_len.reset();

	          // Skips up to two CR or LF bytes, so both "\r\n" and a lone "\n" work as the
	          // separator after chunk data.
	          if ( ( rc = is.read() ) == '\r' || rc == '\n' )
	          {
	            rc = is.read();
	          }

	          if ( rc == '\r' || rc == '\n' )
	          {
	            rc = is.read();
	          }

	          if ( rc > -1 )
	          {
	            baos_len.write( (byte) rc );
	          }
	        }
	        else
	        {
	          // After the zero-size line, consumes the CR and LF of the closing blank line. This
	          // leaves the stream at the next response on a kept-alive connection.
	          rc = is.read();

	          if ( rc == '\r' )
	          {
	            rc = is.read();
	          }

	          break;
	        }
	      }
	    }

	    data = baos_data.toByteArray();
	  }

	  // A body branch that hit end of stream leaves rc at -1, so a truncated body throws instead
	  // of returning partial data.
	  if ( rc < 0 )
	  {
	    throw new Exception( "Socket closed" );
	  }

	  // close if the server asked for it
	  String connection = hhttp.get( "Connection" );
	  // When the server sends "Connection: close", the socket is closed so the next writeAndRead
	  // reconnects.
	  if ( connection != null && connection.equalsIgnoreCase( "close" ) )
	  {
	  	this.close();
	  }

    // now to handle cookies
    String cookies = hhttp.get( "Set-Cookie" );
    // Processes only the single Set-Cookie value the header map holds. Each String array from
    // tokenize is treated as one cookie, its first token being name=value and later tokens
    // attributes.
    if ( cookies != null && cookies.length() > 0 )
    {
      //
      // tokenize the cookie header
      //
      ArrayList<String[]> acookies = StringTools.tokenize( cookies, ";", "[", "]" );
      for ( String[] cookie : acookies )
      {
        String id = null;
        String value = null;
        String expires = null;
        String path = null;
        String domain = null;
        boolean httponly = false;
        boolean secureonly = false;

        int index = 0;
        for ( String token : cookie )
        {
          String[] t = StringTools.tokenize( token.trim(), "=" );

          // Later tokens are matched case-insensitively against the known attributes, and unknown
          // attributes are ignored.
          if ( index == 0 )
          {
            id = t[0];
            value = t[1];
          }
          else if ( t[0].equalsIgnoreCase( "expires" ) )
          {
            expires = t[1];
          }
          else if ( t[0].equalsIgnoreCase( "path" ) )
          {
            path = t[1];
          }
          else if ( t[0].equalsIgnoreCase( "domain" ) )
          {
            domain = t[1];
          }
          else if ( t[0].equalsIgnoreCase( "httponly" ) )
          {
            httponly = true;
          }
          else if ( t[0].equalsIgnoreCase( "secure" ) )
          {
            secureonly = true;
          }

          index += 1;
        }

        // default path and domain
        if ( path == null || path.length() == 0) { path = "/"; }
        // Without a Domain attribute, the cookie is bound to the Host string used for this
        // request, port included.
        if ( domain == null || domain.length() == 0 ) { domain = host; }
        HTTPCookie httpcookie = new HTTPCookie(id, value, expires, path, domain, httponly, secureonly);

        // add to the list
        for ( Iterator<HTTPCookie> ic = this.acookies.iterator(); ic.hasNext(); )
        {
          HTTPCookie c = ic.next();
          if ( id != null && id.equals( c.getId() ) && domain.equals( c.getDomain() ) && path.equals( c.getPath() ) )
          {
            ic.remove();
          }
        }
        this.acookies.add( httpcookie );
      }
    }
	  
	  // gzip?
	  if ( data != null && ce.equalsIgnoreCase( "GZIP" ) )
	  {
	  	data = uncompressGZIP( data );
	  }
	  else if ( data != null && ce.equalsIgnoreCase( "deflate" ) )
	  {
	  	data = uncompressZLIB( data );
	  }
	  
	  return new HTTPMessage(null, hhttp, null, parser.getRawHeader(), data, -1);
	}

  public final byte[] compressGZIP( byte[] data )
    throws Exception
  {
    return SerializeTools.compressGZIP( data );
  }

  public final byte[] uncompressGZIP( byte[] data )
    throws Exception
  {
    return SerializeTools.uncompressGZIP( data );
  }

  /**
   * Drains the Deflater in 4096-byte pieces until it reports finished. A default Deflater produces
   * zlib-wrapped output.
   */
  public final byte[] compressZLIB( byte[] data )
    throws Exception
  {
    Deflater deflater = new Deflater();

    deflater.setInput( data );
    deflater.finish();

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    byte[] temp = new byte[4096];
    while ( deflater.finished() == false )
    {
      int rc = deflater.deflate( temp );
      baos.write( temp, 0, rc );
    }

    return baos.toByteArray();
  }

  public final byte[] uncompressZLIB( byte[] data )
    throws Exception
  {
    return SerializeTools.uncompressZLIB( data );
  }

  /**
   * A missing, empty or unparsable Expires counts as not expired, so such cookies stay sendable
   * for the life of this client.
   */
  private boolean isCookieExpired( String expires )
  {
    // check, expired?
    boolean expired = false;

    if ( expires != null && expires.length() > 0 )
    {
      try
      {
        Date d = this.cookie_date_format.parse( expires );

        // if now is greater the expire date, then we are beyond expiration
        expired = ( System.currentTimeMillis() > d.getTime() );
      }
      catch( Exception ignore )
      {
        ;;
      }
    }

    return expired;
  }

  /**
   * Refuses only secure-only cookies on a plain connection; every other cookie is allowed.
   */
  private boolean isAllowedOnConnection( boolean secureonly )
  {
    if ( ssl == false && secureonly == true )
    {
      return false;
    }

    return true;
  }
}
