/*
 * Reads webendpoints.xml from an environment directory, validates it against webendpoints.xsd, and
 * turns each Endpoint element under Endpoints into an Endpoint object with its remotes and
 * retrieval key. loadEndpointConfiguration links the steps: the file loader returns the parsed
 * root, loadEndpoints walks it, and the result is wrapped with the environment and file path.
 * Every value arrives as text, so numbers go through Integer.parseInt and flags through
 * Boolean.parseBoolean.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.gui.objects.Endpoint;
import com.braledex.crossroads.iris.gui.objects.EndpointsConfiguration;
import com.braledex.crossroads.iris.gui.objects.Remote;
import com.braledex.crossroads.iris.gui.objects.RetrievalKey;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;

public class EndpointLoader {

    public static final EndpointsConfiguration loadEndpointConfiguration(String env)
        throws
        Exception {

        XMLElement eIris = loadEndpointConfigurationFile(env);

        EndpointsConfiguration config =
            new EndpointsConfiguration(env, getPath(env), loadEndpoints(eIris));

        return config;
    }

    /**
     * Returns endpoints in document order; an Endpoints element with no Endpoint children yields
     * an empty array.
     */
    public static final Endpoint[] loadEndpoints(XMLElement eIris)
        throws
        Exception {

        ArrayList<Endpoint> endpoints = new ArrayList<Endpoint>();

        XMLElement eEndpointsParent = eIris.getChild("Endpoints");
        ArrayList<XMLElement> eEndpoints = eEndpointsParent.getChildren("Endpoint");

        for (XMLElement eEndpoint : eEndpoints) {


            ArrayList<Remote> aRemotes = new ArrayList<Remote>();
            // Remotes are gathered per endpoint into a fresh list, so an endpoint with no Remote
            // children gets a zero-length array rather than null.
            ArrayList<XMLElement> eRemotes = eEndpoint.getChildren("Remote");

            for (XMLElement eRemote : eRemotes) {

                // A RemotePort that is not a decimal integer makes parseInt throw
                // NumberFormatException. That ends the whole load instead of skipping this one
                // remote.
                Remote remote = new Remote(
                    eRemote.getChild("RemoteIp").getValue(),
                    Integer.parseInt(eRemote.getChild("RemotePort").getValue())
                );
                aRemotes.add(remote);
            }

            Remote[] remotes = new Remote[aRemotes.size()];
            aRemotes.toArray(remotes);

            // Enabled, FailFast, SSL and AllowZeroEcho become true only for the text "true" in any
            // case, and any other text reads as false. The arguments are positional and several
            // neighbours share a type, so their order must match the Endpoint constructor exactly.
            Endpoint endp = new Endpoint(
                                    eEndpoint.getAttribute("Name"),
                                    eEndpoint.getAttribute("Type"),
                                    Boolean.parseBoolean(eEndpoint.getAttribute("Enabled")),
                                    remotes,
                                    eEndpoint.getChild("LocalIp").getValue(),
                                    Integer.parseInt(eEndpoint.getChild("LocalPort").getValue()),
                                    Boolean.parseBoolean(eEndpoint.getChild("FailFast").getValue()),
                                    Boolean.parseBoolean(eEndpoint.getChild("SSL").getValue()),
                                    Integer.parseInt(eEndpoint.getChild("InitialType").getValue()),
                                    Integer.parseInt(eEndpoint.getChild("InitialLength").getValue()),
                                    Boolean.parseBoolean(eEndpoint.getChild("AllowZeroEcho").getValue()),
                                    loadRetrievalKey(eEndpoint.getChild("Retrieval"))
                                    );

            endpoints.add(endp);
        }


        Endpoint[] endpointArray = new Endpoint[endpoints.size()];
        endpoints.toArray(endpointArray);

        return endpointArray;
    }

    /**
     * Position is read as an int through getAttributeInt, and Codepage is read as plain text.
     */
    public static final RetrievalKey loadRetrievalKey(XMLElement eRetrieval) {

        return new RetrievalKey(eRetrieval.getAttributeInt("Position"), eRetrieval.getAttribute("Codepage"));



    }

    public static final XMLElement loadEndpointConfigurationFile(String env)
        throws
        Exception {

        String path = getPath(env);
        byte[] bdata = FileTools.readFromTextFile(path);

        try {
            // Only a schema failure is rewrapped as "Invalid file format."; errors from reading
            // the file propagate as thrown.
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

        // With env "clientx" and separator "/", the path becomes
        // "clientx/iris_cfg/webendpoints.xml".
        String prefix =
            (env.trim().endsWith(sep)) ? env.trim() : env.trim() + sep;
        String path = prefix + "iris_cfg/webendpoints.xml";

        return path;
    }

    public static final String getSchemaPath(String env) {
        String sep = System.getProperty("file.separator");

        String prefix =
            (env.trim().endsWith(sep)) ? env.trim() : env.trim() + sep;
        String path = prefix + "iris_cfg/schemas/webendpoints.xsd";

        return path;
    }


    /**
     * Command-line check: for the directory given as the first argument, it prints each endpoint's
     * name and the IP and port of its first remote.
     */
    public static void main(String[] args) {

        try {
            EndpointsConfiguration config = loadEndpointConfiguration(args.length > 0 ? args[0] : "clientx");

            Endpoint[] configEndpoints = config.getEndpoints();
            for (Endpoint end: configEndpoints) {
                System.out.println(end.getName());
                System.out.println(end.getRemote()[0].getRemoteIP());
                System.out.println(end.getRemote()[0].getRemotePort());
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
