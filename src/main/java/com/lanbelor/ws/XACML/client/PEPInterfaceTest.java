/*
 * JUnit test that times repeated policy-enforcement calls on a fixed set of inputs. Class setup
 * starts the SAML library and logging, builds one signed SAML assertion carrying subject,
 * organization, permission, role and purpose-of-use attributes, and derives a resource list from a
 * stored SOAP document through the proxy's query intercept handler. It also loads a policy element
 * from a file. All of these are kept in static fields that the single test reads, so the test
 * depends on setup having run first. The test then calls the enforcement method `max` times with
 * the same token, policy and resource list, writes each call's milliseconds to a file and prints
 * the average.
 */
package com.lanbelor.ws.XACML.client;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.interceptor.resources.InterceptorResourceList;
import com.lanbelor.interceptor.resources.XACMLAttribute;
import com.lanbelor.junit.TestTools;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.HandlerInjection;
import com.lanbelor.proxy.handler.intercept.XdsInterceptUtil;
import com.lanbelor.proxy.handler.intercept.XdsQueryInterceptHandler;
import com.lanbelor.proxy.pepinterface.PEPInterface;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.BasicConfigurator;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.XSURI;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.schema.impl.XSURIBuilder;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.impl.KeyInfoBuilder;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.signature.impl.X509CertificateBuilder;
import org.opensaml.xml.signature.impl.X509DataBuilder;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extends TestTools. Its state is static so that the expensive setup runs once per class, not once
 * per test method.
 */
public class PEPInterfaceTest extends TestTools {
	/**
	 * Signed assertion element built once in setup and passed unchanged to every enforcement call.
	 */
	private static Element token = null;
	/**
	 * Log message shared by the setup steps: it is handed to ProxyDevice and to the resource-list
	 * builder.
	 */
	private static ArchiveLogMessage l;
	/**
	 * Resource list for one patient, produced by the intercept handler; this is the list each
	 * timed enforcement call receives.
	 */
	private static InterceptorResourceList iList = null;
	/**
	 * Root element of the policy document read from test data. Only the element is kept; the
	 * owning Document stays reachable through it.
	 */
	private static Element polpermit;
	/**
	 * Iteration count. It sizes the timing array and is the divisor of the average, so a value of
	 * zero would make the final division throw ArithmeticException.
	 */
	private static int max = 10;

	/**
	 * Runs once before any test. The order matters: the SAML bootstrap must precede createToken,
	 * and the log message must exist before the resource list is built.
	 */
	@BeforeClass
	public static void bootstrap() throws Exception {
		// Registers the OpenSAML builders and marshallers. Without it, the builder lookups in
		// createToken find nothing to return and the casts and buildObject calls fail.
		DefaultBootstrap.bootstrap();
		// Attaches a console appender to the log4j root logger so library logging has an output.
		BasicConfigurator.configure();
		token = createToken();
		// Level.INFO.OFF reads a static field through another static field, so it is simply
		// Level.OFF. These audit loggers are switched off for the run.
		LogFactory.getAuditLogger("Test PEP Performance").setLevel(
				Level.INFO.OFF);
		LogFactory.getAuditLogger("spirit.dtos.base.BaseHandle").setLevel(Level.INFO.OFF);
		LogFactory.getAuditLogger("spirit.dtos.db.util.DtoHandleUtil").setLevel(Level.INFO.OFF);
		LogFactory.getAuditLogger("spirit.cfgmapper.CfgMapper").setLevel(Level.INFO.OFF);

		l = new ArchiveLogMessage(new Action("TestPEPPerformance"), "TESTPEPPERFORMANCE",
				"Test PEP Performance");
		
		// Reads the stored SOAP document and runs it through the intercept handler; throws if that
		// handler is not configured.
		iList = createResourceList(l);
		ProxyDevice.instance(l);
		// The policy is parsed once here, not inside the timed loop.
		polpermit = new XmlReader().read(new File("test/testData/87pol.xml")).getDocumentElement();

		l.info("SAMPLE");
	}

