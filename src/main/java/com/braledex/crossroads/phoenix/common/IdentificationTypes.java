package com.braledex.crossroads.phoenix.common;

/**
 Indicates the method for identifying the elements of an Array or Message.
*/

public class IdentificationTypes 
{
	/**
	The Array or Message contains elements in the sequence defined by the Message Definition.
	*/
	
	public static final int TYPE_POSITIONAL = 0;
	
	/**
	The Array contains elements identified by a path (e.g. [2,4,3] means second element within first element within first element) separated by commas.
	If used as a selection in a Form Format, must supply the path. If 3 element path is supplied, then path is max depth of 2, if 4 element path is supplied, then path is depth of 3.
	*/
	
	public static final int TYPE_ELEMENT_PATH	= 1;

	/**
	The Array contains a property label followed by a property value.
	If used as a selection in a Form Format, must supply the property label to select. If supplied component has value in the form prop=value, then all elements at the same level with the same prop will be selected as array.
	*/
	
	public static final int TYPE_NAMED_PROP		= 3;
	
}
