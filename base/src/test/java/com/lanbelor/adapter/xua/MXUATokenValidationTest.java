/*
 * Tests the checks on XUA identity assertions in a SOAP request. One setup step runs once for the
 * class: it makes a self-signed issuer certificate and key, writes a key store and a trust store
 * that both hold it, writes an XUA settings file that names them, and loads that file into the
 * ServerXUAConfiguration singleton. Each test then asks XSPASignedTokenIssuer for a signed
 * assertion and puts it in the WS-Security header of a fresh SOAP 1.2 message. MXUAToken reads the
 * message and validates the assertion, and a validation that refuses the assertion throws. The
 * last test re-issues assertions through RequestSecurityToken and checks their signatures against
 * the same trusted certificates.
 */
package com.lanbelor.adapter.xua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.saml.issuer.XSPASignedTokenIssuer;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.saml.validators.AssertionValidator;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.ws.trust.client.RequestSecurityToken;
import com.lanbelor.xacml.utils.XACMLPolicyStatement;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XUA: identity assertions in the WS-Security header of a SOAP request, validated against the
 * trusted certificates of the XUA configuration (a broken signature and an untrusted signer are
 * refused), and assertions re-issued and signed by the token issuer.
 */
public class MXUATokenValidationTest
{
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	/**
	 * The issuer key pair and certificate are set once in configure and shared by all tests as the
	 * trusted signer.
	 */
	private static KeyPair issuerKeys;
	private static X509Certificate issuerCert;

	/** issuer key store, trust store (holding the issuer certificate) and the settings file in a temp folder */
	@BeforeClass
	public static void configure() throws Exception
	{
		// The key store holds the private key with its certificate chain, while the trust store
		// holds only the certificate. Both get the same password as the settings file gives.
		File dir = Files.createTempDirectory("xua").toFile();
		issuerKeys = X509CertificateCreator.generateRSAKeyPair(2048);
		issuerCert = cert("CN=test-sts", issuerKeys);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("issuer", issuerKeys.getPrivate(), "secret".toCharArray(), new Certificate[] { issuerCert });
		ks.store(new FileOutputStream(new File(dir, "issuer.p12")), "secret".toCharArray());
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("sts", issuerCert);
		ts.store(new FileOutputStream(new File(dir, "trusted.p12")), "secret".toCharArray());
		File cfg = new File(dir, "ServerXUAConfiguration.properties");
		FileWriter w = new FileWriter(cfg);
		// The settings name the two stores by their bare file names. The issue_uri value is the
		// issuer that the re-issue test expects to find in the authorization assertion.
		w.write("issue_uri=urn:test:sts\nassertion_lifetime=30\nissuer_keystore=issuer.p12\nissuer_keystore_password=secret\n"
				+ "val_truststore=trusted.p12\nval_truststore_password=secret\ntrcValidator=true\n");
		w.close();
		// The property is set before the reload, so the singleton reads the settings written here
		// rather than any it read before.
		System.setProperty(ServerXUAConfiguration.PROPERTY, cfg.getAbsolutePath());
		ServerXUAConfiguration.getInstance().reloadConfiguration();
	}

