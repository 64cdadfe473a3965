/*
 * Opens JDBC connections from connection descriptions. Each driver class is loaded from its jar
 * files through LibraryLoader, and the instance is cached by driver class plus jar string.
 * getConnection(wco) also records the description under its name, so getConnection(alias) can open
 * it again later; an unknown alias returns null. Both getConnection methods are synchronized,
 * which guards the two HashMap caches.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.phoenix.common.LibraryLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class JDBCConnectionTable implements JDBCConnectionTableImpl {

	private HashMap<String, Driver> hdrivers;
	private HashMap<String, WebSQLConnectionObject> halias;

	private boolean isDb2 = false;

	 // --------------------------------------------------
	 // -- constructor
	 // --------------------------------------------------

	public JDBCConnectionTable() {
		hdrivers = new HashMap<String, Driver>();
		halias = new HashMap<String, WebSQLConnectionObject>();
	}

	// --------------------------------------------------

	@Override
	public synchronized Connection getConnection(String alias) throws Exception {

		Connection conn = null;

		WebSQLConnectionObject wco = halias.get(alias);

		if ( wco != null ) {

			conn = getConnection(wco);

		}

		return conn;

	}

	@Override
	public synchronized Connection getConnection(WebSQLConnectionObject wco) throws Exception {

		String drv = wco.getDriver();
		String jar = wco.getJAR();

		// Because the cache key includes the jar text, the same driver class from different jars
		// gets its own loader and instance.
		String key = drv + ":" + jar;

		Driver driver = hdrivers.get(key);

		if ( driver == null ) {

			String jarx = jar;
			StringBuilder sbjar = new StringBuilder(1024);

			// Quoted .jar entries are joined with semicolons for LibraryLoader; if there are none,
			// the raw jar string is passed unchanged.
			String[] jars = toJarArray(jar);

			if (jars!=null && jars.length>0) {

				for (String jar_ : jars) {

					if (jar_.startsWith("\"")) {
						jar_ = jar_.substring(1);
					}
					if (jar_.endsWith("\"")) {
						jar_ = jar_.substring(0,jar_.length()-1);
					}

					sbjar.append(jar_ + ";");
				}

				jarx = sbjar.toString();
				jarx = jarx.substring(0,jarx.length()-1);
			}

			ClassLoader cl = LibraryLoader.initiate(
					jarx,
					drv,
					null
			);

			driver = (Driver) cl
					.loadClass(drv)
					.newInstance();

			hdrivers.put(key, driver);

			cl = null;

		}

		// Registering here makes the description reachable through getConnection(alias) and
		// replaces any earlier entry of the same name.
		halias.put(wco.getName(),wco);

		Properties props = new Properties();

		if ( wco.getUser() != null &&
				wco.getUser().trim().length() > 0 ) {

			props.setProperty("user", wco.getUser());

		}

		if ( wco.getPassword() != null &&
				wco.getPassword().trim().length() > 0 ) {

			props.setProperty("password", wco.getPassword());

		}

		Connection conn = driver.connect(
				wco.getURL(),
				props
		);

		// A JDBC driver returns null from connect when it does not accept the URL; that case
		// becomes an exception here.
		if ( conn == null ) {

			throw new Exception("SQL connection failed.");

		}

		props.clear();
		props = null;

		conn.setAutoCommit(true);

		return conn;

	}

	// --------------------------------------------------

	public static final URL[] toURLArray(String[] jarFilePath)
	{
		URL[] urls = new URL[jarFilePath.length];
		for (int i = 0; i < jarFilePath.length; i++)
		{
			try
			{
				// File.toURI resolves a relative path against the working directory.
				urls[i] = new File(jarFilePath[i]).toURI().toURL();
			}
			catch (MalformedURLException ex)
			{
				ex.printStackTrace();
				i--;
			}
		}
		return urls;
	}

	/**
	 * Collects only text between double quotes whose content ends in ".jar", and ignores text
	 * outside quotes. Inside quotes a backslash is dropped unless it follows another backslash,
	 * and a quote after a backslash does not close the entry. So "a.jar" x "b.txt" yields just
	 * a.jar.
	 */
	public static final String[] toJarArray(String s)
	{

		ArrayList<String> as = new ArrayList<String>();

		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) != '\\')
			{
				if (s.charAt(i) == '"')
				{
					StringBuffer sb = new StringBuffer();
					i++;
					while (true)
					{
						if (s.charAt(i) == '"' && s.charAt(i - 1) != '\\')
						{
							break;
						}
						else
						{
							if (s.charAt(i) != '\\')
							{
								sb.append(s.charAt(i));
							}
							else
							{
								if (s.charAt(i) == '\\' && s.charAt(i - 1) == '\\')
								{
									sb.append(s.charAt(i));
								}
							}
						}
						i++;
					}
					if (sb.toString().endsWith(".jar"))
					{
						as.add(sb.toString());
					}
				}
			}
		}
		String[] output = new String[as.size()];
		for (int i = 0; i < as.size(); i++)
		{
			output[i] = as.get(i);
		}
		return output;
	}

	// --------------------------------------------------

	public final void setDB2(boolean isDb2) {
		this.isDb2 = isDb2;
	}

	// --------------------------------------------------

	@Override
	public final boolean isDB2() {
		return isDb2;
	}

	// --------------------------------------------------

}
