/*
 * Keeps parallel lists of names, paths, occurrence paths, occurrence counts and encodings, each
 * added to separately and read back by position, plus one flag for whether occurrences apply. The
 * lists are independent, so an index lines up across them only if callers add to every list in the
 * same order. Getters throw IndexOutOfBoundsException for a position that has not been added yet.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.ArrayList;

public class BufferDefinition {

	private ArrayList<String> anames;
	private ArrayList<String> apaths;
	private ArrayList<String> aoccurs;
	private ArrayList<Integer> aocount;
	private ArrayList<String> aencoding;
	private boolean hasOccurs;

	public BufferDefinition() {
		this.anames = new ArrayList<>();
		this.apaths = new ArrayList<>();
		this.aoccurs = new ArrayList<>();
		this.aocount = new ArrayList<>();
		this.aencoding = new ArrayList<>();
		this.hasOccurs=false;
	}

	public final void addName(String val) {
		this.anames.add(val);
	}

	/**
	 * Counts only names; the other lists may hold a different number of entries.
	 */
	public final int getNameSize() {
		return this.anames.size();
	}

	public final String getName(int idx) {
		return this.anames.get(idx);
	}

	public final void addPath(String val) {
		this.apaths.add(val);
	}

	public final String getPath(int idx) {
		return this.apaths.get(idx);
	}

	public final void addOccurencePath(String val) {
		this.aoccurs.add(val);
	}

	public final String getOccurencePath(int idx) {
		return this.aoccurs.get(idx);
	}

	public final void addOccurenceCount(int val) {
		this.aocount.add(Integer.valueOf(val));
	}

	public final int getOccurenceCount(int idx) {
		return this.aocount.get(idx).intValue();
	}
	
	public final void addEncoding(String val) {
		this.aencoding.add(val);
	}

	public final String getEncoding(int idx) {
		return this.aencoding.get(idx);
	}
	
	public final void setOccurs(boolean hasOccurs) {
		this.hasOccurs=hasOccurs;
	}
	
	public final boolean hasOccurs() {
		return hasOccurs;
	}

	public final void print() {
		for (int i = 0;i<this.anames.size();i++) {
			System.out.println(this.anames.get(i));
		}
	}
}
