/*
 * Buffers logging records and writes them to a database over one JDBC connection with auto-commit
 * off. writeSQL sorts the buffered records into three lists: plain SQL text, XML insert documents,
 * and field-by-field records. It runs the plain SQL as one batch, then builds one parameterized
 * insert per target table for the other two lists and commits per table. The connection and the
 * statement behind the last select are shared fields; isConnectionStale and resetConnection reopen
 * the connection when it is idle, closed or failed. The buffer lists are emptied after every write
 * attempt, whether it succeeded or not.
 */
package com.braledex.crossroads.iris.servers.logger;

import com.braledex.crossroads.iris.foundation.beans.BeanPreparedStatement;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.tables.JDBCConnectionTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class SQLEnabledLogger extends ThreadChild{

	protected String path;
    protected JDBCConnectionTableImpl jdbc;
    protected boolean usedb;
    /**
     * Time in milliseconds of the last connect or commit; isConnectionStale compares it with
     * SQL_TIMEOUT.
     */
    protected long last_activity;
    /**
     * Incoming records awaiting the next writeSQL; assignStatements moves them into the three
     * lists below.
     */
    protected ArrayList<SerializedSQLLogObject> asql;
    /**
     * asql_nm holds plain SQL text and asql_ps holds XML insert documents; both are filled by
     * assignStatements, and groupNormalStatements can move entries into asql_ps.
     */
    protected ArrayList<String> asql_nm,asql_ps;
    /**
     * Records bound field by field through groupPreparedStatements2.
     */
    protected ArrayList<SerializedSQLLogObject> asql_px;
    /**
     * Statement behind the last selectSQL result. It stays open so the caller can read that
     * result, and it is closed when the next select runs or the connection is reset or closed.
     */
    private Statement st;
    /**
     * Single connection shared by every write and select; null means none is open, and
     * isConnectionStale reopens it on demand.
     */
    private Connection conn;
    public final int SQL_TIMEOUT = 300000;	// 5 mins. idle timeout in ms

    public SQLEnabledLogger(ThreadParentImpl ti,String name,String pi,
    	String path_base,JDBCConnectionTableImpl jdbc,boolean usedb){
    	
    	super(ti,name, pi);
    
        // Appends the sqltemp folder with exactly one separator, so "/var/log" and "/var/log/"
        // both give "/var/log/sqltemp".
        this.path = (path_base.endsWith("/")? path_base + "sqltemp": path_base + "/sqltemp");
        this.jdbc = jdbc;
        this.usedb = usedb;
        this.asql = new ArrayList<SerializedSQLLogObject>(512);
        this.asql_nm = new ArrayList<String>(512);
        this.asql_ps = new ArrayList<String>(512);
        this.asql_px = new ArrayList<SerializedSQLLogObject>(512);
        
    }

    /**
     * Runs a query on the shared connection and returns its result set. It returns null when the
     * database is disabled, no connection table is set or the query fails. A failure or a null
     * result closes the connection, so the next call reconnects. The result set depends on the
     * field st, so the caller must read it before calling selectSQL again, because that call
     * closes st.
     */
    protected final ResultSet selectSQL(String sql){
        
    	ResultSet rs = null;
        boolean sqlerr = false;

        if(usedb && this.jdbc != null){
            try {
                isConnectionStale();
                rs = executeOperationalSelect(sql);
            } catch (Exception ex){
                ErrorLogger.log(ex.getMessage(),ex,null);
                sqlerr = true;
            } finally {
                if((sqlerr || rs == null) && conn != null) {
                	try {
        				conn.close();
            			EventLogger.debug("JDBC connection closed on error: ["+
            				Long.toString(Thread.currentThread().getId())+"] "+getFullName()+".");
        			} catch(Exception e) {}	
        			conn = null;
				}
            }
        }
        
        return rs;
        
    }

    /**
     * Flushes every buffered record and returns true if any step threw. The steps must run in this
     * order: assignStatements fills the lists the group steps read, and groupNormalStatements can
     * pass XML text on to asql_ps before groupPreparedStatements1 reads it. A failure skips the
     * remaining steps, but tables already committed stay committed.
     */
    protected final boolean writeSQL(){
        boolean sqlerr = false;
        if(usedb && this.jdbc != null){
            try {
                isConnectionStale();
                assignStatements();
                groupNormalStatements();
                groupPreparedStatements1();
                groupPreparedStatements2();
            } catch (Exception ex){
                ErrorLogger.log(ex.getMessage(),ex,null);
                sqlerr = true;
            } finally {
                if(sqlerr && conn != null) {
                	try {
        				conn.close();
            			EventLogger.debug("JDBC connection closed on error: ["+
            				Long.toString(Thread.currentThread().getId())+"] "+getFullName()+".");
        			} catch(Exception e) {}	
        			conn = null;
				}
            }
        }
        
        // Buffers are cleared even after an error or when the database is disabled, so unsent
        // records are dropped rather than retried.
        this.asql.clear();
        this.asql_nm.clear();
        this.asql_ps.clear();
        this.asql_px.clear();

        return sqlerr;
    }
    
    /**
     * Makes sure a usable connection is open. A connection idle for at least SQL_TIMEOUT or
     * reported closed is dropped, and a null connection is then reopened through resetConnection.
     * For example, with last_activity at 1000 and the clock at 301000, the difference is exactly
     * 300000, so the connection is closed and replaced.
     */
    protected final void isConnectionStale() {
    	if(conn != null) {
    		if (System.currentTimeMillis() - last_activity >= this.SQL_TIMEOUT) {
    			try {
    				conn.close();
        			EventLogger.debug("Idle JDBC connection closed: ["+
        				Long.toString(Thread.currentThread().getId())+"] "+getFullName()+".");
    			} catch(Exception e) {}	
    			conn = null;
    		}
    	}
    	try {
    		if(conn != null) {
    			if(conn.isClosed()) {
    				try {
        				conn.close();
            			EventLogger.debug("Troubled JDBC connection closed: ["+
            				Long.toString(Thread.currentThread().getId())+"] "+getFullName()+".");
        			} catch(Exception e) {}	
            		conn = null;
    			}
    		}
    	} catch(Exception e) {}
    	if(conn == null) {
    		resetConnection();
    	}
    }
    
    /**
     * Closes the statement and the connection without reconnecting and drops every buffered
     * record; unlike resetConnection it runs even when the database is disabled.
     */
    protected final void closeConnection(){
		if(st != null) {
			try {
				st.close();
			} catch(Exception e) {}	
			st = null;
		}
    	if(conn != null) {
			try {
				conn.close();
			} catch(Exception e) {}	
			conn = null;
		}
        this.asql.clear();
        this.asql_nm.clear();
        this.asql_ps.clear();
        this.asql_px.clear();
    }

    /**
     * Closes any open statement and connection and gets a fresh connection from the table under
     * "sys_iris". Auto-commit is off, so writes only take effect at the explicit commits in the
     * group steps. On failure the error is logged and conn ends up null, so the next
     * isConnectionStale tries again. Does nothing when the database is disabled or no connection
     * table is set.
     */
    protected final void resetConnection() {
        if(!usedb || this.jdbc == null)
        	return;
    	if(st != null) {
			try {
				st.close();
			} catch(Exception e) {}	
			st = null;
		}
    	if(conn != null) {
			try {
				conn.close();
    			EventLogger.debug("JDBC connection reset on demand: ["+
    				Long.toString(Thread.currentThread().getId())+"] "+getFullName()+".");
			} catch(Exception e) {}	
			conn = null;
		}
    	try {
    		conn = this.jdbc.getConnection("sys_iris");
    		conn.setAutoCommit(false);
    		// Counting the connect as activity keeps a new connection from being judged idle from
    		// an old timestamp.
    		this.last_activity = System.currentTimeMillis();
			EventLogger.debug("JDBC reconnection succcessful: ["+
				Long.toString(Thread.currentThread().getId())+"] "+getFullName()+".");
			return;
    	} catch(Exception ex) {
    		ErrorLogger.log(ex.getMessage(),ex,null);
			EventLogger.debug("JDBC reconnection not succcessful: ["+
				Long.toString(Thread.currentThread().getId())+"] "+getFullName()+".");
    	}
		// Reached only after a failure; releases a connection obtained before setAutoCommit threw.
		if(conn != null) {
			try {
				conn.close();
			} catch(Exception e) {}	
		}
    	conn = null;
    }
    
    /**
     * Replaces the shared statement with a scrollable, read-only one and runs the query on it.
     * Closing the previous statement first also closes, under JDBC, any result set it produced. On
     * failure the new statement is closed and the exception is rethrown for selectSQL to log.
     */
    private final ResultSet executeOperationalSelect(String sql) throws Exception {
        ResultSet rs = null;
        boolean sqlerr = false;
        try {
        	if(st != null) {
        		try {
        			st.close();
        		} catch(Exception e) {}
        		st = null;
        	}
        	st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = st.executeQuery(sql);		// execute or executeUpdate?
        } catch (Exception ex){
        	sqlerr = true;
            throw ex;
        } finally {
            if(sqlerr){
                if(st != null) {
                	try {
        				st.close();
        			} catch(Exception e) {}	
        			st = null;
                }
                if(rs != null) {
                	try {
        				rs.close();
        			} catch(Exception e) {}	
        			rs = null;
                }
            }
        }
        return rs;
    }
    
    /**
     * Runs a query, discards its rows and closes the statement whether or not it succeeded.
     * groupNormalStatements uses it for text starting with "select", since a JDBC batch cannot
     * hold queries that return rows.
     */
    private final void executeDummySelect(String sql) throws Exception {
        PreparedStatement ps = null;
        try {
        	ps = conn.prepareStatement(sql);
            ps.executeQuery();		// execute or executeUpdate?
        } catch (Exception ex){
            throw ex;
        } finally {
            if(ps != null) {
            	try {
    				ps.close();
    			} catch(Exception e) {}	
    			ps = null;
            }
        }
    }

    /**
     * Sorts the buffered records by output type. Object records go whole to asql_px, XML records
     * add their SQL text to asql_ps, and all other types add theirs to asql_nm; text records with
     * null SQL are skipped. asql is emptied afterwards, so each record is handled once per write.
     */
    private final void assignStatements() throws Exception {
        for(SerializedSQLLogObject sql: this.asql){
        	if(sql.getType() == SerializedSQLLogObject.OUTPUT_TYPE_OBJECT)
        		this.asql_px.add(sql);
        	else if(sql.getType() == SerializedSQLLogObject.OUTPUT_TYPE_XML){
        		if(sql.getSQL() != null)
        			this.asql_ps.add(sql.getSQL());
        	}
        	else
        		if(sql.getSQL() != null)
        			this.asql_nm.add(sql.getSQL());
        }
        this.asql.clear();
    }

    /**
     * Runs the plain SQL text as one JDBC batch and then commits. Text starting with "<?xml" is
     * passed to asql_ps for the XML step, and text starting with lower-case "select" runs at once
     * on its own. Everything else joins the batch. With "update a", "select 1" and "insert b", the
     * select runs first, then the batch of the update and the insert.
     */
    private final void groupNormalStatements() throws Exception{
        Statement ps = null;
        int cnt = 0;
        try {
        	ps = conn.createStatement();
            for (String sql: asql_nm) {
            	if(sql.startsWith("<?xml")) {
            		this.asql_ps.add(sql);
            	} else {
            		if(sql.startsWith("select")) {
            			executeDummySelect(sql);
            		} else {
	            		cnt++;
	            		ps.addBatch(sql);
            		}
            	}
            }
            // An empty batch is not executed, but the commit and the activity time update still
            // happen, so a lone dummy select still refreshes last_activity.
            if (cnt > 0)
            	ps.executeBatch();
            conn.commit();
            last_activity = System.currentTimeMillis();
        } catch(Exception ex) {
            throw ex;
        } finally {
            if(ps != null) {
            	try {
    				ps.close();
    			} catch(Exception e) {}	
    			ps = null;
            }
        }
    }
    
    /**
     * Turns the XML insert documents in asql_ps into batched parameterized inserts, with one
     * prepared statement per table. The placeholder count comes from the first document seen for a
     * table, and every later document for that table is bound against it. Tables are executed and
     * committed one at a time in HashMap order, not arrival order, so a failure leaves the tables
     * already committed in place.
     */
    private final void groupPreparedStatements1() throws Exception {
    	HashMap<String,ArrayList<XMLElement>> hmap_sql = new HashMap<String,ArrayList<XMLElement>>();
    	HashMap<String,PreparedStatement> hmap_pps = new HashMap<String,PreparedStatement>();
    	ArrayList<String> akeys = new ArrayList<String>();
    	
    	try {
    		for(String sql: this.asql_ps) {
    			BeanPreparedStatement obean = parsePreparedStatement(sql);
    			// Documents with no Data elements parse to null and are skipped.
    			if(obean != null) {
    				ArrayList<XMLElement> aElems = hmap_sql.get(obean.getTable());
    				if(aElems == null) {
    					aElems = new ArrayList<XMLElement>();
    					PreparedStatement pps = makePreparedStatement(obean.getElement());
    					hmap_pps.put(obean.getTable(), pps);
    					akeys.add(obean.getTable());
    				}
    				aElems.add(obean.getElement());
        			hmap_sql.put(obean.getTable(), aElems);
    			}
    		}
    		
    		for(Iterator<String> ikeys = hmap_sql.keySet().iterator(); ikeys.hasNext(); ) {
    			String k = ikeys.next();
    			PreparedStatement pps = hmap_pps.get(k);
    			ArrayList<XMLElement> aElems = hmap_sql.get(k);
    			int cnt = 0;
    			for(XMLElement eElem: aElems) {
    				addPreparedStatement(eElem,pps);
    				cnt++;
    			}
	            // execute prepared statement
    			if(cnt > 0)
    				pps.executeBatch();
    		    conn.commit();
    		    last_activity = System.currentTimeMillis();
    		}
            
        } catch(Exception ex) {
            throw ex;
        } finally {
        	// akeys lists every table whose statement was prepared, so all statements are closed
        	// even when the work above threw partway.
        	for(String key: akeys) {
        		PreparedStatement pps = hmap_pps.remove(key);
        		{
	            	if (pps != null) {
		            	try {
							pps.close();
						} catch(Exception e) {}	
						pps = null;
	            	}
        		}
	            {
		            ArrayList<XMLElement> aElems = hmap_sql.remove(key);
		            if(aElems != null) {
		            	aElems.clear();
		            	aElems = null;
		            }
	            }
        	}
            if(hmap_pps != null) {
            	hmap_pps.clear();
            	hmap_pps = null;
            }
            if(hmap_sql != null) {
            	hmap_sql.clear();
            	hmap_sql = null;
            }
        }
    }

    /**
     * Applies the same grouping as groupPreparedStatements1 to the records in asql_px. Each table
     * gets one prepared insert, sized by its first record's field count, then one batch execution
     * and one commit.
     */
    private final void groupPreparedStatements2() throws Exception {
    	HashMap<String,ArrayList<SerializedSQLLogObject>> hmap_sql = new HashMap<String,ArrayList<SerializedSQLLogObject>>();
    	HashMap<String,PreparedStatement> hmap_pps = new HashMap<String,PreparedStatement>();
    	ArrayList<String> akeys = new ArrayList<String>();
    	
    	try {
    		for(SerializedSQLLogObject sql: this.asql_px) {
				ArrayList<SerializedSQLLogObject> aElems = hmap_sql.get(sql.getTable());
				if(aElems == null) {
					aElems = new ArrayList<SerializedSQLLogObject>();
					PreparedStatement pps = makePreparedStatement(sql);
					hmap_pps.put(sql.getTable(), pps);
					akeys.add(sql.getTable());
				}
				aElems.add(sql);
				hmap_sql.put(sql.getTable(), aElems);
    		}
    		
    		for(Iterator<String> ikeys = hmap_sql.keySet().iterator(); ikeys.hasNext(); ) {
    			String k = ikeys.next();
    			PreparedStatement pps = hmap_pps.get(k);
    			ArrayList<SerializedSQLLogObject> aElems = hmap_sql.get(k);
    			int cnt = 0;
    			for(SerializedSQLLogObject eElem: aElems) {
    				addPreparedStatement(eElem,pps);
    				cnt++;
    			}
	            // execute prepared statement
	        	if(cnt > 0)
	        		pps.executeBatch(); 
    		    conn.commit();
    		    last_activity = System.currentTimeMillis();
    		}
            
        } catch(Exception ex) {
            throw ex;
        } finally {
        	for(String key: akeys) {
        		PreparedStatement pps = hmap_pps.remove(key);
        		{
	            	if (pps != null) {
		            	try {
							pps.close();
						} catch(Exception e) {}	
						pps = null;
	            	}
        		}
        	
        		{
		            ArrayList<SerializedSQLLogObject> aElems = hmap_sql.remove(key);
		            if(aElems != null) {
		            	aElems.clear();
		            	aElems = null;
		            }
        		}
        	}
            if(hmap_pps != null) {
            	hmap_pps.clear();
            	hmap_pps = null;
            }
            if(hmap_sql != null) {
            	hmap_sql.clear();
            	hmap_sql = null;
            }
        }
    }

    /**
     * Reads the XML text and takes the Insert element under the root's SQL child, pairing it with
     * its Table attribute. Returns null when the Insert has no Data children, so nothing is
     * written for it.
     */
    private final BeanPreparedStatement parsePreparedStatement(String sql) throws Exception {
    	
    	XMLParser xmlp = new XMLParser(StringTools.toByteArray(sql));
        XMLElement eInsert = xmlp.getRootElement().getChild("SQL").getChild("Insert");		
        if(eInsert.getChildren("Data").size() > 0)
        	return new BeanPreparedStatement(eInsert.getAttribute("Table"),eInsert);
        
        return null;
    }

    /**
     * Prepares an insert with one positional placeholder per Data child and no column list, so
     * values map onto the table's columns in Data order.
     */
    private final PreparedStatement makePreparedStatement(XMLElement eInsert) throws Exception {
    	
    	ArrayList<XMLElement> eDatas = eInsert.getChildren("Data");
        
    	// >>> PREPARE QUERY STATEMENTS
        
        // generate prepared statement
        StringBuilder preparedSQL = new StringBuilder(0xFFFF);
        preparedSQL.append("insert into "+eInsert.getAttribute("Table")+" values(");
        for(int i = 0; i < eDatas.size(); i++) {
        	preparedSQL.append("?,");
        }
        String pSQL = preparedSQL.toString();
        // Drops the trailing comma and closes the list: three Data elements build "insert into T
        // values(?,?,?," which becomes "insert into T values(?,?,?)".
        pSQL = pSQL.substring(0,pSQL.length()-1)+")";
        return conn.prepareStatement(pSQL);
        
    }
    
    /**
     * Builds the same statement shape as the XML version, taking the placeholder count from the
     * record's field count.
     */
    private final PreparedStatement makePreparedStatement(SerializedSQLLogObject oLog) throws Exception {
    	
    	// >>> PREPARE QUERY STATEMENTS
        
        // generate prepared statement
        StringBuilder preparedSQL = new StringBuilder(0xFFFF);
        preparedSQL.append("insert into "+oLog.getTable()+" values(");
        for(int i = 0; i < oLog.getNumberOfFields(); i++) {
        	preparedSQL.append("?,");
        }
        String pSQL = preparedSQL.toString();
        pSQL = pSQL.substring(0,pSQL.length()-1)+")";
        return conn.prepareStatement(pSQL);
        
    }
    
    /**
     * Binds one document's Data values in order, the first Data element to parameter 1, and adds
     * the row to the batch. Each value is converted by its Type attribute, compared without case:
     * BLOB as hex bytes, CLOB as a character stream, CHAR as a string, DECIMAL as a BigDecimal,
     * and any other type as an int.
     */
    private final void addPreparedStatement(XMLElement eInsert,PreparedStatement pps) throws Exception {
    	
    	ArrayList<ByteArrayInputStream> abais = new ArrayList<ByteArrayInputStream>();
    	ArrayList<InputStreamReader> aisrs = new ArrayList<InputStreamReader>();

    	String data;
        ArrayList<XMLElement> eDatas = eInsert.getChildren("Data");
        
    	// >>> PREPARE QUERY STATEMENTS
        int i = 0;
        for(XMLElement eData:eDatas) {
        	i++;
        	data = eData.getValue();
        	if(eData.getAttribute("Type").equalsIgnoreCase("BLOB")) {
        		// A missing, empty or literal "null" BLOB value is written as the bytes packed
        		// from "00" instead of SQL NULL.
        		if(data == null || data.equalsIgnoreCase("null") || data.length() == 0)
        			data = "00";
        		byte[] bdata = StringTools.packHex(data);
        		// Byte values are capped at 0xFFFF (65535) bytes, so a 70000-byte value keeps only
        		// its first 65535 bytes.
        		if(bdata.length >= 0xFFFF) {
        			byte[] bdata_ = new byte[0xFFFF];
        			System.arraycopy(bdata,0,bdata_,0,bdata_.length);
        			bdata = bdata_;
        		}
        		ByteArrayInputStream bais = new ByteArrayInputStream(bdata);
        		abais.add(bais);
        		pps.setBinaryStream(i,bais);
        	} else if(eData.getAttribute("Type").equalsIgnoreCase("CLOB")) {
        		if(data == null || data.equalsIgnoreCase("null") || data.length() == 0)
        			data = "";
        		// The text is turned into bytes by StringTools and read back with the platform
        		// default charset.
        		InputStreamReader isr = new InputStreamReader(
           				new ByteArrayInputStream(StringTools.toByteArray(data)));
           		aisrs.add(isr);
           		pps.setClob(i, isr);
        	} else {
        		if(eData.getAttribute("Type").equalsIgnoreCase("CHAR")) {
        			if(data == null)
        				data = "";
        			pps.setString(i,data);
        		} else if(eData.getAttribute("Type").equalsIgnoreCase("DECIMAL")) {
        			// Blank decimals bind as zero. Text that BigDecimal cannot parse, such as
        			// "1,5", is logged and bound as zero, so one bad value does not fail the
        			// batch.
        			if(data == null || data.trim().length() == 0)
        				data = "0";
        			try {
        				pps.setBigDecimal(i,new BigDecimal(data));
        			} catch(Exception ex) {
        				ErrorLogger.log("Invalid data for Big Decimal: "+data,ex,null);
        				pps.setBigDecimal(i,new BigDecimal(0));
        			}
        		}
        		else { // any other type is bound as an integer
        			if(data == null)
        				data = "0";
        			// Values that Integer.parseInt rejects, such as "12.5" or a number beyond the
        			// int range, are logged and bound as 0.
        			try {
        				pps.setInt(i,Integer.parseInt(data));
        			} catch(Exception ex) {
        				ErrorLogger.log("Invalid data for Integer: "+data,ex,null);
        				pps.setInt(i,0);
        			}
        		}
        	}
        }
        
        pps.addBatch();
        
    }
    
    /**
     * Binds field n of one record to parameter n+1, converting each field by its type the same way
     * as the XML version, then adds the row to the batch. A field whose value equals "*IRIS*BYTE*"
     * supplies raw bytes from getFieldValueBytes, or the bytes packed from "00" when none are
     * stored.
     */
    private final void addPreparedStatement(SerializedSQLLogObject oLog,PreparedStatement pps) throws Exception {
    	
    	ArrayList<ByteArrayInputStream> abais = new ArrayList<ByteArrayInputStream>();
    	ArrayList<InputStreamReader> aisrs = new ArrayList<InputStreamReader>();

    	String data;
    	String type;
    	byte[] bdata;
        
    	// >>> PREPARE QUERY STATEMENTS
        int i = 0;
        for(int n = 0; n < oLog.getNumberOfFields(); n++) {
        	i++;
        	bdata = null;
        	data = oLog.getFieldValue(n);
        	type = oLog.getFieldType(n);
    		// For a BLOB field every branch here assigns bdata, either from the stored bytes or
    		// from hex text; the length check below relies on that.
    		if(data != null) {
    			if(data.equals("*IRIS*BYTE*")) {
            		bdata = oLog.getFieldValueBytes(n);
            		if(bdata == null)
            			bdata = StringTools.packHex("00");
    			} else if(type.equalsIgnoreCase("BLOB")) {
	        		if(data == null || data.equalsIgnoreCase("null") || data.length() == 0)
	        			data = "00";
	        		bdata = StringTools.packHex(data);
    			}
    		} else if(type.equalsIgnoreCase("BLOB")) {
        		if(data == null || data.equalsIgnoreCase("null") || data.length() == 0)
        			data = "00";
        		bdata = StringTools.packHex(data);
    		}

    		if(type.equalsIgnoreCase("BLOB")) {
        		if(bdata.length >= 0xFFFF) {
        			byte[] bdata_ = new byte[0xFFFF];
        			System.arraycopy(bdata,0,bdata_,0,bdata_.length);
        			bdata = bdata_;
        		}
        		ByteArrayInputStream bais = new ByteArrayInputStream(bdata);
        		abais.add(bais);
        		pps.setBinaryStream(i,bais);
        	} else if(type.equalsIgnoreCase("CLOB")) {
        		if(data == null || data.equalsIgnoreCase("null") || data.length() == 0)
        			data = "";
        		InputStreamReader isr = new InputStreamReader(
           				new ByteArrayInputStream(StringTools.toByteArray(data)));
           		aisrs.add(isr);
           		pps.setClob(i, isr);
        	} else {
        		if(type.equalsIgnoreCase("CHAR")) {
        			if(data == null)
        				data = "";
        			pps.setString(i,data);
        		} else if(type.equalsIgnoreCase("DECIMAL")) {
        			if(data == null || data.trim().length() == 0)
        				data = "0";
        			try {
        				pps.setBigDecimal(i,new BigDecimal(data));
        			} catch(Exception ex) {
        				ErrorLogger.log("Invalid data for Big Decimal: "+data,ex,null);
        				pps.setBigDecimal(i,new BigDecimal(0));
        			}
        		}
        		else { // any other type is bound as an integer
        			if(data == null)
        				data = "0";
        			try {
        				pps.setInt(i,Integer.parseInt(data));
        			} catch(Exception ex) {
        				ErrorLogger.log("Invalid data for Integer: "+data,ex,null);
        				pps.setInt(i,0);
        			}
        		}
        	}
        }
        
        pps.addBatch();
        
    }

}
