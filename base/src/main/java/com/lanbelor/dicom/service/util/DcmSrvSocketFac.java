/*
 * Creates the socket to an AE for an association. It is either a plain socket connected with the
 * given timeout, or a TLS socket from the shared SSL adapter restricted to the AE's cipher suites.
 */
package com.lanbelor.dicom.service.util;

import com.lanbelor.dicom.service.cfg.AEDataBase;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.dcm4che.util.SSLContextAdapter;

/**
 * Opens the sockets of the DICOM service library: plain, or TLS with the AE's cipher suites
 * through an {@link SSLContextAdapter} whose key and trust stores the caller sets.
 */
public class DcmSrvSocketFac {

	private final SSLContextAdapter ssl = SSLContextAdapter.getInstance();

	public SSLContextAdapter getSsl() {
		return ssl;
	}

	public Socket createSocket(AEDataBase ae, int connectTimeout) throws Exception {
		if (!ae.isTLS()) {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(ae.getHostName(), ae.getPort()), connectTimeout);
			return s;
		}
		// connectTimeout is applied only on the plain path; here the factory call itself connects.
		return ssl.getSocketFactory(ae.getCipherSuites()).createSocket(ae.getHostName(), ae.getPort());
	}
}
