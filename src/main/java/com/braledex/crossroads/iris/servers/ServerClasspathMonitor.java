/*
 * Keeps a cache of loaded application classes keyed by context, filled from the web application
 * table when constructed and refreshed every five seconds on its own thread. The first pass loads
 * every application not yet cached. Later passes reload an application when its class file's size
 * or modified time changes. When a JAR changes, every application using that JAR is reloaded once
 * the JAR stops changing. The htstm and hsize maps hold the last seen state of each watched path,
 * while getKlazz reads the cache concurrently.
 */
package com.braledex.crossroads.iris.servers;

import com.braledex.crossroads.iris.foundation.ServerApplicationObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.tables.WebApplicationObject;
import com.braledex.crossroads.iris.tables.WebApplicationTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.LibraryLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ServerClasspathMonitor
	extends ThreadChild
	implements ServerClasspathMonitorInterface {

	private WebApplicationTableImpl wi;
	/**
	 * Last seen modified time per watched file path; always written together with hsize.
	 */
	private HashMap<String, Long> htstm;
	/**
	 * Last seen length per watched file path, paired with htstm.
	 */
	private HashMap<String, Long> hsize;
	/**
	 * Changed JAR path mapped to the names of the applications to reload from it.
	 */
	private HashMap<String, ArrayList<String>> hJarsToApps;
	/**
	 * Context to loaded class; replaced by the monitor thread while getKlazz reads it from other
	 * threads.
	 */
	private volatile ConcurrentHashMap<String, ServerApplicationObject> hklazz;
	/**
	 * True only during the constructor's pass, so every application is loaded without checking its
	 * files; the finally block clears it even when that pass throws.
	 */
	private boolean initialize = true;

	public ServerClasspathMonitor(ThreadParentImpl ti, String name, String pi, WebApplicationTableImpl wi ) throws Exception {
		super(ti, name, pi);

		this.wi = wi;
		htstm = new HashMap<String, Long>();
		hsize = new HashMap<String, Long>();
		hklazz = new ConcurrentHashMap<String, ServerApplicationObject>();
		hJarsToApps = new HashMap<String, ArrayList<String>>();
		try {
			loadClasses();
		} catch( Exception ex ) {
			throw ex;
		} finally {
			initialize = false;
		}
	}

	public void run()
	{
		try
		{
			setPriority(2);

		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
		
		try {
			while( !isEnd )
			{
				// An interrupt only cuts the wait short; the loop then checks isEnd again.
				try { Thread.sleep(5000); } catch( InterruptedException ex ){}
				
				// refresh
				try {
					loadClasses();
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(), ex, null);
				}
			}
		}catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		shutdownParent();

		return;
	}

	public final ServerApplicationObject getKlazz(String context) {
		return hklazz.get(context);
	}

	private final void loadClasses() throws Exception {
		hJarsToApps.clear(); // rebuilt on every pass
		
		ConcurrentHashMap<String, WebApplicationObject> hwebapps = wi.getApplications();
		Iterator<String> iwebapps = hwebapps.keySet().iterator();
		while ( iwebapps.hasNext() )
		{
			String kwebapps = iwebapps.next();
			WebApplicationObject wo = hwebapps.get(kwebapps);
			
			if ( initialize ) {
				loadClass(wo, false);
			} else {
				String path_klass = wo.getContextPath();
				String path_jars = wo.getContextJARs();
				// A class path takes precedence over a JAR path; an application with both blank is
				// never checked after the first pass.
				if ( path_klass != null && path_klass.trim().length() > 0 ) {
					// load by class path
					loadByClassPath(wo, path_klass);
				} else if ( path_jars != null && path_jars.trim().length() > 0 ) {
					// load by jar path
					addToJARPath(wo, path_jars);
				}
			}
		}

		// reload the applications of every changed JAR collected above
		Iterator<String> ipath_jars = hJarsToApps.keySet().iterator();
		while( ipath_jars.hasNext() ) {
			String path_jars = ipath_jars.next();
			ArrayList<String> aApps = hJarsToApps.get(path_jars);

			// wait until the JAR's modified time and size stay unchanged between two checks 500ms apart
			File fwebapp = new File(path_jars);
			// A JAR still being copied keeps changing, so the baseline moves and the loop goes on.
			// It ends after one 500 ms check sees neither time nor size change, or gives up after
			// 600 checks (300 s).
			long currentModified = fwebapp.lastModified();
			long currentSize = fwebapp.length();
			
			boolean isUpdateComplete = false;
			int loopCount = 0;
			
			while( !isUpdateComplete ) {
				try { Thread.sleep(500); } catch( InterruptedException ex ){}
				loopCount++;
				
				fwebapp = new File(path_jars); // need to refresh here
				if( fwebapp.lastModified() != currentModified ) {
					currentModified = fwebapp.lastModified();
				} else {
					if( fwebapp.length() != currentSize ) {
						currentSize = fwebapp.length();
					} else {
						isUpdateComplete = true;
					}
				}
				
				if( !isUpdateComplete && loopCount >= 600 ) { // After 300 secs, just stop
					EventLogger.debug("Unable to refresh application. JAR " + path_jars + " is inconsistent.");
					break; // out of while loop
				}
			}
			
			if( isUpdateComplete ) {
				for ( String app : aApps ) {
					WebApplicationObject wo = hwebapps.get(app); 
					loadClass(wo, true);
				}
				
				EventLogger.debug("All applications under JAR " + path_jars + " is refreshed.");
			}

		}
	}

	private final void loadByClassPath(WebApplicationObject wo, String path_klass) throws Exception {
		if (!path_klass.endsWith("/")) {
			path_klass += "/";
		}

		// For example, path /apps/x and context com.a.Main give /apps/x/com/a/Main.class.
		path_klass += (wo.getContext().replaceAll("\\.", "/") + ".class");

		File f = new File(path_klass);
		long currentModified = f.lastModified();
		long currentSize = f.length();

		// A size change updates both maps, so the time check is short-circuited. A path seen for
		// the first time is only recorded and triggers no reload.
		if ( isSizeDifferent(path_klass, currentSize, currentModified) ||
				isTimeDifferent(path_klass, currentSize, currentModified) ) {
			loadClass(wo, true);
		}

	}

	private final void addToJARPath(WebApplicationObject wo, String path_jars) throws Exception {
		boolean tm = false, sz = false;

		// Only the first application sharing a JAR in a pass checks the file. Later ones are
		// appended only if that check flagged a change.
		ArrayList<String> aApps = hJarsToApps.get(path_jars);

		if ( aApps == null ) {
			File fwebapp = new File(path_jars);
			long currentModified = fwebapp.lastModified();
			long currentSize = fwebapp.length();
	
			sz = isSizeDifferent(path_jars, currentSize, currentModified);
			tm = isTimeDifferent(path_jars, currentSize, currentModified);
			
			if ( sz || tm ) {
				aApps = new ArrayList<String>();
			}
		}

		if ( aApps != null ) {
			aApps.add(wo.getName());
			hJarsToApps.put(path_jars, aApps);
		}
	}
	
	/**
	 * Returns true only when a previous size exists and differs; records both values on first
	 * sight or change.
	 */
	private final boolean isSizeDifferent( String path, long nowsize, long nowtstm ) {
		boolean refresh = false;

		long prv;
		
		if ( hsize.containsKey(path) ) {
			prv = hsize.get(path);
			if ( prv != nowsize ) {
				hsize.put(path, nowsize);
				htstm.put(path, nowtstm);
				refresh = true;
			}
		} else {
			hsize.put(path, nowsize);
			htstm.put(path, nowtstm);
		}

		return refresh;
	}

	private final boolean isTimeDifferent( String path, long nowsize, long nowtstm ) {
		boolean refresh = false;
		
		long prv;

		if ( htstm.containsKey(path) ) {
			prv = htstm.get(path);
			if ( prv != nowtstm ) {
				htstm.put(path, nowtstm);
				hsize.put(path, nowsize);
				refresh = true;
			}
		} else {
			htstm.put(path, nowtstm);
			hsize.put(path, nowsize);
		}

		return refresh;
	}

	/**
	 * Each load builds a new class loader from the JAR and class paths with this class's loader as
	 * parent. A failed load is logged, and any earlier cache entry stays in place. The version is
	 * the load time in milliseconds.
	 */
	private final synchronized void loadClass( WebApplicationObject wo, boolean isReload ) throws Exception {
		String context = wo.getContext();
		
		if ( !hklazz.containsKey(context) || isReload ) {
			ClassLoader cl = LibraryLoader.initiate(wo.getContextJARs(), wo.getContextPath(), this.getClass().getClassLoader());
			
			try {
			Class <?> klazz = cl.loadClass(context);
			
			long current = System.currentTimeMillis();
			hklazz.put(context, new ServerApplicationObject(wo.getName(), wo.getContext(), klazz, current));
			EventLogger.debug("Class " + wo.getContext() + " loaded with version " + current + ".");
			} catch ( Exception ex ) {
				String error = ex.getMessage();
				error += "\r\nClass " + wo.getContext() + " not loaded.";
				ErrorLogger.log(error, ex, null);
			}
		}
	}
}
