/*
 * Ties together, under one id, the format definition used for input, the format definition used
 * for output and the transform that connects them. The getters return the objects passed to the
 * constructor.
 */
package com.braledex.crossroads.phoenix.definitions;

public class WorkDefinition
{
    private String     id;
    private FormatDefinition   input;
    private FormatDefinition   output;
    /**
     * May be null if the caller passed none, because the constructor stores it without any check.
     */
    private TransformDefinition transform;

    public WorkDefinition( String id,
                           FormatDefinition input,
                           FormatDefinition output,
                           TransformDefinition transform )
    {
        this.id = id;
        this.input = input;
        this.output = output;
        this.transform = transform;
    }

    public final String getId()
    {
        return this.id;
    }

    public final FormatDefinition getInputDefinition()
    {
        return this.input;
    }

    public final FormatDefinition getOutputDefinition()
    {
        return this.output;
    }

    public final TransformDefinition getTransformDefinition()
    {
        return this.transform;
    }

}
