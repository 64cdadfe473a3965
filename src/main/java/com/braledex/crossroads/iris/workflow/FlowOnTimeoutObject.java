/*
 * Groups a nested list of steps under FLOW_OBJECT_TYPE_ON_TIMEOUT; the same list instance is
 * stored and returned, so caller changes show through.
 */
package com.braledex.crossroads.iris.workflow;

import java.util.ArrayList;

public class FlowOnTimeoutObject extends FlowAbstractObject {
	
	private ArrayList<FlowAbstractObject> afaos;

	public FlowOnTimeoutObject(String id, int sequence, ArrayList<FlowAbstractObject> afaos) {
		super(FLOW_OBJECT_TYPE_ON_TIMEOUT, id, sequence);
		
		this.afaos = afaos;
	}
	
	public final ArrayList<FlowAbstractObject> getFlows() {
		return afaos;
	}

}
