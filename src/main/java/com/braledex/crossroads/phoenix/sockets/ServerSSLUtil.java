package com.braledex.crossroads.phoenix.sockets;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The ServerSSLUtil class provides the SSL factories and contexts used to
 * encrypt Socket objects.
 */
public class ServerSSLUtil implements X509TrustManager {
    private SSLContext serverContext;
    private SSLContext clientContext;
    private SSLServerSocketFactory sslFactory = null;

    private static ServerSSLUtil instance = null;

    public ServerSSLUtil() {
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * Gets the server socket factory.
     */
    public SSLServerSocketFactory getSSLSocketFactory() {
        return this.sslFactory;
    }

    /**
     * Gets server context.
     */
    public SSLContext getServerContext() {
        return this.serverContext;
    }

    /**
     * Gets client context.
     */
    public SSLContext getClientContext() {
        return this.clientContext;
    }

    /**
     * Create an instance with the specified cert file and passphrase of the file.
     * 
     * @param keystore The certificate file as the keystore of SSL.
     * @param keystorepass The passphrase of the certificate file.
     * @param sslcontext The ssl context; "TLS" is used if null.
     */
    public static synchronized ServerSSLUtil getInstance(String keystore, String keystorepass, String sslcontext)
            throws Exception {
        // Only the first call builds the instance. Later calls return it unchanged and ignore
        // their arguments.
        if (instance == null) {
            instance = new ServerSSLUtil();

            // certificate information
            String certfile = new String(keystore);
            // The same passphrase opens the store and, on the kmf.init line, its keys, so both
            // must share it.
            char[] passphrase = keystorepass.toCharArray();

            // generates KeyStore instance
            KeyStore ks = KeyStore.getInstance("JKS");
            FileInputStream fis = new FileInputStream(certfile);
            ks.load(fis, passphrase);
            fis.close();

            // key manager
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, passphrase);

            // sets server ssl factory
            SSLContext sc = SSLContext.getInstance((sslcontext == null) ? "TLS" : sslcontext);
            sc.init(kmf.getKeyManagers(), new TrustManager[] { new ServerSSLUtil() }, null);
            // The factory comes from its own context, separate from serverContext, though both use
            // the same key managers.
            instance.sslFactory = sc.getServerSocketFactory();

            // sets server ssl context (default sets to TLS)
            instance.serverContext = SSLContext.getInstance((sslcontext == null) ? "TLS" : sslcontext);
            instance.serverContext.init(kmf.getKeyManagers(), new TrustManager[] { new ServerSSLUtil() }, null);

            // sets client ssl context
            instance.clientContext = SSLContext.getInstance((sslcontext == null) ? "TLS" : sslcontext);
            // No key managers are passed, unlike the two server contexts above.
            instance.clientContext.init(null, new TrustManager[] { new ServerSSLUtil() }, null);
        }
        return instance;
    }
    
    
    /**
     * Unlike the other getInstance, nothing is cached: each call reads both files and builds a new
     * context and factory.
     */
    public static synchronized SSLSocketFactory getInstance(String keystore, String keystorepass, String truststore, String context)
      throws Exception {

      String keyfile = new String(keystore);
      char[] keyphrase = keystorepass.toCharArray();

      KeyStore ks = KeyStore.getInstance("JKS");
      FileInputStream fis0 = new FileInputStream(keyfile);
      ks.load(fis0, keyphrase);
      fis0.close();

     // With no truststore given, the keystore file is also read as the trust store.
     String trustfile = (truststore == null) ? new String(keystore) : new String(truststore);

      KeyStore ts = KeyStore.getInstance("JKS");
      FileInputStream fis1 = new FileInputStream(trustfile);
      // A null password loads the store without the integrity check.
      ts.load(fis1, null);
      fis1.close();

      TrustManagerFactory trustManagerFactory =
         TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      KeyManagerFactory keyManagerFactory =
         KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
     
      trustManagerFactory.init(ts);
      // The key password is taken to be the same as the keystore password.
      keyManagerFactory.init(ks, keystorepass.toCharArray());   
     
      SSLContext sslContext = SSLContext.getInstance((context == null) ? "TLS" : context);
      sslContext.init(keyManagerFactory.getKeyManagers(),
         trustManagerFactory.getTrustManagers(),
         null
      );
     
      return sslContext.getSocketFactory();
   }    
}