	private static X509Certificate cert(String dn, KeyPair kp) throws Exception
	{
		// The certificate is valid from one minute in the past to one hour ahead, so it is already
		// valid at the moment it is checked.
		return new X509CertificateCreator().generateSelfSignedCertificate(dn, new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 3600000), kp);
	}

	private static ArchiveLogMessage log()
	{
		return new ArchiveLogMessage(new Action("MXUATokenValidationTest"), "test");
	}

	/**
	 * The assertion is signed with the given key and carries the given certificate. Passing a key
	 * pair whose certificate is not in the trust store gives an assertion whose signer is
	 * untrusted.
	 */
	private static Element issue(KeyPair kp, X509Certificate cert) throws Exception
	{
		XSPASignedTokenIssuer issuer = new XSPASignedTokenIssuer(log());
		issuer.issue("urn:test:sts", "dr.who", 10, new String[] { "urn:test:proxy" }, "Dr. Who", "physician", "Test Clinic", "1.2.3.4",
				"TREATMENT", cert, kp.getPrivate());
		return issuer.getSignedElement();
	}

	/** a SOAP 1.2 request with the assertion in its WS-Security header */
	private static SOAPMessage request(Element assertion) throws Exception
	{
		SOAPMessage msg = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
		Element sec = msg.getSOAPPart().createElementNS(WSSE, "wsse:Security");
		// The assertion belongs to another DOM document, so it is imported deep into the SOAP
		// part's document before it is appended. DOM refuses to append a node owned by another
		// document.
		sec.appendChild(msg.getSOAPPart().importNode(assertion, true));
		msg.getSOAPHeader().appendChild(sec);
		msg.saveChanges();
		return msg;
	}

	@Test
	public void validAssertionIsAccepted() throws Exception
	{
		MXUAToken token = new MXUAToken(request(issue(issuerKeys, issuerCert)), log());
		assertTrue(token.hasAssertion());
		assertEquals("dr.who", token.getSamResult().getAuthnAssertionOpensaml().getSubject().getNameID().getValue());
		// The test passes when validation returns without throwing.
		token.validateAuthnAssertion(null, "127.0.0.1", true, log());
	}

	@Test
	public void brokenSignatureIsRefused() throws Exception
	{
		Element assertion = issue(issuerKeys, issuerCert);
		// change the NameID after signing
		Node nameId = assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0);
		// The text is changed after signing, so the signed digest no longer matches the content.
		// This lets the signature check fail even though the signer is trusted.
		nameId.setTextContent("mallory");
		MXUAToken token = new MXUAToken(request(assertion), log());
		try
		{
			token.validateAuthnAssertion(null, "127.0.0.1", true, log());
			// fail throws an AssertionError, which is not an Exception, so the catch block below
			// does not swallow it.
			fail("a changed assertion must be refused");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("invalid"));
		}
	}

	@Test
	public void untrustedSignerIsRefused() throws Exception
	{
		// This key pair is new and its self-signed certificate is never put into the trust store,
		// so only the trust check can refuse this assertion.
		KeyPair other = X509CertificateCreator.generateRSAKeyPair(2048);
		MXUAToken token = new MXUAToken(request(issue(other, cert("CN=someone-else", other))), log());
		try
		{
			token.validateAuthnAssertion(null, "127.0.0.1", true, log());
			fail("an assertion of an untrusted signer must be refused");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("not trusted"));
		}
	}

	@Test
	public void reIssuedTokensAreSignedAndCarryThePolicy() throws Exception
	{
		Element policy = new XmlReader().read("<PolicySet xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' PolicySetId='urn:test:ps' "
				+ "PolicyCombiningAlgId='urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:deny-overrides'><Target/></PolicySet>")
				.getDocumentElement();
		// The signed assertion and the XACML policy set are handed to doRequestLocal with one
		// audience, an expiry five minutes ahead and a patient ID. The returned container holds
		// the re-issued authentication and authorization assertions.
		SAMLResultsContainer c = new RequestSecurityToken().doRequestLocal(issue(issuerKeys, issuerCert), policy, Arrays.asList("urn:test:gw"),
				null, new DateTime().plusMinutes(5), false, "4711^^^&1.2.40.0.10.1.4.3.1&ISO", log());
		X509Certificate[] trusted = ServerXUAConfiguration.getInstance().getVal_trusted_certs();
		AssertionValidator.validate(c.getAuthnAssertionOpensaml(), trusted);
		AssertionValidator.validate(c.getAuthzAssertionOpensaml(), trusted);
		// The issuer must equal the issue_uri from the settings file, which shows that the
		// re-issued assertion comes from the configured issuer.
		assertEquals("urn:test:sts", c.getAuthzAssertionOpensaml().getIssuer().getValue());
		Element ps = XACMLPolicyStatement.getPolicy(c.getAuthzAssertion());
		assertNotNull(ps);
		assertEquals("urn:test:ps", ps.getAttribute("PolicySetId"));
	}
}