	/**
	 * Builds a SAML 2.0 assertion, attaches an enveloped signature made with a freshly generated
	 * RSA key and self-signed certificate, marshalls it to DOM, signs it and returns the signed
	 * element.
	 */
	public static org.w3c.dom.Element createToken() throws Exception {
		// Build default assertion
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();

		AssertionBuilder authnAssBu = (AssertionBuilder) bf
				.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		Assertion ass = authnAssBu.buildObject();

		// Set ID
		SecureRandomIdentifierGenerator idGenerator = new SecureRandomIdentifierGenerator();
		// The random identifier becomes the assertion ID, so each run produces a different ID.
		String assertionId = idGenerator.generateIdentifier();
		ass.setID(assertionId);

		// Set issue Instant
		DateTime dtNow = new DateTime();
		// The validity window is 50 minutes from now. For example, if issued at 10:00 the session
		// end and NotOnOrAfter are both 10:50, converted to UTC below.
		DateTime dtNotOnOrAfter = dtNow.plusMinutes(50);
		ass.setIssueInstant(dtNow);

		// AuthnStatement
		AuthnStatementBuilder authnStatementBuilder = (AuthnStatementBuilder) bf
				.getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME);

		AuthnStatement authnStatement = authnStatementBuilder.buildObject();

		// Auth context
		AuthnContextBuilder authnContextBuilder = (AuthnContextBuilder) bf
				.getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContext authnContext = authnContextBuilder.buildObject();

		// Auth class ref
		AuthnContextClassRefBuilder authnContextClassRefBuilder = (AuthnContextClassRefBuilder) bf
				.getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef authnContextClassRef = authnContextClassRefBuilder
				.buildObject();

		// Declares that the subject was authenticated with the Kerberos context class; the value
		// is written into the AuthnStatement.
		String authnCtx = "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos";
		authnContextClassRef.setAuthnContextClassRef(authnCtx);

		authnContext.setAuthnContextClassRef(authnContextClassRef);

		authnStatement.setAuthnContext(authnContext);
		// Session end and authentication instant are converted to UTC so the marshalled timestamps
		// carry the UTC zone.
		authnStatement.setSessionNotOnOrAfter(dtNotOnOrAfter
				.toDateTime(DateTimeZone.forID("UTC")));
		authnStatement.setAuthnInstant(dtNow.toDateTime(DateTimeZone
				.forID("UTC")));

		// Set subject
		SubjectBuilder builder = (SubjectBuilder) bf
				.getBuilder(Subject.DEFAULT_ELEMENT_NAME);

		Subject subject = builder.buildObject();
		NameIDBuilder nameIDBuilder = (NameIDBuilder) bf
				.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		NameID nameID = nameIDBuilder.buildObject();

		// The subject NameID is a plain value with no format set.
		nameID.setValue("sample");
		subject.setNameID(nameID);

