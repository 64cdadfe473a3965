/*
 * Builds name-to-code and code-to-name tables once, at class load, from the public int constants
 * of FieldTypes, OperatorTypes, IdentificationTypes and ComparisonTypes. The lookups then resolve
 * a type name given with or without its prefix. An operator code also serves as an index into the
 * OperatorTypes.COMPARATOR string array, so an operator name can be turned into its comparator
 * string.
 */
package com.braledex.crossroads.phoenix.common;

import java.lang.reflect.Field;
import java.util.HashMap;

public class DataTypeTools {

	/**
	 * Forward maps are keyed by constant name and the maps ending in i are the reverse. If two
	 * constants share a value, the reverse map keeps only the name read last.
	 */
	private static HashMap<String, Integer> hfldtypes = new HashMap<String, Integer>();
	private static HashMap<String, Integer> hoprtypes = new HashMap<String, Integer>();
	private static HashMap<String, Integer> hidntypes = new HashMap<String, Integer>();
	private static HashMap<String, Integer> hcmptypes = new HashMap<String, Integer>();
	private static HashMap<Integer, String> hfldtypesi = new HashMap<Integer, String>();
	private static HashMap<Integer, String> hoprtypesi = new HashMap<Integer, String>();
	private static HashMap<Integer, String> hidntypesi = new HashMap<Integer, String>();
	private static HashMap<Integer, String> hcmptypesi = new HashMap<Integer, String>();

	static {
		try {
			Class<?> clsfld = ClassLoader.getSystemClassLoader().loadClass("com.braledex.crossroads.phoenix.common.FieldTypes");
			Object objfld = clsfld.newInstance();
			for (Field field : FieldTypes.class.getFields()) {
				hfldtypes.put(field.getName(), field.getInt(objfld));
				hfldtypesi.put(field.getInt(objfld), field.getName());
			}

			Class<?> clsopr = ClassLoader.getSystemClassLoader().loadClass("com.braledex.crossroads.phoenix.common.OperatorTypes");
			Object objopr = clsopr.newInstance();
			for (Field field : OperatorTypes.class.getFields()) {
				// COMPARATOR is a String array, not an int, so getInt on it would throw and the
				// catch would skip every table still unfilled.
				if (!field.getName().equalsIgnoreCase("COMPARATOR")) {
					hoprtypes.put(field.getName(), field.getInt(objopr));
					hoprtypesi.put(field.getInt(objopr), field.getName());
				}
			}
			
			Class<?> clsidn = ClassLoader.getSystemClassLoader().loadClass("com.braledex.crossroads.phoenix.common.IdentificationTypes");
			Object objidn = clsidn.newInstance();
			for (Field field : IdentificationTypes.class.getFields()) {
				hidntypes.put(field.getName(), field.getInt(objidn));
				hidntypesi.put(field.getInt(objidn), field.getName());
			}

			Class<?> clscmp = ClassLoader.getSystemClassLoader().loadClass("com.braledex.crossroads.phoenix.common.ComparisonTypes");
			Object objcmp = clscmp.newInstance();
			for (Field field : ComparisonTypes.class.getFields()) {
				hcmptypes.put(field.getName(), field.getInt(objcmp));
				hcmptypesi.put(field.getInt(objcmp), field.getName());
			}
		} catch (Exception ex) {
			// A failure is only printed, leaving the maps partly or wholly empty, so later name
			// lookups find nothing.
			ex.printStackTrace();
		}
	}

	public static final int getFieldType(String type) {
		Integer val = hfldtypes.get(type);
		if (val == null) {
			// The lookup falls back to the text after the first underscore, so "X_TYPE_BINARY"
			// becomes "TYPE_BINARY". With no underscore, indexOf gives -1 and the same name is
			// tried again. A name that is still unknown leaves val null, and unboxing it throws
			// NullPointerException.
			String type_ = type.substring(type.indexOf("_") + 1);
			val = hfldtypes.get(type_);
		}
		return val;
	}

	public static final String getFieldType(int type) {
		return hfldtypesi.get(type);
	}

	public static final int getOperatorType(String type) {
		Integer val = hoprtypes.get(type);
		if (val == null) {
			String type_ = type.substring(type.indexOf("_") + 1);
			val = hoprtypes.get(type_);
		}
		if (val == null) {
			// A name given without its COMP_ prefix is retried with the prefix added.
			String type_ = "COMP_" + type;
			val = hoprtypes.get(type_);
		}
		return val;
	}

	public static final String getOperatorType(int type) {
		return hoprtypesi.get(type);
	}

	public static final int getOperationType(String type) {
		for (int i = 0; i < OperatorTypes.COMPARATOR.length; i++) {
			if (type.equalsIgnoreCase(OperatorTypes.COMPARATOR[i])) {
				return i;
			}
		}
		return -1;
	}

	public static final String getOperationType(int type) {
		// Codes outside 0 to COMPARATOR.length - 1, including the -1 returned for an unmatched
		// name, give null.
		if (type >= 0 && type < OperatorTypes.COMPARATOR.length) {
			return OperatorTypes.COMPARATOR[type];
		} else {
			return null;
		}
	}

	public static final String getOperatingType(String type) {
		int i = getOperatorType(type);
		return getOperationType(i);
	}

	public static final int getIdentificationType(String type) {
		Integer val = hidntypes.get(type);
		if (val == null) {
			String type_ = type.substring(type.indexOf("_") + 1);
			val = hidntypes.get(type_);
		}
		if (val == null) {
			String type_ = "TYPE_" + type;
			val = hidntypes.get(type_);
		}
		return val;
	}

	public static final String getIdentificationType(int type) {
		return hidntypesi.get(type);
	}

	public static final int getComparisonType(String type) {
		Integer val = hcmptypes.get(type);
		if (val == null) {
			String type_ = type.substring(type.indexOf("_") + 1);
			val = hcmptypes.get(type_);
		}
		if (val == null) {
			// A name given without its TYPE_ prefix is retried with it, so "ALPHA" finds
			// TYPE_ALPHA, which is 0.
			String type_ = "TYPE_" + type;
			val = hcmptypes.get(type_);
		}
		return val;
	}

	public static final String getComparisonType(int type) {
		return hcmptypesi.get(type);
	}
	
}
