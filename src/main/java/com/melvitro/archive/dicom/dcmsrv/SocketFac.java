/*
 * Builds plain or TLS client sockets and server socket factories from a single shared instance,
 * using key and trust store locations and passwords held in static fields. A TLS factory is
 * produced only when cipher suites are given; the first such request loads both stores through the
 * adapter, and that instance keeps them from then on. Static URL and password setters therefore
 * only matter before that first TLS request. The class also holds a one-permit FIFO semaphore and
 * per-instance timeout and buffer values that it does not use itself.
 */
package com.melvitro.archive.dicom.dcmsrv;

import EDU.oswego.cs.dl.util.concurrent.FIFOSemaphore;
import EDU.oswego.cs.dl.util.concurrent.Semaphore;

import config.AEData;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.apache.log4j.Category;
import org.dcm4che.util.SSLContextAdapter;

public class SocketFac 
{
    private static int maxConcurrentCodec = 1;
    /**
     * The permit count is read once when the class initialises; callers reach the semaphore
     * through getSemaphore, and with one permit only one holder at a time can pass, in arrival
     * order.
     */
    private static Semaphore codecSemaphore = new FIFOSemaphore(maxConcurrentCodec);

    /**
     * Passed unchanged to ssl.loadKeyStore on the first TLS use.
     */
    private static String keyStoreURL = "resource:identity.p12";
    private static String keyStorePassword = "<keystore-password>";

    private static String trustStoreURL = "resource:cacerts.jks";
    private static String trustStorePassword = "<truststore-password>";

    /**
     * null until initTLSConf loads it. A store given through setKeyStore makes initTLSConf skip
     * both loading and ssl.setKey.
     */
    private KeyStore keyStore = null;
    private KeyStore trustStore = null;

    private SSLContextAdapter ssl = SSLContextAdapter.getInstance();

    /**
     * Held only for callers through the getters and setters; no method here reads them.
     */
    private int AcTimeout = 5000;
    private int bufferSize = 512;

    private static Category sysLog = Category.getInstance("spirit.archive.SocketFac");

    private static SocketFac instance = null;

    /**
     * singlton
     */
    public static SocketFac getInstance()
    {
        if (instance == null)
            instance = new SocketFac();

        return instance;
    }

    public SSLContextAdapter getSSLContextAdapter()
    {
        return ssl;
    }

    /**
     * 
     * @param url KeyStoreURL path
     */
    public static void setKeyStoreURL(String url) 
    {
        keyStoreURL = url;
    }

    /**
     * 
     * @param url TrustStoreURL path
     */
    public static void setTrustStoreURL(String url) 
    {
        trustStoreURL = url;
    }

    public static Semaphore getSemaphore() {
        return codecSemaphore;
    }

    public int getAcTimeout() {
        return AcTimeout;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public void setAcTimeout(int AcTimeout) {
        this.AcTimeout = AcTimeout;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * A null or empty cipher suite string from the AE gives a plain socket; otherwise the string
     * goes to getSocketFactory for splitting. Both paths connect at once.
     */
    public Socket createSocket(AEData aeData)
    throws Exception
    {
        final String cipherSuites = aeData.getCipherSuitesAsString();
        if ( cipherSuites == null || cipherSuites.length() == 0 )
        {
            sysLog.info("SocketFac.createSocket >" + aeData.getHostName() + ":" + aeData.getPort() +
                        " cipherSuites >" + cipherSuites);

            return new Socket( aeData.getHostName(), aeData.getPort() );
        }

        sysLog.info("SocketFac.createSocket >" + aeData.getHostName() + ":" + aeData.getPort() +
                        " cipherSuites >" + cipherSuites);

        return getSocketFactory( cipherSuites ).createSocket( aeData.getHostName(), aeData.getPort());
    }

    public ServerSocketFactory getServerSocketFactory(String[] cipherSuites)
    throws Exception
    {
        // No suites means a default, non-TLS server factory, and no store is loaded.
        if ( cipherSuites == null || cipherSuites.length == 0 )
            return ServerSocketFactory.getDefault();

        try
        {
            initTLSConf();

            return ssl.getServerSocketFactory( cipherSuites );

        } catch (GeneralSecurityException e) {

            throw new Exception(e);

        } catch (IOException e) {

            e.printStackTrace();

            throw new Exception(e);
        }
    }

    public SocketFactory getSocketFactory(String cipherSuites)
    throws Exception 
    {
        if ( cipherSuites == null || cipherSuites.length() == 0 )
            return SocketFactory.getDefault();

        try {

            // Splits on commas without trimming: "A,B" gives {"A","B"}, "A, B" gives {"A"," B"},
            // and empty parts such as in "A,,B" are dropped, giving two entries.
            final StringTokenizer stk = new StringTokenizer(cipherSuites, ",");

            final String[] retval = new String[stk.countTokens()];

            for ( int i=0; i<retval.length; i++)
                retval[i] = stk.nextToken();

            sysLog.info("getSocketFactory with cipherSuites");
            initTLSConf();

            return ssl.getSocketFactory( retval );

        }
        catch ( GeneralSecurityException e ) {

            throw new Exception(e);
        
        }
        catch ( IOException e ) {

            e.printStackTrace();
            throw new Exception(e);
        }
    }

    /**
     * Each store is loaded only while its field is null, so a failed load leaves it null and the
     * next TLS request tries again.
     */
    private void initTLSConf() throws GeneralSecurityException, IOException
    {
        if (keyStore == null) 
        {
            // #############
            // ## keyStore
            // ###############

            keyStore = ssl.loadKeyStore( keyStoreURL, keyStorePassword.toCharArray() );
            sysLog.info("init keyStore:" + keyStoreURL + " -> " + keyStore );

            // The private keys must share the key store password, since that password is also used
            // to unlock them.
            ssl.setKey(keyStore, keyStorePassword.toCharArray() );

            final Enumeration en = keyStore.aliases();
            while (en.hasMoreElements()) 
                sysLog.info("keyStore alias >" + en.nextElement());
        }

        if (trustStore == null) 
        {
            // #############
            // ## trustStore
            // ###############

            trustStore = ssl.loadKeyStore( trustStoreURL, trustStorePassword.toCharArray() );
            sysLog.info("init trustStore:" + trustStoreURL + " -> " + trustStore);

            final Enumeration en = trustStore.aliases();
            while (en.hasMoreElements()) 
                sysLog.info("trustStore alias >" + en.nextElement());

            ssl.setTrust( trustStore );
        }
    }

    /**
     * Prints both store URLs while masking both passwords as ****.
     */
    public static String toStrings() 
    {
        final StringBuffer sb = new StringBuffer("SocketFac------------------------------------\n");

        sb.append("\t\tkeyStoreURL:" + keyStoreURL + "\n");
        sb.append("\t\tkeyStorePassword:****\n");

        sb.append("\t\ttrustStoreURL:" + trustStoreURL + "\n");
        sb.append("\t\ttrustStorePassword:****\n");

        return sb.toString();
    }

    public static String getKeyStorePassword() {
        return keyStorePassword;
    }

    public static void setKeyStorePassword(String keyStorePassword) {
        SocketFac.keyStorePassword = keyStorePassword;
    }

    public static String getTrustStorePassword() {
        return trustStorePassword;
    }

    public static void setTrustStorePassword(String trustStorePassword) {
        SocketFac.trustStorePassword = trustStorePassword;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public static String getKeyStoreURL() {
        return keyStoreURL;
    }

    public static String getTrustStoreURL() {
        return trustStoreURL;
    }
}
