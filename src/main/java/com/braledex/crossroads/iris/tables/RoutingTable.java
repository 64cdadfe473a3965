/*
 * Maps a host and request URI to a RoutingObject by matching path prefix. setRoute appends each
 * URI to a list in hmap_index under "host:port" and stores its route in hmap_route under
 * "host:port:position". sort() reorders each list longest first and renumbers the route keys to
 * match. getRoute checks hmap_cache, then walks the list and takes the first entry that is a path
 * prefix of the URI, with port 0 and host "*" as wildcards tried after the exact key.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.gui.objects.RouteGroup;
import com.braledex.crossroads.iris.gui.objects.RouteURI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class RoutingTable
implements RoutingTableImpl
{
	/**
	 * Position in each list is the last part of the matching hmap_route key.
	 */
	private HashMap<String,ArrayList<String>> hmap_index = new HashMap<String,ArrayList<String>>();
	private HashMap<String,RoutingObject> hmap_route = new HashMap<String,RoutingObject>();
	/**
	 * Read before the index by both lookups, with keys such as "h:80:/a" or "*:0:/a"; sort()
	 * empties it.
	 */
	private HashMap<String,RoutingObject> hmap_cache = new HashMap<String,RoutingObject>();

	@Override
	public final synchronized RoutingObject getRoute(String host, String uri)
	{
		// With more than one "host:port" key, the exact host is tried first and the wildcard
		// search runs only as a fallback; otherwise all wildcard forms are tried at once.
		if (hmap_index.size() > 1) return getMultipleHostRoute(host, uri);
		else return getSingleHostRoute(host, uri);
	}

	private final synchronized RoutingObject getMultipleHostRoute(String host, String uri)
	{
		String k2 = host + ":" + uri;
		RoutingObject ro = hmap_cache.get(k2);
		String h = null;
		// A host without ":" makes indexOf return -1 and substring throw, so the whole host is
		// used as the name.
		try { h = host.substring(0,host.indexOf(":")); }
		catch (Exception ex) { h = host; }
		if (ro == null)
		{
			k2 = h + ":0:" + uri;
			ro = hmap_cache.get(k2);
		}
		if (ro == null)
		{
			String k0 = host;
			ArrayList<String> auris = hmap_index.get(k0); //host:port
			if (auris == null)
			{	// no default routes for multiple IPs
				// Only the host's port-0 list is tried here; "*" keys are left to the single-host
				// fallback.
				k0 = h + ":0";
				auris = hmap_index.get(k0); //default host:0
			}
			int idx = -1;
			int cnt = -1;
			if (auris != null)
			{
				Iterator<String> iuris = auris.iterator();
				while (iuris.hasNext())
				{
					cnt++;
					String uri_ = iuris.next();
					// An entry matches only on a path boundary: for entry "/app", "/app" and
					// "/app/x" match but "/apple" does not. The first match wins, so picking the
					// longest prefix relies on sort() having run.
					if (uri.startsWith(uri_))
					{
						if (uri.length() == uri_.length()) { idx = cnt; break; }
						else if (uri.length() > uri_.length())
						{
							if (uri.substring(uri_.length(),(uri_.length()+1)).equalsIgnoreCase("/"))
							{ idx = cnt; break; }
						}
					}
				}
			}
			if (idx >= 0)
			{
				String k1 = k0 + ":" + Integer.toString(idx);
				ro = hmap_route.get(k1);
			}
		}
		if (ro == null) ro = getSingleHostRoute(host,uri);
		return ro;
	}

	private final synchronized RoutingObject getSingleHostRoute(String host, String uri)
	{
		String k2 = host + ":" + uri;
		RoutingObject ro = hmap_cache.get(k2);
		String h = null;
		String p = null;
		try
		{
			h = host.substring(0,host.indexOf(":")); // hostname/IP
			p = host.substring(host.indexOf(":")+1); // port
			if (ro == null)
			{ // hostname/IP converted to *
				k2 = "*:" + p + ":" + uri;
				ro = hmap_cache.get(k2);
			}
		}
		catch (Exception ex) { h = host; p = "0"; }
		if (ro == null)
		{
			k2 = h + ":0:" + uri;
			ro = hmap_cache.get(k2);
		}
		if (ro == null)
		{
			k2 = "*:0:" + uri;
			ro = hmap_cache.get(k2);
		}
		if (ro == null)
		{
			// Each fallback runs only when the previous key has no list at all, in the order
			// "h:80", "*:80", "h:0", "*:0". If a list exists but no entry matches, the search
			// stops and null is returned.
			String k0 = host;
			ArrayList<String> auris = hmap_index.get(k0); //key=host:port
			if (auris == null)
			{ // hostname/IP converted to *
				k0 = "*:" + p;
				auris = hmap_index.get(k0);
			}
			if (auris == null)
			{ // port converted to *
				k0 = h + ":0";
				auris = hmap_index.get(k0);
			}
			if (auris == null)
			{ // hostname/IP and port both converted to *
				k0 = "*:0";
				auris = hmap_index.get(k0);
			}
			int idx = -1;
			int cnt = -1;
			if (auris != null)
			{
				Iterator<String> iuris = auris.iterator();
				while (iuris.hasNext())
				{
					cnt++;
					String uri_ = iuris.next();
					if (uri.startsWith(uri_))
					{
						if (uri.length() == uri_.length()) { idx = cnt; break; }
						else if (uri.length() > uri_.length())
						{
							if (uri.substring(uri_.length(),(uri_.length()+1)).equalsIgnoreCase("/"))
							{ idx = cnt; break; }
						}
					}
				}
			}
			if (idx >= 0)
			{ // key=host:port:idx
				String k1 = k0 + ":" + Integer.toString(idx);
				ro = hmap_route.get(k1);
			}
		}
		return ro;
	}

	/**
	 * Each URI of the group is added under the group's host and port with a null queue.
	 */
	public final synchronized void setRoute(RouteGroup group)
	{
		ArrayList<RouteURI> routes = group.getRoutes();
		Iterator<RouteURI> ir = routes.iterator();
		while (ir.hasNext())
		{
			RouteURI route = ir.next();
			setRoute(
				group.getHostname(),group.getPort(),
				route.getURI(),
				route.getType(),
				route.getSubType(),
				route.getResource(),
				route.getLimit(),
				null
			);
		}
	}

	public final synchronized void setRoute(
		String host, int port, String uri, String type, String subtype,
		String path, int limit, String queue
	)
	{ // Absolute host
		// The host is trimmed and the port is used as given, so port 0 builds the "host:0" key
		// that lookups treat as any port.
		String k0 = host.trim() + ":" + Integer.toString(port);
		String k1 = null;
		ArrayList<String> auris = hmap_index.get(k0);
		if (auris == null) auris = new ArrayList<String>();
		auris.add(uri);
		// A third URI under "h:80" gets route key "h:80:2". Until sort() runs, lookups scan in
		// this insertion order.
		int idx = auris.size() - 1;
		k1 = k0 + ":" + Integer.toString(idx);
		RoutingObject ro = new RoutingObject(uri, type, subtype, path, limit,queue);
		hmap_index.put(k0,auris);
		hmap_route.put(k1,ro);
	}

	public final synchronized void sort()
	{
		HashMap<String,ArrayList<String>> hmap_index_ = new HashMap<String,ArrayList<String>>();
		HashMap<String,RoutingObject> hmap_route_ = new HashMap<String,RoutingObject>();

		Iterator<String> ik0 = hmap_index.keySet().iterator();
		while (ik0.hasNext())
		{
			String k0 = ik0.next(); // host:port

			ArrayList<String> auris = hmap_index.get(k0);
			ArrayList<String> auris_ = new ArrayList<String>();
			// auris_ keeps the old order so that each route can be moved from its old position to
			// its new one after auris is sorted in place.
			auris_.addAll(auris);
			{ // sort by uri, string length in descending order
				Collections.sort(auris, new Comparator<String>()
				{
					@Override
					public int compare(String s1, String s2)
					{
						int l1 = s1.length();
						int l2 = s2.length();
						// Longer strings come first; equal lengths use reversed compareTo, so "/b"
						// precedes "/a".
						if (l1 < l2) return 1;
						else if (l1 > l2) return -1;
						else
						{
							int comp = s1.compareTo(s2);
							if (comp < 0) comp = 1;
							else if (comp > 0) comp = -1;
							return comp;
						}
					}
				});
			}
			// Example: ["/a", "/a/b"] sorts to ["/a/b", "/a"], so route "h:80:0" moves to "h:80:1"
			// and "h:80:1" moves to "h:80:0".
			for (int oldPos = 0;oldPos < auris_.size();oldPos++)
			{
				int newPos = auris.indexOf(auris_.get(oldPos));
				String k1 = k0 + ":" + Integer.toString(oldPos); // host:port:oldPos
				RoutingObject ro = hmap_route.remove(k1);
				String k1_ = k0 + ":" + Integer.toString(newPos);// host:port:newPos
				hmap_route_.put(k1_,ro);
			}

			hmap_index_.put(k0, auris);
		}

		hmap_index.clear();
		hmap_index.putAll(hmap_index_);

		hmap_route.clear();
		hmap_route.putAll(hmap_route_);

		// Cached lookups were resolved against the old order, so the cache is emptied.
		hmap_cache.clear();
		hmap_index_ = null;
		hmap_route_ = null;
	}

	public final synchronized ArrayList<RoutingObject> list()
	{
		ArrayList<RoutingObject> aroutes = new ArrayList<RoutingObject>();
		Iterator<String> ikeys = hmap_route.keySet().iterator();
		while (ikeys.hasNext())
		{ // clone routing objects before handing over the list
			aroutes.add(hmap_route.get(ikeys.next()).clone());
		}
		return aroutes;
	}

	@Override
	public final synchronized void updateRoutes(RoutingTableImpl rt)
	{
		// Takes the maps rt returns; for a RoutingTable these are its live fields, so both tables
		// then share them.
		hmap_index = rt.getIndex();
		hmap_route = rt.getRoute();
		hmap_cache = rt.getCache();
	}

	/**
	 * This getter and the two below return the live fields, so changes made through them bypass
	 * this table's lock.
	 */
	@Override
	public final synchronized HashMap<String,ArrayList<String>> getIndex()
	{
		return hmap_index;
	}

	@Override
	public final synchronized HashMap<String,RoutingObject> getRoute()
	{
		return hmap_route;
	}

	@Override
	public final synchronized HashMap<String,RoutingObject> getCache()
	{
		return hmap_cache;
	}
}
