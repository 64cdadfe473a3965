package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base for parsers that gather flat key/value maps for header and body, with optional field
 * definitions per key. Body keys are paths like "parent/field", and set() also captures the values
 * of a few named control fields.
 */
public abstract class ParserAbstract implements ParserInterface
{
	private String type = null;
	private FormatDefinition fmtdef = null;

	private HashMap<String, String> hvalues_head = null;
	private HashMap<String, String> hvalues = null;

	private HashMap<String, FieldDefinition> hfields_head = null;
	private HashMap<String, FieldDefinition> hfields = null;

	private HashMap<String, String> halias_head = null;
	private HashMap<String, String> halias = null;

	private boolean mapalias = false;

	private String rtncode = null;
	private String rtncode_value = null;

	private String morerec = null;
	private String morerec_value = null;

	private String numberRecords = null;
	private String numberRecords_value = null;

	private String maxAllowedPerRequest = null;
	private String maxAllowedPerRequest_value = null;

	private String searchkey = null;
	private String searchkey_value = null;

	private String softlock = null;
	private String softlock_value = null;

	private String respcd = null;
	private String respcd_value = null;

	private String user = null;
	private String user_value = null;

	private String searchmethod = null;
	private String searchmethod_value = null;

	private String hostref = null;
	private String hostref_value = null;

	private String transactionCode = null;
	private String transactionCode_value = null;

	/**
	 * Constructor
	 * @param type
	 * @param fmtdef FormatDefinition
	 */
	public ParserAbstract(String type, FormatDefinition fmtdef)
	{
		this(type, fmtdef, null, null, null, null, false);
	}

	/**
	 * Constructor
	 * @param type
	 * @param fmtdef FormatDefinition
	 * @param rtncode
	 * @param morerec
	 * @param numberRecords
	 * @param maxAllowedPerRequest
	 * @param searchkey
	 * @param softlock
	 * @param respcd
	 * @param user
	 * @param searchmethod
	 * @param hostref
	 * @param transactionCode
	 */
	public ParserAbstract(String type, FormatDefinition fmtdef, String rtncode, String morerec, String numberRecords, String maxAllowedPerRequest, String searchkey, String softlock, String respcd, String user, String searchmethod, String hostref, String transactionCode)
	{
		// Delegates with fresh maps and alias mapping off. The names assigned below are the body
		// keys whose values set() copies into the matching *_value fields.
		this(type, fmtdef, null, null, null, null, false);

		this.rtncode = rtncode;
		this.morerec = morerec;
		this.numberRecords = numberRecords;
		this.maxAllowedPerRequest = maxAllowedPerRequest;
		this.searchkey = searchkey;
		this.softlock = softlock;
		this.respcd = respcd;
		this.user = user;
		this.searchmethod = searchmethod;
		this.hostref = hostref;
		this.transactionCode = transactionCode;
	}

