package org.dcm4cheri.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

/**
 * Stand-in for org.dcm4cheri.util.SpiritCertificateValidatorListener of the vendor's patched
 * dcm4che 1.4 (served by no registry). Written from its one caller (DcmSrvSocketFac): asked for
 * each peer certificate of a TLS connection; throws if the certificate is revoked.
 */
public interface SpiritCertificateValidatorListener {
    void isRevoked(X509Certificate cert, SSLSocket s) throws CertificateException;
}
