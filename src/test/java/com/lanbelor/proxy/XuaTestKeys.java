/*
 * Generates two self-signed RSA certificates, one for the identity provider and one for the proxy.
 * It writes them as PKCS12 stores into the proxy's xua configuration folder and then reloads the
 * XUA configuration so that it reads those stores. get() builds this once, lazily and under a
 * lock, so all tests share one pair of keys. identityAssertion signs XSPA assertions with the
 * provider's key, which the trusted store lets the proxy verify, and toXml turns such an element
 * into text.
 */
package com.lanbelor.proxy;

import com.lanbelor.saml.issuer.XSPASignedTokenIssuer;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Test keys of the XUA jobs of the running proxy (ProxyTestServer): an identity provider whose
 * assertions the proxy trusts, and the proxy's own issuer key. Made once per JVM and written as
 * the key stores the shipped &lt;configdir&gt;/xua/ServerXUAConfiguration.properties names
 * (issuer.p12 with alias "issuer", trusted.p12; password changeit) into the proxy's temp
 * configuration folder.
 */
public final class XuaTestKeys
{
	public static final String IDP = "urn:test:idp";

	private static XuaTestKeys instance;

	public final KeyPair idpKeys;
	public final X509Certificate idpCert;
	public final KeyPair proxyKeys;
	public final X509Certificate proxyCert;

	public static synchronized XuaTestKeys get() throws Exception
	{
		if (instance == null)
			instance = new XuaTestKeys(ProxyTestServer.get());
		return instance;
	}

	private XuaTestKeys(ProxyTestServer p) throws Exception
	{
		// Valid from an hour back to a day ahead, so the certificates already hold when they are
		// issued and outlast a test run.
		Date from = new Date(System.currentTimeMillis() - 3600000L);
		Date to = new Date(System.currentTimeMillis() + 24 * 3600000L);
		idpKeys = X509CertificateCreator.generateRSAKeyPair(2048);
		idpCert = new X509CertificateCreator().generateSelfSignedCertificate("CN=test-idp", from, to, idpKeys);
		proxyKeys = X509CertificateCreator.generateRSAKeyPair(2048);
		proxyCert = new X509CertificateCreator().generateSelfSignedCertificate("CN=eldazo-sts", from, to, proxyKeys);

		File dir = new File(p.configDir(), "xua");
		char[] pw = "changeit".toCharArray();
		KeyStore issuer = KeyStore.getInstance("PKCS12");
		// A KeyStore must be loaded before entries are set; loading from null gives an empty
		// store.
		issuer.load(null, null);
		issuer.setKeyEntry("issuer", proxyKeys.getPrivate(), pw, new Certificate[] { proxyCert });
		store(issuer, new File(dir, "issuer.p12"), pw);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("idp", idpCert);
		// The proxy's own certificate is trusted alongside the provider's.
		trusted.setCertificateEntry("eldazo", proxyCert);
		store(trusted, new File(dir, "trusted.p12"), pw);

		// the shipped settings file of the proxy's configuration folder (not one a test elsewhere set)
		System.clearProperty(ServerXUAConfiguration.PROPERTY);
		ServerXUAConfiguration.getInstance().reloadConfiguration();
	}

	private static void store(KeyStore ks, File f, char[] pw) throws Exception
	{
		try (OutputStream out = new FileOutputStream(f))
		{
			ks.store(out, pw);
		}
	}

	/** an XSPA identity assertion of the identity provider, signed, valid 10 minutes */
	public Element identityAssertion(String subject, String role, String purposeOfUse) throws Exception
	{
		// Uses organization 1.2.3.4.
		return identityAssertion(subject, role, purposeOfUse, "1.2.3.4");
	}

	/** the same, of the organization organizationId */
	public Element identityAssertion(String subject, String role, String purposeOfUse, String organizationId) throws Exception
	{
		XSPASignedTokenIssuer issuer = new XSPASignedTokenIssuer(new ArchiveLogMessage(new Action("XuaTestKeys"), "test"));
		// Signed with the provider's private key and carrying its certificate, so it verifies
		// against the idp entry of trusted.p12.
		issuer.issue(IDP, "dr.who", 10, new String[] { "urn:eldazo" }, subject, role, "Test Clinic", organizationId, purposeOfUse, idpCert,
				idpKeys.getPrivate());
		return issuer.getSignedElement();
	}

	public static String toXml(Element e) throws Exception
	{
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// Without an XML declaration, the text can be placed inside another document, such as a
		// SOAP header.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(w));
		return w.toString();
	}
}
