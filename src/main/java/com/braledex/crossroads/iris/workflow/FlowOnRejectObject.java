/*
 * Groups a nested list of steps under FLOW_OBJECT_TYPE_ON_REJECT; the same list instance is stored
 * and returned, so caller changes show through.
 */
package com.braledex.crossroads.iris.workflow;

import java.util.ArrayList;

public class FlowOnRejectObject extends FlowAbstractObject {
	
	private ArrayList<FlowAbstractObject> afaos;

	public FlowOnRejectObject(String id, int sequence, ArrayList<FlowAbstractObject> afaos) {
		super(FLOW_OBJECT_TYPE_ON_REJECT, id, sequence);
		
		this.afaos = afaos;
	}
	
	public final ArrayList<FlowAbstractObject> getFlows() {
		return afaos;
	}

}
