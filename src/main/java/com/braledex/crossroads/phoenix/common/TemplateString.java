package com.braledex.crossroads.phoenix.common;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds ":name" variables outside single and double quotes; a name consists of letters, digits,
 * '_', '/', '.' and '@'. Variable positions index into ctxt and are kept in step with it whenever
 * replaceVariable rewrites the text.
 */
public class TemplateString {

    //////////////////////////////////////////////
    // CONSTRUCTION
    //////////////////////////////////////////////

    /**
     * Input character sequence
     */
    private char[] ctxt;

    /**
     * Names of variables found in input character sequence
     */
    private ArrayList<String> anam = new ArrayList<String>();

    /**
     * Starting position of variables found in input character sequence
     */
    private ArrayList<Integer> abeg = new ArrayList<Integer>();

    /**
     * Ending position of variables found in input character sequence
     */
    private ArrayList<Integer> aend = new ArrayList<Integer>();

    /**
     * Constructor of objects of this class
     * @param txt Input character sequence
     */
    public TemplateString(String txt) throws Exception {
        boolean singlequote = false, doublequote = false, isVariable = false;
        int pos = -1;

        // Whitespace is collapsed before any position is recorded, so positions refer to the
        // normalized text, quoted literals included.
        txt = txt.replaceAll("\\s+"," ").trim();
        ctxt = txt.toCharArray();

        for (int i = 0; i < ctxt.length; i ++) {
            // Single and double quotes are tracked separately, and the quote tests come first, so
            // a quote character never ends a variable.
            if (!singlequote && ctxt[i] == '\'') {
                singlequote = true;
            } else if (ctxt[i] == '\'') {
                singlequote = false;
            } else if (!doublequote && ctxt[i] == '"') {
                doublequote = true;
            } else if (ctxt[i] == '"') {
                doublequote = false;
            } else if (!singlequote && !doublequote && !isVariable && ctxt[i] == ':') {
                isVariable = true;
                pos = i;
            } else if (isVariable && (ctxt[i] < '0' || ctxt[i] > '9') &&
                                     (ctxt[i] < 'A' || ctxt[i] > 'Z') &&
                                     (ctxt[i] < 'a' || ctxt[i] > 'z') &&
                                     ctxt[i] != '_' && ctxt[i] != '/' && ctxt[i] != '.' && ctxt[i] != '@') {
                isVariable = false;

                anam.add(txt.substring(pos + 1, i));
                abeg.add(pos);
                // The end is exclusive: the character that ended the name stays in the text.
                aend.add(i);
            }
        }

        // A variable that runs to the end of the text is closed here.
        if (isVariable) {
            isVariable = false;
            int end = ctxt.length;

            anam.add(txt.substring(pos + 1, end));
            abeg.add(pos);
            aend.add(end);
        }
    }

    /**
     * Replaces variables in template string with a certain value
     * @param name Name of variable looking to be replaced
     * @param value Value to replace the variable with
     * @param type Field type; types below 21 are numeric and not quoted
     * @return new template string with variables replaced
     */
    public final String replaceVariable(String name, String value, int type) throws Exception {
        ArrayList<Integer> abeg_ = new ArrayList<Integer>();
        ArrayList<Integer> aend_ = new ArrayList<Integer>();
        String quoted = "'" + String.valueOf(value).replace("'", "''") + "'";

        for (int i = 0; i < anam.size(); i ++) {
            // Names match without regard to case, and every occurrence is replaced.
            if (anam.get(i).equalsIgnoreCase(name)) {
                abeg_.add(abeg.get(i));
                aend_.add(aend.get(i));
            }
        }

        if (abeg_.size() == 0) {
            // no replacement
            return new String(ctxt);
        }

        int pos = 0;
        StringBuilder sb = new StringBuilder(ctxt.length * 2);
        for (int i = 0; i < abeg_.size(); i ++) {
            // This relies on positions being ascending, which they are because the scan records
            // them in text order.
            char[] part = new char[abeg_.get(i) - pos];
            System.arraycopy(ctxt, pos, part, 0, abeg_.get(i) - pos);

            sb.append(new String(part));
            // For types of 21 and above the value is single-quoted with inner quotes doubled.
            // Example: O'Neil becomes 'O''Neil'.
            if (type < 21) {
                // numeric field, don't quote
                sb.append(value);
            } else {
                sb.append(quoted);
            }

            pos = aend_.get(i);
        }

        if (pos < ctxt.length) {
            char[] part = new char[ctxt.length - pos];
            System.arraycopy(ctxt, pos, part, 0, ctxt.length - pos);

            sb.append(new String(part));
        }

        // shift positions of remaining variables to the new character buffer
        int shift = (type < 21 ? String.valueOf(value) : quoted).length();
        int delta = 0;
        for (int i = 0; i < anam.size(); ) {
            if (anam.get(i).equalsIgnoreCase(name)) {
                // delta accumulates the length change of each replaced occurrence, so only
                // variables after one move. Example: ":id" (3 characters) replaced by 'ab' (4
                // characters) shifts the following variables by +1.
                delta += shift - (aend.get(i) - abeg.get(i));
                anam.remove(i);
                abeg.remove(i);
                aend.remove(i);
            } else {
                abeg.set(i, abeg.get(i) + delta);
                aend.set(i, aend.get(i) + delta);
                i ++;
            }
        }

        // re-generate new character buffer
        ctxt = sb.toString().toCharArray();

        return sb.toString();
    }

