package com.braledex.crossroads.phoenix.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * In-memory XML node. Attributes sit in a HashMap, so toString writes them in hash order, not
 * insertion order; the child list is created only when first needed.
 */
public class XMLElement {

    private String path;
    private String name;
    private String value;
    private int open_index;
    private int close_index;

    private HashMap<String, String> hattr;
    private ArrayList<XMLElement> achild;

    //////////////////////////////////////////////////
    // CONSTRUCTION
    //////////////////////////////////////////////////

    /**
     * Default construction of objects of this class
     * @param name Name of element
     */
    public XMLElement(String name) {
        this(name, null);
    }

    /**
     * Construction of objects of this class
     * @param name Name of element
     * @param value Value of element
     */
    public XMLElement(String name, String value) {
        // The empty path and -1 indexes mark an element built in code rather than located in
        // source text. A null value leaves the value as "".
        this("", name, -1, -1);

        if (value != null) {
            setValue(value);
        }
    }

    /**
     * Construction of objects of this class
     * @param path Path of element
     * @param name Name of element
     * @param open_index Open index position
     * @param close_index Close index position
     */
    public XMLElement(String path, String name, int open_index, int close_index) {
        this.path = path;
        this.name = name;
        this.open_index = open_index;
        this.close_index = close_index;
        this.hattr = new HashMap<String, String>();
        // The value starts empty, so hasValue is false until a non-empty value is set.
        this.value = "";
    }

    //////////////////////////////////////////////////
    // GETTERS/SETTERS - 1DIM/PASSIVE
    //////////////////////////////////////////////////

    /**
     * Returns the path of this XML element
     * @return Path of this XML element
     */
    public final String getPath() {
        return path;
    }

    /**
     * Returns the name of this XML element
     * @return Name of this XML node
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the open index of this XML element
     * @return Open index of this XML node
     */
    public final int getOpenIndex() {
        return open_index;
    }

    /**
     * Returns the close index of this XML element
     * @return Close index of this XML node
     */
    public final int getCloseIndex() {
        return close_index;
    }

    /**
     * Sets an attribute to this element
     * @param property Property name
     * @param value Value of the property
     */
    public final void setAttribute(String property, String value) {
        hattr.put(property, value);
    }

    /**
     * Gets the value of an attribute of this element
     * @param property Property of the attribute
     * @return Value of this attribute
     */
    public final String getAttribute(String property) {
        return hattr.get(property);
    }

    /**
     * Gets the value of an attribute of this element
     * @param property Property of the attribute
     * @return Int value of this attribute
     */
    public final int getAttributeInt(String property) {
        String v = getAttribute(property);

        int v_ = 0;
        // A missing, empty or non-integer attribute gives 0. For example "12" gives 12, while
        // "abc" and "3.5" both give 0.
        if (v != null && v.length() > 0) {
            try {
                v_ = Integer.parseInt(v);
            } catch (Exception x) {
            }
        }

        return v_;
    }

    /**
     * Gets the value of an attribute of this element
     * @param property Property of the attribute
     * @return Boolean value of this attribute
     */
    public final boolean getAttributeBoolean(String property) {
        String v = getAttribute(property);

        boolean v_ = false;
        // Only "true", in any letter case, gives true; every other text, or no attribute, gives
        // false.
        if (v != null && v.length() > 0) {
            try {
                v_ = Boolean.parseBoolean(v);
            } catch (Exception x) {
            }
        }

        return v_;
    }

    /**
     * Returns all the attributes of this element in an array of strings
     * @return Array of attributes contained in this element
     */
    public final ArrayList<String> getAttributes() {
        ArrayList<String> akeys = new ArrayList<String>();
        // Keys come back in HashMap order, not the order they were set.
        Iterator<String> ikeys = hattr.keySet().iterator();
        while (ikeys.hasNext()) {
            akeys.add(ikeys.next());
        }
        return akeys;
    }

    /**
     * Sets the value of this element
     * @param value Value we would like to give to the element
     */
    public final void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the value given to this element
     * @return Value of this element
     */
    public final String getValue() {
        return value;
    }

    /**
     * Whether this element has a value
     * @return True/false value
     */
    public final boolean hasValue() {
        // A null value counts the same as an empty one.
        return value == null ? false : value.length() > 0;
    }

    /**
     * Whether this element has attributes
     * @return True/false value
     */
    public final boolean hasAttribute() {
        if (hattr.size() > 0) return true;
        else return false;
    }

