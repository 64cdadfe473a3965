/*
 * Loads message layouts from XML files under a base path and flattens each one into an ordered
 * list of field definitions. getFields caches each file's list by path. getFromFile parses a file
 * and first resolves its Reference and SubFields entries by loading the files they name through
 * getFields. It then passes the Field elements to loadFields. loadFields builds one definition per
 * element, taking properties either from a referenced field or from its own attributes, and
 * expands sub-fields, attributes and repeating groups, renaming ids with parent prefixes and "_@n"
 * occurrence markers. getMessageDefinition wraps a list in a MessageDefinition; type and justify
 * names become numbers through tables built lazily from constants, and destroy drops all held
 * state.
 */
package com.braledex.crossroads.phoenix.loader;

import com.braledex.crossroads.phoenix.common.FieldTypes;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.JustifyTypes;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.OccurrenceDefinition;
import com.braledex.crossroads.phoenix.definitions.VaryLengthDefinition;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageLoader {

    /**
     * Joined directly to every path with no separator added, so a directory prefix must end in
     * one, e.g. "defs/" + "order.xml".
     */
    private String basepath;
    /**
     * When true, Alias attributes are ignored and every field gets a null alias list.
     */
    private boolean forbidalias;

    /**
     * Paths in the order they were first loaded; getFields evicts from the front of this list, so
     * it is the eviction queue for hcache and htstm.
     */
    private ArrayList<String> acache;
    /**
     * Field lists keyed by path; a hit returns the stored list itself, so the same list is shared
     * by every caller and by every file that references that path.
     */
    private HashMap<String, ArrayList<FieldDefinition>> hcache;
    /**
     * Last-modified value of basepath+path taken when the file was loaded; it is added and evicted
     * together with the hcache entry.
     */
    private HashMap<String, Long> htstm;

    /**
     * Name-to-value tables for the FieldTypes and JustifyTypes constants, filled on first use by
     * parseType and parseJustify.
     */
    private HashMap<String, Integer> htypes;
    private HashMap<String, Integer> hjustify;

    public MessageLoader(String basepath, boolean forbidalias) {
        this.basepath = basepath;
        this.forbidalias = forbidalias;
        acache = new ArrayList<String>(256);
        hcache = new HashMap<String, ArrayList<FieldDefinition>>(256);
        htstm = new HashMap<String, Long>(256);
    }

    /**
     * Loads the layout at path with no occurrence handling and no encoding.
     */
    public MessageDefinition getMessageDefinition(String id, String path)
            throws Exception {
        return getMessageDefinition(id, null, 0, null, path);
    }

    /**
     * The id comes from the namespace of the first field, so the file must yield at least one
     * field.
     */
    public MessageDefinition getMessageDefinition(String path)
            throws Exception {
        return getMessageDefinition(null, null, 0, null, path);
    }

    /**
     * A null path gives an empty definition and ignores encoding. Otherwise the fields come from
     * the cache. When ocd asks for more than one occurrence, every field is cloned under an id
     * suffixed with "_@" and occurs, e.g. AMT with occurs 3 becomes AMT_@3, and the cached list
     * itself is left as it is.
     */
    public MessageDefinition getMessageDefinition(String id,
            OccurrenceDefinition  ocd, int occurs, String encoding, String path)
            throws Exception {
        
        if (path == null) {
            return new MessageDefinition(id, ocd, new ArrayList<FieldDefinition>(), null);
        }

        ArrayList<FieldDefinition> afds = getFields(path);

        if (ocd != null && ocd.getCount() > 1) {

            ArrayList<FieldDefinition> afds_occur = new ArrayList<FieldDefinition>();

            for (FieldDefinition fd : afds) {
                String occur_id = fd.getId() + "_@" + Integer.toString(occurs);

                afds_occur.add(fd.clone(occur_id));

            }
            afds = afds_occur;
        }

        // With a null id the first field's namespace is used, so an empty field list throws here.
        return new MessageDefinition(((id == null) ? afds.get(0).getNamespace()
                : id), ocd, afds, encoding);
    }

    /**
     * Returns the cached list or loads, stores and timestamps it. Loading recurses into this
     * method for referenced files, so one call can add several paths to the cache.
     */
    public ArrayList<FieldDefinition> getFields(String path) throws Exception {
        ArrayList<FieldDefinition> afds = hcache.get(path);
        if (afds == null) {
            afds = getFromFile(path);
            hcache.put(path, afds);
            htstm
                    .put(path, FileTools
                            .getLastModified(basepath + path));
            acache.add(path);
        }

        // keep at most 256 cached mappings, evicting the oldest first
        while (acache.size() > 256) {
            // Removing index 0 drops the earliest-loaded path. Nested calls have already trimmed
            // the cache, so at most one entry is over the limit here; e.g. loading a 257th path
            // evicts the first.
            String path_ = acache.remove(0);
            hcache.remove(path_);
            htstm.remove(path_);
        }

        return afds;
    }

    /**
     * Reference and SubFields entries are resolved before the Field elements because the Refers
     * and SubRefers lookups in loadFields read the maps built here.
     */
    private final ArrayList<FieldDefinition> getFromFile(String path)
            throws Exception {

        XMLParser xmlp = new XMLParser(FileTools
                .readFromTextFile(basepath + path));
        XMLElement rxe = xmlp.getRootElement();

        // Stays null when the file has no Reference elements.
        HashMap<String, FieldDefinition> href = null;
        ArrayList<XMLElement> arefs = rxe.getChildren("Reference");

        if (arefs.size() > 0) {
            href = new HashMap<String, FieldDefinition>();
        }

        for (XMLElement xeref : arefs) {

            String refpath = xeref.getAttribute("Path");
            String refid = xeref.getAttribute("Id");

            ArrayList<FieldDefinition> afds = getFields(refpath);

            for (FieldDefinition fd : afds) {
                // Keys join the reference Id and the field id, e.g. Id HDR and field DATE give
                // "HDR/DATE", which is the form a Refers attribute must use.
                String key = refid + "/" + fd.getId();
                href.put(key, fd);
            }
        }

        HashMap<String, ArrayList<FieldDefinition>> hsub = null;

        ArrayList<XMLElement> asubs = rxe.getChildren("SubFields");

        if (asubs.size() > 0) {
            hsub = new HashMap<String, ArrayList<FieldDefinition>>();
        }

        for (XMLElement xesub : asubs) {

            String refpath = xesub.getAttribute("Path");
            String refid = xesub.getAttribute("Id");

            ArrayList<FieldDefinition> afds = getFields(refpath);

            // The whole field list of the other file, looked up by a SubRefers attribute in
            // loadFields.
            hsub.put(refid, afds);
        }

        String enc = rxe.getAttribute("Encoding");

        // A blank Encoding counts as absent, so fields keep their own setting or none.
        if (enc != null && enc.trim().length() == 0) {
            enc = null;
        }

        ArrayList<XMLElement> axmle = rxe.getChildren("Field");

        // The root Id becomes the namespace of every field built from this file.
        ArrayList<FieldDefinition> afds = loadFields(rxe.getAttribute("Id"),
                enc,
                axmle,
                href,
                hsub);

        return afds;
    }

    /**
     * Entry point for top-level Field elements: no parent, not nested and not attributes.
     */
    private final ArrayList<FieldDefinition> loadFields(String ns,
            String enc, ArrayList<XMLElement> axmle,
            HashMap<String, FieldDefinition> href,
            HashMap<String, ArrayList<FieldDefinition>> hsub) throws Exception {
        return loadFields(ns, enc, axmle, href, hsub, null, false, false);
    }

    /**
     * Builds the definitions for a list of elements and returns them flattened in document order.
     * Nested calls pass the current field as parent with subfield true, which prefixes child ids
     * with the parent id and stops further SubField and SubRefers expansion. Attribute true stops
     * attributes from carrying attributes of their own.
     */
    private final ArrayList<FieldDefinition> loadFields(String ns,
            String mmapencoding, ArrayList<XMLElement> axmle,
            HashMap<String, FieldDefinition> href,
            HashMap<String, ArrayList<FieldDefinition>> hsub,
            FieldDefinition parent, boolean subfield, boolean attribute)
            throws Exception {

        ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();

        ArrayList<FieldDefinition> aafds = null;// attributes

        for (XMLElement xmle : axmle) {

            String id = xmle.getAttribute("Id");

            ArrayList<String> aalias = null;
            String aliases = xmle.getAttribute("Alias");

            // take note that we did not restrict the
            // set of characters;

            if (!forbidalias && aliases != null) {

                // Each comma-separated token is trimmed, so "A, B" gives A and B.
                String[] alias = StringTools.tokenize(aliases, ",");
                if (alias.length > 0) {
                    aalias = new ArrayList<String>(alias.length);
                    for (String item : alias) {
                        aalias.add(item.trim());
                    }
                }
            }

            // Every Field needs a non-empty Id here. An id starting with a digit (char codes 48 to
            // 57 are '0' to '9') gets an E prefix, so "01" becomes "E01".
            char c = id.charAt(0);

            if (c >= 48 && c <= 57) {
                id = "E".concat(id);
            }

            // Nested ids carry the parent's id, e.g. parent HDR and child DATE give HDR/DATE.
            if (subfield && parent != null) {
                id = parent.getId() + "/" + id;
            }

            String ref = null;
            String subref = null;
            ArrayList<XMLElement> subxmle = null;
            ArrayList<XMLElement> attrxmle = null;

            int typ_ = 0;
            int len_ = 0;
            int dec_ = 0;
            VaryLengthDefinition vd_ = null;
            String format_ = null;
            int justify_ = 0;
            String dftval_ = null;
            byte initval_ = 0;
            String mathopr_ = null;
            String encoding_ = null;
            String description_ = null;
            boolean secure_ = false;
            String usage_ = null;

            // A Refers field copies every property of the referenced field and ignores its own
            // Type, Length and other attributes. That includes Encoding, so the file-level
            // encoding does not apply to it.
            if ((ref = xmle.getAttribute("Refers")) != null) {
                FieldDefinition fdref = href.get(ref);
                // A key missing from href leaves fdref null, and the failure this causes inside
                // the block is reported with the reference name.
                try {
                    typ_ = fdref.getType();
                    len_ = fdref.getLength();
                    dec_ = fdref.getDecimal();
                    vd_ = fdref.getVaryingLength();
                    format_ = fdref.getFormat();
                    justify_ = fdref.getJustify(); // JUSTIFY_*
                    dftval_ = fdref.getDefaultValue(); // DEFAULT VALUE
                    initval_ = fdref.getInitialValue(); // INITIALIZE
                    mathopr_ = fdref.getMathOperation(); // MATH OPERATION
                    encoding_ = fdref.getEncoding();
                    description_ = fdref.getDescription();
                    secure_ = fdref.isSecure();
                    usage_ = fdref.getUsage();

                } catch (Exception ex) {
                    throw new Exception("Error referencing to " + ref);
                }
            } else {
                String typ = xmle.getAttribute("Type");
                // A TYPE_ name is resolved through FieldTypes. Any other text must be a decimal
                // number, or parseInt throws.
                if (typ != null && typ.startsWith("TYPE_")) {
                    typ_ = parseType(typ);
                } else if (typ != null) {
                    typ_ = Integer.parseInt(typ);
                }

                String len = xmle.getAttribute("Length");
                if (len != null) {
                    len_ = Integer.parseInt(len);
                }

                String dec = xmle.getAttribute("Decimal");
                if (dec != null) {
                    dec_ = Integer.parseInt(dec);
                }

                String vdtype = xmle.getAttribute("VaryType");
                String vdlen = xmle.getAttribute("VaryLength");

                // VaryType and VaryLength must both be present; either one alone gives no
                // varying-length definition.
                if (vdtype != null && vdlen != null) {

                    vd_ = new VaryLengthDefinition(id,
                            Integer.parseInt(vdtype),
                            Integer.parseInt(vdlen));
                }

                String format = xmle.getAttribute("Format");
                if (format != null) {
                    format_ = format;
                }

                String justify = xmle.getAttribute("Justify");
                if (justify != null && justify.startsWith("JUSTIFY_")) {
                    justify_ = parseJustify(justify);
                } else if (justify != null) {
                    justify_ = Integer.parseInt(justify);
                }

                String dftval = xmle.getAttribute("Default");
                if (dftval != null) {
                    dftval_ = dftval;
                }

                String initval = xmle.getAttribute("Initialize");
                if (initval != null) {
                    // Only the low eight bits are kept, so 255 becomes -1 and 256 becomes 0.
                    initval_ = (byte) Integer.parseInt(initval);
                }

                String mathopr = xmle.getAttribute("MathOperation");
                if (mathopr != null) {
                    mathopr_ = mathopr;
                }

                String encoding = xmle.getAttribute("Encoding");
                // The field's own Encoding wins over the file-level one.
                if (encoding != null) {
                    encoding_ = encoding;
                } else if (mmapencoding != null) {
                    encoding_ = mmapencoding;
                }

                String description = xmle.getAttribute("Description");
                if (description != null) {
                    description_ = description;
                }

                String secure = xmle.getAttribute("Secure");
                if (secure != null) {
                    // Only "true", in any letter case, sets the flag; any other text leaves it
                    // false.
                    secure_ = Boolean.parseBoolean(secure);
                }

                String usage = xmle.getAttribute("Usage");
                if (usage != null) {
                    usage_ = usage;
                }
            }

            // The attribute list argument is null here; it is filled below when Attribute children
            // exist.
            FieldDefinition fd = new FieldDefinition(ns,
                    id,
                    aalias,
                    null,
                    ref,
                    typ_,
                    len_,
                    dec_,
                    vd_,
                    format_,
                    justify_,
                    dftval_,
                    initval_,
                    mathopr_,
                    encoding_,
                    parent,
                    description_,
                    secure_,
                    usage_);

            // Attribute children become fields with this field as parent and ids like field/attr.
            // They are stored on the field and never placed in the returned list.
            if (!attribute
                    && (attrxmle = xmle.getChildren("Attribute")).size() > 0) {

                aafds = loadFields(ns, mmapencoding, attrxmle, href, hsub, fd,
                        true, true);

                fd.setAttributes(aafds);
            }

            // Sub-fields take the place of the field in the output: only the sub-fields and an
            // optional filler are added, never fd itself.
            if (!subfield
                    && (subxmle = xmle.getChildren("SubField")).size() > 0) {

                ArrayList<FieldDefinition> asfds = loadFields(ns,
                        mmapencoding,
                        subxmle,
                        href,
                        hsub,
                        fd,
                        true,
                        false);

                int total_length = 0;

                for (FieldDefinition sfd : asfds) {
                    total_length += sfd.getLength();
                    afds.add(sfd);
                }

                // Space left over by the sub-fields gets a filler of type code 21. For example,
                // length 20 with sub-fields of 8 and 5 adds ID.BLANKS of length 7, while
                // sub-fields totalling 20 or more add none.
                int difference = fd.getLength() - total_length;
                if (difference > 0) {

                    FieldDefinition rfd = new FieldDefinition(ns,
                            id + ".BLANKS",
                            null,
                            null,
                            null,
                            21,
                            difference,
                            0,
                            null,
                            null,
                            0,
                            null,
                            (byte) 0,
                            null,
                            null,
                            fd,
                            null,
                            false,
                            null);

                    afds.add(rfd);
                }

            } else if (!subfield && (subref = xmle.getAttribute("SubRefers")) != null) {
                // Sub-Field Referencing

                ArrayList<FieldDefinition> asfds = hsub.get(subref);

                // Works like the SubField branch but adds the shared definitions of the other
                // file, keeping their own ids with no parent prefix.
                int total_length = 0;

                for (FieldDefinition sfd : asfds) {
                    total_length += sfd.getLength();
                    afds.add(sfd);
                }

                int difference = fd.getLength() - total_length;
                if (difference > 0) {

                    FieldDefinition rfd = new FieldDefinition(ns,
                            id + ".BLANKS",
                            null,
                            null,
                            null,
                            21,
                            difference,
                            0,
                            null,
                            null,
                            0,
                            null,
                            (byte) 0,
                            null,
                            null,
                            fd,
                            null,
                            false,
                            null);

                    afds.add(rfd);
                }
            } else if ((subxmle = xmle.getChildren("Field")).size() > 0) {

                // Copy of the group field renamed with "_@0", e.g. CNT3 becomes CNT3_@0, so the
                // children loaded under it get ids like CNT3_@0/SKU.
                FieldDefinition fd_parent = new FieldDefinition(fd
                        .getNamespace(),
                        replaceOccursId(null, fd.getId(), 0),
                        replaceAliases(null, aalias, 0),
                        fd.getAttributes(),
                        fd.getReference(),
                        fd.getType(),
                        fd.getLength(),
                        fd.getDecimal(),
                        fd.getVaryingLength(),
                        fd.getFormat(),
                        fd.getJustify(),
                        fd.getDefaultValue(),
                        fd.getInitialValue(),
                        fd.getMathOperation(),
                        fd.getEncoding(),
                        fd.getParent(),
                        fd.getDescription(),
                        fd.isSecure(),
                        fd.getUsage());

                ArrayList<FieldDefinition> asfds = loadFields(ns,
                        mmapencoding,
                        subxmle,
                        href,
                        hsub,
                        fd_parent,
                        true,
                        false);

                // A missing or unparseable OccursCount means one copy; a zero or negative count
                // yields no fields for the group.
                int occur = 1;

                String occur_ = xmle.getAttribute("OccursCount");

                if (occur_ != null) {
                    try {
                        occur = Integer.parseInt(occur_);
                    } catch (Exception e) {
                    }
                }

                ArrayList<FieldDefinition> asfds_occur = new ArrayList<FieldDefinition>();

                // Each pass rewrites the occurrence number in every child id and alias, e.g.
                // CNT3_@0/SKU becomes CNT3_@2/SKU when i is 2. The copies keep the renamed group
                // as parent.
                for (int i = 0; i < occur; i++) {

                    for (FieldDefinition fd_occur : asfds) {

                        FieldDefinition fd_occur_ = new FieldDefinition(
                                fd_occur.getNamespace(),
                                replaceOccursId(fd.getId(), fd_occur.getId(), i),
                                replaceAliases(fd.getId(), fd_occur.getAlias(), i),
                                fd_occur.getAttributes(),
                                fd_occur.getReference(),
                                fd_occur.getType(),
                                fd_occur.getLength(),
                                fd_occur.getDecimal(),
                                fd_occur.getVaryingLength(),
                                fd_occur.getFormat(),
                                fd_occur.getJustify(),
                                fd_occur.getDefaultValue(),
                                fd_occur.getInitialValue(),
                                fd_occur.getMathOperation(),
                                fd_occur.getEncoding(),
                                fd_occur.getParent(),
                                fd_occur.getDescription(),
                                fd_occur.isSecure(),
                                fd_occur.getUsage());

                        asfds_occur.add(fd_occur_);
                    }
                }

                afds.addAll(asfds_occur);
            } else {
                afds.add(fd);
            }
        }

        return afds;
    }

    /**
     * Applies replaceOccursId to every alias; a null or empty list gives null.
     */
    private final ArrayList<String> replaceAliases(String pid,
            ArrayList<String> aliases, int count) {
        if (aliases != null && aliases.size() > 0) {
            ArrayList<String> alias0 = new ArrayList<String>(aliases.size());
            for (String id : aliases) {
                alias0.add(replaceOccursId(pid, id, count));
            }
            return alias0;
        } else {
            return null;
        }
    }

    // ParentId <- pid
    // ID <- ID_@Count
    // ID <- ParentId_@Count/ID

    private final String replaceOccursId(String pid, String id, int count) {
        // eg 1: pid=SubRptCNT2
        // eg 2: pid=ItemRptCNT2
        // eg 0: id=CNT3_@0/SKU

        String pid_ = null;

        // Without a parent id, the count is simply appended. A parent id is cut to its last
        // dot-separated part, up to the next underscore, e.g. A.CNT3_@0 gives CNT3. With no dot,
        // or a dot only at the start, the whole pid is used.
        if (pid != null) {
            int x = pid.lastIndexOf(".");
            if (x > 0) {
                int y = pid.indexOf("_", x);
                if (y > 0) {
                    pid_ = pid.substring(x + 1, y);
                } else {
                    pid_ = pid.substring(x + 1);
                }
            } else {
                pid_ = pid;
            }
        }

        String id_ = null;

        // e.g. id SKU with count 0 gives SKU_@0.
        if (pid_ == null) {
            id_ = id + "_@" + Integer.toString(count);
        } else {

            // Finds the first "_@" after the last occurrence of the parent name and replaces
            // everything from there to the next slash. Example: pid CNT3, id CNT3_@0/SKU and count
            // 2 give z 4 and slash 7, so the result is CNT3_@2/SKU. With no slash the tail is
            // dropped, so CNT3_@0 becomes CNT3_@2. With no marker the count is appended, so SKU
            // becomes SKU_@2.
            int x = id.lastIndexOf(pid_);

            int z = id.indexOf("_@", (x < 0 ? 0 : x + pid_.length()));

            if (z > 0) {
                x = id.indexOf("/", z);
                id_ = id.substring(0, z + 2) + Integer.toString(count)
                        + (x > 0 ? id.substring(x) : "");
            } else {
                id_ = id + "_@" + Integer.toString(count);
            }
        }

        return id_;
    }

    /**
     * On the first call, fills htypes with the name and int value of every public field of
     * FieldTypes, read from an instance loaded through the system class loader; later calls only
     * look up. An unknown name gives null, and the unboxing then throws a NullPointerException.
     */
    private final int parseType(String type) throws Exception {
        if (htypes == null) {
            htypes = new HashMap<String, Integer>();

            @SuppressWarnings("rawtypes")
            Class cls = ClassLoader.getSystemClassLoader().loadClass(
                    FieldTypes.class.getName());

            Object obj = cls.newInstance();

            Field[] fields = FieldTypes.class.getFields();

            for (Field field : fields) {
                htypes.put(field.getName(), field.getInt(obj));
            }
        }
        return htypes.get(type).intValue();
    }

    /**
     * Same lazily built table for JustifyTypes names such as JUSTIFY_ values; an unknown name
     * throws the same way.
     */
    private final int parseJustify(String justify) throws Exception {
        if (hjustify == null) {
            hjustify = new HashMap<String, Integer>();

            @SuppressWarnings("rawtypes")
            Class cls = ClassLoader.getSystemClassLoader().loadClass(
                    JustifyTypes.class.getName());

            Object obj = cls.newInstance();

            Field[] fields = JustifyTypes.class.getFields();

            for (Field field : fields) {
                hjustify.put(field.getName(), field.getInt(obj));
            }
        }
        return hjustify.get(justify).intValue();
    }

    /**
     * Empties and drops the cache list and all four maps. Afterwards getFields fails on the null
     * cache, while the type and justify tables would be rebuilt on demand.
     */
    public final void destroy() {
        if (acache != null) {
            try {
                acache.clear();
            } catch (Exception e) {
            }
            acache = null;
        }
        if (hcache != null) {
            try {
                hcache.clear();
            } catch (Exception e) {
            }
            hcache = null;
        }
        if (htstm != null) {
            try {
                htstm.clear();
            } catch (Exception e) {
            }
            htstm = null;
        }
        if (htypes != null) {
            try {
                htypes.clear();
            } catch (Exception e) {
            }
            htypes = null;
        }
        if (hjustify != null) {
            try {
                hjustify.clear();
            } catch (Exception e) {
            }
            hjustify = null;
        }
    }

}