    /**
     * Replaces variables in template string with a certain value
     * @param afds Array of FieldDefinition objects
     * @param hmap HashMap containing fields and their values
     * @param isUseQuote Whether non-numeric values are quoted
     * @return new template string with variables replaced
     * @throws Exception
     */
    public final String replaceVariables(ArrayList<FieldDefinition> afds, HashMap<String, String> hmap, boolean isUseQuote) throws Exception {
        ArrayList<String> aval_ = new ArrayList<String>();
        ArrayList<Integer> atyp_ = new ArrayList<Integer>();
        ArrayList<Integer> abeg_ = new ArrayList<Integer>();
        ArrayList<Integer> aend_ = new ArrayList<Integer>();
        HashMap<String, FieldDefinition> hfields = new HashMap<String, FieldDefinition>();

        for (FieldDefinition fd : afds) {
            // Fields are found by id and by their first alias only.
            hfields.put(fd.getId(), fd);
            ArrayList<String> aaliases = fd.getAlias();

            if (aaliases != null && aaliases.size() > 0) {
                hfields.put(aaliases.get(0), fd);
            }
        }

        for (int i = 0; i < anam.size(); i ++) {
            String fn = anam.get(i);
            FieldDefinition fd = hfields.get(fn);

            if (fd == null) {
                // Names match exactly, fully upper case or fully lower case; other case variants
                // are not found.
                fd = hfields.get(fn.toUpperCase());
            }
            if (fd == null) {
                fd = hfields.get(fn.toLowerCase());
            }
            if (fd != null) {
                // replacing template with a field value
                String val = hmap.get(fd.getId());

                if (val == null) {
                    ArrayList<String> aaliases = fd.getAlias();

                    if (aaliases != null && aaliases.size() > 0) {
                        val = hmap.get(aaliases.get(0));
                    }
                }
                if (val != null) {
                    // get value of field
                    aval_.add(val);
                    atyp_.add(fd.getType());

                    abeg_.add(abeg.get(i));
                    aend_.add(aend.get(i));
                } else {
                    // field value not existent
                    if (fd.getType() == 23) {
                        val = "0";
                    } else  if (fd.getType() < 21) {
                        val = "0";
                    } else {
                        val = "";
                    }

                    aval_.add(val);
                    atyp_.add(fd.getType());

                    abeg_.add(abeg.get(i));
                    aend_.add(aend.get(i));
                }
            } else {
                // if not, find the value in the hashmap for replacement
                String nam = anam.get(i);
                String val = hmap.get(nam);

                if (val == null) val = hmap.get(StringTools.toASCIIUpperCase(nam));
                if (val == null) val = hmap.get(StringTools.toASCIILowerCase(nam));

                if (val != null) {
                    // get value of field
                    aval_.add(val);

                    abeg_.add(abeg.get(i));
                    aend_.add(aend.get(i));

                    // A variable without a field definition is typed by its value: all digits are
                    // inserted unquoted (type 11), anything else as text (type 21).
                    if (val.matches("\\d+")) {
                        atyp_.add(11);
                    } else {
                        atyp_.add(21);
                    }
                } else {
                    // field value not existent
                    aval_.add("");

                    abeg_.add(abeg.get(i));
                    aend_.add(aend.get(i));

                    // A value that is absent entirely becomes empty text.
                    atyp_.add(21);
                }
            }
        }

        if (abeg_.size() == 0) {
            // no replacement
            return new String(ctxt);
        }

        int pos = 0;
        StringBuilder sb = new StringBuilder(ctxt.length * 2);
        for (int i = 0; i < abeg_.size(); i ++) {
            char[] part = new char[abeg_.get(i) - pos];
            System.arraycopy(ctxt, pos, part, 0, abeg_.get(i) - pos);

            sb.append(new String(part));
            String value = aval_.get(i);
            int type = atyp_.get(i);
            if (type < 21) {
                // numeric field, don't quote
                sb.append(value);
            } else {
                if (isUseQuote) {
                    sb.append("'" + value.replace("'", "''") + "'");
                } else {
                    sb.append(value);
                }
            }

            pos = aend_.get(i);
        }

        if (pos < ctxt.length) {
            char[] part = new char[ctxt.length - pos];
            System.arraycopy(ctxt, pos, part, 0, ctxt.length - pos);

            sb.append(new String(part));
        }

        // re-generate new character buffer
        ctxt = sb.toString().toCharArray();

        return sb.toString();
    }

    ////////////////////////////////////////////
    // GETTERS
    ////////////////////////////////////////////

    /**
     * Retrieves the names of the variables
     * @return ArrayList<String> of variable names
     */
    public ArrayList<String> getVariableName() {
        // Returns the live list, so changes by the caller affect later replacements.
        return anam;
    }

    ////////////////////////////////////////////
    // TEST
    ////////////////////////////////////////////

    public static void main(String[] args) {
        try {
            // Prints "hello xx welcome!": there are no field definitions, "xx" is not all digits,
            // and isUseQuote is false, so the value is inserted as it is.
            TemplateString ts = new TemplateString("hello :message/header/I13ACQN welcome!");
            HashMap<String, String> hvalues = new HashMap<String, String>();
            hvalues.put("message/header/I13ACQN", "xx");
            String s = ts.replaceVariables(new ArrayList<FieldDefinition>(), hvalues, false);
            System.out.println(s);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
