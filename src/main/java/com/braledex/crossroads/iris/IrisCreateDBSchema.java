package com.braledex.crossroads.iris;

import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.tables.JDBCConnectionTable;
import com.braledex.crossroads.iris.tables.WebSQLConnectionObject;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Standalone tool that creates one table per message definition file in the schema directory. It
 * uses DB2 column types when the database product name contains "DB2", and generic SQL types
 * otherwise. All tables are created in a single transaction.
 */
public class IrisCreateDBSchema {
    private XMLParser x_webconfig;
    private File[] ammap;
    private MessageLoader mloader;
    private boolean db2 = false;
    /**
     * Used to create the database schema defined.
     * @param path_base base directory containing the configuration schemas.
     * @param path_webconfig path of the web configuration file.
     * @param path_dbschema directory containing the message definitions.
     * @throws Exception exception thrown if there is a problem reading or validating the web configuration file
     * or reading the schema directory.
     */
    public IrisCreateDBSchema(String path_base, String path_webconfig, String path_dbschema) throws Exception {
        byte[] b_webconfig = FileTools.readFromTextFile(path_webconfig);
        // The file is validated against webconfig.xsd before it is parsed. A failure is reported
        // as a configuration error with the validator's exception as the cause, and no parser is
        // built.
        try {
            // Validate configuration file
            SchemaTools.validateXML(path_base + "iris_cfg/schemas/webconfig.xsd", b_webconfig);
        } catch (Exception ex) {
            throw new Exception("Error(s) found in Web configuration.", ex);
        }        
        x_webconfig = new XMLParser(b_webconfig);
        b_webconfig = null;
        // The directory is listed once, here, and entries added before execute() runs are not
        // seen.
        ammap = FileTools.listDirectory(path_dbschema);
        // The loader gets a path ending in "/", so "iris_cfg/dbschema" becomes
        // "iris_cfg/dbschema/".
        mloader = new MessageLoader(path_dbschema.endsWith("/") ? path_dbschema : path_dbschema + "/", false);
    }
    /**
     * Executes the building of the schema.
     */
    public void execute() throws Exception {
        JDBCConnectionTable jdbc = new JDBCConnectionTable();
        XMLElement eDatabase = x_webconfig.getRootElement().getChild("Database");
        // With no Database element, or Enabled not true, execute() returns without connecting and
        // creates nothing.
        if (eDatabase != null) {
            boolean enabled = eDatabase.getAttributeBoolean("Enabled");
            if (enabled) {
                WebSQLConnectionObject wco = new WebSQLConnectionObject("sys_iris",
                    eDatabase.getChild("URL").getValue(),
                    eDatabase.getChild("Driver").getValue(),
                    eDatabase.getChild("JarFilePath").getValue(),
                    eDatabase.getChild("User").getValue(),
                    eDatabase.getChild("Password").getValue());
                Connection conn = null;
                try {
                    conn = jdbc.getConnection(wco);
                    // Auto-commit is off so every table is created in one transaction, committed
                    // only after the last definition has succeeded.
                    conn.setAutoCommit(false);
                    DatabaseMetaData meta = conn.getMetaData();
                    String dbproduct = meta.getDatabaseProductName();
                    // This is a case-sensitive substring match on the product name, and the flag
                    // is passed on to the connection table as well.
                    if (dbproduct.indexOf("DB2") >= 0) db2 = true;
                    jdbc.setDB2(db2);
                    for (File mmap : ammap) {
                        // Only entries ending in ".xml" are read; anything else in the directory
                        // is skipped.
                        if (mmap.getName().endsWith(".xml")) {
                            // Read the message definition of each file.
                            MessageDefinition md = mloader.getMessageDefinition(mmap.getName());
                            // The definition id becomes the table name and its fields become the
                            // columns.
                            createDB(conn, md.getId(), md.getFields());
                        }
                    }
                    conn.commit();
                } catch (Exception ex) {
                    // Any failure rolls back the batch and rethrows the original exception. Errors
                    // from close() are swallowed so they cannot replace it.
                    if (conn != null) {
                        conn.rollback();
                    }
                    throw ex;
                } finally {
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (Exception ex) { }
                    }
                    conn = null;
                }
            }
        }
    }
    /**
     * Creates the schema for the database in use.
     * @param conn database connection object
     * @param name name for the table to be created
     * @param afds array list of fields
     */
    private void createDB(Connection conn, String name, ArrayList<FieldDefinition> afds) throws Exception {
        String sql = null;
        if (db2) {
            sql = createAS400DB2(name, afds);
        } else {
            sql = createDBGeneric(name, afds);
        }
        // Create table
        createTable(conn, name, sql);
    }
    /**
     * Creates the syntax for creation of schema in DB2
     * @param name table name
     * @param afds arraylist on fields
     * @return string containing the sql
     */
    private String createAS400DB2(String name, ArrayList<FieldDefinition> afds) throws Exception {
        StringBuilder sb = new StringBuilder(65535); // large initial capacity
        // Each column is appended as "id type, ". Branch order matters: types 11 to 14 with a
        // positive length become decimal before the integer branch is tried, so with length 0 they
        // fall through to integer.
        sb.append("create table " + name + " (");
        for (FieldDefinition fd : afds) {
            sb.append(fd.getId() + " ");
            if (fd.getType() == 23) {
                sb.append("boolean, ");
            } else if (fd.getType() == 22) {
                // Lengths of 32767 and above switch to clob: 32766 gives varchar(32766), 40000
                // gives clob(40000).
                if (fd.getLength() >= 32767) {
                    sb.append("clob(" + fd.getLength() + "), ");
                } else {
                    sb.append("varchar(" + fd.getLength() + "), ");
                }
            } else if (fd.getType() == 21) {
                sb.append("char(" + fd.getLength() + "), ");
            } else if (fd.getType() >= 11 && fd.getType() <= 14 && fd.getLength() > 0) {
                sb.append("decimal(" + fd.getLength() + "," + fd.getDecimal() + "), ");
            } else if (fd.getType() >= 11 && fd.getType() < 21) {
                sb.append("integer, ");
            } else if (fd.getType() < 11) {
                sb.append("blob(" + fd.getLength() + "), ");
            }
        }
        String sql = sb.toString();
        // Replaces the final ", " with the closing parenthesis. "create table T (a integer, b
        // char(3), " becomes "create table T (a integer, b char(3))".
        sql = sql.substring(0, (sql.length() - 2)) + ")";
        return(sql);
    }
    /**
     * Creates a generic SQL create table command.
     * @param name name for table
     * @param afds array list of fields to be used in the table definition.
     * @return string containing the syntax for create table.
     */
    private String createDBGeneric(String name, ArrayList<FieldDefinition> afds) throws Exception {
        StringBuilder sb = new StringBuilder(65535); // large initial capacity
        sb.append("create table " + name + " (");
        for (FieldDefinition fd : afds) {
            sb.append(fd.getId() + " ");
            // Types below 11, including 0, map to varbinary here, whereas the DB2 builder maps
            // them to blob.
            if (fd.getType() == 0) {
                sb.append("varbinary(" + fd.getLength() + "), ");
            } else if (fd.getType() == 23) {
                sb.append("boolean, ");
            } else if (fd.getType() == 22) {
                sb.append("varchar(" + fd.getLength() + "), ");
            } else if (fd.getType() == 21) {
                 sb.append("char(" + fd.getLength() + "), ");
            } else if (fd.getType() >= 11 && fd.getType() <= 14 && fd.getLength() > 0) {
                sb.append("decimal(" + fd.getLength() + "," + fd.getDecimal() + "), ");
            } else if (fd.getType() >= 11 && fd.getType() < 21) {
                sb.append("integer, ");
            } else if (fd.getType() < 11) {
                sb.append("varbinary(" + fd.getLength() + "), ");
            }
        }
        String sql = sb.toString();
        sql = sql.substring(0, (sql.length() - 2)) + ")";
        return(sql);
    }
    /**
     * Execute the SQL so that the table can be created using the SQL string specified.
     * @param conn database connection object
     * @param name the table name to use.
     * @param sql the command to use in the prepared statement.
     * @throws Exception if there is a problem running the syntax
     */
    private final void createTable(Connection conn, String name, String sql) throws Exception {
        PreparedStatement ps = null;
        try {
            EventLogger.info(sql);
            ps = conn.prepareStatement(sql);
            ps.executeUpdate();
            EventLogger.info("Table " + name + " created.");
        } catch (Exception ex) {
            // An error whose message contains "already exists" is logged and treated as success,
            // so rerunning the tool against an existing schema does not fail. This depends on the
            // driver's message wording. Any other error is logged and rethrown, which makes
            // execute() roll back the whole batch.
            if (ex.getMessage().contains("already exists")) {
                EventLogger.info("Table " + name + " already exists.");
            } else {
                ErrorLogger.log("Error on " + name + ".", null, null);
                throw ex;
            }
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ex) { }
            }
            ps = null;                         
        }
    }
    /**
     * Main method to be used - to be responsible only for building the schema for iris
     * Note: you must have the following directory in place in the root
     * directory...
     * <br>iris_cfg - configuration files for iris
     * @param args String[] - optional base path, web configuration path and database schema directory.
     */
    public static void main(String[] args) {
        IrisService.printCopyright();
        try {
            String path_base = "";
            if (args.length >= 1 && args[0].length() > 0) {
                path_base = args[0];
            }
            // An empty base leaves every path relative to the working directory. A non-empty base
            // is trimmed and gets a trailing "/", so "/opt/iris" becomes "/opt/iris/".
            path_base = path_base.trim();
            if (path_base.length() > 0) path_base = path_base.endsWith("/") ? path_base : path_base + "/";
            String path_webconfig = "iris_cfg/webconfig.xml";
            if (args.length >= 2 && args[1].length() > 0) {
                path_webconfig = args[1];
            }
            // Both paths are always resolved under path_base, and a leading "/" is stripped rather
            // than treated as absolute. With base "/opt/iris/", "/conf/web.xml" becomes
            // "/opt/iris/conf/web.xml".
            path_webconfig = path_webconfig.startsWith("/") ? path_base + path_webconfig.substring(1) : path_base + path_webconfig;
            String path_dbschema = "iris_cfg/dbschema";
            if (args.length >= 3 && args[2].length() > 0) {
                path_dbschema = args[2];
            }
            path_dbschema = path_dbschema.startsWith("/") ? path_base + path_dbschema.substring(1) : path_base + path_dbschema;
            File f = null;
            f = new File(path_webconfig);
            // These checks only print a message. A missing file or directory still reaches the
            // constructor, which then fails.
            if (f.exists()) {
                System.out.println("Server configuration found in " + f.getAbsolutePath());
            } else {
                System.out.println("Server configuration not found.");
            }
            f = new File(path_dbschema);
            if (f.exists() && f.isDirectory()) {
                System.out.println("Database schema directory found " + f.getAbsolutePath());
            } else {
                System.out.println("Database schema directory not found.");
            }
            IrisCreateDBSchema dbschema = new IrisCreateDBSchema(path_base, path_webconfig, path_dbschema);
            dbschema.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure prints the stack trace and exits with status -1.
            System.exit(-1);
        }
    }
}
