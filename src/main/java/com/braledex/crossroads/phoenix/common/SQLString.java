package com.braledex.crossroads.phoenix.common;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL statement, or plain text, with ":name" variables (see TemplateString)
 */
public class SQLString extends TemplateString {

    /**
     * Table name following FROM, INTO or UPDATE, with an optional schema qualifier and quotes
     */
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:FROM|INTO|UPDATE)\\s+(?:\"?[\\w$#@]+\"?[./])?\"?([\\w$#@]+)");

    /**
     * Input statement
     */
    private String txt;

    /**
     * Statement type: 1 Query, 2 Insert, -1 other SQL, 0 plain text (values not quoted)
     */
    private int type;

    /**
     * Constructor of objects of this class
     * @param txt Statement or text
     * @param type 1 Query, 2 Insert, -1 other SQL, 0 plain text
     */
    public SQLString(String txt, int type) throws Exception {
        super(txt);
        this.txt = txt;
        this.type = type;
    }

    /**
     * Retrieves the table name the statement reads or writes, without schema
     * @return table name, or null when none is found
     */
    public final String getPossibleTableName() {
        Matcher m = TABLE.matcher(txt);
        // Only the first match counts: "INSERT INTO a SELECT * FROM b" gives "a". "FROM
        // \"s\".\"T1\"" gives "T1".
        return m.find() ? m.group(1) : null;
    }

    /**
     * Replaces the variables with values; in SQL, values of non-numeric fields are quoted
     * @param afds Array of FieldDefinition objects
     * @param hmap HashMap containing fields and their values
     * @return statement with variables replaced
     */
    public final String replaceVariables(ArrayList<FieldDefinition> afds, HashMap<String, String> hmap) throws Exception {
        // Only plain text (type 0) leaves values unquoted; -1 quotes like queries and inserts.
        return replaceVariables(afds, hmap, type != 0);
    }
}
