/*
 * Decides whether a CommData message matches one node of a tree of identification rules, and
 * returns a message ID, or an empty string when nothing matches. isMatch gets the identifying
 * value through getMsgDataAsString, builds an expression string from it, the comparator and
 * compareValue, and passes that to Logic.solve. When the expression is true, the node's own msgID
 * is returned if it has one; otherwise checkKids tries each child in turn. The getters expose the
 * node's settings and turn the int codes into text through DataTypeTools.
 */
package com.braledex.crossroads.phoenix.ident;

import com.braledex.crossroads.phoenix.common.CommData;
import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.DataTypeTools;
import com.braledex.crossroads.phoenix.common.OperatorTypes;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.rules.Logic;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageIdentNode
{
	private int idFldType;      // where the identifying value comes from
	private int compType;       // value to value or field to field
	private int location;       // for flat file only
	private int length;			// for flat file only
	private int fldType;		// for flat only
	private int decimals;		// for flat only
	private int comparator;
	private String compareValue; // value we wish to use in the comparison
	private String msgID;		// the resulting message id
	private String propName = ""; // name of the property in the hash map to be checked
	private String xmlPath = ""; // path name/location to the property in the xml that holds the value to be checked
	private ArrayList<MessageIdentNode> anodes;

	public MessageIdentNode(int idFldType, int compType,int location, int length, int fldType,
			int decimals, int comparator, String compareValue, String msgID,String propName,
			String xmlPath,ArrayList<MessageIdentNode> children)
	{
		this.idFldType = idFldType;
		this.compType = compType;
		this.location = location;
		this.length = length;
		this.fldType = fldType;
		this.decimals = decimals;
		this.comparator = comparator;
		this.compareValue = compareValue;
		this.msgID = msgID;
		this.propName = propName;
		this.xmlPath = xmlPath;
		this.anodes = children;
	}

	/**
	 * Every failure comes back as "" rather than an exception: a false expression, an exception
	 * from Logic.solve (which is printed), or no matching child.
	 */
	public String isMatch(CommData cd)
	{
		// get the data from the raw/xml/json byte array and place it into a string
		String fldData = getMsgDataAsString(cd);
		String strLogic = "";

		if (this.compType == 0)
		{
			// value to value, create a string to compare to values and perform an operation on them
			strLogic = "'" + fldData.replace("'", "''") + "'" + OperatorTypes.COMPARATOR[this.comparator] + "'" + this.compareValue.replace("'", "''") + "'";
			try
			{
				boolean b = Logic.solve(strLogic);

				if (b == false)
				{
					return "";
				}
				// A non-empty msgID ends the search at this node; the children are consulted only
				// when msgID is empty.
				if (this.msgID.length() > 0)
				{
					return this.msgID;
				}
				else
				{
					String s = checkKids(cd);
					return s.length() > 0 ? s : "";
				}
			}
			catch (Exception ex)
			{

				ex.printStackTrace();
			}
		}
		// any other type is field to field
		else
		{
			// field to field, create the string logic using string concat operator
			strLogic = fldData + DataTypeTools.getOperationType(this.comparator) + this.compareValue;
			try
			{
				// do the check, return solution
				boolean b = Logic.solve(strLogic);


				if (b == false)
				{
					return "";
				}

				if (this.msgID.length() > 0)
				{
					return this.msgID;
				}
				else
				{
					String s = checkKids(cd);
					return s.length() > 0 ? s : "";
				}
			}
			catch (Exception ex)
			{

				ex.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Searches depth first, in list order, so earlier children take priority. The first child that
	 * returns a non-empty ID wins, and an empty child list gives "".
	 */
	private String checkKids(CommData cd)
	{
		String s = "";
		if (this.anodes.size() > 0 )
		{
			for (MessageIdentNode min : this.anodes)
			{
				s = min.isMatch(cd);
				if ( s.length() > 0)
				{
					return s;
				}
			}
		}
		else
		{
			return s;
		}
		return s;
	}

	/**
	 * idFldType selects the source of the value: 0 reads fixed-position bytes, 1 follows an XML
	 * path, and 3 looks up a hash-map property. Any other code gives "".
	 */
	private String getMsgDataAsString(CommData cd)
	{
		if (this.idFldType == 0)
		{
			byte[] b = new byte[this.length];
			byte[] ba = cd.getBytes();

			// Guards the copy below. For example, location 10 with length 4 needs at least 14
			// bytes, so a 13-byte message returns "" and isMatch then compares an empty string.
			if (ba.length < (this.location + this.length))
			{
				return "";
			}

			// copy the identifying bytes to a new array
			for ( int i = 0 ; i < this.length; i++)
				b[i] = ba[this.location+i];

        		// convert new array to a string
        		if (this.fldType == 0)
        		{
       	 	    		// fldType selects the decoder for the copied bytes. The numeric, packed
       	 	    		// and IBM decoders also receive decimals, and an unknown fldType or a
       	 	    		// decoder exception yields "".
       	 	    		try { return ConvertTools.cvBinaryToAlpha(b); }
       	 	    		catch (Exception ex) { ex.printStackTrace(); return ""; }
        		}
        		else if (this.fldType == 1)
        		{
       	 	    		try { return ConvertTools.cvBitmapToAlpha(b); }
       	 	    		catch (Exception ex) { ex.printStackTrace(); return ""; }
        		}
        		else if (this.fldType == 2)
        		{
       	 	    		try { return ConvertTools.cvBitmapPackedToAlpha(b); }
       	 	    		catch (Exception ex) { ex.printStackTrace(); return ""; }
        		}
        		else if (this.fldType == 21)
        		{
       	 	    		// The message's own code page is passed in for the alpha-to-alpha
       	 	    		// conversion.
       	 	    		try { return ConvertTools.cvAlphaToAlpha(cd.getCodePage(),b); }
       	 	    		catch (Exception ex) { ex.printStackTrace(); return ""; }
        		}
        		else if (this.fldType == 11)
        		{
       	 	    		try { return ConvertTools.cvNumerictoAlpha(this.decimals,b); }
       	 	    		catch (Exception ex) { ex.printStackTrace(); return ""; }
        		}
        		else if (this.fldType == 13)
        		{
			    		try {  return ConvertTools.cvIBMNumericToAlpha(this.decimals, b); }
			    		catch (Exception ex) { ex.printStackTrace(); return ""; }
        		}
        		else if (this.fldType == 15)
        		{
       	 	    		try
       	 	    		{
       	 	    			// Codes 15, 16 and 17 read the bytes as a short, an int or a long and
       	 	    			// render the number in decimal.
       	 	    			short x = ConvertTools.cvBytesToShort(b);
       	 	    			return Short.toString(x);
       	 	    		}
       	 	    		catch (Exception ex) { ex.printStackTrace(); return ""; }

        		}
        		else if (this.fldType == 16)
        		{
       	 	    		try
       	 	    		{
       	 	    			int x = ConvertTools.cvBytesToInteger(b);
       	 	    			return Integer.toString(x);
       	 	    		}
       	 	    		catch (Exception ex) { ex.printStackTrace(); return ""; }

        		}
        		else if (this.fldType == 17)
        		{
       	 	    		try
       	 	    		{
       	 	    			long x = ConvertTools.cvBytesToLong(b);
       	 	    			return Long.toString(x);
       	 	    		}
       	 	    		catch (Exception ex) { ex.printStackTrace(); return ""; }
        		}
        		else if (this.fldType == 14)
        		{
       	 	    		try { return ConvertTools.cvIBMPackedToAlpha(this.decimals, b); }
       	 	    		catch (Exception ex) { ex.printStackTrace(); return ""; }
        		}
        		else if (this.fldType == 12)
        		{
       	 	    		try { return ConvertTools.cvISOPackedToAlpha(this.decimals, b); }
       	 	    		catch (Exception ex) { ex.printStackTrace(); return ""; }
        		}
        		else
        		{
        			return "";
        		}
		}
		else if (this.idFldType == 3)
		{
			// Only String and Integer values are converted; a value of any other type falls
			// through to the final "".
			Object obj = cd.getHashMap().get(this.propName);
			if (obj == null)
			{
				return "";
			}
			else if (obj instanceof String)
			{
				return (String)obj;
			}
			else if (obj instanceof Integer)
			{
				Integer i = (Integer) obj;
				return i.toString();
			}
		}
		else if (this.idFldType == 1)
		{
			ArrayList<XMLElement> al = new ArrayList<XMLElement>();
			al.add(cd.getXMLElement());

			// The path is resolved from the message's root XML element, and a null result becomes
			// "".
			String s = XMLParser.getValue(cd.getXMLElement(), this.xmlPath);
			return s != null ? s : "";
		}

		return "";
	}

	/**
	 * Returns text for the code through DataTypeTools rather than the raw idFldType value.
	 */
	public final String getIdentificationType()
	{
		return DataTypeTools.getIdentificationType(this.idFldType);
	}

	public final String getComparisonType()
	{
		return DataTypeTools.getComparisonType(this.compType);
	}

	/**
	 * Returns the byte offset used when idFldType is 0.
	 */
	public final int getPosition()
	{
		return this.location;
	}

	public final int getLength()
	{
		return this.length;
	}

	public final String getFieldType()
	{
		return DataTypeTools.getFieldType(this.fldType);
	}

	public final String getCompareValue()
	{
		return this.compareValue;
	}

	public final String getOperator()
	{
		return DataTypeTools.getOperatorType(this.comparator);
	}

	public final String getMessageID()
	{
		return this.msgID;
	}

	/**
	 * Returns true only when the list is non-null, non-empty and its first element is non-null;
	 * elements after the first are not checked.
	 */
	public final boolean hasChildren()
	{
		if (this.anodes != null && this.anodes.size() > 0)
		{
			if (this.anodes.get(0) != null)
				return true;
		}

		return false;
	}

	/**
	 * Returns the same list that checkKids searches, so changing it changes how this node matches.
	 */
	public final ArrayList<MessageIdentNode> getChildren()
	{
		return this.anodes;
	}
}