		SubjectConfirmationBuilder subjectConfirmationBuilder = (SubjectConfirmationBuilder) bf
				.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);

		SubjectConfirmation subjectConfirmation = subjectConfirmationBuilder
				.buildObject();
		subjectConfirmation.setMethod("#bearer");

		// Set Issuer
		IssuerBuilder issuerBuilder = (IssuerBuilder) bf
				.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer issuer = issuerBuilder.buildObject();
		issuer.setValue("issuer");
		// The issuer carries a literal format string, which is written out as the Format
		// attribute.
		issuer.setFormat("ISSUER_FORMAT");

		// Set Conditions
		ConditionsBuilder conditionsBuilder = (ConditionsBuilder) bf
				.getBuilder(Conditions.DEFAULT_ELEMENT_NAME);
		Conditions conditions = conditionsBuilder.buildObject();

		// Conditions use the same start and end as the session, so the assertion's whole validity
		// is the 50-minute window.
		conditions.setNotBefore(dtNow.toDateTime(DateTimeZone.forID("UTC")));
		conditions.setNotOnOrAfter(dtNotOnOrAfter.toDateTime(DateTimeZone
				.forID("UTC")));

		// Set Audience restriction
		AudienceRestrictionBuilder audienceRestrictionBuilder = (AudienceRestrictionBuilder) bf
				.getBuilder(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		AudienceRestriction audienceRestriction = audienceRestrictionBuilder
				.buildObject();
		AudienceBuilder audienceBuilder = (AudienceBuilder) bf
				.getBuilder(Audience.DEFAULT_ELEMENT_NAME);
		Audience samlAudience = audienceBuilder.buildObject();

		// A single audience restriction with one audience URI is attached to the conditions.
		samlAudience.setAudienceURI("http://applies.to");
		audienceRestriction.getAudiences().add(samlAudience);
		conditions.getAudienceRestrictions().add(audienceRestriction);

		ass.setSubject(subject);
		// Replaces the issue instant set earlier with its UTC form, so the assertion carries the
		// UTC timestamp.
		ass.setIssueInstant(dtNow.toDateTime(DateTimeZone.forID("UTC")));
		
		ass.setIssuer(issuer);
		ass.getAuthnStatements().add(authnStatement);
		ass.setConditions(conditions);

		// One attribute statement receives every attribute built below.
		AttributeStatementBuilder attributeStatementBuilder = (AttributeStatementBuilder) bf
				.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
		AttributeStatement attributeStatement = attributeStatementBuilder
				.buildObject();

		/*
		 * <Attribute
		 * FriendlyName="XSPA subject"
		 * Name="urn:oasis:names:tc:xacml:1.0:subject:subject-id"
		 * NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri">
		 * <AttributeValue>Dr. Sample</AttributeValue> </Attribute>
		 */

		AttributeBuilder subjectAttBuilder = (AttributeBuilder) bf
				.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		// Subject-id attribute with a single string value.
		Attribute subjectAtt = subjectAttBuilder.buildObject();
		subjectAtt.setFriendlyName("XSPA subject");
		subjectAtt.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
		subjectAtt.setName("urn:oasis:names:tc:xacml:1.0:subject:subject-id");

		XSStringBuilder stringBuilder2 = (XSStringBuilder) bf
				.getBuilder(XSString.TYPE_NAME);
		XSString stringValue2 = stringBuilder2.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		stringValue2.setValue("Dr. Sample");

		subjectAtt.getAttributeValues().add(stringValue2);

		/*
		 * <Attribute FriendlyName="XSPA organization"
		 * Name="urn:oasis:names:tc:xspa:1.0:subject:organization"
		 * NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri">
		 * <AttributeValue>Vienna AKH</AttributeValue> </Attribute>
		 */
		AttributeBuilder orgAttBuilder = (AttributeBuilder) bf
				.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		Attribute orgAtt = orgAttBuilder.buildObject();
		orgAtt.setFriendlyName("XSPA organization");
		orgAtt.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
		orgAtt.setName("urn:oasis:names:tc:xspa:1.0:subject:organization");

		XSStringBuilder stringBuilder5 = (XSStringBuilder) bf
				.getBuilder(XSString.TYPE_NAME);
		XSString stringValue5 = stringBuilder5.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		stringValue5.setValue("Vienna AKH");

		orgAtt.getAttributeValues().add(stringValue5);

		/*
		 * <Attribute
		 * FriendlyName="XSPA organization id"
		 * Name="urn:oasis:names:tc:xspa:1.0:subject:organization-id"
		 * NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri">
		 * <AttributeValue>orgid:1.2.3</AttributeValue> </Attribute>
		 */
		AttributeBuilder orgiAttBuilder = (AttributeBuilder) bf
				.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		Attribute orgiAtt = orgiAttBuilder.buildObject();
		orgiAtt.setFriendlyName("XSPA organization id");
		orgiAtt.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
		orgiAtt.setName("urn:oasis:names:tc:xspa:1.0:subject:organization-id");

		// The organization id is typed xs:anyURI, not xs:string, so the attribute value is emitted
		// with that xsi:type.
		XSURIBuilder stringBuilder51 = (XSURIBuilder) bf
				.getBuilder(XSURI.TYPE_NAME);
		XSURI stringValue51 = stringBuilder51.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
		stringValue51.setValue("orgid:1.2.3");

		orgiAtt.getAttributeValues().add(stringValue51);

		// Added before the other attributes, so it comes first in the statement's attribute order.
		attributeStatement.getAttributes().add(orgiAtt);

		// <Attribute
		// FriendlyName="XSPA permissions according with Hl7"
		// Name="urn:oasis:names:tc:xspa:1.0:subject:hl7:permission"
		// NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri">
		// <AttributeValue>urn:oasis:names:tc:xspa:1.0:hl7:PRD-006</AttributeValue>
		// </Attribute>

		AttributeBuilder permAttBuilder = (AttributeBuilder) bf
				.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		Attribute permAtt = permAttBuilder.buildObject();
		permAtt.setFriendlyName("XSPA permissions according with Hl7");
		permAtt.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
		permAtt.setName("urn:oasis:names:tc:xspa:1.0:subject:hl7:permission");

		XSStringBuilder stringBuilder3 = (XSStringBuilder) bf
				.getBuilder(XSString.TYPE_NAME);
		XSString stringValue3 = stringBuilder3.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		stringValue3.setValue("urn:oasis:names:tc:xspa:1.0:hl7:PRD-006");

		// The same string builder is reused for each value; each buildObject call returns a new
		// object, so the permission attribute ends up with four separate values.
		XSString prd017 = stringBuilder3.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		prd017.setValue("urn:oasis:names:tc:xspa:1.0:hl7:PRD-017");

		XSString prd012 = stringBuilder3.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		prd012.setValue("urn:oasis:names:tc:xspa:1.0:hl7:PRD-012");

		XSString prd010 = stringBuilder3.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		prd010.setValue("urn:oasis:names:tc:xspa:1.0:hl7:PRD-010");

		permAtt.getAttributeValues().add(stringValue3);
		permAtt.getAttributeValues().add(prd017);
		permAtt.getAttributeValues().add(prd012);
		permAtt.getAttributeValues().add(prd010);

		/*
		 * <Attribute
		 * FriendlyName="XSPA role"
		 * Name="urn:oasis:names:tc:xacml:2.0:subject:role"
		 * NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri">
		 * <AttributeValue>Arzt</AttributeValue> </Attribute>
		 */
		Attribute roleAtt = orgAttBuilder.buildObject();
		roleAtt.setFriendlyName("XSPA role");
		roleAtt.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
		roleAtt.setName("urn:oasis:names:tc:xacml:2.0:subject:role");

		// Uses the string builder created for the organization value to make a new, separate
		// XSString.
		XSString roleValue = stringBuilder5.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		roleValue.setValue("Arzt");

		roleAtt.getAttributeValues().add(roleValue);
		
		/*
		 * <Attribute
		 * FriendlyName="XSPA Purpose Of Use"
		 * Name="urn:oasis:names:tc:xspa:1.0:subject:purposeofuse"
		 * NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri">
		 * <AttributeValue>TREATMENT</AttributeValue> </Attribute>
		 */
		Attribute pouAtt = orgAttBuilder.buildObject();
		pouAtt.setFriendlyName("XSPA Purpose Of Use");
		pouAtt.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
		pouAtt.setName("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse");

		XSString pouValue = stringBuilder5.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		pouValue.setValue("TREATMENT");

		pouAtt.getAttributeValues().add(pouValue);

		// The final attribute order is organization id, subject, organization, permissions, role,
		// purpose of use.
		attributeStatement.getAttributes().add(subjectAtt);
		attributeStatement.getAttributes().add(orgAtt);
		attributeStatement.getAttributes().add(permAtt);
		attributeStatement.getAttributes().add(roleAtt);
		attributeStatement.getAttributes().add(pouAtt);
		ass.getAttributeStatements().add(attributeStatement);

		// Looks up the marshaller registered for the Assertion element; this lookup relies on the
		// bootstrap as well.
		MarshallerFactory marshallerFactory = Configuration
				.getMarshallerFactory();
		Marshaller marshaller = marshallerFactory
				.getMarshaller(Assertion.DEFAULT_ELEMENT_NAME);

		// the private key can be internally generated
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);

		// create a self signed X509 certificate for 'CN=max'
		X509CertificateCreator creator = new X509CertificateCreator();
		// Self-signed certificate for the generated key pair; both validity dates are set to the
		// current time.
		X509Certificate cert = creator.generateSelfSignedCertificate("CN=max",
				new java.util.Date(), new java.util.Date(), kp);

		// 1. get Public Key from certificate
		PublicKey pub = cert.getPublicKey();

		KeyInfoBuilder keyInfoBuilder = (KeyInfoBuilder) bf
				.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
		KeyInfo keyInfo = keyInfoBuilder.buildObject();

		X509DataBuilder x509databuilder4sign = (X509DataBuilder) bf
				.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);
		X509Data x509Data4sign = x509databuilder4sign.buildObject();

		X509CertificateBuilder x509CertificateBuilder4sign = (X509CertificateBuilder) bf
				.getBuilder(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
		org.opensaml.xml.signature.X509Certificate certXMLAssertion4sign = x509CertificateBuilder4sign
				.buildObject();

		try {
			// The DER-encoded certificate is Base64-encoded into KeyInfo so a verifier can take
			// the public key from the assertion itself. An encoding failure is printed and
			// rethrown.
			certXMLAssertion4sign.setValue(Base64.encodeBytes(cert.getEncoded()));
		} catch (CertificateEncodingException e2) {
			e2.printStackTrace();
			throw e2;
		}

		x509Data4sign.getX509Certificates().add(certXMLAssertion4sign);
		// KeyInfo holds one X509Data containing that one certificate.
		keyInfo.getX509Datas().add(x509Data4sign);

		SignatureBuilder signatureBuilder = (SignatureBuilder) bf
				.getBuilder(Signature.DEFAULT_ELEMENT_NAME);

		Signature assertionSignature = signatureBuilder.buildObject();

		assertionSignature.setKeyInfo(keyInfo);

		// The credential pairs the certificate's public key with the matching private key; the
		// private half is what Signer uses.
		BasicCredential credential = SecurityHelper
				.getSimpleCredential(pub, kp.getPrivate());
		assertionSignature.setSigningCredential(credential);

		// Exclusive canonicalization and RSA-SHA1 are set by their XML Signature algorithm URIs.
		assertionSignature
				.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
		assertionSignature
				.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");

		// The signature must be attached before marshalling so the marshaller creates the
		// ds:Signature element inside the assertion DOM.
		ass.setSignature(assertionSignature);

		org.w3c.dom.Element assertionElement = marshaller.marshall(ass);

		// Signing computes the digest and signature value over the marshalled DOM. It must come
		// after marshall, and any change to the assertion after this point would invalidate the
		// signature.
		Signer.signObject(assertionSignature);

		// The returned element is the signed DOM, with the signature value filled in by the call
		// above.
		return assertionElement;

	}
	
	/**
	 * Builds the resource list for the test by loading a stored SOAP document into a proxy
	 * transaction and letting the configured query intercept handler fill a map of resource lists
	 * keyed by patient ID. It returns the list of one patient.
	 */
	public static InterceptorResourceList createResourceList(ArchiveLogMessage log) throws Exception{
        
        // XDS RegistryQueryRequest
        ProxyTransaction proxyTrans = new ProxyTransaction("TestSamplePEPService",
                "urn:ihe:iti:2007:RegistryStoredQuery");
        new SoapParameter(new SoapEndpoint(
                "/Users/jdoe/Downloads/xxxxxxxxx", "prot"), "rqAction",
                "msgId", "localhost", "msgID", null);

        XmlReader xr = new XmlReader();
		
		// The stored document is converted to a SOAPMessage, the form the transaction holds.
		Document doc = xr.read(new File("test/testData/87doc.xml"));
        SOAPMessage msgToIntercept = SoapSecurity.toSoap(doc);
        proxyTrans.setLog(log);
        // The transaction is flagged as not a request, and the document is stored as its response
        // message, which is what the handler receives here.
        proxyTrans.setRq(false);
        
        proxyTrans.setRspMessage(msgToIntercept);

        // run the xds query intercept handler
        HandlerInjection xdsQInterceptHandler = ProxyDevice.instance(log)
                .getHandlernjections().getHandlerInjection(
                        "XdsQueryIntercept");
        // A missing handler is reported by an exception instead of a NullPointerException later.
        if (xdsQInterceptHandler == null) {
            throw new Exception("HandlerInjection with name 'XdsQueryIntercept_HandlerInjection' NOT found ");
        }else{
			// The util wraps the transaction; the handler call below fills the util's map of
			// resource lists per patient ID.
			XdsInterceptUtil interceptUtil = new XdsInterceptUtil(proxyTrans);
			((XdsQueryInterceptHandler) xdsQInterceptHandler.getHandler()).createResourceListForMassi(proxyTrans,interceptUtil);
			HashMap<String, InterceptorResourceList> mappPatientsResources = interceptUtil.getMapResourcesForPatIDs();
			// take the first one
			Iterator it = mappPatientsResources.keySet().iterator();
			InterceptorResourceList resourceListForOnePatient = mappPatientsResources.get(it.next());
			return resourceListForOnePatient;
		}
	}
	
	/**
	 * Single test entry point; it depends on the static fields filled in by bootstrap.
	 */
	@Test
	public void testEnforcePolicySetHerasafElementElementInterceptorResourceList() throws Exception{
		System.out.println("testEnforcePolicySetHerasafElementElementInterceptorResourceList");
		runTest();
	}

	/**
	 * Times `max` enforcement calls. Only the enforcement call itself is inside the measured
	 * interval; logger and PEPInterface construction are not.
	 */
	private void runTest() throws Exception {
		System.out.println("run test .........");
		// Opens the output file for writing and replaces any earlier contents; it receives one
		// line per iteration.
		FileOutputStream fos = new FileOutputStream("/tmp/sampleprova");
		long [] data = new long[max];
		
		// Running sum of the durations in milliseconds, divided by max at the end.
		long mean = 0;
		InterceptorResourceList resList = null;
		// Builds a separate list keyed by resource ID, holding one resource with a Read action
		// attribute. The allowed flag and outcome of this resource are printed after each call.
		resList = new InterceptorResourceList(new com.sun.xacml.ctx.Attribute(new URI(
                "urn:oasis:names:tc:xacml:1.0:action:action-id"), null, null,
                new com.sun.xacml.attr.StringAttribute("Read")));
        ArrayList<XACMLAttribute> attributes = new ArrayList<XACMLAttribute>();
        //action=read
        attributes.add(new XACMLAttribute("action",new URI(
                "urn:oasis:names:tc:xacml:1.0:resource:resource-id"), null, null,
                new com.sun.xacml.attr.StringAttribute("Read")));
        InterceptorResource res = new InterceptorResource(
                null,"Read","SOAP_ACTION_RQ", attributes);
        resList.put(res.getResourceID(), res);

		System.out.println("token :\n"+ProxyUtil.elemToString(token));
		System.out.println("policy :\n"+ProxyUtil.elemToString(polpermit));
		
		// Each iteration uses a fresh logger, timer and PEPInterface, so no enforcement state
		// carries over between calls.
		for (int i = 0; i < max ; i++){
			ArchiveLogMessage logger = new ArchiveLogMessage(new Action("A"),"A","A");
			LogFactory.getAuditLogger("A").setLevel(Level.INFO.INFO);
			// The timer is attached to this iteration's logger and stopped after the call, so its
			// printout covers one iteration.
			TransactionTimer tm = logger.addOrCreateTransactionTimer("FROM THE TEST");
			
			
			System.out.println("Starting a new PEPInterface");
			PEPInterface pep = new PEPInterface(logger);
			long start = System.currentTimeMillis();
			// Same token, policy and resource list every time, with fixed country and
			// purpose-of-use strings and the final flag false.
			pep.enforcePolicySetHerasaf(token, polpermit, iList, "AT", "TREATMENT", false);
			long end = System.currentTimeMillis();
			// Wall-clock duration of this call. For example, a start of 1000 and an end of 1012
			// store 12, which is also added to the sum.
			data[i] = end - start;
			mean = mean + data[i];
			// Each duration is written as a decimal number followed by a newline.
			String file = ""+data[i]+"\n";
			fos.write(file.getBytes());
	        tm.stopTimer();
	        
			System.out.println("Outcome :" + res.isAllowed() + ":"+ res.getOutcome());
	        System.out.println(logger.getTransactionTimer().toString());
	        

		}
		
		// Integer division truncates the average. For example, a total of 105 ms over 10
		// iterations prints 10, not 10.5.
		System.out.println("Single iteration HERASAF is: "+mean/max+ " total "+mean+" iterations "+max);
		// The stream is flushed and closed only after all iterations have finished.
		fos.flush();
		fos.close();
	}	

}
