package com.braledex.fenghuang.core;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

/**
 * Front document made from a host response, with the paging and status values of the host header.
 * The maximum allowed per request and the soft lock key are taken in the constructor's order but not kept.
 */
public class TransformationResponseWrapper {

	private byte[] data;
	private String type;
	private boolean morerec;
	private String respcd;
	private String user;
	private String numberRecords;
	private String searchkey;
	private String searchmethod;
	private String hostref;
	private String hostrsp;
	private String error;
	/**
	 * Record count, set apart from numberRecords, which is its text; nothing checks that the two
	 * agree.
	 */
	private int occurs;
	private FormatDefinition in;
	private FormatDefinition out;

	/**
	 * maxallowed and softkey sit between kept String arguments. Since most parameters are Strings,
	 * a shifted argument still compiles and lands in the wrong field.
	 */
	public TransformationResponseWrapper(byte[] data, String type, boolean morerec, String respcd, String user, String numberRecords, String maxallowed, String searchkey,
			String softkey, String searchmethod, String hostref, String hostrsp, String error, int occurs, FormatDefinition in, FormatDefinition out) {
		this.data = data;
		this.type = type;
		this.morerec = morerec;
		this.respcd = respcd;
		this.user = user;
		this.numberRecords = numberRecords;
		this.searchkey = searchkey;
		this.searchmethod = searchmethod;
		this.hostref = hostref;
		this.hostrsp = hostrsp;
		this.error = error;
		this.occurs = occurs;
		this.in = in;
		this.out = out;
	}

	public final byte[] getData() {
		return data;
	}

	public final void setData(byte[] data) {
		// The document and its type can be replaced after conversion; nothing keeps them in step
		// with the output definition.
		this.data = data;
	}

	/** extension of the document type ("xml", "json", "wsdl", "binary", ...). */
	public final String getDataType() {
		return type;
	}

	public final void setDataType(String type) {
		this.type = type;
	}

	public final boolean hasMoreRecord() {
		return morerec;
	}

	public final String getResponse() {
		return respcd;
	}

	public final String getUser() {
		return user;
	}

	public final String getNumberOfRecords() {
		return numberRecords;
	}

	public final String getSearchKey() {
		return searchkey;
	}

	public final String getSearchMethod() {
		return searchmethod;
	}

	public final String getHostReference() {
		return hostref;
	}

	/** host status text: "/..." success, ".DSPnnnn" / ".DPCnnnn" error or timeout. */
	public final String getHostResponse() {
		return hostrsp;
	}

	public final String getError() {
		return error;
	}

	public final int getRecordsCount() {
		return occurs;
	}

	public final FormatDefinition getInputDefinition() {
		return in;
	}

	public final FormatDefinition getOutputDefinition() {
		return out;
	}
}
