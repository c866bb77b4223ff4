/*
 * Turns an HL7 device configuration into network objects: HL7Server listeners, TLS contexts built
 * from the device's key stores, and outgoing MLLP client connections. createSSLContext serves both
 * the server's TLS socket and openConnection. newParser gives every server and client the same
 * non-validating parser setup. Optional platform settings for TLS protocol and connect timeout are
 * read with a fallback when the platform configuration throws.
 */
package com.melvitro.hl7.util;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.melvitro.hl7.server.HL7Server;
import com.melvitro.hl7.server.HL7Service;
import com.melvitro.log.base.CodedEntry;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.app.ActiveConnection;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds HL7 listeners and TLS settings from an HL7 device configuration.
 */
public class ConfigUtils
{
	/**
	 * @return one (not yet started) listener for each network connection of the device
	 */
	public static HL7Server[] createHL7Server(HL7Service service, HL7Device device, CodedEntry auditSourceType)
	{
		HL7NetworkConnection[] cons = device.getNetworkConnectionList();
		// A device without network connections yields an empty array.
		HL7Server[] servers = new HL7Server[cons.length];
		for (int i = 0; i < cons.length; i++)
			servers[i] = new HL7Server(service, device, cons[i], auditSourceType);
		return servers;
	}

	/**
	 * @return a TLS context with the device's private key store (own certificate) and trusted key
	 *         store; a missing store falls back to the JVM default
	 */
	public static SSLContext createSSLContext(HL7Device device) throws Exception
	{
		KeyManager[] km = null;
		TrustManager[] tm = null;
		if (device.getHL7PrivateKeystore() != null)
		{
			// The same password unlocks the key store and the private keys inside it.
			char[] pw = pass(device.getHL7PrivateKeystorePassword());
			KeyStore ks = loadKeyStore(device.getHL7PrivateKeystore(), pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			km = kmf.getKeyManagers();
		}
		if (device.getHL7TrustedKeystore() != null)
		{
			KeyStore ts = loadKeyStore(device.getHL7TrustedKeystore(), pass(device.getHL7TrustedKeystorePassword()));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ts);
			tm = tmf.getTrustManagers();
		}
		String protocol = null;
		try
		{
			protocol = SSysCfgImpl.instance().getSSLProtocol();
		} catch (RuntimeException e)
		{
			// no platform settings
		}
		// Without a configured protocol, the generic "TLS" context is requested.
		SSLContext ctx = SSLContext.getInstance(protocol == null ? "TLS" : protocol);
		// A null key or trust manager array makes SSLContext.init use the installed defaults, so a
		// device without key stores still gets a working context.
		ctx.init(km, tm, null);
		return ctx;
	}

	/**
	 * Opens an MLLP client connection to host:port (TLS with the device's key stores if secure);
	 * the caller closes it.
	 */
	public static Connection openConnection(HL7Device device, String host, int port, boolean secure, String[] cipherSuites) throws Exception
	{
		Socket s;
		if (secure)
		{
			javax.net.ssl.SSLSocket ss = (javax.net.ssl.SSLSocket) createSSLContext(device == null ? new HL7Device("client", null) : device).getSocketFactory()
					.createSocket();
			javax.net.ssl.SSLParameters params = ss.getSSLParameters();
			// With "HTTPS" endpoint identification, the handshake checks that the server
			// certificate matches the given host name.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ss.setSSLParameters(params);
			if (cipherSuites != null && cipherSuites.length > 0)
				ss.setEnabledCipherSuites(cipherSuites);
			s = ss;
		} else
			s = new Socket();
		// The connect timeout is in milliseconds: 30000 unless the platform configuration supplies
		// a value.
		int timeout = 30000;
		try
		{
			timeout = SSysCfgImpl.instance().getSoapConnectionTimeout();
		} catch (RuntimeException e)
		{
			// no platform settings
		}
		s.connect(new InetSocketAddress(host, port), timeout);
		ActiveConnection c = new ActiveConnection(newParser(), new TmedLowerLayerProtocol(), s);
		// The connection is activated before it is returned, so the caller can use its initiator
		// straight away.
		c.activate();
		return c;
	}

	/** @return a parser for pipe and XML encoded messages that does not validate field contents */
	public static GenericParser newParser()
	{
		return new GenericParser(new DefaultHapiContext(ValidationContextFactory.noValidation()));
	}

	private static char[] pass(String p)
	{
		// A null password becomes an empty array rather than null.
		return p == null ? new char[0] : p.toCharArray();
	}

	/** loads a key store in the JVM's default format (PKCS12 or JKS) */
	private static KeyStore loadKeyStore(byte[] data, char[] pw) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(new ByteArrayInputStream(data), pw);
		return ks;
	}
}
