/*
 * Describes one field of a message layout: namespace, id, aliases, sub-field attributes, type
 * code, length, decimals, formatting, defaults, encoding, parent link and flags. Every setting is
 * fixed at construction except the attribute list. getAttribute resolves a name against the
 * attribute list, getSize turns the declared length into the occupied size, and clone copies every
 * setting under a new id with an optional new attribute list and parent. Lists and the parent are
 * stored by reference, so clones and the original share them.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.io.Serializable;
import java.util.ArrayList;

public class FieldDefinition implements Serializable {

	private static final long serialVersionUID = 4424762645504126020L;
	private String ns;
	private String id;
	private ArrayList<String> alias;
	/**
	 * Sub-field attributes, which may be null; getAttributesCount treats null as zero, while
	 * getAttribute needs a non-null list.
	 */
	private ArrayList<FieldDefinition> aatrs;
	private String ref;
	private int type;
	private int length;
	private int decimal;
	private VaryLengthDefinition vary;
	private String format;
	private int justify;
	private String def_value;
	private byte init_value;
	private String math_opr;
	private String encoding;
	/**
	 * Enclosing field; null marks a top-level field, which is what isSubField reports.
	 */
	private FieldDefinition parent;
	private String description;
	private boolean secure;
	private String usage;	

	public FieldDefinition(String ns, String id, ArrayList<String> alias, ArrayList<FieldDefinition> aatrs, String ref,
			int type, int length, int decimal, VaryLengthDefinition vary, String format, int justify,
			String def_value, byte init_value, String math_opr, String encoding, FieldDefinition parent,
			String description, boolean secure, String usage) {
		this.ns = ns;
		this.id = id;
		this.alias = alias;
		this.aatrs = aatrs;
		this.ref = ref;
		this.type = type;
		this.length = length;
		this.decimal = decimal;
		this.vary = vary;
		this.format = format;
		this.justify = justify;
		this.def_value = def_value;
		this.init_value = init_value;
		this.math_opr = math_opr;
		this.encoding = encoding;
		this.parent = parent;
		this.description = description;
		this.secure = secure;
		this.usage = usage;
	}

	public final String getNamespace() {
		return ns;
	}

	public final String getId() {
		return id;
	}

	public final ArrayList<String> getAlias() {
		return alias;
	}

	public final FieldDefinition getAttribute(String attribute) {
		// A name that does not start with this id is prefixed with the part of the id before its
		// last underscore plus a slash; for example, id ORDER_HDR and attribute qty become
		// ORDER/qty. The id must contain an underscore for this step.
		if (!attribute.startsWith(this.id)) {
			int n = this.id.lastIndexOf("_");
			attribute = this.id.substring(0, n)+"/"+attribute;
		}
		// The match ignores case and returns the first hit, or null when nothing matches.
		for (FieldDefinition fd: this.aatrs) {
			if (fd.getId().equalsIgnoreCase(attribute)) {
				return fd;
			}
		}
		return null;
	}

	public final int getAttributesCount() {
		return (this.aatrs == null ? 0 : this.aatrs.size());
	}

	public final ArrayList<FieldDefinition> getAttributes() {
		return aatrs;
	}
	
	public final void setAttributes(ArrayList<FieldDefinition>aatrs) {
		this.aatrs=aatrs;
	}

	public final String getReference() {
		return ref;
	}

	public final int getType() {
		return type;
	}
	
	public final int getLength() {
		return length;
	}
	
	/* The actual size.
	 */
	public final int getSize() {
		int sz = this.getLength(); 
		// For example, type 14 with length 5 gives a size of 9; any other type keeps the length.
		if (type == 14) { // type 14 occupies twice the length minus one
			sz = sz * 2 - 1;
		}
		return sz;
	}	

	public final int getDecimal() {
		return decimal;
	}
	
	public final VaryLengthDefinition getVaryingLength() {
		return vary;
	}

	public final String getFormat() {
		return format;
	}	
	
	public final int getJustify() {
		return justify;
	}	
	
	public final String getDefaultValue() {
		return def_value;
	}

	public final byte getInitialValue() {
		return init_value;
	}

	public final String getMathOperation() {
		return math_opr;
	}

	public final String getEncoding() {
		return encoding;
	}

	public final FieldDefinition getParent() {
		return parent;
	}

	public final String getDescription() {
		return description;
	}

	public final boolean isSubField() {
		if (this.parent != null) {
			return true;
		}
		return false;
	}
	
	public final boolean isSecure() {
		return secure;
	}
	
	public final String getUsage() {
		return usage;
	}	
	
	public final FieldDefinition clone(String id) {
		return clone(id, null, null);
	}
	
	public final FieldDefinition clone(String id, ArrayList<FieldDefinition> attributes, FieldDefinition parent) {
		// Null arguments fall back to this field's own attributes and parent, so a clone cannot
		// clear them. The alias list, the attribute list and the varying-length object are shared,
		// not copied.
		return new FieldDefinition(this.ns, id, this.getAlias(), (attributes == null ? this.getAttributes() : attributes), this.getReference(), this.getType(), 
				this.getLength(), this.getDecimal(), this.getVaryingLength(), this.getFormat(), this.getJustify(), this.getDefaultValue(), 
				this.getInitialValue(), this.getMathOperation(), this.getEncoding(), (parent == null ? this.getParent() : parent), this.getDescription(), this.isSecure(), this.getUsage());
	}	

	@Override
	public final String toString() {
		String svary = "";
		if (vary != null) {
			// The varying-length part is written only when vary is set; otherwise no Vry entries
			// appear.
			svary = "VryTyp:"+Integer.toString(vary.getType())+";"+"VryLen:"+Integer.toString(vary.getLength())+";";
		}
		// Entries are key:value pairs each ending in a semicolon. The initial-value byte is
		// widened to int, so a negative value prints with its sign. The last entry is Object's
		// default identity string.
		StringBuilder sb = new StringBuilder()
			.append("Ns:").append(ns).append(";")
			.append("Id:").append(id).append(";")
			.append("Ref:").append(ref).append(";")
			.append("Typ:").append(Integer.toString(type)).append(";")
			.append("Len:").append(Integer.toString(length)).append(";")
			.append("Dec:").append(Integer.toString(decimal)).append(";")
			.append(svary)
			.append("Fmt:").append(format).append(";")
			.append("Jus:").append(Integer.toString(justify)).append(";")
			.append("Def:").append(def_value).append(";")
			.append("Int:").append(Integer.toString(init_value)).append(";")
			.append("Opr:").append(math_opr).append(";")
			.append("Enc:").append(encoding).append(";")
			.append("Sec:").append(Boolean.toString(secure)).append(";")
			.append("Usg:").append(usage).append(";")
			.append("Jva:").append(super.toString());
		return sb.toString();
	}
}
