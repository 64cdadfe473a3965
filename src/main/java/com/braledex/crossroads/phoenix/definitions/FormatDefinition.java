/*
 * Describes a data format: id, type, delimiters for fields, strings and records, an encoding, and
 * an ordered list of message definitions. Messages can be added after construction, and
 * getDeclaredLength sums their declared lengths and caches the total.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.io.Serializable;
import java.util.ArrayList;

public class FormatDefinition implements Serializable {

	private static final long serialVersionUID = -1757772909041319001L;
	private String id;
	private String type;
	private ArrayList<MessageDefinition> msgdef;
	private String fld_delim;
	private String str_delim;
	private String rec_delim;
	private String encoding;
	private int declaredLength = 0;


	public FormatDefinition(String id, String type, MessageDefinition msgdef, String fld_delim, String str_delim, String rec_delim, String encoding) {
		this.id = id;
		this.type = type;
		this.fld_delim = fld_delim;
		this.str_delim = str_delim;
		this.rec_delim = rec_delim;
		this.encoding = encoding;
		this.msgdef = new ArrayList<>();
		// The single-message constructor builds its own list, so later adds touch no caller's
		// list; the list constructor keeps the caller's list, and the add methods change that
		// list.
		this.msgdef.add(msgdef);
	}	

	public FormatDefinition(String id, String type, ArrayList<MessageDefinition> msgdef, String fld_delim, String str_delim, String rec_delim, String encoding) {
		this.id = id;
		this.type = type;
		this.msgdef = msgdef;
		this.fld_delim = fld_delim;
		this.str_delim = str_delim;
		this.rec_delim = rec_delim;
		this.encoding = encoding;
	}

	public final void addMessageDefinitions(ArrayList<MessageDefinition> msgdef) {
		this.msgdef.addAll(msgdef);
	}
	
	public final void addMessageDefinition(MessageDefinition msgdef) {
		this.msgdef.add(msgdef);
	}
	
	public final String getId() {
		return id;
	}

	public final String getType() {
		return type;
	}

	public final ArrayList<MessageDefinition> getMessageDefinitions() {
		return msgdef;
	}

	public final String getFieldDelimiter() {
		return fld_delim;
	}


	public final String getStringDelimiter() {
		return str_delim;
	}

	public final String getRecordDelimiter() {
		return rec_delim;
	}
	
	public final String getEncoding() {
		return encoding;
	}
	
	public final int getDeclaredLength() {
		// A total of zero or less counts as not cached and is recomputed, while a positive total
		// is reused, so messages added later are not counted. For example, messages of 10 and 20
		// give 30.
		if (this.declaredLength <= 0) {
			int total=0;
			for (MessageDefinition md: msgdef) {
				total+=md.getDeclaredLength();
			}
			this.declaredLength = total;
		}
		return this.declaredLength;
	}	
}
