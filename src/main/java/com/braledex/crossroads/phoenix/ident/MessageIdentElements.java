/*
 * Names an ordered list of root identification nodes. MessageIdent tries them in this order, and
 * the getter returns the stored list itself.
 */
package com.braledex.crossroads.phoenix.ident;

import java.util.ArrayList;

public class MessageIdentElements
{
    private String                      name;
    private ArrayList<MessageIdentNode> anodes;

    public MessageIdentElements(String name, ArrayList<MessageIdentNode> nodes)
    {
        this.name = name;
        this.anodes = nodes;
    }

    public final String getName()
    {
        return this.name;
    }

    public final ArrayList<MessageIdentNode> getNodes()
    {
        return this.anodes;
    }
}
