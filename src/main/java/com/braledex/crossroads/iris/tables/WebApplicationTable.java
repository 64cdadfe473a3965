/*
 * Keeps WebApplicationObjects by name in a ConcurrentHashMap, so reads skip the table's lock while
 * writers stay synchronized. setWebApplication(WebApplication) copies the additional-data entries
 * into a new list and passes everything to the field-level overload, which builds and stores the
 * object.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.gui.objects.WebApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class WebApplicationTable
implements WebApplicationTableImpl
{
	private volatile ConcurrentHashMap<String,WebApplicationObject> hmap_application =
		new ConcurrentHashMap<String,WebApplicationObject>();

	@Override
	public final WebApplicationObject getWebApplication(String name)
	{
		return hmap_application.get(name);
	}

	public final synchronized void setWebApplication(WebApplication app)
	{
		ArrayList<String> acontainers = new ArrayList<String>();
		for (String container : app.getAllowedEngines()) acontainers.add(container);

		ArrayList<AdditionalDataObject> adatas = new ArrayList<AdditionalDataObject>();
		// The stored object gets its own list, so later changes to the app's list do not reach it;
		// the entries themselves are shared.
		for (AdditionalDataObject data : app.getAdditionalData()) adatas.add(data);

		setWebApplication(
			app.getName(), app.getContext(), app.getContextPath(), app.getContextJARs(), app.getContextPhoenix(), app.getProperties(),
			app.getTimeout(), adatas, app.isEnabled()
		);
	}

	public final synchronized void setWebApplication(
		String name,
		String context,
		String contextPath,
		String contextJARs,
		String contextPhoenix,
		HashMap<String,String> hprops,
		int timeout,
		ArrayList<AdditionalDataObject> aadds,
		boolean isEnabled
	) {
		// A repeated name replaces the earlier entry; a null name makes ConcurrentHashMap throw
		// NullPointerException.
		hmap_application.put(
			name,
			new WebApplicationObject(
				name, context, contextPath, contextJARs, contextPhoenix, hprops, timeout, aadds, isEnabled
			)
		);
	}

	@Override
	public final synchronized void updateApplications(WebApplicationTableImpl wt)
	{
		// The field is volatile, so readers see the adopted map at once.
		hmap_application = wt.getApplications();
	}

	@Override
	public final ConcurrentHashMap<String,WebApplicationObject> getApplications()
	{
		return hmap_application;
	}
}
