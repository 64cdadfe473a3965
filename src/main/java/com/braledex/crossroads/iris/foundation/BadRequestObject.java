/*
 * Pairs an HTTP message with the exception that made it a bad request; the one-argument
 * constructor leaves the exception null, so getException can return null.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

public class BadRequestObject
{
    private HTTPMessage ohttp;
    private Exception ex;

    public BadRequestObject(HTTPMessage ohttp)
    {
        this.ohttp = ohttp;
    }
  
    public BadRequestObject(HTTPMessage ohttp, Exception ex)
    {
        this.ohttp = ohttp;
        this.ex = ex;
    }

    public final HTTPMessage getHTTPMessage()
    {
        return ohttp;
    }

    public final Exception getException()
    {
        return ex;
    }
}
