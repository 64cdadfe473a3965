/*
 * Builds JDBC result sets in memory as CachedRowSets and feeds them through
 * SLSQLParser.getResponse into SQLHelper's REST and SOAP response builders, comparing the exact
 * XML or the compacted JSON. The first test writes a message map under a temporary root, so
 * aliases and the choice of columns come from the map. The second test has no map, so every column
 * of the result set is emitted. The third turns DatabaseMetaData-style column rows into
 * FieldDefinitions and uses them to fill the named variables of an SQL statement.
 */
package com.braledex.fenghuang.proprietary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.tables.WebSQLServiceObject;
import com.braledex.crossroads.phoenix.common.SQLString;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.fenghuang.core.SQLResultWrapper;

/**
 * SQLHelper with SLSQLParser: a query's rows to the SQL service's REST (XML, JSON) and SOAP responses; update counts and errors;
 * table columns to the fields of the statement variables.
 */
public class SLSQLParserTest {

	/** rows (ID, NAME, BALANCE, NOTE) of a customer table. */
	private static CachedRowSet customers(Object[]... rows) throws Exception {
		// Precisions 10, 30, 9 and 20 match the lengths in the message map. BALANCE, being
		// DECIMAL, gets scale 2 in rowSet.
		return rowSet(new String[] { "ID", "NAME", "BALANCE", "NOTE" }, new int[] { Types.INTEGER, Types.VARCHAR, Types.DECIMAL, Types.VARCHAR }, new int[] { 10, 30, 9, 20 },
				rows);
	}

	/**
	 * Each column's name and label are set to the same string, so the result is the same whichever
	 * of the two the parser reads.
	 */
	private static CachedRowSet rowSet(String[] names, int[] types, int[] precisions, Object[]... rows) throws Exception {
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(names.length);
		for (int i = 0; i < names.length; i++) {
			md.setColumnName(i + 1, names[i]);
			md.setColumnLabel(i + 1, names[i]);
			md.setColumnType(i + 1, types[i]);
			md.setPrecision(i + 1, precisions[i]);
			md.setScale(i + 1, types[i] == Types.DECIMAL ? 2 : 0);
		}
		CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
		crs.setMetaData(md);
		for (Object[] row : rows) {
			// Each row is inserted after moving to the last row, so rows keep the order in which
			// they are passed.
			crs.last();
			crs.moveToInsertRow();
			for (int i = 0; i < names.length; i++) {
				crs.updateObject(i + 1, row[i]);
			}
			crs.insertRow();
			crs.moveToCurrentRow();
		}
		// The cursor is put back before the first row, so a reader that loops on next() sees every
		// row.
		crs.beforeFirst();
		return crs;
	}

	/**
	 * Every argument not under test is null or 0. The last flag decides whether the failing
	 * statement is echoed in an error response, as the second test shows.
	 */
	private static String rest(SLSQLParser parser, SQLResultWrapper sql, String type, boolean showstacktrace) throws Exception {
		return StringTools.toString(SQLHelper.processRESTSQLResponse("SQL1", "REST", null, null, parser, sql, type, null, null, null, null, null, null, null, null, null, 0, 0,
				showstacktrace).getData());
	}

	@Test
	public void queryRowsToXMLJSONAndSOAP(@TempDir Path dir) throws Exception {
		Path mmap = dir.resolve("cfg_mmap/be/mmap_CUSTO.xml");
		Files.createDirectories(mmap.getParent());
		// The map has no NOTE field and gives NAME the alias customerName. So NOTE is absent from
		// every record, and the name appears as customerName.
		Files.writeString(mmap, "<MessageMap Id=\"CUSTO\"><Field Id=\"ID\" Type=\"16\" Length=\"10\" />"
				+ "<Field Id=\"NAME\" Alias=\"customerName\" Type=\"21\" Length=\"30\" /><Field Id=\"BALANCE\" Type=\"11\" Length=\"9\" Decimal=\"2\" /></MessageMap>");
		SLSQLParser parser = new SLSQLParser(dir.toString());

		// Row 1's "&" checks escaping: it becomes &amp; in XML but stays raw in JSON. Row 2 has a
		// null NOTE and a negative balance.
		SQLResultWrapper sql = parser.getResponse("Query", customers(new Object[] { 1, "Ann & Co", new BigDecimal("12.50"), "x" },
				new Object[] { 2, "Bob", new BigDecimal("-3.00"), null }), "CUST");
		assertTrue(sql.isContainRows());
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sql><type>Query</type><recordCount>2</recordCount>"
				+ "<record><ID>1</ID><customerName>Ann &amp; Co</customerName><BALANCE>12.50</BALANCE></record>"
				+ "<record><ID>2</ID><customerName>Bob</customerName><BALANCE>-3.00</BALANCE></record></sql>", rest(parser, sql, "XML", false));
		// Numbers stay unquoted and keep their scale (12.50, -3.00). For a query, "sql" holds an
		// array, while the update response below has a plain object.
		assertEquals("{\"sql\": [{\"type\": \"Query\",\"recordCount\": 2,\"record\": [{\"ID\": 1,\"customerName\": \"Ann & Co\",\"BALANCE\": 12.50},"
				+ "{\"ID\": 2,\"customerName\": \"Bob\",\"BALANCE\": -3.00}]}]}", compact(rest(parser, sql, "JSON", false)));

