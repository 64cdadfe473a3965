/*
 * Describes one message: an id, an optional occurrence rule, an ordered field list and an
 * encoding. Fields are looked up by id through a map built on first use, the declared length is
 * summed once and cached, and getCSV renders one line per field. cloneWSDL makes a copy with a
 * shortened id that shares the occurrence rule and the field list.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageDefinition implements Serializable {

	private static final long serialVersionUID = -7537977592466714486L;
	private String id;
	private OccurrenceDefinition occur;
	private ArrayList<FieldDefinition> afields;
	private HashMap<String, FieldDefinition> hfields;
	private String encoding;
	private int declaredLength = 0;
	private boolean isWorkflowOccurs = false;
	
	public MessageDefinition(String id, OccurrenceDefinition occur, ArrayList<FieldDefinition> afields, String encoding) {
		// A null id becomes empty, so getId and cloneWSDL never see null.
		this.id = id==null?"":id;
		this.occur = occur;
		this.afields = afields;
		this.encoding = encoding;
	}
	
	private MessageDefinition(String id, OccurrenceDefinition occur, ArrayList<FieldDefinition> afields, String encoding, boolean isWorkflowOccurs) {
		this.id = id==null?"":id;
		this.occur = occur;
		this.afields = afields;
		this.encoding = encoding;
		this.isWorkflowOccurs = isWorkflowOccurs;
	}

	/**
	 * Among fields with the same id, the last one wins. Fields added to the list after this runs
	 * are not found by getField.
	 */
	private final void initialize() {
		hfields = new HashMap<>();
		for (FieldDefinition _fd : afields) {
			hfields.put(_fd.getId(), _fd);
		}
	}
	
	public final String getId() {
		return id;
	}

	public final OccurrenceDefinition getOccurrenceDefinition() {
		return occur;
	}
	
	public final boolean isOccurs() {
		// For example, a path of "a/b" or a count of 2 makes the message repeat, while a null
		// occurrence, or an empty path with a count of 0, gives false.
		if (occur != null && occur.getPath() != null && occur.getPath().length() > 0) {
			return true;
		} else if (occur != null && occur.getCount() > 0) {
			return true;
		} else {
			return false;
		}
	}	

	public final FieldDefinition getField(String id) {
		if (hfields == null) {
			this.initialize();
		}
		return hfields.get(id);
	}
	public final ArrayList<FieldDefinition> getFields() {
		return afields;
	}
	public final String getEncoding() {
		return encoding;
	}
	
	public final void setIsWorkflowOccurs(boolean isWorkflowOccurs) {
		this.isWorkflowOccurs = isWorkflowOccurs;
	}
	
	public final boolean isWorkflowOccurs() {
		return this.isWorkflowOccurs;
	}	
	
	/**
	 * Sums raw lengths, not getSize, so type 14 fields count their declared length; a zero total
	 * is recomputed on each call.
	 */
	public final int getDeclaredLength() {
		if (this.declaredLength <= 0) {
			int total=0;
			for (FieldDefinition fd: this.afields) {
				total += fd.getLength();
			}
			this.declaredLength = total;
		}
		return this.declaredLength;
	}
	
	public final String getCSV() {
		StringBuilder sb = new StringBuilder(32768);
		for (FieldDefinition _fd : this.afields) {
			sb.append("\"").append(_fd.getId()).append("\",");
			sb.append(_fd.getType()).append(",");
			sb.append(_fd.getSize()).append(",");
			sb.append(_fd.getLength()).append(",");
			sb.append(_fd.getDecimal()).append(",");
			sb.append("\"").append(_fd.getUsage()).append("\",");
			sb.append("\"").append(_fd.getDescription()).append("\"\r\n");
		}
		return sb.toString();
	}

	public MessageDefinition cloneWSDL() { // copy whose id keeps only the last path segment
		String id_ = this.getId();
		int n = id_.lastIndexOf("/");
		if (n > 0) {
			id_=id_.substring(n+1);
		}
		return new MessageDefinition(id_, this.getOccurrenceDefinition(), this.getFields(), this.getEncoding(), this.isWorkflowOccurs());
	}
}
