/*
 * Plain holder that CustomSSLSocketFactory reads once, in its constructor. Every field is
 * optional: a missing key store means no client certificate, a missing trust store means the JVM
 * trust, and missing cipher suites mean the protocol defaults. Arrays are stored and returned as
 * the same objects, not copied.
 */
package com.lanbelor.hl7v3.ssl;

/**
 * TLS settings of an HL7 v3 client: protocol, key store (own certificate), trust store and cipher
 * suites. The stores are given as the bytes of a JKS or PKCS#12 file.
 */
public class SSLConfiguration {

    /**
     * Setting this to null is accepted; the factory then still uses "TLS".
     */
    private String protocol = "TLS";
    /**
     * Stored as the same array that was passed in, so changing it afterwards changes what a later
     * factory reads.
     */
    private byte[] privateCertificate;
    /**
     * Used both to open the key store and to unlock the key in it.
     */
    private String privateCertificatePassword;
    private byte[] trustedCertificate;
    /**
     * May be null; the store is then loaded without a password.
     */
    private String trustedCertificatePassword;
    /**
     * The factory trims each name before enabling it, so blanks around names are tolerated.
     */
    private String[] ciphersuites;

    /**
     * @return the SSLContext protocol, e.g. "TLSv1.2"; default "TLS"
     */
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * @return the key store with the client's own key and certificate, null for none
     */
    public byte[] getPrivateCertificate() {
        return privateCertificate;
    }

    public void setPrivateCertificate(byte[] privateCertificate) {
        this.privateCertificate = privateCertificate;
    }

    public String getPrivateCertificatePassword() {
        return privateCertificatePassword;
    }

    public void setPrivateCertificatePassword(String privateCertificatePassword) {
        this.privateCertificatePassword = privateCertificatePassword;
    }

    /**
     * @return the trust store with the certificates of trusted servers, null for the JVM default
     */
    public byte[] getTrustedCertificate() {
        return trustedCertificate;
    }

    public void setTrustedCertificate(byte[] trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    public String getTrustedCertificatePassword() {
        return trustedCertificatePassword;
    }

    public void setTrustedCertificatePassword(String trustedCertificatePassword) {
        this.trustedCertificatePassword = trustedCertificatePassword;
    }

    /**
     * @return the enabled cipher suites, null for the defaults of the protocol
     */
    public String[] getCiphersuites() {
        return ciphersuites;
    }

    public void setCiphersuites(String[] ciphersuites) {
        this.ciphersuites = ciphersuites;
    }
}
