/*
 * Decodes a byte buffer as delimited text and stores each value through the inherited set method.
 * Keys come from the format definition's message and field identifiers when it has any, and from
 * column indexes otherwise. The constructor does all parsing through parseElement, which also
 * records whether named keys were used and how many records were found. getOccurrenceCount reads
 * that state afterwards.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

import java.util.ArrayList;

/**
 * Delimited (CSV) format handler.
 * <p>
 * When the format definition provides message definitions, values
 * are stored under "message/field" keys; otherwise they are stored
 * under their column index.  With more than one record, each key
 * gets a "_@n" suffix holding the record number.
 * </p>
 */
public class CSVParser
  extends ParserAbstract
{
  /**
   * Becomes true only when at least one record is mapped through non-empty message definitions;
   * getOccurrenceCount uses it to choose between a stored count and the record total.
   */
  private boolean isNamed = false;

  private int maxrows;

  public CSVParser(byte[] bdata) throws Exception
  {
    // Without a format definition the data is decoded as UTF-8, split on commas and keyed by
    // column index.
    this(bdata,null);
  }

  public CSVParser(byte[] bdata, FormatDefinition fmt_def) throws Exception
  {
    super("CSV", fmt_def, null, null, null, null, false);

    parseElement(bdata,fmt_def);
  }

  private final void parseElement(byte[] bdata, FormatDefinition fmt_def)
    throws Exception
  {
    String localized_cp = fmt_def == null ? null : fmt_def.getEncoding();
    if (localized_cp == null)
    {
      localized_cp = "UTF-8";
    }

    String sdata = null;

    // Encoding names not listed here go to the String constructor, which throws for names the
    // platform does not support.
    if (localized_cp.equalsIgnoreCase("UTF-8") == true)
    {
      sdata = StringTools.toString(bdata);
    }

    else if (localized_cp.equalsIgnoreCase("Cp037") == true)
    {
      sdata = StringTools.fromCp037ByteArray(bdata);
    }

    else
    {
      sdata = new String(bdata, localized_cp);
    }

    String str_delimiter = null;
    String fld_delimiter = null;
    String rec_delimiter = null;

    if (fmt_def != null)
    {
      str_delimiter = fmt_def.getStringDelimiter();
      fld_delimiter = fmt_def.getFieldDelimiter();
      rec_delimiter = fmt_def.getRecordDelimiter();
    }

    if (fld_delimiter == null)
    {
      fld_delimiter = ","; // default.
    }

    ArrayList<ArrayList<String>> arecs = StringTools.parseDelimiter(sdata, fld_delimiter, str_delimiter, rec_delimiter);

    int cnt = -1;

    for (ArrayList<String> avals : arecs)
    {
      // The suffix is added only when there are several records: with three records the first
      // column is keyed 0_@0, 0_@1 and 0_@2, while a single record gives plain 0.
      String tail = arecs.size() > 1 ? "_@"+Integer.toString(++cnt) : "";

      ArrayList<MessageDefinition> amds = fmt_def == null ? null : fmt_def.getMessageDefinitions();

      if (amds != null && amds.size() > 0)
      {
        isNamed = true;

        // Columns are used in order across all messages and their fields; extra columns are
        // dropped, and fields past the last column are left unset.
        int pos = 0;

        for (MessageDefinition md : amds)
        {
          ArrayList<FieldDefinition> afds = md.getFields();

          for (FieldDefinition fd : afds)
          {
            if (pos >= avals.size())
            {
              break;
            }
            String key = md.getId()+"/"+fd.getId()+tail;
            set(key, avals.get(pos++), fd);
          }

          if (pos >= avals.size())
          {
            break;
          }
        }
      }

      else
      {
        for (int i = 0; i < avals.size(); i++)
        {
          String key = Integer.toString(i)+tail;
          set(key, avals.get(i), null);
        }
      }
    }

    maxrows = arecs.size();
  }

  @Override
  public int getOccurrenceCount(String node)
  {
    int occur_ = 1;

    if (isNamed == true && node != null)
    {
      String occur = getValue(node);

      // A stored value of 5 gives 5, while 0, -2, an empty or missing value, or non-numeric text
      // all give 1.
      if (occur != null && occur.length() > 0)
      {
        try { occur_ = Integer.parseInt(occur); } catch (Exception format) {/* non-numeric values count as one. */}
        if (occur_ <= 1) occur_ = 1;
      }
    }

    else
    {
      // When keys are unnamed or node is null, the record total is returned, so input with no
      // records gives 0.
      occur_ = maxrows;
    }

    return occur_;
  }
}
