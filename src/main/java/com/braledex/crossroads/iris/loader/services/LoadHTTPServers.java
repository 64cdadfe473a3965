package com.braledex.crossroads.iris.loader.services;

import com.braledex.crossroads.iris.foundation.Server;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTPImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPAcceptor;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPDisconnect;
import com.braledex.crossroads.iris.tables.IPValidTableImpl;
import com.braledex.crossroads.iris.tables.RoutingTableImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;

/**
 * Class that initialises the HTTP servers
 *
 */
public class LoadHTTPServers {

    /**
     * Initialises the HTTP servers from XML configuration
     *
     * @param eRootServers      XML describing all IRIS servers
     * @param path_base         The base path
     * @return                  An array of {@link com.braledex.crossroads.iris.foundation.Server} objects
     * @throws Exception        Throws all exceptions that occur
     */
    public static final ArrayList<Server> loadHTTPServers(XMLElement eRootServers,String path_base) throws Exception
    {
        // Only children named "Server" are read. An entry whose Enabled attribute is missing or
        // not "true" (case ignored) is skipped, because Boolean.parseBoolean returns false for
        // null.
        ArrayList<Server> a_servers = new ArrayList<Server>();
        ArrayList<XMLElement> v_eServers = eRootServers.getChildren("Server");

        for (XMLElement eServer : v_eServers)
        {
            String enabled_ = eServer.getAttribute("Enabled");
            boolean enabled = Boolean.parseBoolean(enabled_);
            if (!enabled)continue;

            // Server name and IP to bind to
            String name = eServer.getAttribute("Name");
            String bindip = eServer.getAttribute("Ip");

            // Get ports for the server to listen on (can be more than one)
            ArrayList<XMLElement> ePorts = eServer.getChildren("Port");
            // There is one entry per Port child, each trimmed. A server with no Port children
            // gives an empty array and adds nothing to the result.
            String[] ports = new String[ePorts.size()];
            for (int i=0;i<ports.length;i++)
            {
                ports[i] = ePorts.get(i).getValue().trim();
            }

            // Read the keystore settings if a secure connection was requested
            String jks = null;
            String jkp = null;
            String ctx = null;
            String ssl_ = eServer.getAttribute("SSL");
            boolean ssl = Boolean.parseBoolean(ssl_);
            // SSL settings are read only when the SSL attribute is "true". Otherwise the keystore
            // path, password and context stay null.
            if (ssl)
            {
                 XMLElement eSSL = eServer.getChild("SSL");
                 jks = eSSL.getChild("KeystorePath").getValue();
                 if (jks != null)
                 {
                     // A non-empty keystore path is made relative to path_base by plain
                     // concatenation with no separator added. For example, "/opt/iris/" and
                     // "keys/a.jks" give "/opt/iris/keys/a.jks".
                     if (jks.length() > 0) jks = new StringBuilder(String.valueOf(path_base)).append(jks).toString();
                 }
                 jkp = eSSL.getChild("KeystorePassword").getValue();
                 ctx = eSSL.getChild("Context").getValue();
            }

            // Create servers that listen to every specified port
            for (String port : ports)
            {
               // Names follow the pattern "Server-<name>-<port>", so Name "Main" and port "8080"
               // give "Server-Main-8080". loadHTTPAcceptors strips the text up to the first hyphen
               // from this name.
               String httpServerName = new StringBuilder("Server-").append(name.trim()).append("-").append(port.trim()).toString();
               // A non-numeric port throws NumberFormatException here. That stops the whole load,
               // including servers listed after this one.
               Server server = new Server(bindip,Integer.parseInt(port),200,58000,httpServerName,ssl,jks,jkp,ctx);
               server.initialize();
               a_servers.add(server);
            }
        }

        return a_servers;
    }