	/**
	 * Constructor
	 * @param type
	 * @param fmtdef FormatDefinition
	 * @param hvalues_head HashMap<String, String>
	 * @param hvalues HashMap<String, String>
	 * @param hfields_head HashMap<String, FieldDefinition>
	 * @param hfields HashMap<String, FieldDefinition>
	 * @param mapalias boolean
	 */
	public ParserAbstract(String type, FormatDefinition fmtdef, HashMap<String, String> hvalues_head, HashMap<String, String> hvalues, HashMap<String, FieldDefinition> hfields_head, HashMap<String, FieldDefinition> hfields, boolean mapalias)
	{
		this.type = type;
		this.fmtdef = fmtdef;

		// Null maps become empty ones, so the getters never hand out a null map. Maps that are
		// passed in are kept and filled directly.
		this.hvalues_head = hvalues_head == null ? new HashMap<String, String>(256) : hvalues_head;
		this.hvalues = hvalues == null ? new HashMap<String, String>(256) : hvalues;

		this.hfields_head = hfields_head == null ? new HashMap<String, FieldDefinition>(256) : hfields_head;
		this.hfields = hfields == null ? new HashMap<String, FieldDefinition>(256) : hfields;

		this.mapalias = mapalias;

		// Builds the alias to canonical key lookup. An alias keeps the parent path of its key, so
		// key "order/amount" with alias "amt" maps "order/amt" to "order/amount". A key without
		// "/" gives lastIndexOf -1, so the alias alone becomes the lookup key.
		if(mapalias && hfields_head != null)
		{
			halias_head = new HashMap<String, String>();

			String key = null;
			Iterator<String> ikeys = hfields_head.keySet().iterator();

			while(ikeys.hasNext())
			{
				key = ikeys.next();

				FieldDefinition fd = hfields_head.get(key);

				ArrayList<String> aliases = fd.getAlias();

				int n = key.lastIndexOf("/");

				if(aliases != null && aliases.size() > 0)
				{
					for(String alias : aliases)
					{
						String keynew = key.substring(0, (n+1)) + alias;

						halias_head.put(keynew, key);

						// Values already stored under an alias move to the canonical key. If two
						// aliases of one field both carry values, the alias handled last wins.
						if(this.hvalues_head != null)
						{
							// rename key to original field name
							String val = this.hvalues_head.remove(keynew);

							if(val != null)
								this.hvalues_head.put(key, val);
						}
					}
				}
			}
		}

		// Same mapping for body keys, built only from the field map passed in.
		if(mapalias && hfields != null)
		{
			halias = new HashMap<String, String>();

			String key = null;
			Iterator<String> ikeys = hfields.keySet().iterator();

			while(ikeys.hasNext())
			{
				key = ikeys.next();

				FieldDefinition fd = hfields.get(key);

				ArrayList<String> aliases = fd.getAlias();

				int n = key.lastIndexOf("/");

				if(aliases != null && aliases.size() > 0)
				{
					for(String alias : aliases)
					{
						String keynew = key.substring(0, (n+1)) + alias;

						halias.put(keynew, key);

						if(this.hvalues != null)
						{
							// rename key to original field name
							String val = this.hvalues.remove(keynew);

							if(val != null)
								this.hvalues.put(key, val);
						}
					}
				}
			}
		}

		// no need for mapping alias if there are no lookup or defined fields
		if(mapalias && hfields_head == null && hfields == null)
		{
			this.mapalias = false;
		}
	} // end ParserAbstract(String, FormatDefinition, HashMap<>, HashMap<>, HashMap<>, HashMap<>, boolean)

	/**
	 * Sets the header value
	 * @param key
	 * @param value
	 * @param fd FieldDefinition
	 */
	public final void setHeader(String key, String value, FieldDefinition fd)
	{
		// An alias is rewritten to its canonical key before storing.
		if(mapalias && halias_head != null) // check if alias
		{
			String keynew = halias_head.get(key);

			if(keynew != null && keynew.length() > 0)
				key = keynew;
		}

		hvalues_head.put(key, value);

		// A null fd leaves any definition already held for the key in place.
		if(fd != null)
			hfields_head.put(key, fd);
	}

	/**
	 * Sets the value
	 * @param key
	 * @param value
	 * @param fd FieldDefinition
	 */
	public final void set(String key, String value, FieldDefinition fd)
	{
		if(mapalias && halias != null) // check if alias
		{
			String keynew = halias.get(key);

			if(keynew != null && keynew.length() > 0)
				key = keynew;
		}

		hvalues.put(key, value);

		if(fd != null)
			hfields.put(key, fd);

		// The value is always stored. Only the first control name equal to the key also receives
		// it, so two control names set to the same key leave the later one null. Null names never
		// match.
		if(rtncode != null && key.equals(rtncode))
		{
			rtncode_value = value;
		}
		else if(morerec != null && key.equals(morerec))
		{
			morerec_value = value;
		}
		else if(numberRecords != null && key.equals(numberRecords))
		{
			numberRecords_value = value;
		}
		else if(maxAllowedPerRequest != null && key.equals(maxAllowedPerRequest))
		{
			maxAllowedPerRequest_value = value;
		}
		else if(searchkey != null && key.equals(searchkey))
		{
			searchkey_value = value;
		}
		else if(softlock != null && key.equals(softlock))
		{
			softlock_value = value;
		}
		else if(respcd != null && key.equals(respcd))
		{
			respcd_value = value;
		}
		else if(user != null && key.equals(user))
		{
			user_value = value;
		}
		else if(searchmethod != null && key.equals(searchmethod))
		{
			searchmethod_value = value;
		}
		else if(hostref != null && key.equals(hostref))
		{
			hostref_value = value;
		}
		else if(transactionCode != null && key.equals(transactionCode))
		{
			transactionCode_value = value;
		}
	} // end set(String, String, FieldDefinition)