		WebSQLServiceObject wo = new WebSQLServiceObject(null, "CustService", "CUST", null, null, null, null);
		String soap = StringTools.toString(SQLHelper.processSOAPSQLResponse("SQL1", "SOAP", null, wo, parser, null, null, sql, null, null, null, null, null, null, null,
				null, null, 0, 0).getData());
		// Only fragments are matched, so the SOAP envelope around the body is not pinned down. The
		// full text is the failure message.
		assertTrue(soap.contains("<responseHeader><recordCount>2</recordCount></responseHeader><responseBody><responseSubBody><ID>1</ID>"), soap);
		assertTrue(soap.contains("<responseSubBody><ID>2</ID><customerName>Bob</customerName><BALANCE>-3.00</BALANCE></responseSubBody></responseBody>"), soap);
	}

	@Test
	public void updateCountsErrorsAndServicesWithoutMap(@TempDir Path dir) throws Exception {
		SLSQLParser parser = new SLSQLParser(dir.toString());
		// An update count of 3 yields a wrapper without rows, so the response carries only type
		// and recordCount.
		SQLResultWrapper upd = parser.getResponse("Update", 3, "CUST");
		assertFalse(upd.isContainRows());
		assertEquals("{\"sql\": {\"type\": \"Update\",\"recordCount\": 3}}", compact(rest(parser, upd, "JSON", false)));

		SQLResultWrapper err = new SQLResultWrapper("select * from NOPE", "Table NOPE not found");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sql><error>Table NOPE not found</error></sql>", rest(parser, err, "XML", false));
		// With the flag set to true, a statement element precedes the error.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sql><statement>select * from NOPE</statement><error>Table NOPE not found</error></sql>",
				rest(parser, err, "XML", true));

		// no message map CUSTO: the result set's columns
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sql><type>Query</type><recordCount>1</recordCount>"
				+ "<record><ID>7</ID><NAME>Cy</NAME><BALANCE>1.00</BALANCE><NOTE>n</NOTE></record></sql>",
				rest(parser, parser.getResponse("Query", customers(new Object[] { 7, "Cy", new BigDecimal("1.00"), "n" }), "CUST"), "XML", false));
	}

	@Test
	public void tableColumnsToStatementVariables(@TempDir Path dir) throws Exception {
		// DatabaseMetaData.getColumns of a table without message map
		CachedRowSet columns = rowSet(new String[] { "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE", "DECIMAL_DIGITS", "REMARKS" },
				new int[] { Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR }, new int[] { 30, 10, 10, 10, 30 },
				new Object[] { "ID", Types.INTEGER, 10, 0, "key" }, new Object[] { "NAME", Types.VARCHAR, 30, 0, null });
		// The INTEGER column of size 10 must come out as type 16, length 10, and the VARCHAR
		// column of size 30 as type 21, length 30.
		ArrayList<FieldDefinition> afds = new SLSQLParser(dir.toString()).loadMetadata("CUST", columns);
		assertEquals("16 10 21 30", afds.get(0).getType() + " " + afds.get(0).getLength() + " " + afds.get(1).getType() + " " + afds.get(1).getLength());
		HashMap<String, String> hmap = new HashMap<>();
		hmap.put("ID", "5");
		hmap.put("NAME", "Ann");
		// Substitution depends on field types: NAME (type 21) is quoted, giving 'Ann', while ID
		// (type 16) is left bare, giving 5.
		assertEquals("update CUST set NAME = 'Ann' where ID = 5", new SQLString("update CUST set NAME = :NAME where ID = :ID", -1).replaceVariables(afds, hmap));
	}

	/** JSON without its line breaks and indentation. */
	private static String compact(String json) {
		// Only each line break and the whitespace around it are removed. Spaces inside a line
		// remain, so expected strings keep "\"sql\": [".
		return json.replaceAll("\\s*\\n\\s*", "");
	}
}