    /**
     * Whether this element has children or not
     * @return True/false value
     */
    public final boolean hasChild() {
        return achild == null ? false : achild.size() > 0;
    }

    //////////////////////////////////////////////////
    // GETTERS/SETTERS - 1DIM/ACTIVE
    //////////////////////////////////////////////////

    /**
     * Adds a child to this element
     * @param echild Element we would like to make a child
     */
    public final void setChild(XMLElement echild) {
    	if (achild == null) {
            achild = new ArrayList<XMLElement>();
    	}
        achild.add(echild);
    }

    /**
     * Sets an array of children to this node
     * @param achild Array of children
     */
    public final void setChildren(ArrayList<XMLElement> achild) {
        // The given list is stored as it is, so later setChild calls add to that same list.
        this.achild = achild;
    }

    /**
     * Gets the array of children contained in this element
     * @return Array of children
     */
    public final ArrayList<XMLElement> getChildren() {
        // With no children this returns a new empty list, and adding to it does not attach
        // anything. Otherwise it returns the live list.
        return achild == null ? new ArrayList<XMLElement>() : achild;
    }

    /**
     * Gets the array of children with a specific name
     * @param node Name of the children
     * @return Array of XMLElement objects
     */
    public final ArrayList<XMLElement> getChildren(String node) {
        ArrayList<XMLElement> axmle = new ArrayList<XMLElement>();

        if (achild != null) {
            Iterator<XMLElement> iter = achild.iterator();
            XMLElement xe = null;

            while (iter.hasNext()) {
                xe = iter.next();
                // Names match without regard to letter case.
                if (xe.getName().equalsIgnoreCase(node)) {
                    axmle.add(xe);
                }
            }
        } else {
            return axmle;
        }

        return axmle;
    }

    /**
     * Retrieves the first child with the given name
     * @param node Name of the child element
     * @return Child element that is found
     */
    public final XMLElement getChild(String node) {
    	return getChild(node, 0);
    }
    
    /**
     * Retrieves a child by name and occurence
     * @param node Name of the child element
     * @param occur Occurence of child element
     * @return Child element that is found
     */
    public final XMLElement getChild(String node, int occur) {
        XMLElement xmle = null;
        Iterator<XMLElement> iter;
        XMLElement xe = null;
        int count = 0;

        if (achild != null) {
            iter = achild.iterator();

            while (iter.hasNext()) {
                xe = iter.next();
                if (xe.getName().equalsIgnoreCase(node)) {
                    // occur is a zero-based count among same-named children: occur 1 returns the
                    // second match. A negative or too-large occur gives null.
                    if (count == occur) {
                        xmle = xe;
                        break;
                    } else {
                    	count ++;
                    }
                }
            }
        } else {
            return xmle;
        }

        return xmle;
    }

    /**
     * Retrieves a child by index
     * @param idx Index of child
     * @return Child element that is found
     */
    public final XMLElement getChild(int idx) {
        // Indexes all children, whatever their names.
        return achild.get(idx);
    }

    //////////////////////////////////////
    // TOSTRING
    //////////////////////////////////////

    @Override
    public final String toString() {
        // Every element, including each nested child, reserves a 64K-char buffer.
        StringBuilder sb = new StringBuilder(65535);

        // open Tag
        sb.append("<" + getName());

        // attributes
        if (hasAttribute()) {
            ArrayList<String> aattrs = getAttributes();
            for (String attr : aattrs) {
                sb.append(" " + attr + "=\"" + getAttribute(attr) + "\"");
            }
        }

        // With neither children nor value the element self-closes, for example "<a />\r\n".
        if (!hasChild() && !hasValue()) {
            sb.append(" />\r\n");

            return sb.toString();
        }

        // A value takes priority over children: when both exist, only the value is written.
        // Children start on a new line, while a value stays inline, as in "<a>x</a>\r\n".
        if (!hasValue()) {
            sb.append(">\r\n");
        } else {
            sb.append(">");
        }

        // build the XML content
        if (!hasValue()) {
            ArrayList<XMLElement> eChildren = getChildren();
            for (XMLElement xe : eChildren) {
                sb.append(xe.toString());
            }
        } else {
            // The value is written exactly as stored, with no escaping.
            sb.append(getValue());
        }

        // close Tag
        sb.append("</" + getName() + ">\r\n");

        return sb.toString();
    }
}
