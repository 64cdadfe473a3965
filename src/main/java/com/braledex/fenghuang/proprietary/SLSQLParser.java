package com.braledex.fenghuang.proprietary;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import com.braledex.crossroads.phoenix.builder.BuilderInterface;
import com.braledex.crossroads.phoenix.common.BuilderTools;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.SQLResultWrapper;

/**
 * SQL web services: JDBC result sets and update counts to the values of the service's message maps, and those values to the response document.
 * <p>
 * The response document is <code>sql</code> with the statement type and the record (or update) count, then one <code>sql/record</code> per row;
 * values are keyed by path, rows with the occurrence suffix: <code>sql/type</code>, <code>sql/count</code>, <code>sql/record/FIELD_@n</code>.
 * The row fields are those of the message map <code>&lt;name&gt;O</code> (cfg_mmap/be/mmap_&lt;name&gt;O.xml), matched to the columns by name,
 * or the result set's own columns when there is no such map.
 * </p>
 */
public class SLSQLParser {

	private static final String ROOT = "sql";
	private static final String RECORD = "sql/record";

	private String basepath;
	private MessageLoader mloader;

	/**
	 * @param phoenixpath phoenix configuration path of the service
	 */
	public SLSQLParser(String phoenixpath) {
		// Normalised to end in a slash so that basepath + getPath(...) has exactly one separator.
		// For example, "conf" and "conf/" both give "conf/cfg_mmap/be/mmap_XO.xml".
		this.basepath = phoenixpath.endsWith("/") ? phoenixpath : phoenixpath + "/";
		this.mloader = new MessageLoader(basepath, false);
	}

	/**
	 * Loads a back-end message map, cfg_mmap/be/[prefix/]mmap_&lt;name&gt;.xml
	 * @param name message map name (service map name and suffix I or O)
	 * @param prefix sub-directory, null for none
	 * @param occurs occurrence of the message
	 * @return the message definition
	 */
	public final DefinitionWrapper loadBackMessageDefinition(String name, String prefix, int occurs) throws Exception {
		// The loader receives the map's relative path, built the same way as the existence check
		// in getResponse.
		return new DefinitionWrapper(new MessageDefinition[] { mloader.getMessageDefinition(name, null, occurs, null, getPath(name, prefix)) });
	}

	/**
	 * Field definitions of a table, for a service without message map
	 * @param name message map name, the fields' namespace
	 * @param columns columns of the table (DatabaseMetaData.getColumns)
	 * @return field definitions, one a column
	 */
	public final ArrayList<FieldDefinition> loadMetadata(String name, ResultSet columns) throws Exception {
		ArrayList<FieldDefinition> afds = new ArrayList<>();
		// Fields follow the order of the column rows. An empty result set gives an empty list.
		while (columns.next()) {
			afds.add(getFieldDefinition(name, columns.getString("COLUMN_NAME"), columns.getInt("DATA_TYPE"), columns.getInt("COLUMN_SIZE"), columns.getInt("DECIMAL_DIGITS"),
					columns.getString("REMARKS")));
		}
		return afds;
	}

