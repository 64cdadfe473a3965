/*
 * A tree node for parsed JSON holding its path, name and optional value, the element, curly-brace
 * and square-bracket depths it was found at, an escape index, and whether the value was a string.
 * Children keep insertion order and are looked up by case-insensitive name, by occurrence of a
 * name, or by position; toString flattens the subtree's values.
 */
package com.braledex.crossroads.phoenix.common;

import java.util.ArrayList;

public class JSONElement 
{
	private String path, name, value;
	private int elem_depth, curly_depth, square_depth, escape_index;
	private boolean isString;
	private ArrayList<JSONElement> achild;
	
	/**
	 * Structural node with no value and isString false; a value can be attached later with
	 * setValue.
	 */
	public JSONElement(String path, String name, int elem_depth, int curly_depth, int square_depth, int escape_index) 
	{
		this(path, name, null, elem_depth, curly_depth, square_depth, escape_index, false);
	}	
	
	public JSONElement(String path, String name, String value, int elem_depth, int curly_depth, int square_depth, int escape_index, boolean isString) 
	{
		this.path = path;
		this.name = name;
		this.value = value;
		this.elem_depth = elem_depth;
		this.curly_depth = curly_depth;
		this.square_depth = square_depth;
		this.escape_index = escape_index;
		this.isString = isString;
		
		this.achild = new ArrayList<JSONElement>();
	}
	
	public final String getPath() 
	{
		return this.path;
	}
	
	public final String getName() 
	{
		return this.name;
	}
	
	public final void setValue(String value) 
	{
		this.value = value;
	}
	
	public final String getValue() 
	{
		return this.value;
	}
	
	public final int getElementDepth() 
	{
		return this.elem_depth;
	}
	
	public final int getCurlyDepth() 
	{
		return this.curly_depth;
	}
	
	public final int getSquareDepth() 
	{
		return this.square_depth;
	}
	
	public final void setEscapeIndex(int escape_index) 
	{
		this.escape_index = escape_index;
	}
	
	public final int getEscapeIndex() 
	{
		return this.escape_index;
	}
	
	public final boolean hasChild() 
	{
		return (this.achild == null) ? false : this.achild.size() > 0;
	}
	
	public final void setChild(JSONElement jsone) 
	{
		this.achild.add(jsone);
	}
	
	/**
	 * Replaces the whole child list with the given list itself, so later changes to that list show
	 * through this node.
	 */
	public final void setChildren(ArrayList<JSONElement> achild) 
	{
		this.achild = achild;
	}
	
	public final ArrayList<JSONElement> getChildren() 
	{
		return this.achild;
	}	
	
	/**
	 * Returns every direct child whose non-null name matches node ignoring case, in child order;
	 * never null, and empty when nothing matches.
	 */
	public final ArrayList<JSONElement> getChildren(String node) 
	{
		ArrayList<JSONElement> ajsone = new ArrayList<JSONElement>();		
		if(this.achild != null) {
			for(JSONElement je : this.achild) {
				if((je.getName() != null) && je.getName().equalsIgnoreCase(node)) {
					ajsone.add(je);
				}
			}
			return ajsone;
		}		
		return ajsone;
	}	
	
	public final JSONElement getChild(String node) 
	{
		return getChild(node, 0);
	}
	
	/**
	 * occur is zero-based and counts only children whose name matches, so with children a, b and
	 * A, getChild("a", 1) returns the third child; returns null when there are fewer matches.
	 */
	public final JSONElement getChild(String node, int occur) 
	{
		JSONElement jsone = null;
		int count = 0;
		if(this.achild != null) {
			for(JSONElement je : this.achild) {
				String name = je.getName();
				if((name != null) && name.equalsIgnoreCase(node)) {
					if(count == occur) {
						jsone = je;
						break;							
					} else {
						count++;
					}
				}
			}
		}		
		return jsone;
	}
	
	/**
	 * Plain positional access; an index outside the list throws.
	 */
	public final JSONElement getChild(int idx) 
	{
		return this.achild.get(idx);
	}
	
	public final boolean isString() 
	{
		return this.isString;
	}
	
	/**
	 * Pre-order walk appending each non-null value followed by a space, so a node "x" with
	 * children "y" and "z" yields "x y z "; nodes without values add nothing, but their children
	 * are still visited.
	 */
	private final void toString(StringBuilder sb) 
	{
		String val = getValue();
		if(val != null) {
			sb.append(getValue() + " ");
		}
		for(JSONElement json : achild) {
			json.toString(sb);
		}	
	}	
	
	@Override
	public final String toString() 
	{
		StringBuilder sb = new StringBuilder(12288);
		toString(sb);		
		return sb.toString();
	}

}
