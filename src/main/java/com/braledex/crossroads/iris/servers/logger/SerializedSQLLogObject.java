package com.braledex.crossroads.iris.servers.logger;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializedSQLLogObject implements Serializable {

	// Constants
	private static final long serialVersionUID = -2678781346177773674L;
		
	// Header
	private String sql;
	/**
	 * Both constructors set this; the table constructor always sets OUTPUT_TYPE_OBJECT.
	 */
	private int type;
	private String table;
	private String mode;

	// Fields
	private ArrayList<String> atype;
	private ArrayList<Integer> asize;
	private ArrayList<String> avals;
	private ArrayList<byte[]> bvals;
	
	// Constants

	public static final int OUTPUT_TYPE_SQL = 0;
	public static final int OUTPUT_TYPE_XML = 1;
	public static final int OUTPUT_TYPE_OBJECT = 2;	
	
	/**
	 * 
	 * Constructor
	 *
	 * @param sql
	 * @param type
	 */
	public SerializedSQLLogObject (final String sql, final int type) {
		// Table, mode and the field lists stay null, so addField and the field getters throw
		// NullPointerException here.
		this.sql = sql;
		this.type = type;
	}

	/**
	 * 
	 * Constructor
	 *
	 * @param table
	 * @param mode
	 */
	public SerializedSQLLogObject (final String table, final String mode) {
		this.table = table;
		this.mode = mode;
		this.type = OUTPUT_TYPE_OBJECT;
		atype = new ArrayList<String> ();
		asize = new ArrayList<Integer> ();
		avals = new ArrayList<String> ();
		bvals = new ArrayList<byte[]> ();
	}
	
	/**
	 * 
	 * Add a field
	 *
	 * @param type
	 * @param size
	 * @param val
	 * @param bval
	 */
	public final void addField (final String type, final int size, final String val, final byte[] bval) {
		// Appending to all four lists keeps their lengths equal.
		atype.add(type);
		asize.add(new Integer(size));
		avals.add(val);
		bvals.add(bval);
	}
	
	/**
	 * 
	 * Get type of SQL (one of the OUTPUT_TYPE_* constants)
	 *
	 * @return
	 */
	public final int getType () {
		return type;
	}
	
	/**
	 * 
	 * Get SQL
	 *
	 * @return
	 */
	public final String getSQL () {
		return sql;
	}
	
	/**
	 * 
	 * Get number of fields in this object
	 *
	 * @return
	 */
	public final int getNumberOfFields () {
		return atype.size();
	}
	
	/**
	 * 
	 * Get the type of a field in this object
	 *
	 * @param n
	 * @return
	 */
	public final String getFieldType (final int n) {
		// n must be below getNumberOfFields(), otherwise IndexOutOfBoundsException.
		return atype.get(n);
	}
	
	/**
	 * 
	 * Get the field size
	 *
	 * @param n
	 * @return
	 */
	public final int getFieldSize (final int n) {
		return asize.get(n).intValue();
	}
	
	/**
	 * 
	 * Get the field value
	 *
	 * @param n
	 * @return
	 */
	public final String getFieldValue (final int n) {
		return avals.get(n);
	}
	
	/**
	 * 
	 * Get the field bytes
	 *
	 * @param n
	 * @return
	 */
	public final byte[] getFieldValueBytes (final int n) {
		return bvals.get(n);
	}
	
	/**
	 * 
	 * Get the table name
	 *
	 * @return
	 */
	public final String getTable () {
		return table;
	}

	/**
	 * 
	 * Get the mode
	 *
	 * @return
	 */
	public final String getMode () {
		return mode;
	}

}
