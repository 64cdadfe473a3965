/*
 * A named workflow definition whose step list is stored and returned as the same instance.
 */
package com.braledex.crossroads.iris.workflow;

import java.util.ArrayList;

//Definition of workflow declarations/rules
public class WorkFlowObject {
	
	private String name;
	private ArrayList<FlowAbstractObject> aworkflow;
	
	public WorkFlowObject(String name, ArrayList<FlowAbstractObject> aworkflow) {
		this.name = name;
		this.aworkflow = aworkflow;
	}

	public final String getName() {
		return name;
	}
	
	public final ArrayList<FlowAbstractObject> getWorkflow() {
		return aworkflow;
	}

}
