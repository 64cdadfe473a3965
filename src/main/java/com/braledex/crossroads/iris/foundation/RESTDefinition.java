package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

import java.util.ArrayList;

/**
 * RESTDefinition object wraps the definitions needed for REST requests and their responses.<br>
 * It holds the HTTP method, the identifier, the preferred response and the field definitions
 * of the response header, request and response.
 */
public class RESTDefinition{
	//request
	private String method;
	private String id;
	private String prefer;
	//output
	private ArrayList<FieldDefinition> headerout;
	private ArrayList<FieldDefinition> request;
	private ArrayList<FieldDefinition> requestSub;
	private ArrayList<FieldDefinition> response;
	private ArrayList<FieldDefinition> responseSub;
	private ArrayList<MessageDefinition> responseABCS;

	/**
	 * Instantiates a new RESTDefinition object whose response is described by message definitions.
	 * @param method as String containing the value http method
	 * @param id as String containing the identifier
	 * @param prefer as String containing the preferred response
	 * @param headerin as ArrayList as FieldDefinition 
	 * @param headerout as ArrayList as FieldDefinition 
	 * @param request as ArrayList as FieldDefinition
	 * @param responseABCS as ArrayList as MessageDefinition
	 * @param responseError as ArrayList as FieldDefinition
	 * @throws Exception declared for callers
	 */
	public RESTDefinition(String method, String id, String prefer, ArrayList<FieldDefinition> headerin, ArrayList<FieldDefinition> headerout, ArrayList<FieldDefinition> request, ArrayList<MessageDefinition> responseABCS, ArrayList<FieldDefinition> responseError) throws Exception{
		// This form describes the response with message definitions. requestSub, response and
		// responseSub stay null, so getRequestSub, getResponse and getSubResponse return null for
		// it.
		this.method = method;
		this.id = id;
		this.prefer = prefer;
		this.headerout = headerout;
		this.request = request;
		this.responseABCS = responseABCS;
	}
	
	/**
	 * Instantiates a new RESTDefinition object whose request and response are described by field definitions.
	 * @param method as String containing the value http method
	 * @param id as String containing the identifier
	 * @param prefer as String containing the preferred response
	 * @param headerin as ArrayList as FieldDefinition 
	 * @param headerout as ArrayList as FieldDefinition 
	 * @param request as ArrayList as FieldDefinition
	 * @param requestSub as ArrayList as FieldDefinition
	 * @param response as ArrayList as FieldDefinition
	 * @param responseSub as ArrayList as FieldDefinition 
	 * @param responseError as ArrayList as FieldDefinition
	 * @throws Exception declared for callers
	 */
	public RESTDefinition(String method, String id, String prefer, ArrayList<FieldDefinition> headerin, ArrayList<FieldDefinition> headerout, ArrayList<FieldDefinition> request, ArrayList<FieldDefinition> requestSub, ArrayList<FieldDefinition> response, ArrayList<FieldDefinition> responseSub, ArrayList<FieldDefinition> responseError) throws Exception{
		// This form describes the request and response with field definitions. responseABCS stays
		// null, so getResponseABCS returns null for it. Callers must read the getters that match
		// the constructor used.
		this.method = method;
		this.id = id;
		this.prefer = prefer;
		this.headerout = headerout;
		this.request = request;
		this.requestSub = requestSub;
		this.response = response;
		this.responseSub = responseSub;
	}
	
	public final String getMethod(){
		return method;
	}
	
	public final String getID(){
		return id;
	}
	
	public final String getPreferredResponse(){
		return prefer;
	}

	/**
	 * The response header is the headerout list passed to the constructor.
	 */
	public final ArrayList<FieldDefinition> getResponseHeader(){
		return headerout;
	}

	public final ArrayList<FieldDefinition> getRequest(){
		return request;
	}

    public final ArrayList<FieldDefinition> getRequestSub(){
		return requestSub;
	}

    public final ArrayList<FieldDefinition> getResponse(){
		return response;
	}

    public final ArrayList<FieldDefinition> getSubResponse(){
		return responseSub;
	}

	public final ArrayList<MessageDefinition> getResponseABCS(){
		return responseABCS;
	}
}
