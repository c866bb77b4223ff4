/*
 * The TLS context is built on first use and then cached. setKey, setTrust and setSCertValidator
 * discard the cached context. setNeedClientAuth does not, because it is applied to each server
 * socket as that socket is created. Cipher suite names are trimmed before they are enabled.
 */
package org.dcm4che.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.dcm4cheri.util.SpiritCertificateValidatorListener;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.util.SSLContextAdapter (dcm4che is served by no registry),
 * with the setSCertValidator of the vendor's patched copy. Written from its callers in com.melvitro
 * (SocketFac, DcmSrvSocketFac): a TLS context built from a key store and a trust store, giving
 * client and server socket factories restricted to given cipher suites. Each getInstance() is a
 * new adapter with its own stores.
 */
public class SSLContextAdapter {

    private KeyStore key;
    private char[] keyPassword;
    private KeyStore trust;
    private boolean needClientAuth = true;
    private SpiritCertificateValidatorListener validator;
    private SSLContext ctx;

    private SSLContextAdapter() {
    }

    public static SSLContextAdapter getInstance() {
        return new SSLContextAdapter();
    }

    /** Loads a key store (JKS or PKCS12, by the file name ending) from a URL or file path. */
    public KeyStore loadKeyStore(String url, char[] password) throws GeneralSecurityException, IOException {
        String type = url.toLowerCase().endsWith(".p12") || url.toLowerCase().endsWith(".pfx") ? "PKCS12" : "JKS";
        KeyStore ks = KeyStore.getInstance(type);
        InputStream in = url.indexOf(':') > 1 ? new URL(url).openStream() : new java.io.FileInputStream(url);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        return ks;
    }

    public void setKey(KeyStore key, char[] password) {
        this.key = key;
        this.keyPassword = password;
        ctx = null;
    }

    public void setTrust(KeyStore trust) {
        this.trust = trust;
        ctx = null;
    }

    public void setNeedClientAuth(boolean needClientAuth) {
        this.needClientAuth = needClientAuth;
    }

    public boolean isNeedClientAuth() {
        return needClientAuth;
    }

    /** Listener asked about each peer certificate (revocation check). */
    public void setSCertValidator(SpiritCertificateValidatorListener validator) {
        this.validator = validator;
        ctx = null;
    }

    private synchronized SSLContext context() throws GeneralSecurityException {
        if (ctx != null)
            return ctx;
        KeyManagerFactory kmf = null;
        if (key != null) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(key, keyPassword);
        }
        TrustManager[] tms = null;
        if (trust != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            tms = tmf.getTrustManagers();
            if (validator != null)
                for (int i = 0; i < tms.length; i++)
                    if (tms[i] instanceof X509TrustManager)
                        tms[i] = checking((X509TrustManager) tms[i]);
        }
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf == null ? null : kmf.getKeyManagers(), tms, null);
        ctx = c;
        return c;
    }

    private X509TrustManager checking(final X509TrustManager tm) {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                tm.checkClientTrusted(chain, authType);
                validator.isRevoked(chain[0], null);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                tm.checkServerTrusted(chain, authType);
                validator.isRevoked(chain[0], null);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return tm.getAcceptedIssuers();
            }
        };
    }

    /** Factory of client sockets that use only the given cipher suites. */
    public SocketFactory getSocketFactory(final String[] cipherSuites) throws GeneralSecurityException {
        final javax.net.ssl.SSLSocketFactory f = context().getSocketFactory();
        return new SocketFactory() {
            private Socket prepare(Socket s) {
                if (cipherSuites != null && cipherSuites.length > 0)
                    ((SSLSocket) s).setEnabledCipherSuites(trim(cipherSuites));
                return s;
            }

            public Socket createSocket() throws IOException {
                return prepare(f.createSocket());
            }

            public Socket createSocket(String host, int port) throws IOException {
                return prepare(f.createSocket(host, port));
            }

            public Socket createSocket(String host, int port, InetAddress la, int lp) throws IOException {
                return prepare(f.createSocket(host, port, la, lp));
            }

            public Socket createSocket(InetAddress host, int port) throws IOException {
                return prepare(f.createSocket(host, port));
            }

            public Socket createSocket(InetAddress a, int port, InetAddress la, int lp) throws IOException {
                return prepare(f.createSocket(a, port, la, lp));
            }
        };
    }

    /** Factory of server sockets that use only the given cipher suites and ask for client certificates if needed. */
    public ServerSocketFactory getServerSocketFactory(final String[] cipherSuites) throws GeneralSecurityException {
        final javax.net.ssl.SSLServerSocketFactory f = context().getServerSocketFactory();
        return new ServerSocketFactory() {
            private ServerSocket prepare(ServerSocket s) {
                SSLServerSocket ss = (SSLServerSocket) s;
                if (cipherSuites != null && cipherSuites.length > 0)
                    ss.setEnabledCipherSuites(trim(cipherSuites));
                ss.setNeedClientAuth(needClientAuth);
                return ss;
            }

            public ServerSocket createServerSocket() throws IOException {
                return prepare(f.createServerSocket());
            }

            public ServerSocket createServerSocket(int port) throws IOException {
                return prepare(f.createServerSocket(port));
            }

            public ServerSocket createServerSocket(int port, int backlog) throws IOException {
                return prepare(f.createServerSocket(port, backlog));
            }

            public ServerSocket createServerSocket(int port, int backlog, InetAddress a) throws IOException {
                return prepare(f.createServerSocket(port, backlog, a));
            }
        };
    }

    private static String[] trim(String[] s) {
        String[] r = new String[s.length];
        for (int i = 0; i < s.length; i++)
            r[i] = s[i].trim();
        return r;
    }
}