	/**
	 * Gets the parser type
	 * @return type
	 */
	@Override
	public String getType()
	{
		return this.type;
	}

	/**
	 * Gets the Format Definition
	 * @return FormatDefinition
	 */
	@Override
	public FormatDefinition getFormatDefinition()
	{
		return this.fmtdef;
	}

	/**
	 * Gets the header values
	 * @return HashMap<String,String>
	 */
	@Override
	public HashMap<String, String> getHeaders()
	{
		// Returns the live map, so changes made by the caller are seen by the parser.
		return this.hvalues_head;
	}

	/**
	 * Gets the values
	 * @return HashMap<String,String>
	 */
	@Override
	public HashMap<String, String> getValues()
	{
		return this.hvalues;
	}

	/**
	 * Gets the header value
	 * @param node
	 * @return String
	 */
	@Override
	public String getHeader(String node)
	{
		return this.hvalues_head.get(node);
	}

	/**
	 * Gets the value
	 * @param node
	 * @return String
	 */
	@Override
	public String getValue(String node)
	{
		return this.hvalues.get(node);
	}

	/**
	 * Gets the return code obtained with parsing
	 * @return String
	 */
	public String getReturnCode()
	{
		return rtncode_value;
	}

	/**
	 * Gets the more record indicator obtained with parsing
	 * @return String
	 */
	public String getMoreRecord()
	{
		return morerec_value;
	}

	/**
	 * Gets the number of records obtained with parsing
	 * @return String
	 */
	public String getNumberOfRecords()
	{
		return numberRecords_value;
	}

	/**
	 * Gets the max allowed per request obtained with parsing
	 * @return String
	 */
	public String getMaxAllowed()
	{
		return maxAllowedPerRequest_value;
	}

	/**
	 * Gets the search key obtained with parsing
	 * @return String
	 */
	public String getSearchKey()
	{
		return searchkey_value;
	}

	/**
	 * Gets the soft lock indicator obtained with parsing
	 * @return String
	 */
	public String getSoftLock()
	{
		return softlock_value;
	}

	/**
	 * Gets the response code obtained with parsing
	 * @return String
	 */
	public String getResponseCode()
	{
		return respcd_value;
	}

	/**
	 * Gets the user name obtained with parsing
	 * @return String
	 */
	public String getUser()
	{
		return user_value;
	}

	/**
	 * Gets the search method obtained with parsing
	 * @return String
	 */
	public String getSearchMethod()
	{
		return searchmethod_value;
	}

	/**
	 * Gets the host reference obtained with parsing
	 * @return String
	 */
	public String getHostReference()
	{
		return hostref_value;
	}

	/**
	 * Gets the transaction code obtained with parsing
	 * @return String
	 */
	public String getTransactionCode()
	{
		return transactionCode_value;
	}

	/**
	 * Gets the FieldDefinition for a header node
	 * @return FieldDefinition
	 */
	@Override
	public FieldDefinition getFieldDefinitionHeader(String node)
	{
		return this.hfields_head.get(node);
	}

	/**
	 * Gets the FieldDefinition for a node
	 * @return FieldDefinition
	 */
	@Override
	public FieldDefinition getFieldDefinition(String node)
	{
		return this.hfields.get(node);
	}

	/*
	 * (non-Javadoc)
	 * @see com.braledex.crossroads.phoenix.parser.ParserInterface#getOccurrenceCount(java.lang.String)
	 */
	@Override
	public int getOccurrenceCount(String node)
	{
		// Missing, empty, non-numeric or non-positive values count as one occurrence: "3" gives 3,
		// while "0" or "x" gives 1.
		int occur = 1;

		String occur_ = getValue(node);

		if(occur_ != null && occur_.length() > 0)
		{
			try { occur = Integer.parseInt(occur_); } catch(Exception e) {}

			if(occur <= 1)
				occur = 1;
		}
		
		return occur;
	} // end getOccurrenceCount(String)
}
