/*
 * Carries the settings for one target: a path, format, justification code, math operation,
 * encoding, substring value and two flags. All are set once by the constructor and only read
 * afterwards through final getters, since the class has no setters.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.io.Serializable;

public class TargetDefinition implements Serializable
{
    /**
     * Serialized instances carry this value, and reading them back fails with an
     * InvalidClassException if it changes, so keep it fixed while stored data must stay readable.
     */
    private static final long serialVersionUID = -2265009128714630392L;
    private String  path;
    private String  format;
    /**
     * Kept as a raw int code and returned unchanged by getJustify, so callers must read the code
     * themselves.
     */
    private int     justify;
    private String  math_opr;
    private String  encoding;
    private String  sub;
    private boolean isWorkField;
    private boolean isFetchOccurs;

    public TargetDefinition( String path,
                             String format,
                             int justify,
                             String math_opr,
                             String encoding,
                             String sub,
                             boolean isWorkField,
                             boolean isFetchOccurs )
    {
        this.path = path;
        this.format = format;
        this.justify = justify;
        this.math_opr = math_opr;
        this.encoding = encoding;
        this.sub = sub;
        this.isWorkField = isWorkField;
        this.isFetchOccurs = isFetchOccurs;
    }

    public final String getPath()
    {
        return this.path;
    }

    public final String getFormat()
    {
        return this.format;
    }

    public final int getJustify()
    {
        return this.justify;
    }

    /**
     * Returns the math_opr text exactly as the constructor received it.
     */
    public final String getMathOperation()
    {
        return this.math_opr;
    }

    public final String getEncoding()
    {
        return this.encoding;
    }

    public final String getSubstring()
    {
        return this.sub;
    }

    public final boolean isWorkField()
    {
        return this.isWorkField;
    }

    public final boolean isFetchOccurs()
    {
        return this.isFetchOccurs;
    }

}
