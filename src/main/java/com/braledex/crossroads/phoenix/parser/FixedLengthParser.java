/*
 * Decodes one fixed-layout byte record into text values and stores them through the inherited set
 * method under message/field keys. The constructor runs parseElement, which walks the message
 * definitions and their fields in order. It cuts consecutive byte ranges of each field's declared
 * length, picks a converter from the field type, and picks a character set from the nearest
 * defined encoding.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

import java.util.ArrayList;

/**
 * Fixed length record format handler.
 * <p>
 * Fields are read one after another at the lengths given by the
 * format definition and stored under "message/field" keys.
 * </p>
 */
public class FixedLengthParser
  extends ParserAbstract
{
  public FixedLengthParser(byte[] bdata, FormatDefinition fmt_def) throws Exception
  {
    super("Fixed",fmt_def);

    parseElement(bdata,fmt_def);
  }

  public FixedLengthParser(byte[] bdata, FormatDefinition fmt_def
                               , String rtncode
                               , String morerec
                               , String numberRecords
                               , String maxAllowedPerRequest
                               , String searchkey
                               , String softlock
                               , String respcd
                               , String user
                               , String searchmethod
                               , String hostref
                               , String transactionCode) throws Exception
  {
    super("Fixed",fmt_def
      , rtncode
      , morerec
      , numberRecords
      , maxAllowedPerRequest
      , searchkey
      , softlock
      , respcd
      , user
      , searchmethod
      , hostref
      , transactionCode);

    parseElement(bdata,fmt_def);
  }

  private final void parseElement(byte[] bdata, FormatDefinition fmt_def)
    throws Exception
  {
    boolean exit = false;
    int pos = 0;

    // fmt_def must be non-null here, because a null value fails on this call.
    ArrayList<MessageDefinition> amds = fmt_def.getMessageDefinitions();

    for (MessageDefinition md : amds)
    {
      ArrayList<FieldDefinition> afds = md.getFields();

      for (FieldDefinition fd : afds)
      {
        // The encoding falls back from field to message to format, then to UTF-8; only the text
        // conversion for types 21 to 23 uses it.
        String localized_cp = fd.getEncoding();
        if (localized_cp == null)
        {
          localized_cp = md.getEncoding();
        }
        if (localized_cp == null)
        {
          localized_cp = fmt_def.getEncoding();
        }
        if (localized_cp == null)
        {
          localized_cp = "UTF-8";
        }

        int len = fd.getLength();
        byte [] bval = null;

        // Example: with a 10-byte buffer, pos 8 and length 4 give rmd 2, so the last two bytes are
        // converted and no further fields of this message are read. An rmd of 0 or less means no
        // bytes remain, and the field is not stored.
        if (pos+len > bdata.length)
        {
          int rmd = bdata.length-pos;

          if (rmd <= 0)
          {
            break;
          }

          // last, truncated field.
          bval = new byte[rmd];

          exit = true;
        }

        else
        {
          bval = new byte[len];
        }

        System.arraycopy(bdata,pos,bval,0,bval.length);

        // pos advances by the full declared length even for a truncated field, so it can end up
        // past the buffer's end.
        pos += len;

        String val = null;

        switch (fd.getType())
        {
          case 11:
            val = ConvertTools.cvNumerictoAlpha(fd.getDecimal(),bval);
            break;

          case 12:
            val = ConvertTools.cvISOPackedToAlpha(fd.getDecimal(),bval);
            break;

          case 13:
            val = ConvertTools.cvIBMNumericToAlpha(fd.getDecimal(),bval);
            break;

          case 14:
            val = ConvertTools.cvIBMPackedToAlpha(fd.getDecimal(),bval);
            break;

          case 1:
            val = ConvertTools.cvBitmapToAlpha(bval);
            break;

          case 2:
            val = ConvertTools.cvBitmapPackedToAlpha(bval);
            break;

          case 21:
          case 22:
          case 23:
            val = ConvertTools.cvAlphaToAlpha(localized_cp,bval);
            break;

          // Type 0 and any code not listed above use the binary conversion, which ignores the
          // resolved encoding.
          case 0:
          default:
            val = ConvertTools.cvBinaryToAlpha(bval);
            break;
        }

        // Keys carry no record suffix, so a repeated message and field pair within the definitions
        // overwrites the earlier value in set.
        String key = md.getId()+"/"+fd.getId();
        set(key, val, fd);

        if (exit == true)
        {
          break;
        }
      }
    }
  }
}
