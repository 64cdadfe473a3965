/*
 * Builds a WebServiceTable from WebService XML elements, adding one entry per service that is not
 * skipped. The element overload collects the WebService children, and the list overload passes
 * false so that disabled services are kept; both end in the three-argument loader. For each
 * service it reads the message map, additional data fields, engine names, timeout, reversal and
 * notification settings, then hands them all to setWebService in one call.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.tables.WebServiceNotificationObject;
import com.braledex.crossroads.iris.tables.WebServiceReversalObject;
import com.braledex.crossroads.iris.tables.WebServiceTable;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;

public class LoadServices
{
	public static final WebServiceTable loadService(XMLElement eRootServices) throws Exception {
		return loadService(eRootServices.getChildren("WebService"));
	}
	public static final WebServiceTable loadService(ArrayList<XMLElement> eServices) throws Exception {
		return loadService(eServices,false);
	}
	public static final WebServiceTable loadService(ArrayList<XMLElement> eServices,boolean isEnabledOnly) throws Exception {
		WebServiceTable wt = new WebServiceTable();
		
		for (XMLElement eService : eServices)
		{
			boolean isMappable = false;
			String name = eService.getAttribute("Name");
			String messagemap = eService.getChild("MessageMapName").getValue();
			// The length check ensures that indexes 0 and 1 exist before the letter tests. A
			// shorter name stays non-mappable. For example, "AB12" is mappable, while "A1B2" fails
			// at its second character.
			if (messagemap.length()>=3)
			{
				try
				{
					// Mappable when the name is two letters followed by digits only
					char[] cmessagemap = messagemap.toCharArray();
					if (((cmessagemap[0]>='a' && cmessagemap[0]<='z') || (cmessagemap[0]>='A' && cmessagemap[0]<='Z')) &&
						((cmessagemap[1]>='a' && cmessagemap[1]<='z') || (cmessagemap[1]>='A' && cmessagemap[1]<='Z')))
					{
						boolean isNumeric = true;
						for (int i=2;i<cmessagemap.length;i++)
						{
							if (cmessagemap[i]<'0' || cmessagemap[i]>'9')
							{
								isNumeric = false;
								break;
							}
						}
						isMappable = isNumeric;
					}
				}
				catch (Exception e)
				{
				}
			}
			
			// Names are normalised to end in "Service", so "Payment" is stored as "PaymentService"
			// and "PaymentService" is stored unchanged.
			if (!name.endsWith("Service"))
				name+="Service";
			
			// Boolean.parseBoolean returns true only for "true" in any letter case, so a missing
			// or misspelt Enabled attribute counts as disabled.
			boolean enabled = Boolean.parseBoolean(eService.getAttribute("Enabled"));
			
			// Disabled services are dropped only when isEnabledOnly is true; otherwise they are
			// stored with enabled set to false.
			if (!enabled && isEnabledOnly)
				continue;
			
			ArrayList<AdditionalDataObject> aadds = new ArrayList<AdditionalDataObject>();
			XMLElement eAdditionalDatas = eService.getChild("AdditionalData");
			if (eAdditionalDatas!=null)
			{
				ArrayList<XMLElement> eAdditionalData = eAdditionalDatas.getChildren("Field");
				for (XMLElement eData : eAdditionalData)
				{
					aadds.add(new AdditionalDataObject(eData.getAttribute("Id"),eData.getAttribute("Source"),eData.getAttribute("Value")));
				}
			}
			ArrayList<String> aengines = new ArrayList<String>();
			
			ArrayList<XMLElement> eEngines = eService.getChild("WebEngines").getChildren("WebEngine");
			for (XMLElement eEngine : eEngines)
			{
				aengines.add(eEngine.getAttribute("Name"));
			}
			
			// The 60000 default is kept when Timeout is absent or its text is not a valid integer,
			// because the parse failure is swallowed.
			int timeout = 60000;
			XMLElement eTimeout = eService.getChild("Timeout");
			if (eTimeout!=null)
			{
				String timeout_ = eTimeout.getValue();
				try
				{
					timeout = Integer.parseInt(timeout_);
				}
				catch (Exception e)
				{	
				}
			}
			
			// Reversal and notification stay null when their elements are absent, and that null is
			// what setWebService receives.
			WebServiceReversalObject oreverse = null;
			XMLElement eReversal = eService.getChild("Reversal");
			if (eReversal!=null)
				oreverse = new WebServiceReversalObject(eReversal.getAttributeBoolean("Enabled"),eReversal.getAttribute("Mode"),eReversal.getAttribute("WebServiceName"));
			
			WebServiceNotificationObject onotify = null;
			XMLElement eNotify = eService.getChild("Notification");
			if (eNotify!=null)
				onotify = new WebServiceNotificationObject(eNotify.getChild("OnSuccess").getAttributeBoolean("Enabled"),
													       eNotify.getChild("OnReject").getAttributeBoolean("Enabled"),
													       eNotify.getChild("OnTimeout").getAttributeBoolean("Enabled"),
													       eNotify.getChild("OnReversal").getAttributeBoolean("Enabled"),
													       eNotify.getChild("OnLateGoodResponse").getAttributeBoolean("Enabled"),
													       eNotify.getChild("OnLateBadResponse").getAttributeBoolean("Enabled"));
			wt.setWebService(aengines,name,messagemap,aadds,timeout,oreverse,onotify,isMappable,enabled);
		}
		
		return wt;
	}
}
