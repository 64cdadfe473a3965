/*
 * Loads MIME mappings from webmimes.xml in an environment directory. The file is schema-checked
 * against webmimes.xsd and parsed, and each MIME element under MIMES becomes an Extension that
 * pairs its Extension and Type attributes. The resulting array and the file path are then wrapped
 * in an ExtensionConfiguration.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.gui.objects.Extension;
import com.braledex.crossroads.iris.gui.objects.ExtensionConfiguration;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;

public class ExtensionLoader {

    public static final ExtensionConfiguration loadExtensionConfiguration(String env)
        throws
        Exception {

        XMLElement eIris = loadMIMEExtensionConfigurationFile(env);

        ExtensionConfiguration config =
            new ExtensionConfiguration(env, getPath(env), loadExtensions(eIris));

        return config;
    }

    /**
     * Keeps document order and does not merge repeated extensions, so two MIME entries with the
     * same Extension both appear in the array. An empty MIMES element gives an empty array.
     */
    public static final Extension[] loadExtensions(XMLElement eIris)
        throws
        Exception {

        ArrayList<Extension> extensions = new ArrayList<Extension>();

        XMLElement eMimes = eIris.getChild("MIMES");
        ArrayList<XMLElement> eExtensions = eMimes.getChildren("MIME");

        for (XMLElement eExt : eExtensions) {
            // Attributes are passed through exactly as read, with no trimming or case change.
            Extension ex = new Extension(eExt.getAttribute("Extension"),
                                         eExt.getAttribute("Type"));
            extensions.add(ex);
        }


        Extension[] extensionArray = new Extension[extensions.size()];
        extensions.toArray(extensionArray);

        return extensionArray;
    }

    public static final XMLElement loadMIMEExtensionConfigurationFile(String env)
        throws
        Exception {

        String path = getPath(env);
        byte[] bdata = FileTools.readFromTextFile(path);

        try {
            // Only a schema failure is rewrapped as "Invalid file format." with its cause kept;
            // read errors from FileTools propagate unchanged.
            SchemaTools.validateXML(getSchemaPath(env), bdata);
        } catch (Exception ex) {
            throw new Exception("Invalid file format.", ex);
        }

        XMLParser xmlp = new XMLParser(bdata);
        XMLElement eIris = xmlp.getRootElement();

        return eIris;
    }

    public static final String getPath(String env) {
        String sep = System.getProperty("file.separator");

        // When the separator is "/", "AAMS" becomes "AAMS/iris_cfg/webmimes.xml"; an env that
        // already ends in the separator gets no second one.
        String prefix =
            (env.trim().endsWith(sep)) ? env.trim() : env.trim() + sep;
        String path = prefix + "iris_cfg/webmimes.xml";

        return path;
    }

    public static final String getSchemaPath(String env) {
        String sep = System.getProperty("file.separator");

        String prefix =
            (env.trim().endsWith(sep)) ? env.trim() : env.trim() + sep;
        String path = prefix + "iris_cfg/schemas/webmimes.xsd";

        return path;
    }


    /**
     * Command-line check that prints each extension followed by its type for the directory given
     * as the first argument.
     */
    public static void main(String[] args) {

        try {
            ExtensionConfiguration config = loadExtensionConfiguration(args.length > 0 ? args[0] : "AAMS");

            Extension[] configExtensions = config.getExtensions();
            for (Extension ext: configExtensions) {
                System.out.println(ext.getExtension());
                System.out.println(ext.getType());
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
