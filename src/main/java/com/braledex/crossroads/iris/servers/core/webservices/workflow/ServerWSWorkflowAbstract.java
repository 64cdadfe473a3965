/*
 * Base for workflow engine threads: a ThreadChild that also implements ServerWSImpl and keeps the
 * web service and MIME tables, the map of ServerWSImpl entries, the engine name and the preferred
 * response value for subclasses to read. ServerWSWorkflow uses these protected fields when it
 * builds its request and response handlers.
 */
package com.braledex.crossroads.iris.servers.core.webservices.workflow;

import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.fenghuang.core.ProprietaryInterface;

import java.util.HashMap;

public class ServerWSWorkflowAbstract extends ThreadChild implements ServerWSImpl 
{
    protected WebServiceTableImpl wt;
    protected MIMETableImpl mt;
    protected HashMap<String, ServerWSImpl> wsrequest;
    protected String enginename;
    protected String prefer;
    
    public ServerWSWorkflowAbstract(ThreadParentImpl ti, String name, String pi, WebServiceTableImpl wt,
      MIMETableImpl mt, HashMap<String, ServerWSImpl> wsrequest, String enginename, String prefer) {
        super(ti, name, pi);
        this.wt = wt;
        this.mt = mt;
        this.wsrequest = wsrequest;
        this.enginename = enginename;
        this.prefer = prefer;
    }
    
    public final String getEngineName() {
    	return enginename;
    }

	/**
	 * Workflow engines report no channel name and no parser; this method and getParser() both
	 * return null.
	 */
	public String getChannelName() {
		return null;
	}

	public ProprietaryInterface getParser() {
		return null;
	}

	/**
	 * Returns the prefer value given to the constructor; ServerWSWorkflow passes it to both of its
	 * handlers.
	 */
	public String getPreferredResponse() {
		return prefer;
	}
}
