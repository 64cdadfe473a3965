package com.braledex.fenghuang.core;

import java.util.HashMap;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;

/**
 * Result of one SQL statement: the rows mapped to message map keys ("path_@n") with their format, or the error it raised.
 */
public class SQLResultWrapper {

	private FormatDefinition fmtdef;
	private HashMap<String, MappedDefinition> hmap;
	/**
	 * Stays -1 in the error form, so isContainRows is false for an error.
	 */
	private int occurs = -1;
	private String statement;
	private String error;

	/**
	 * Rows of a statement
	 * @param fmtdef format of the rows
	 * @param hmap mapped values keyed by path and occurrence
	 * @param occurs highest occurrence index, -1 when there is no row
	 */
	public SQLResultWrapper(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmap, int occurs) {
		this.fmtdef = fmtdef;
		this.hmap = hmap;
		this.occurs = occurs;
	}

	/**
	 * Error of a statement
	 * @param statement
	 * @param error
	 */
	public SQLResultWrapper(String statement, String error) {
		// In this form fmtdef and hmap stay null.
		this.statement = statement;
		this.error = error;
	}

	public final FormatDefinition getFormatDefinition() {
		return fmtdef;
	}

	public final HashMap<String, MappedDefinition> getMappedDefinition() {
		return hmap;
	}

	public final int getOccurs() {
		return occurs;
	}

	public final boolean isContainRows() {
		// occurs is the highest index, so 0 means one row and 2 means three rows.
		return occurs >= 0;
	}

	public final String getStatement() {
		return statement;
	}

	public final String getError() {
		return error;
	}
}
