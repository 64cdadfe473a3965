/*
 * Builds a fixed-width text listing of a message's fields. The listing is one header record naming
 * the message, then one record per field with its name, length, data type, optional decimal places
 * and a TEXT function built from the field's first alias. Each record is made by filling a HashMap
 * with message/... keys, wrapping it in a HashMapParser and running it through OperationsExecution
 * and OperationsLoader.getBytes against one of two hand-built layouts. The two layouts differ only
 * in the mask of the Decimal column. main loads one message definition from a configuration folder
 * and prints the result.
 */
package com.braledex.crossroads.phoenix.common;

import com.braledex.crossroads.phoenix.core.OperationsExecution;
import com.braledex.crossroads.phoenix.definitions.EvalDefinition;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinitionAbstract;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.ReplaceDefinition;
import com.braledex.crossroads.phoenix.definitions.SourceDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.loader.OperationsLoader;
import com.braledex.crossroads.phoenix.parser.HashMapParser;

import java.util.ArrayList;
import java.util.HashMap;

public class GenerateAS400PF
{
	/**
	 * The first argument, when given, is the configuration base folder passed to MessageLoader;
	 * without it a built-in folder is used, and the message file path is always the same relative
	 * entry.
	 */
	public static void main(String[] args) 
	{
		try
		{		
			MessageLoader ml = new MessageLoader(args.length > 0 ? args[0] : "/Users/devuser/Documents/workspace/Phoenix V4/Iris V5.02/dev/phoenix_cfg/mbase/", false);
			MessageDefinition md = ml.getMessageDefinition("cfg_mmap/be/mmap_01601O.xml");
			
			String pf = getAS400PF(md);
			System.out.println(pf);			
		}
		catch(Exception ex)
		{
			// Any failure while loading or generating is only printed, so main ends normally and
			// prints no listing.
			ex.printStackTrace();
		}
	}
	
	//for decimal, use #0
	public static final String getAS400PF(MessageDefinition md) throws Exception
	{		
		// Records are appended in order, each followed by a newline, so the result has one line
		// for the header plus one line per field of md.
		StringBuilder sb = new StringBuilder();
		
		// Both formats wrap a layout whose widths add up to 80 characters
		// (5+1+1+1+8+1+1+10+1+5+1+2+1+3+3+36). The decimal one is chosen only for field types 11
		// to 20.
		FormatDefinition fd_decimal = new FormatDefinition("message", "Fixed", getPFLayoutDecimal(), null, null, null, null);
		FormatDefinition fd_no_decimal = new FormatDefinition("message", "Fixed", getPFLayoutNoDecimal(), null, null, null, null);
		
		//header
		HashMap<String, String> hmap = new HashMap<String, String>();
		// The header fills just Spec and Name; every other column of the layout gets no value from
		// this map.
		hmap.put("message/Spec", "R");
		// For a message whose getId() returns 01601O the Name column receives R01601O, placed
		// left-justified in its 10-character column.
		hmap.put("message/Name", "R" + md.getId());
		
		// The same format serves as both input and output format, and the parser reads straight
		// from hmap.
		OperationsExecution oe = new OperationsExecution("parser", fd_no_decimal, fd_no_decimal, new HashMapParser(hmap, null, false), getTransformDefinition(), null, true, false);
		OperationsLoader ol = new OperationsLoader();
		
		// getBytes runs before hmap is cleared and refilled below, because the parser was given
		// this same map object.
		byte[] b = ol.getBytes(oe, "Fixed", true);
		sb.append(StringTools.toString(b) + "\n");		
		
		//fields		
		ArrayList<FieldDefinition> afds = md.getFields();
		
		for(FieldDefinition fd_ : afds)
		{
			// Clearing drops the header's Spec value and any Decimal left by the previous field.
			// Without it, a field outside types 11 to 20 could inherit the decimal count of the
			// field before it.
			hmap.clear();
			hmap.put("message/Name", fd_.getId());
			// Length goes into a right-justified 5-column masked field, so a length of 12 fills
			// the last two of its five positions.
			hmap.put("message/Length", Integer.toString(fd_.getLength()));
			
			//PF
			hmap.put("message/DataType", getDataType(fd_.getType()));
			
			// The first alias is quoted inside TEXT('...') and written to the 36-character
			// Function column; getAlias() must have at least one entry for every field.
			hmap.put("message/Function", "TEXT('" + fd_.getAlias().get(0) + "')");
			
			// field types 11 to 20 carry decimal places
			if((fd_.getType() < 21) && (fd_.getType() >= 11))
			{
				// Only this branch fills Decimal, and it pairs the value with the layout whose
				// Decimal mask is #0 instead of ##.
				hmap.put("message/Decimal", Integer.toString(fd_.getDecimal()));
				// A new OperationsExecution and a freshly built transform are created for every
				// field, since each one wraps a parser over the current contents of hmap.
				oe = new OperationsExecution("parser", fd_decimal, fd_decimal, new HashMapParser(hmap, null, false), getTransformDefinition(), null, true, false);
			}
			else
			{
				oe = new OperationsExecution("parser", fd_no_decimal, fd_no_decimal, new HashMapParser(hmap, null, false), getTransformDefinition(), null, true, false);
			}
			
			b = ol.getBytes(oe, "Fixed", true);
			sb.append(StringTools.toString(b) + "\n");
		}
		
		return sb.toString();
	}	
	
