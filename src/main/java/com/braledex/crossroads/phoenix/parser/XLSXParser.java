/*
 * Reads an .xlsx workbook, from bytes or from a file path, and stores each cell value in the
 * parser's key/value store under keys shaped like sheet1/C_@4 (sheet, column letters, zero-based
 * row). parseElement makes two passes over the zip: the first loads xl/sharedStrings.xml into
 * avalues, and the second feeds each worksheet to parseRowsAndColumns. That method resolves
 * shared-string cells against avalues and collects cells into hvalues while tracking max_rows and
 * max_columns. The collected keys are then sorted by sheet, row and column, handed to set, and
 * both scratch collections are dropped. getCSV and getCSVWithSheet later rebuild comma-separated
 * lines from the stored values, using max_columns as the line width and getArrayBucket to place
 * each cell.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class XLSXParser extends ParserAbstract {

	/**
	 * Shared-string table in file order; a cell with t="s" stores an index into it. It is cleared
	 * and nulled once parsing ends.
	 */
	private ArrayList<String> avalues = new ArrayList<String>();
	/**
	 * Cell values keyed by sheet/columns_@zero-based-row; filled sheet by sheet and emptied into
	 * the store after sorting.
	 */
	private HashMap<String,String> hvalues = new HashMap<String,String>();
	/**
	 * Highest one-based row number seen in any sheet.
	 */
	private int max_rows;
	/**
	 * While parsing, this holds the highest zero-based column index; it is incremented once at the
	 * end so it becomes the column count used as the CSV line width.
	 */
	private int max_columns;
	
	public XLSXParser(String path) throws Exception {
		this(StringTools.toByteArray("file://" + path), null);
	}
	
	public XLSXParser(byte[] bdata) throws Exception {
		this(bdata, null);
	}
	
	public XLSXParser(byte[] bdata, FormatDefinition fmt_def) throws Exception {
		super("XLSX", null, null, new LinkedHashMap<String,String>(), null, null, false);
		parseElement(bdata, fmt_def);
	}

	private final void parseElement(byte[] bdata, FormatDefinition fmt_def) throws Exception {
		ByteArrayInputStream bis = null;
		FileInputStream fis = null;
		ZipInputStream zis = null;
		boolean isFilePath = false;
		String filePath = null;
		int readCount = 0;
		String name = null;
		
		// Data starting with "file://" carries a file path instead of the workbook content
		String stemp = StringTools.toString(Arrays.copyOfRange(bdata, 0, 7));
		// copyOfRange pads with zero bytes when the data is shorter than seven bytes, so short
		// input fails this comparison and is treated as workbook content.
		if (stemp.equalsIgnoreCase("file://")) {
			isFilePath = true;
			filePath = StringTools.toString(bdata);
			filePath = filePath.substring(7);
		}
		
		try {
			if (isFilePath) {
				fis = new FileInputStream(new File(filePath));
				zis = new ZipInputStream(fis);
			} else {
				bis = new ByteArrayInputStream(bdata);
				zis = new ZipInputStream(bis);
			}
			ZipEntry entry = null;
			// The first pass only looks for sharedStrings.xml and stops once it is read, because
			// cells of type s cannot be resolved until avalues is filled.
			while (true) {
				entry = zis.getNextEntry();
				if (entry == null) break;
				name = entry.getName();
				if (name.equalsIgnoreCase(SHARED_STRINGS)) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// read returns -1 at the end of the current entry, so this loop copies exactly
					// one entry's bytes.
					while((readCount = zis.read(buffer, 0, buffer.length)) > 0) {
						baos.write(buffer, 0, readCount);
					}
					parseSharedStrings(baos.toByteArray());
					zis.closeEntry();
					baos = null;
					break;
				} else {
					zis.closeEntry();
				}
			}
			// Retrieve rows and columns
			if (isFilePath) {
				// ZipInputStream only moves forward, so the archive is reopened from the start for
				// the worksheet pass; this lets worksheets stored before sharedStrings.xml still
				// be read after the strings are loaded.
				fis.close(); fis = null;
				zis.close(); zis = null;
				fis = new FileInputStream(new File(filePath));
				zis = new ZipInputStream(fis);
			} else {
				bis.close(); bis = null;
				zis.close(); zis = null;
				bis = new ByteArrayInputStream(bdata);
				zis = new ZipInputStream(bis);
			}
			while (true) {
				entry = zis.getNextEntry();
				if (entry == null) break;
				name = entry.getName();
				// Only entries directly under xl/worksheets/ with a name of word characters and an
				// xml extension are parsed, e.g. xl/worksheets/sheet1.xml; entries in subfolders
				// such as _rels fail the pattern and are skipped.
				if (name.startsWith(WORK_SHEETS)) {
					// Skip Macros and Excel XML files to retrieve its real XML files only
					if (!name.matches("^(xl/worksheets/)[\\w]{1,}\\.(xml|XML)$")) {
						zis.closeEntry();
						continue;
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					while((readCount = zis.read(buffer, 0, buffer.length)) > 0) {
						baos.write(buffer, 0, readCount);
					}
					// Each sheet adds to hvalues and to max_rows and max_columns, which are shared
					// across all sheets.
					parseRowsAndColumns(name, baos.toByteArray());
					zis.closeEntry();
					baos = null;
				} else {
					zis.closeEntry();
				}
			}
			
			// Close streams
			if (fis != null) { fis.close(); fis = null; } else
			if (bis != null) { bis.close(); bis = null; }
			zis.close(); zis = null;
			// Put the data into the local repository
			List<String> lkeys = new LinkedList<String>(hvalues.keySet());
			// Orders keys by sheet name, then numeric row, then column letters compared as
			// strings, so the cells of one row sit together; e.g. sheet1/B_@0 comes before
			// sheet1/A_@1 because row 0 precedes row 1.
			Collections.sort(lkeys, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					int comp = 0;
					String[] v1 = tokenizeKey(o1);
					String sheet1 = v1[0];
					String col1   = v1[1];
					String row1   = v1[2];
					int row1Num   = Integer.parseInt(row1);
					String[] v2 = tokenizeKey(o2);
					String sheet2 = v2[0];
					String col2   = v2[1];
					String row2   = v2[2];
					int row2Num   = Integer.parseInt(row2);
					
					comp = sheet1.compareTo(sheet2);
					if (comp == 0) {
						if (row1Num < row2Num) {
							comp = -1;
						} else
						if (row1Num > row2Num) {
							comp = 1;
						} else {
							comp = col1.compareTo(col2);
						}
					}
					return comp;
				}
			});
			for (String key: lkeys) {
				// remove both fetches the value and empties hvalues while the keys are stored in
				// sorted order.
				this.set(key, hvalues.remove(key), null);
			}
			// Turns the highest zero-based index into a count: a last column C (index 2) gives 3.
			max_columns += 1;
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Runs on success and failure alike, so the scratch collections are released and any
			// stream left open is closed, with close errors ignored.
			avalues.clear();
			avalues = null;
			hvalues.clear();
			hvalues = null;
			if (fis != null) { try { fis.close(); fis = null; } catch (Exception ex) {} }
			if (bis != null) { try { bis.close(); bis = null; } catch (Exception ex) {} }
			try { zis.close(); zis = null; } catch (Exception ex) {}
		}
	}

	private final void parseSharedStrings(byte[] data) throws Exception {
		XMLParser parser = new XMLParser(data);
		XMLElement eroot = parser.getRootElement();
		// Each si entry adds exactly one string, so list positions match the indexes that cells
		// refer to; an entry with neither t nor r runs adds an empty string.
		ArrayList<XMLElement> esis = eroot.getChildren("si");
		for (XMLElement esi: esis) {
			XMLElement et = esi.getChild("t");
			if (et != null) {
				avalues.add(et.getValue());
			} else {
				// Rich-text entries keep their text in runs
				StringBuilder sb = new StringBuilder();
				for (XMLElement er: esi.getChildren("r")) {
					XMLElement ert = er.getChild("t");
					if (ert != null) sb.append(ert.getValue());
				}
				avalues.add(sb.toString());
			}
		}
	}

	private final void parseRowsAndColumns(String name, byte[] data) throws Exception {
		// Sheet name (to include worksheet name into keys)
		final int dotIndex = name.lastIndexOf(".");		// End index for 'sheetName'
		final int slashIndex = name.lastIndexOf("/");	// Start index for 'sheetName'
		// For xl/worksheets/sheet1.xml, the text between the last slash and the last dot gives
		// sheet1.
		String sheetName = name.substring(slashIndex+1, dotIndex);
		
		XMLParser parser = new XMLParser(data);
		XMLElement eroot = parser.getRootElement();
		XMLElement esheet = eroot.getChild("sheetData");
		ArrayList<XMLElement> erows = esheet.getChildren("row");
		int rowNum;		// Used to track the max. row number
		for (XMLElement erow: erows) {
			String row = erow.getAttribute("r");
			// The row's r attribute is its one-based row number.
			rowNum = Integer.parseInt(row);
			if (rowNum > this.max_rows) this.max_rows = rowNum;
			ArrayList<XMLElement> ecols = erow.getChildren("c");
			for (XMLElement ecol: ecols) {
				String col = ecol.getAttribute("r");
				XMLElement vElement = ecol.getChild("v");
				String val = "";
				if (vElement != null) {
					String rawValue = ecol.getChild("v").getValue();
					String cellType = ecol.getAttribute("t");
					// Type s means the value is an index into avalues; other cells keep the raw
					// text of v, and cells without v store an empty string.
					val = (cellType != null && cellType.equalsIgnoreCase("s")) ? avalues.get(Integer.parseInt(rawValue)) : rawValue;
				}
				// Removing the row number from the cell reference leaves the column letters: for
				// C5 in row 5, the row text starts at index 1, giving C, and the key becomes
				// sheet1/C_@4.
				int rowIndex = col.lastIndexOf(row);
				int colIndex = getArrayBucket(col.substring(0, rowIndex));
				if (colIndex > max_columns) {
					max_columns = colIndex;
				}
				String key = sheetName + "/" + col.substring(0, rowIndex) + "_@" + (rowNum-1);
				hvalues.put(key, val);
			}
		}
	}

	public final static String SHARED_STRINGS = "xl/sharedStrings.xml";
	public final static String WORK_SHEETS    = "xl/worksheets/";
	/**
	 * Indexed by character code; unset entries, including A, stay 0, so each letter maps to its
	 * offset from A.
	 */
	public final static int BUCKET[];
	static {
		BUCKET = new int[100];
		BUCKET['B'] = 1;
		BUCKET['C'] = 2;
		BUCKET['D'] = 3;
		BUCKET['E'] = 4;
		BUCKET['F'] = 5;
		BUCKET['G'] = 6;
		BUCKET['H'] = 7;
		BUCKET['I'] = 8;
		BUCKET['J'] = 9;
		BUCKET['K'] = 10;
		BUCKET['L'] = 11;
		BUCKET['M'] = 12;
		BUCKET['N'] = 13;
		BUCKET['O'] = 14;
		BUCKET['P'] = 15;
		BUCKET['Q'] = 16;
		BUCKET['R'] = 17;
		BUCKET['S'] = 18;
		BUCKET['T'] = 19;
		BUCKET['U'] = 20;
		BUCKET['V'] = 21;
		BUCKET['W'] = 22;
		BUCKET['X'] = 23;
		BUCKET['Y'] = 24;
		BUCKET['Z'] = 25;
		BUCKET['['] = 26;
		BUCKET['\\']= 25;
		BUCKET[']'] = 26;
	}
	/**
	 * Reads the letters as a bijective base-26 number and returns a zero-based index: A gives 0, Z
	 * gives 25, and AB steps 0*26+0+1=1, then 1*26+1+1=28, returning 27. An empty string returns
	 * -1.
	 */
	private final int getArrayBucket(String column) {
		int bucket      = -1;
		char[] chars    = column.toCharArray();
		if (chars.length == 0) return bucket;
		bucket          = 0;
		for (int i=0; i<chars.length; i++) {
			bucket      = bucket * 26 + BUCKET[chars[i]] + 1;
		}
		return bucket - 1;
	}
	
    /**
     * Splits sheet1/C_@4 into sheet1, C and 4, using the first slash and the last _@ marker.
     */
    private final String[] tokenizeKey(String key) {
		String[] values = new String[3];
		int slashIndex  = key.indexOf("/");		// Index for sheet name
		int markIndex   = key.lastIndexOf("_@");	// Index for column name
		values[0]		= key.substring(0, slashIndex);
		values[1]		= key.substring(slashIndex+1, markIndex);
		values[2]		= key.substring(markIndex+2);
		return values;
	}
	
	/**
	 * CSV quoting doubles embedded quotes and wraps the value in quotes when it holds a comma,
	 * quote, CR or LF, so a"b becomes "a""b"; null becomes an empty field.
	 */
	private final String sanitizeValue(String val) {
		if (val == null) val = "";
		else {
			if (val.indexOf("\"") >= 0) {
				val = val.replaceAll("\"", "\"\"");
			}
			if (val.indexOf(",") >= 0 || val.indexOf("\"") >= 0 || val.indexOf("\n") >= 0 || val.indexOf("\r") >= 0) {
				val = "\"" + val + "\"";
			}
		}
		return val;
	}

	public final int getMaxRows() { 
		return max_rows; 
	}

	public final int getMaxCols() { 
		return max_columns; 
	}

    public final byte[] getCSVAsByteArray() throws Exception {
    	return getCSVAsByteArray(null);
    }
    
    /**
     * Each line is followed by CRLF, including the last one.
     */
    public final byte[] getCSVAsByteArray(String sheet) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ArrayList<String> acsvs = getCSV(sheet);
    	for (String csv: acsvs) {
    		baos.write(StringTools.toByteArray(csv));
    		baos.write(StringTools.toByteArray("\r\n"));
    	}
    	return baos.toByteArray();
    }
    
    public final ArrayList<String> getCSV() {
    	return getCSV(null);
    }
    
    /**
     * Walks the stored keys in the store's iteration order and emits a line each time the sheet or
     * row changes, so it relies on keys being grouped by sheet and row as the sort in parseElement
     * arranges them; sheet is matched case-insensitively, and null takes every sheet.
     */
    public final ArrayList<String> getCSV(String sheet) {
    	ArrayList<String> alist = new ArrayList<String>();
    	String[] akey = null;
    	// One slot per column index; a column with no cell in a row stays null and prints as an
    	// empty field.
    	String[] avals = new String[max_columns];
    	HashMap<String,String> hvalues = getValues();
    	Iterator<String> ikeys = hvalues.keySet().iterator();
    	StringBuilder sb = new StringBuilder(max_columns * 50);
    	
    	String key = null;
    	String val = null;
    	String lastSheet = "";
    	String lastRow = "";
    	while(ikeys.hasNext()) {
    		key  = ikeys.next();
    		akey = tokenizeKey(key);
    		val  = getValue(key);
    		if (sheet == null || sheet.equalsIgnoreCase(akey[0])) {
	    		// The empty initial lastSheet and lastRow keep the first matching key from
	    		// flushing an empty line.
	    		if ((lastSheet.length() > 0 && !lastSheet.equalsIgnoreCase(akey[0])) ||
	    		    (lastRow.length() > 0   && !lastRow.equalsIgnoreCase(akey[2])) ) {
	    			// Flush CSV line into array list
	    			for (int i=0; i<avals.length; i++) {
	    				String sanitized = sanitizeValue(avals[i]);
	    				sb.append(sanitized);
	    				if (i < (max_columns-1)) sb.append(",");
	    			}
	    			alist.add(sb.toString());
	    			avals = new String[max_columns];
	    	    	sb = new StringBuilder(max_columns * 50);
	    		}
	    		// Assign cell value into anonymous array
	    		avals[getArrayBucket(akey[1])] = val;
	    		lastSheet = akey[0];
	    		lastRow   = akey[2];
    		} else {
    			// Once at least one line has been emitted for the requested sheet, a key from
    			// another sheet ends the scan; the pending row is written by the final flush
    			// below.
    			if (alist.size() != 0) break;
    		}
    	}
		// Flush CSV line into array list
		for (int i=0; i<avals.length; i++) {
			// The final flush always adds a line, so when no cells match the result is one line of
			// max_columns empty fields.
			String sanitized = sanitizeValue(avals[i]);
			sb.append(sanitized);
			if (i < (max_columns-1)) sb.append(",");
		}
    	alist.add(sb.toString());
    	sb = null;
    	return alist;
    }
    
    public final byte[] getCSVWithSheetAsByteArray() throws Exception {
    	return getCSVWithSheetAsByteArray(null);
    }
    
    public final byte[] getCSVWithSheetAsByteArray(String sheet) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ArrayList<String> acsvs = getCSVWithSheet(sheet);
    	for (String csv: acsvs) {
    		baos.write(StringTools.toByteArray(csv));
    		baos.write(StringTools.toByteArray("\r\n"));
    	}
    	return baos.toByteArray();
    }
    
    public final ArrayList<String> getCSVWithSheet() {
    	return getCSVWithSheet(null);
    }
    
    /**
     * Same walk as getCSV, but each line is one field wider: slot 0 holds the sheet name, and a
     * cell at column index i lands in slot i+1.
     */
    public final ArrayList<String> getCSVWithSheet(String sheet) {
    	ArrayList<String> alist = new ArrayList<String>();
    	String[] akey = null;
    	String[] avals = new String[max_columns+1];
    	HashMap<String,String> hvalues = getValues();
    	Iterator<String> ikeys = hvalues.keySet().iterator();
    	StringBuilder sb = new StringBuilder((max_columns+1) * 50);
    	
    	String key = null;
    	String val = null;
    	String lastSheet = "";
    	String lastRow = "";
    	while(ikeys.hasNext()) {
    		key  = ikeys.next();
    		akey = tokenizeKey(key);
    		val  = getValue(key);
    		if (sheet == null || sheet.equalsIgnoreCase(akey[0])) {
    			if ((lastSheet.length() > 0 && !lastSheet.equalsIgnoreCase(akey[0])) ||
    				(lastRow.length() > 0   && !lastRow.equalsIgnoreCase(akey[2])) ) {
    				// Flush CSV line into array list
    				avals[0] = lastSheet;
    				for (int i=0; i<avals.length; i++) {
	    				String sanitized = sanitizeValue(avals[i]);
	    				sb.append(sanitized);
	    				// Commas follow slots 0 to max_columns-1, so each line has max_columns+1
	    				// fields.
	    				if (i < max_columns) sb.append(",");
    				}
    				alist.add(sb.toString());
    				avals = new String[max_columns+1];
    				sb = new StringBuilder((max_columns+1) * 50);
    			}
    			// Assign cell value into anonymous array
    			avals[getArrayBucket(akey[1])+1] = val;
    			lastSheet = akey[0];
    			lastRow   = akey[2];
    		} else {
    			if (alist.size() != 0) break;
    		}
    	}
    	// Flush CSV line into array list
    	avals[0] = lastSheet;
		for (int i=0; i<avals.length; i++) {
			String sanitized = sanitizeValue(avals[i]);
			sb.append(sanitized);
			if (i < max_columns) sb.append(",");
		}
    	alist.add(sb.toString());
    	sb = null;
    	return alist;
    }
    
}