	/**
	 * Values of the rows of a query
	 * @param type statement type
	 * @param rs result set of the query
	 * @param name service message map name
	 * @return the rows; occurs is the last row's index
	 */
	public final SQLResultWrapper getResponse(String type, ResultSet rs, String name) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		HashMap<String, Integer> hcolumns = new HashMap<>();
		ArrayList<FieldDefinition> acolumns = new ArrayList<>();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			// Labels are upper-cased so that map field ids match columns whatever their case. Of
			// two columns with the same label, the later index is kept.
			hcolumns.put(rsmd.getColumnLabel(i).toUpperCase(), i);
			acolumns.add(getFieldDefinition(name, rsmd.getColumnLabel(i), rsmd.getColumnType(i), rsmd.getPrecision(i), rsmd.getScale(i), null));
		}
		ArrayList<FieldDefinition> afds = acolumns;
		// When mmap_<name>O.xml exists, its fields replace the column list. A map field with no
		// matching column is still added to every row but gets no value.
		if (FileTools.isFileExists(basepath + getPath(name + "O", null))) {
			afds = loadBackMessageDefinition(name + "O", null, 0).getMessageDefinitions()[0].getFields();
		}

		HashMap<String, MappedDefinition> hmap = new HashMap<>();
		ArrayList<MessageDefinition> amds = new ArrayList<>();
		int rows = 0;
		// After the loop, rows holds the number of rows read, so occurs (rows - 1) is -1 for an
		// empty result.
		for (; rs.next(); rows++) {
			ArrayList<FieldDefinition> afds_ = new ArrayList<>(afds.size());
			for (FieldDefinition fd : afds) {
				// Each row gets its own copies, with the row index as suffix. Field AMOUNT in the
				// third row becomes AMOUNT_@2, keyed sql/record/AMOUNT_@2.
				FieldDefinition fd_ = fd.clone(fd.getId() + "_@" + rows);
				afds_.add(fd_);
				Integer column = hcolumns.get(fd.getId().toUpperCase());
				if (column != null) {
					String val = null;
					// Binary fields (type 0) are read as bytes and passed through
					// StringTools.unpackHex. SQL NULL stays null.
					if (fd.getType() == 0) {
						byte[] b = rs.getBytes(column);
						val = b == null ? null : StringTools.unpackHex(b);
					} else {
						val = rs.getString(column);
					}
					// A null value is not stored, so a NULL column leaves no entry under its key.
					put(hmap, RECORD + "/" + fd_.getId(), val);
				}
			}
			amds.add(new MessageDefinition(RECORD, null, afds_, null));
		}
		return getResponse(name, type, rows, hmap, amds, rows - 1);
	}

	/**
	 * Values of an update count
	 * @param type statement type
	 * @param rc update count of the statement
	 * @param name service message map name
	 * @return the count, without rows
	 */
	public final SQLResultWrapper getResponse(String type, int rc, String name) throws Exception {
		// An update has no record occurrences, hence -1. The update count is reported as
		// sql/count.
		return getResponse(name, type, rc, new HashMap<String, MappedDefinition>(), new ArrayList<MessageDefinition>(), -1);
	}

	/**
	 * Renders the result of a statement
	 * @param sql result of the statement
	 * @param type document type: XML, JSON, TXT, RecordSet, DataSet or HashMap
	 * @param alias name the elements by the fields' aliases
	 * @param showstacktrace show the failed statement with the error
	 * @return the document
	 */
	public final byte[] getResponse(SQLResultWrapper sql, String type, boolean alias, boolean showstacktrace) throws Exception {
		FormatDefinition fmtdef = sql.getFormatDefinition();
		HashMap<String, MappedDefinition> hmap = sql.getMappedDefinition();
		// On error the values and the format are replaced by an error-only document. It holds
		// sql/error, preceded by sql/statement only when showstacktrace is set.
		if (sql.getError() != null) {
			hmap = new HashMap<>();
			ArrayList<FieldDefinition> afds = new ArrayList<>();
			if (showstacktrace && sql.getStatement() != null) {
				afds.add(getField("statement", 21, sql.getStatement().length(), null));
				put(hmap, ROOT + "/statement", sql.getStatement());
			}
			afds.add(getField("error", 21, sql.getError().length(), null));
			put(hmap, ROOT + "/error", sql.getError());
			fmtdef = new FormatDefinition(ROOT, null, new MessageDefinition(ROOT, null, afds, null), null, null, null, null);
		}
		// A null builder means the document type is not one the builders know.
		BuilderInterface bdi = BuilderTools.getBuilder(type, fmtdef, hmap, false, alias);
		if (bdi == null) {
			throw new Exception("Response type not supported: " + type);
		}
		return bdi.getBytes();
	}

	private final SQLResultWrapper getResponse(String name, String type, int count, HashMap<String, MappedDefinition> hmap, ArrayList<MessageDefinition> arecords,
			int occurs) {
		ArrayList<FieldDefinition> afds = new ArrayList<>();
		// The header comes first and the records after it. The type field is sized to the type
		// string, and count is aliased recordCount.
		afds.add(getField("type", 21, type.length(), null));
		afds.add(getField("count", 11, 9, "recordCount"));
		// These go into the caller's map, so the record values and the header share one map.
		put(hmap, ROOT + "/type", type);
		put(hmap, ROOT + "/count", Integer.toString(count));
		ArrayList<MessageDefinition> amds = new ArrayList<>();
		amds.add(new MessageDefinition(ROOT, null, afds, null));
		amds.addAll(arecords);
		return new SQLResultWrapper(new FormatDefinition(name, null, amds, null, null, null, null), hmap, occurs);
	}

	private static final String getPath(String name, String prefix) {
		// For example, ("ordersO", null) gives "cfg_mmap/be/mmap_ordersO.xml" and ("ordersO", "x")
		// gives "cfg_mmap/be/x/mmap_ordersO.xml".
		return "cfg_mmap/be/" + (prefix == null ? "" : prefix + "/") + "mmap_" + name + ".xml";
	}

	private static final void put(HashMap<String, MappedDefinition> hmap, String key, String val) {
		if (val != null) {
			// Null values are left out, so a missing key stands for a null value rather than an
			// empty string.
			hmap.put(key, new MappedDefinition(key, new TargetDefinition(key, null, 0, null, null, null, false, false), val, null));
		}
	}

	private static final FieldDefinition getField(String id, int type, int length, String alias) {
		ArrayList<String> aalias = null;
		if (alias != null) {
			aalias = new ArrayList<>();
			aalias.add(alias);
		}
		// Header fields live in the ROOT namespace, while row fields use the service map name.
		return new FieldDefinition(ROOT, id, aalias, null, null, type, length, 0, null, null, 0, null, (byte) 0, null, null, null, null, false, null);
	}

	/*
	 * phoenix field of a JDBC column: binary 0, decimal 11, small/int/big integer 15/16/17, boolean 23, anything else character 21
	 */
	private static final FieldDefinition getFieldDefinition(String name, String column, int sqltype, int size, int decimals, String remarks) {
		// Any JDBC type not listed below, including character and date types, stays character
		// (21).
		int type = 21;
		switch (sqltype) {
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			type = 0;
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			type = 11;
			break;
		case Types.TINYINT:
		case Types.SMALLINT:
			type = 15;
			break;
		case Types.INTEGER:
			type = 16;
			break;
		case Types.BIGINT:
			type = 17;
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			type = 23;
			break;
		}
		// Decimal digits are kept only for type 11. Every other type gets scale 0.
		return new FieldDefinition(name, column, null, null, null, type, size, type == 11 ? decimals : 0, null, null, 0, null, (byte) 0, null, null, null, remarks, false,
				null);
	}
}