	/**
	 * Maps an internal field type code to the single-letter DataType column. Types 12 and 14 give
	 * P, types 21 to 23 give A, and every other code, including negative or unknown ones, gives S.
	 * For example, type 13 falls to the default and yields S.
	 */
	public static final String getDataType(int type)
	{
		switch (type)
		{
			case 12:
			case 14:
				return "P";			
			case 21:
			case 22:
			case 23:
				return "A";
			default:
				return "S";
		}
		
	}
	
	/**
	 * Returns a new TransformDefinition on every call, holding one map definition registered under
	 * the key Default.
	 */
	public static final TransformDefinition getTransformDefinition()
	{
		HashMap<String, MapDefinition> hmapdef = new HashMap<String, MapDefinition>();
		hmapdef.put("Default", getMapDefinition());
		
		return new TransformDefinition("MessageMapToAS400PF", hmapdef, null, null);		
	}
	
	public static final MapDefinition getMapDefinition()
	{
		EvalDefinition ed = new EvalDefinition(new SourceDefinition[] { new SourceDefinition("message/*", null, null, null, null, null, false) }, new ReplaceDefinition[] {}, new TargetDefinition("message/*", null, 0, null, null, null, false, false), null);		
		ArrayList<MapDefinitionAbstract> alist = new ArrayList<MapDefinitionAbstract>();
		alist.add(ed);
		
		return new MapDefinition("Default", alist);
	}		
	
