/*
 * Bundles a route and its HTTP message with the single table entry the route resolved to, which
 * may be a workflow, service, SQL service or web application. Each narrow constructor fills only
 * its own slot and leaves the other three entry getters returning null. The six-argument
 * constructor sets every slot directly, and no field is reassigned after construction.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.iris.tables.RoutingObject;
import com.braledex.crossroads.iris.tables.WebApplicationObject;
import com.braledex.crossroads.iris.tables.WebSQLServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

public class ParseableObject {

	private RoutingObject ro;
	private WebWorkflowObject wc;
	private WebServiceObject wo;
	private WebSQLServiceObject wso;
	private WebApplicationObject wao;
	private HTTPMessage http;

	/**
	 * A bare null second argument cannot choose among the four typed three-argument constructors,
	 * so it has to be cast to the wanted type.
	 */
	public ParseableObject(RoutingObject ro, WebWorkflowObject wc, HTTPMessage http) {
		this(ro, wc, null, null, null, http);
	}

	public ParseableObject(RoutingObject ro, WebServiceObject wo, HTTPMessage http) {
		this(ro, null, wo, null, null, http);
	}

	public ParseableObject(RoutingObject ro, WebSQLServiceObject wso, HTTPMessage http) {
		this(ro, null, null, wso, null, http);
	}

	public ParseableObject(RoutingObject ro, WebApplicationObject wao, HTTPMessage http) {
		this(ro, null, null, null, wao, http);
	}

	/**
	 * Route and message only: all four entry getters return null.
	 */
	public ParseableObject(RoutingObject ro, HTTPMessage http) {
		this(ro, null, null, null, null, http);
	}
	
	/**
	 * Assigns every field exactly as given, nulls included, and the other constructors delegate
	 * here.
	 */
	public ParseableObject(RoutingObject ro, WebWorkflowObject wc, WebServiceObject wo, WebSQLServiceObject wso, WebApplicationObject wao, HTTPMessage http) {
		this.ro = ro;
		this.wc = wc;
		this.wo = wo;
		this.wso = wso;
		this.wao = wao;
		this.http = http;
	}

	public final RoutingObject getRoutingObject() {
		return ro;
	}
	
	public final WebWorkflowObject getWebWorkflowObject() {
		return wc;
	}
	
	public final WebServiceObject getWebServiceObject() {
		return wo;
	}
	
	public final WebSQLServiceObject getWebSQLServiceObject() {
		return wso;
	}

	public final WebApplicationObject getWebApplicationObject() {
		return wao;
	}

	public final HTTPMessage getHttpMessage() {
		return http;
	}
}
