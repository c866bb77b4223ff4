/*
 * Opens outgoing connections to remote AEs, either as plain sockets or as TLS sockets built from
 * an SSLContextAdapter. initTLSConf reads a key store and a trust store from paths under the JBoss
 * config directory and passes them, plus the client-auth setting and an optional CRL revocation
 * check, to the adapter. It also records the store aliases for the two listing methods.
 * createSocket first asks DcmSrvSocketFacMap for a factory tied to the AE's SSL settings reference
 * and falls back to this instance when there is none.
 */
package com.melvitro.archive.dicom.dcmsrv;

import com.lanbelor.configuration.jboss.JBossConfigDir;
import com.lanbelor.security.certificate.CertificateReader;
import com.lanbelor.security.certificate.CertificateValidator;
import com.lanbelor.security.pki.ca.crl.CRLReader;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import config.AEData;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Category;
import org.dcm4che.util.SSLContextAdapter;
import org.dcm4cheri.util.SpiritCertificateValidatorListener;

public class DcmSrvSocketFac 
{
    /**
     * Receives key, trust, client-auth and revocation settings in initTLSConf; its socket factory
     * builds every TLS socket this instance opens.
     */
    private SSLContextAdapter ssl;

    /**
     * Each store also marks loading as done: initTLSConf reads a store only while its field is
     * null, and _createSocket logs keyStore != null as the init state.
     */
    private KeyStore keyStore;
    private KeyStore trustStore;

    /**
     * Alias names gathered while a store is loaded in initTLSConf, printed by getListTrustStore
     * and getListKeyStore.
     */
    private ArrayList listTrustStore;
    private ArrayList listKeyStore;

    private static Category sysLog = Category.getInstance(
        DcmSrvSocketFac.class.getName());

    public DcmSrvSocketFac() 
    {
        ssl = SSLContextAdapter.getInstance();
        listTrustStore = new ArrayList();
        listKeyStore = new ArrayList(); 
    }

    /**
     * Needs non-null settings; otherwise it throws before touching the lists or stores. Because
     * each store loads only while its field is null, a second call keeps the stores, client-auth
     * and revocation settings of the first call.
     */
    public void initTLSConf(DcmSSLSettings sslSettings)
    throws GeneralSecurityException,IOException, Exception 
    {
        if ( sslSettings == null )
            throw new Exception("DcmSrvSocketFac.initTLSConf DcmSSLSettings null, "
                + "check config ! maybe CipherSuites configured but 'no_ssl' config");

        // clear old lists
        listTrustStore.clear();
        listKeyStore.clear();

        // Store paths are taken as relative to this URI: with a config URI of "file:/srv/conf" and
        // a key store setting of "tls/server.p12", the URL read is
        // "file:/srv/conf/tls/server.p12".
        final String cfgPath = JBossConfigDir.getJBossConfigDirURIString();

        if (keyStore == null) 
        {
            final URL u = new URL(cfgPath + "/" + sslSettings.getKeyStoreURL());
            sysLog.info( "read keyStore file from :" + u.toString() );

            final CertificateReader cr = new CertificateReader();

            keyStore = cr.readUnknownCertificate(u,
                sslSettings.getKeyStorePassword().toCharArray() );

            // The store password also unlocks the private keys, so keys inside the store must use
            // that same password.
            ssl.setKey(keyStore, sslSettings.getKeyStorePassword().toCharArray());

            final Enumeration en = keyStore.aliases();
            while (en.hasMoreElements()) 
            {
                final String s = en.nextElement().toString();
                listKeyStore.add(s);
            }
        }

        // Client auth and the revocation listener are set only in this branch, so they take effect
        // only when the trust store is first loaded.
        if (trustStore == null) 
        {
            final URL u = new URL(cfgPath + "/" + sslSettings.getTrustStoreURL());
            sysLog.info( "read trustStore file from :" + u.toString() );

            final CertificateReader cr = new CertificateReader();

            trustStore = cr.readUnknownCertificate(u,
                sslSettings.getTrustStorePassword().toCharArray() );

            final Enumeration en = trustStore.aliases();
            while (en.hasMoreElements()) {
                final String s = en.nextElement().toString();
                listTrustStore.add(s);
            }

            ssl.setTrust(trustStore);

            sysLog.info( "setNeedClientAuth :" + sslSettings.isNeedClientAuth() );
            ssl.setNeedClientAuth( sslSettings.isNeedClientAuth() );

            sysLog.info( "isUseRevoked :" + sslSettings.isUseRevoked() );

            // A final copy is kept so the anonymous listener below can capture the settings; Java
            // before 8 only lets inner classes capture final locals.
            final DcmSSLSettings settings = sslSettings;

            // Without isUseRevoked no listener is installed, and no CRL is read.
            if ( sslSettings.isUseRevoked() ) 
            {
                sysLog.info( "isUseRevoked == true -> add SpiritCertificateValidatorListener to server ......" );

                ssl.setSCertValidator( 
                    // interface org.dcm4cheri.util.SpiritCertificateValidatorListener
                    new SpiritCertificateValidatorListener() 
                    {
                        // For each call, resolves the config directory again and reads the CRL
                        // file anew, so a replaced CRL file is picked up without restarting. Any
                        // exception from building the URL, reading the CRL or checking the
                        // certificate is logged as Cert_IsRevoked_Error and rethrown as a
                        // CertificateException wrapping it.
                        public void isRevoked(X509Certificate cert, SSLSocket s) 
                        throws CertificateException 
                        {
                            sysLog.info("SpiritCertificateValidatorListener, isRevoked called ......");

                            try {

                                final String cfgPath = 
                                    JBossConfigDir.getJBossConfigDirURIString();

                                final URL u = new URL(cfgPath + "/" + settings.getRevocationListPath());
                                sysLog.info( "read RevocationListPath file from :" + u.toString() );

                                final X509CRL crl = CRLReader.readX509CRL(u);
                                final CertificateValidator v = new CertificateValidator();

                                v.isRevoked(cert, crl);

                            } catch(Exception e) {

                                final ArchiveLogMessage log = 
                                    new ArchiveLogMessage(new Action("Cert_IsRevoked_Error"), 
                                    "SpiritCertificateValidatorListener error :" + e.getMessage());

                                log.addError(log.getSubject(), e);

                                log.log();

                                throw new CertificateException(e);
                            }
                        }
                    }
                    //-end interface org.dcm4cheri.util.SpiritCertificateValidatorListener
                );
            }
        }
    }

