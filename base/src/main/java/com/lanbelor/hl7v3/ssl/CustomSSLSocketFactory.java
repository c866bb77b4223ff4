/*
 * Builds one SSLContext from the configuration's optional key store, optional trust store and
 * protocol, and keeps only that context's socket factory. Each createSocket call is forwarded to
 * that factory. The resulting socket then passes through configure, which restricts its cipher
 * suites when some are configured. The constructor does all the reading and may fail, but after
 * that the factory holds no mutable state.
 */
package com.lanbelor.hl7v3.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * An SSL socket factory made from an {@link SSLConfiguration}: its key and trust stores, protocol
 * and cipher suites.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    /**
     * Socket factory of the SSLContext built in the constructor; every socket comes from here.
     */
    private final SSLSocketFactory delegate;
    /**
     * Configured suite names as given, possibly with surrounding blanks; null or empty leaves the
     * protocol defaults on.
     */
    private final String[] ciphersuites;

    /**
     * @throws GeneralSecurityException if a store cannot be read with its password or the protocol
     *             is unknown
     */
    public CustomSSLSocketFactory(SSLConfiguration configuration) throws GeneralSecurityException, IOException {
        // Stays null when no own certificate is set; SSLContext.init then uses its default key
        // managers.
        KeyManager[] keyManagers = null;
        if (configuration.getPrivateCertificate() != null) {
            // The same password opens the store and unlocks the private key inside it.
            char[] pwd = password(configuration.getPrivateCertificatePassword());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(configuration.getPrivateCertificate(), pwd), pwd);
            keyManagers = kmf.getKeyManagers();
        }
        // Null when no trust store is given, which leaves SSLContext.init with the JVM's default
        // trust managers.
        TrustManager[] trustManagers = null;
        if (configuration.getTrustedCertificate() != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(configuration.getTrustedCertificate(), password(configuration.getTrustedCertificatePassword())));
            trustManagers = tmf.getTrustManagers();
        }
        // A protocol set to null falls back to "TLS", as in SSLConfiguration.
        SSLContext ctx = SSLContext.getInstance(configuration.getProtocol() == null ? "TLS" : configuration.getProtocol());
        // The null SecureRandom lets the context pick its default source.
        ctx.init(keyManagers, trustManagers, null);
        this.delegate = ctx.getSocketFactory();
        this.ciphersuites = configuration.getCiphersuites();
    }

    private static char[] password(String pwd) {
        return pwd == null ? null : pwd.toCharArray();
    }

    /**
     * Reads a PKCS#12 or JKS store.
     */
    private static KeyStore load(byte[] store, char[] password) throws GeneralSecurityException, IOException {
        // Remembers the last failure of each kind so that something can be thrown if both store
        // types fail.
        GeneralSecurityException last = null;
        IOException lastIo = null;
        for (String type : new String[] { "PKCS12", "JKS" }) {
            try {
                KeyStore ks = KeyStore.getInstance(type);
                // A new stream on each attempt, because a failed PKCS12 read may already have
                // consumed the bytes.
                ks.load(new ByteArrayInputStream(store), password);
                return ks;
            } catch (IOException e) {
                lastIo = e;
            } catch (GeneralSecurityException e) {
                last = e;
            }
        }
        // When both attempts fail, an IOException is preferred over a GeneralSecurityException;
        // one of the two is always set at this point.
        if (lastIo != null) {
            throw lastIo;
        }
        throw last;
    }

    /**
     * Trims every name before enabling it, so a list such as "A, B" split on commas still matches.
     * Sockets that are not SSLSocket are returned unchanged.
     */
    private Socket configure(Socket s) {
        if (ciphersuites != null && ciphersuites.length > 0 && s instanceof SSLSocket) {
            String[] trimmed = new String[ciphersuites.length];
            for (int i = 0; i < ciphersuites.length; i++) {
                trimmed[i] = ciphersuites[i].trim();
            }
            ((SSLSocket) s).setEnabledCipherSuites(trimmed);
        }
        return s;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Returns a clone so that callers cannot change the stored array.
        return ciphersuites != null ? ciphersuites.clone() : delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Even the unconnected socket gets the cipher restriction before it is handed out.
        return configure(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; autoClose decides whether closing the TLS socket
        // also closes s.
        return configure(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configure(delegate.createSocket(address, port, localAddress, localPort));
    }
}
