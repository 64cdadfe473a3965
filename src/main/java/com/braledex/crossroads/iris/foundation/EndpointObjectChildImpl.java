/*
 * Name and message-type accessors that both EndpointDTAQObject and EndpointJAVAObject supply.
 */
package com.braledex.crossroads.iris.foundation;

public interface EndpointObjectChildImpl
{

	public String getName();
	public String getMessageType();

}