    /**
     * Uses the socket factory configured by the AET's SSLSettingsReference,
     * or this default factory if it has none.
     */
    public Socket createSocket(AEData aeData, ArchiveLogMessage log)
    throws Exception
    {
        // Returns null when the AE has no SSL settings reference. It throws when the reference is
        // unknown or its stores cannot be loaded, and that exception leaves this method.
        final DcmSrvSocketFac sockFac = DcmSrvSocketFacMap.instance().
            getSocketFacForAet(aeData, log);

        if ( log.shouldLogFine() )
            log.addFine("DcmSrvSocketFac, createSocket for AET info :" + aeData);

        if ( sockFac != null )
        {
            log.addInfo("DcmSrvSocketFac, found own socketFac for ClientAet :"
                + aeData.getAet() + ", use it ....");

            // The found factory may be a different instance from this one; the name is used only
            // in its log lines.
            return sockFac._createSocket( aeData, log, "ScuAet_" + aeData.getAet() );
        }

        log.addInfo("DcmSrvSocketFac.createSocket with default SrvSocketFac :"
            + aeData.getAet());

        // This instance serves as the default factory, using whatever TLS setup initTLSConf gave
        // it.
        return this._createSocket( aeData, log, "ScpAet" );
    }

    /**
     * isTLS alone picks plain or TLS. Both branches connect to the host and port during creation,
     * so connection errors surface here as exceptions.
     */
    private Socket _createSocket(AEData aeData, ArchiveLogMessage log, String name)
    throws Exception
    {
        if ( aeData.isTLS() == false )
        {
            log.addInfo("DcmSrvSocketFac.createSocket - is normal socket, '" + name + "', "
                + "open channel to :" + aeData.getHostName() +":"+ aeData.getPort());

            return new Socket( aeData.getHostName(), aeData.getPort() );

        } else 
        { // create TLS Socket

            SocketFactory sf = null;

            log.addInfo("DcmSrvSocketFac.createSocket - is ssl socket, SSLSocketFacInitDone :"
                + (keyStore != null) + ", '" + name + "', "
                + "open channel to :" + aeData.getHostName() +":"+ aeData.getPort());

            // The cipher suites come from the AE entry and restrict the adapter's factory for this
            // one connection.
            sf = ssl.getSocketFactory(aeData.getCipherSuites());

            return sf.createSocket( aeData.getHostName(), aeData.getPort() );
        }
    }

    /**
     * @return the keyStore
     */
    public KeyStore getKeyStore()
    {
        return keyStore;
    }

    /**
     * @return the trustStore
     */
    public KeyStore getTrustStore()
    {
        return trustStore;
    }

    /**
     * @return the ssl
     */
    public SSLContextAdapter getSsl() 
    {
        return ssl;
    }

    /**
     * Builds a header line followed by one alias per line, each ended by CRLF; with no aliases
     * loaded only the header is returned.
     */
    public String getListKeyStore() 
    {
        String s = new  String("--------------- ListKeyStore ---------------\r\n");
        for (int i = 0; i < listKeyStore.size(); i++) 
        {
            s += listKeyStore.get(i).toString() + "\r\n";
        }
        return s;
    }

    public String getListTrustStore() 
    {
        String s = new  String("--------------- ListTrustStore ---------------\r\n");
        for (int i = 0; i < listTrustStore.size(); i++) 
        {
            s += listTrustStore.get(i).toString() + "\r\n";
        }
        return s;
    }
}
