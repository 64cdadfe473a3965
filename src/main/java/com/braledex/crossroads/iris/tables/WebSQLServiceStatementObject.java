/*
 * Holds one SQL statement with its type and two raw action strings, one for success and one for
 * reject, and turns either action string into a flat list on request. getActionSuccess and
 * getActionReject work alike: each passes its text to StringTools.tokenize with a comma separator
 * and square-bracket markers, then copies every string of every returned array, in order, into one
 * list.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.phoenix.common.StringTools;

import java.util.ArrayList;

/**
 * WebSQLServiceStatementObject holds a SQL statement with its success and reject actions.
 */
public class WebSQLServiceStatementObject {
    private String type = null;
    /**
     * Kept as raw text; it is tokenized again on each getActionSuccess call rather than parsed
     * once here.
     */
    private String success = null;
    private String reject = null;
    private String stmt = null;

    /**
     * Constructor
     * 
     * @param type  The statement type.
     * @param success  The actions on success.
     * @param reject  The actions on reject.
     * @param stmt  The SQL statement.
     */
    public WebSQLServiceStatementObject(String type, String success, String reject, String stmt) {
        this.type = type;
        this.success = success;
        this.reject = reject;
        this.stmt = stmt;
    }

    public final String getType() { return type; }
    public final String getSuccess() { return success; }
    public final ArrayList<String> getActionSuccess() {
        ArrayList<String> actions = new ArrayList<String>();
        ArrayList<String[]> actions_;
        // Null, empty or whitespace-only text skips tokenizing, so callers get an empty list
        // rather than null.
        if (success != null && success.trim().length() > 0) {
            actions_ = StringTools.tokenize(success, ",", "[", "]");
            for (String[] astr : actions_) {
                for (String str : astr) {
                    actions.add(str);
                }
            }
        } else {
            return actions;
        }
        return actions;
    }
    public final String getReject() { return reject; }
    public final ArrayList<String> getActionReject() {
        ArrayList<String> actions = new ArrayList<String>();
        ArrayList<String[]> actions_;
        // Same rule as for success: blank or null reject text yields an empty list.
        if (reject != null && reject.trim().length() > 0) {
            actions_ = StringTools.tokenize(reject, ",", "[", "]");
            for (String[] astr : actions_) {
                for (String str : astr) {
                    actions.add(str);
                }
            }
        } else {
            return actions;
        }
        return actions;
    }
    public final String getStatement() { return stmt; }
}