	/**
	 * Column layout used for the header and for fields without decimal places; the order of the
	 * list is the order of the columns in each record.
	 */
	public static final MessageDefinition getPFLayoutNoDecimal()
	{
		ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
		
		// Type 13 columns here all carry a # mask of the same width as the column and are
		// right-justified, while type 21 columns have no mask and are left-justified.
		FieldDefinition seq = new FieldDefinition("PF", "Sequence", null, null, null, 13, 5, 0, null, "mask://#####", JustifyTypes.JUSTIFY_RIGHT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(seq);
		
		FieldDefinition formType = new FieldDefinition("PF", "FormType", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(formType);
		
		FieldDefinition asterisks = new FieldDefinition("PF", "Asterisks", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(asterisks);
		
		FieldDefinition not = new FieldDefinition("PF", "Not", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(not);
		
		FieldDefinition conditioning = new FieldDefinition("PF", "Conditioning", null, null, null, 21, 8, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(conditioning);
		
		FieldDefinition spec = new FieldDefinition("PF", "Spec", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(spec);		
		
		FieldDefinition reserved1 = new FieldDefinition("PF", "Reserved1", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(reserved1);
		
		// Name is 10 characters wide, so both the header's R prefix and field ids share that
		// limit.
		FieldDefinition name = new FieldDefinition("PF", "Name", null, null, null, 21, 10, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(name);		
		
		FieldDefinition ref = new FieldDefinition("PF", "Reference", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(ref);
		
		FieldDefinition len = new FieldDefinition("PF", "Length", null, null, null, 13, 5, 0, null, "mask://#####", JustifyTypes.JUSTIFY_RIGHT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(len);
		
		FieldDefinition type = new FieldDefinition("PF", "DataType", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(type);
		
		// With the ## mask this column is used by no record built in getAS400PF, because Decimal
		// is only filled when the decimal layout is chosen.
		FieldDefinition dec = new FieldDefinition("PF", "Decimal", null, null, null, 13, 2, 0, null, "mask://##", JustifyTypes.JUSTIFY_RIGHT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(dec);
		
		FieldDefinition usage = new FieldDefinition("PF", "Usage", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(usage);
		
		FieldDefinition line = new FieldDefinition("PF", "Line", null, null, null, 13, 3, 0, null, "mask://###", JustifyTypes.JUSTIFY_RIGHT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(line);
		
		FieldDefinition pos = new FieldDefinition("PF", "Position", null, null, null, 13, 3, 0, null, "mask://###", JustifyTypes.JUSTIFY_RIGHT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(pos);
		
		// Function is the widest column at 36 characters and takes the TEXT('...') string; it is
		// the last column, ending the record at position 80.
		FieldDefinition func = new FieldDefinition("PF", "Function", null, null, null, 21, 36, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(func);
		
		return new MessageDefinition("message", null, afds, null);
	}
	
	/**
	 * Identical to getPFLayoutNoDecimal column for column, widths and justification included,
	 * except for the mask on Decimal. A change to one layout's columns has to be made in both, or
	 * header and field records will no longer line up.
	 */
	public static final MessageDefinition getPFLayoutDecimal()
	{
		ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
		
		FieldDefinition seq = new FieldDefinition("PF", "Sequence", null, null, null, 13, 5, 0, null, "mask://#####", JustifyTypes.JUSTIFY_RIGHT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(seq);
		
		FieldDefinition formType = new FieldDefinition("PF", "FormType", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(formType);
		
		FieldDefinition asterisks = new FieldDefinition("PF", "Asterisks", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(asterisks);
		
		FieldDefinition not = new FieldDefinition("PF", "Not", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(not);
		
		FieldDefinition conditioning = new FieldDefinition("PF", "Conditioning", null, null, null, 21, 8, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(conditioning);
		
		FieldDefinition spec = new FieldDefinition("PF", "Spec", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(spec);		
		
		FieldDefinition reserved1 = new FieldDefinition("PF", "Reserved1", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(reserved1);
		
		FieldDefinition name = new FieldDefinition("PF", "Name", null, null, null, 21, 10, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(name);		
		
		FieldDefinition ref = new FieldDefinition("PF", "Reference", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(ref);
		
		FieldDefinition len = new FieldDefinition("PF", "Length", null, null, null, 13, 5, 0, null, "mask://#####", JustifyTypes.JUSTIFY_RIGHT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(len);
		
		FieldDefinition type = new FieldDefinition("PF", "DataType", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(type);
		
		// This #0 mask is the one difference from the other layout and is applied to the decimal
		// count of field types 11 to 20, including a count of zero.
		FieldDefinition dec = new FieldDefinition("PF", "Decimal", null, null, null, 13, 2, 0, null, "mask://#0", JustifyTypes.JUSTIFY_RIGHT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(dec);
		
		FieldDefinition usage = new FieldDefinition("PF", "Usage", null, null, null, 21, 1, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(usage);
		
		FieldDefinition line = new FieldDefinition("PF", "Line", null, null, null, 13, 3, 0, null, "mask://###", JustifyTypes.JUSTIFY_RIGHT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(line);
		
		FieldDefinition pos = new FieldDefinition("PF", "Position", null, null, null, 13, 3, 0, null, "mask://###", JustifyTypes.JUSTIFY_RIGHT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(pos);
		
		FieldDefinition func = new FieldDefinition("PF", "Function", null, null, null, 21, 36, 0, null, null, JustifyTypes.JUSTIFY_LEFT, null, (byte) 0, null, null, null, null, false, null);
		afds.add(func);
		
		return new MessageDefinition("message", null, afds, null);
	}	
}