    /**
     * Creates instances of both the listener layer and socket handling layer servers
     *
     * @param aservers        Collection of instances of {@link com.braledex.crossroads.iris.foundation.Server}
     * @param ti              The parent thread
     * @param name_instance   The instance name
     * @param tn              The thread name
     * @param path_base       The base path
     * @param path_vers       The version path
     * @param maxupload       The maximum upload size for HTTP
     * @param q_http_reader   The HTTP reader queue
     * @param si              Reference to the HTTP socket registry
     * @param ri              Reference to a table containing information on the routing and status of external servers
     * @param ip              Table used to validate IP addresses
     * @return                An array of {@link com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPAcceptor} objects
     * @throws Exception           Throws all exceptions that occur
     */
    public static final ArrayList<ServerHTTPAcceptor> loadHTTPAcceptors(ArrayList<Server> aservers,ThreadParentImpl ti,String name_instance,String tn,String path_base,String path_vers,int maxupload,StringQueueImpl q_http_reader,SocketRegistryHTTPImpl si,RoutingTableImpl ri,IPValidTableImpl ip)  throws Exception
    {
        ArrayList<ServerHTTPAcceptor> v_servers = new ArrayList<ServerHTTPAcceptor>();
        int naccept = 1;

        for (Server server : aservers)
        {
            // Create an IRIS specific instance of a server that binds to a specific port on the server
            for (int ii=0;ii<naccept;ii++)
            {
                 // indexOf finds the first hyphen, so "Server-Main-8080" becomes "Main-8080" and
                 // the acceptor is named "Accept-Main-8080-0". If there is no hyphen, n is -1 and
                 // the full name is kept.
                 int n = server.getName().indexOf("-");                     // Strip the "Server-" prefix from the server name
                 String name = new StringBuilder("Accept-").append(server.getName().substring(n+1)).append("-").append(Integer.toString(ii)).toString();
                 // getStartupCount is called with update true, which rewrites the version file.
                 // Each acceptor built therefore advances the stored count by one.
                 ServerHTTPAcceptor sha = new ServerHTTPAcceptor(ti,name,tn,name_instance,server,LoadHTTPServers.getStartupCount(path_vers,true),path_base,maxupload,q_http_reader,si,ri,ip);
                 v_servers.add(sha);
            }
        }

        return v_servers;
    }

    /**
     * Initialises the HTTP disconnect servers
     *
     * @param ti               The parent thread
     * @param tn               The thread name
     * @param q_disconnect     The disconnect queue
     * @param si               Reference to the HTTP socket registry
     * @return                 An array of {@link com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPDisconnect} objects
     * @throws Exception       Throws all exceptions that occur
     */
    public static final ArrayList<ServerHTTPDisconnect> loadHTTPDisconnects(ThreadParentImpl ti,String tn,StringQueueImpl q_disconnect,SocketRegistryHTTPImpl si)  throws Exception
    {
        ArrayList<ServerHTTPDisconnect> v_servers = new ArrayList<ServerHTTPDisconnect>();
        // Only one disconnect instance is created, named "Disconnect-0".
        int ndisconnect = 1;

        for (int ii=0;ii<ndisconnect;ii++)
        {
             String name = new StringBuilder("Disconnect-").append(Integer.toString(ii)).toString();
             ServerHTTPDisconnect shd = new ServerHTTPDisconnect(ti,name,tn,q_disconnect,si);
             v_servers.add(shd);
        }

        return v_servers;
    }


   /**
     * Gets the startup count
     *
     * @param path_vers                     The path to the version file
     * @param update                        Increments the count and rewrites the file if true
     * @return                              The startup count
     * @throws Exception                    Throws all exceptions that occur
     */
     public static final int getStartupCount(String path_vers,boolean update) throws Exception
     {
        // The count stays in the range 0 to 99 and wraps: a stored 98 becomes 99, and 99 becomes
        // 0. A negative stored value resets to 0. With update false, the value read is returned
        // and nothing is written.
        byte[] bvers = null;
        String svers = null;
        int ivers = 0;

        // Attempt to read the version file, however, if an error occurs presume the file has been deleted
        try
        {
           // A missing, unreadable or non-numeric file leaves ivers at 0 rather than failing
           // startup, so the first update returns 1.
           bvers = FileTools.readFromTextFile(path_vers);        // contains the version number
           svers = StringTools.toString(bvers);
           ivers = Integer.parseInt(svers);
        }
        catch (java.lang.Exception ex){}

        // Update the version number
        if (update)
        {
               if (ivers >= 0 && ivers < 99) ivers++;
               else                          ivers=0;

               svers = Integer.toString(ivers);
               bvers = StringTools.toByteArray(svers);

               // Re-write the version number
               try
               {
                  // Unlike a read failure, a failure to write the file is passed on to the caller.
                  FileTools.updateTextFile(path_vers,bvers,false);
               }
               catch (java.lang.Exception ex)
               {
                  throw ex;
               }
        }

        // Return the version number
        return ivers;
     }
}
