/*
 * Holds one cookie's name, value and raw expiry text, together with the path, domain, http-only
 * and secure-only rules, all set once in the constructor and exposed only through getters.
 * HTTPClient builds these from Set-Cookie headers and reads the domain, path, expiry and secure
 * flag to choose which cookies to send.
 */
package com.braledex.crossroads.phoenix.sockets;

public class HTTPCookie
{
  // data
  private String id;
  private String value;
  private String expires;

  // rules
  private String path;
  private String domain;
  private boolean httponly;
  private boolean secureonly;

  public HTTPCookie( String id, String value, String expires, String path, String domain, boolean httponly, boolean secureonly )
  {
    this.id = id;
    this.value = value;
    this.expires = expires;

    this.path = path;
    this.domain = domain;
    this.httponly = httponly;
    this.secureonly = secureonly;
  }

	public final String getId()
	{
		return this.id;
	}

	public final String getValue()
	{
		return this.value;
	}

  public final String getExpires()
  {
    return this.expires;
  }


	public final String getPath()
	{
		return this.path;
	}

  public final String getDomain()
  {
    return this.domain;
  }

	public final boolean isHTTPOnly()
	{
		return this.httponly;
	}

  public final boolean isSecureOnly()
  {
    return this.secureonly;
  }
}
