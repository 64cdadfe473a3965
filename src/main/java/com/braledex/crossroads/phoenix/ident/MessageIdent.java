/*
 * Finds the message id for a CommData. For XML or JSON messages it first makes sure the parsed
 * tree exists and stores it on the CommData. It then asks each root node of the current
 * MessageIdentElements, in list order, and returns the first non-empty answer. The element set can
 * be replaced at runtime through the synchronized setter.
 */
package com.braledex.crossroads.phoenix.ident;

import com.braledex.crossroads.phoenix.common.CommConstants;
import com.braledex.crossroads.phoenix.common.CommData;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;

public class MessageIdent
{
	private volatile MessageIdentElements mie;

	public MessageIdent(MessageIdentElements elements)
	{
		this.mie = elements;
	}

	public String getMessageID(CommData cd) throws Exception
	{
		switch (cd.getMessageType())
		{
			// Validate the Original Data and Create the structures if they are not already created
			case CommConstants.MESSAGE_TYPE_INT_XML:
				// Parsing happens only when no tree is stored yet, so later calls and the nodes'
				// XML lookups reuse the cached root. Other message types skip this step.
				if (cd.getXMLElement() == null)
				{
					try
					{
						cd.setXMLElement(new XMLParser(cd.getBytes()).getRootElement());
					}
					catch (Exception ex)
					{
						throw ex;
					}
				}
				break;
			case CommConstants.MESSAGE_TYPE_INT_JSON:
				if (cd.getJSONElement() == null)
				{
					try
					{
						cd.setJSONElement(new JSONParser(cd.getBytes()).getRootElement());
					}
					catch (Exception ex)
					{
						throw ex;
					}
				}
				break;
		}

		// Stays null when the node list is empty. If no node matches, it ends as the empty string
		// returned by the last node.
		String t = null;
		for (MessageIdentNode ein : getMessageIDElement().getNodes())
		{
			t = ein.isMatch(cd);
			if (t != null && t.length() > 0)
			{
				break;
			}
		}


		return t;
	}

	public final synchronized MessageIdentElements getMessageIDElement()
	{
		return this.mie;
	}

	public final synchronized void setMessageIDElement(MessageIdentElements elements)
	{
		this.mie = elements;
	}
}
