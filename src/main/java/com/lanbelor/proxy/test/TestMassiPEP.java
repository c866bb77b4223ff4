/*
 * Exercises the Massi PEP path offline. It issues a signed XSPA authentication assertion and a
 * signed authorization assertion that carries an XACML policy set from the policy repository. It
 * then wraps a saved RegistryStoredQuery response as the response of a test transaction and lets
 * the XdsQueryIntercept handler build per-patient resource lists. For each patient, the list is
 * serialized and printed, and the policy set is pulled back out of the authorization assertion.
 * getTokens must run before the loop, because the loop reads its authorization assertion, and main
 * catches and prints any failure.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.interceptor.resources.InterceptorResourceList;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.HandlerInjection;
import com.lanbelor.proxy.handler.intercept.XdsInterceptUtil;
import com.lanbelor.proxy.handler.intercept.XdsQueryInterceptHandler;
import com.lanbelor.proxy.pepinterface.PEPInterface;
import com.lanbelor.proxy.pepinterface.PEPInterfaceEnforcementException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XSPASignedTokenIssuer;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xacml.utils.XACMLPolicyStatement;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.xml.DOMConfigurator;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Statement;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestMassiPEP {

    public static void main(String[] args) {

		try {
			// Builds both assertions; res supplies the authorization assertion that is read inside
			// the patient loop.
			SAMLResultsContainer res = getTokens();
			getTokensDUMMY();

			// log4j loads its settings from log4j.xml in the working directory and checks the file
			// for changes every 60000 ms, which is once a minute.
			DOMConfigurator.configureAndWatch("log4j.xml", 60000);

			ArchiveLogMessage log = new ArchiveLogMessage(new Action("TestMassiPEPServiceAction"), "TestMassiPEPServiceSubject", "EldaZo");
			ProxyTransaction proxyTrans = new ProxyTransaction("TestMassiPEPService", "urn:ihe:iti:2007:RegistryStoredQuery");

			proxyTrans.setLog(log);
			// Marks the transaction as response-side, to match the message that is stored with
			// setRspMessage below.
			proxyTrans.setRq(false);

			SoapParameter soapParams = new SoapParameter(new SoapEndpoint("/Users/devuser/Downloads/xxxxxxxxx","prot"),
					"rqAction", "msgId", "localhost", "msgID", null);
			File msg = new File(
					"/Users/devuser/dev/workspaceHead/EldaZo/ProxySoapLog/XdsRegistryProxy/RSP/1-Docs-urn:ihe:iti:2007:RegistryStoredQuery_GetAll.xml");
			// The XML read from the file becomes the body of a new SOAP message built with the
			// parameters above.
			SOAPMessage msgToIntercept = (new SoapMessageCreator()).createSoap(soapParams, (new XmlReader()).read(msg));
	
			log.addInfo("MASSI_XDS_QUERY Message :" + ProxyUtil.soapToString(msgToIntercept));
			proxyTrans.setRspMessage(msgToIntercept);
	
			// get xdsQueryIntercept Handler
			HandlerInjection xdsQInterceptHandler = ProxyDevice.instance(log).getHandlernjections()
					.getHandlerInjectionWithName("XdsQueryIntercept");
	
			// A name that is not configured yields null here; it is turned into an exception,
			// which the outer catch prints.
			if (xdsQInterceptHandler == null)
			throw new Exception("HandlerInjection with name 'XdsQueryIntercept' NOT found ");
	
			// The util is bound to the transaction and must exist before the handler call, because
			// the per-patient map is read back from this same object right after the handler fills
			// it.
			XdsInterceptUtil interceptUtil = new XdsInterceptUtil(proxyTrans);
	
			// create InterceptorResourceList
			((XdsQueryInterceptHandler) xdsQInterceptHandler.getHandler()).createResourceListForMassi(proxyTrans, interceptUtil);
			// create MAP PatIDs +InterceptorResourceList
			HashMap<String, InterceptorResourceList> mappPatientsResources = interceptUtil.getMapResourcesForPatIDs();
	
			System.out.println("mappPatientsResources :" +mappPatientsResources);
			
			// create PEP interface
			Iterator<String> it = mappPatientsResources.keySet().iterator();
			
			PEPInterface pepInterface = new PEPInterface(log);
			
			while (it.hasNext()) {
				InterceptorResourceList resourceListForOnePatient = mappPatientsResources.get(it.next());
	
				Document doc = resourceListForOnePatient.serializeToXml(true);
				System.out.println(ProxyUtil.xmlToString(doc));
				
				// The same policy element is extracted on every pass, because it depends only on
				// the authorization assertion and not on the patient.
				Element ps = getPolicyFromStatement(res.getAuthzAssertionOpensaml());
			}
		} catch (Exception e) {
			// Any failure, including a missing handler, ends the test here with a stack trace and
			// is not rethrown.
			e.printStackTrace();
		}
    }

	/**
	 * Issues and signs one XSPA assertion and returns it as the authentication pair only, meaning
	 * the DOM element plus the OpenSAML object; no authorization assertion is set in the
	 * container.
	 */
	private static SAMLResultsContainer getTokensDUMMY() throws ConfigurationException, CertificateEncodingException,
			NoSuchAlgorithmException, MarshallingException, SignatureException, IOException, GeneralSAMLException {
		// OpenSAML must be bootstrapped before its builders and marshallers are used to create or
		// sign assertions.
		DefaultBootstrap.bootstrap();
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Test MASSI PEP"), "TEST MASSI PEP! ");
		XSPASignedTokenIssuer issuer = new XSPASignedTokenIssuer(l);
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
		// The certificate and signing key come from the server XUA configuration singleton, so
		// this token and those from getTokens are signed by the same issuer.
		Assertion ass = issuer.issue("Issuer", "admin", 120, new String[] { "audienceRestrictions" }, "xspaSubject",
				"xspaRole", "xspaOrganization", "xspaOrganizationID", "TREATMENT", conf.getIssuer_certificate(),
				conf.getIssuer_signing_key());

		SAMLResultsContainer cont = new SAMLResultsContainer();
		// Stores both forms of the assertion: the signed DOM element the issuer holds after issue,
		// and the OpenSAML object that issue returned.
		cont.setAuthnAssertion(issuer.getSignedElement());
		cont.setAuthnAssertionOpensaml(ass);
		
		return cont;
	}

    /**
     * Builds a signed authentication assertion the same way as getTokensDUMMY. It then builds a
     * second assertion whose only statement is an XACML policy statement wrapping one policy set
     * from the repository, signs it with the same issuer certificate and key, and returns both
     * pairs in one container.
     */
    private static SAMLResultsContainer getTokens() throws Exception {

		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Test MASSI PEP"), "TEST MASSI PEP! ");

		DefaultBootstrap.bootstrap();
		
		XSPASignedTokenIssuer issuer = new XSPASignedTokenIssuer(l);
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
		Assertion authnAssertion = issuer.issue("Issuer", "admin", 120, new String[] { "audienceRestrictions" }, "xspaSubject",
				"xspaRole", "xspaOrganization", "xspaOrganizationID", "TREATMENT", conf.getIssuer_certificate(), conf.getIssuer_signing_key());
		Element authnAssertionElement = issuer.getSignedElement();
		
		// Print out the assertion
		new XmlSerializer().serialize(authnAssertionElement, System.out);
		
		PolicyUtilsClient puc = new PolicyUtilsClient(l, "SPIRIT_POLICY_REPOSITORY");		
		// Retrieves the policy with ID test-deny and combines it into a new policy set with ID
		// urn:testmassipep under permit-overrides; with a single child policy, the combined
		// decision equals that policy's decision.
		Element policy = puc.retrievePolicySetsAndCreatePolicySet(new String[] {"urn:tiani-spirit:test-deny"},
				"urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:permit-overrides", "urn:testmassipep").getDocumentElement();
		new XmlSerializer().serialize(policy, System.out);
		
		LinkedList<String> appliesTo = new LinkedList<String>();
		appliesTo.add("http://gateway-a.example/XCA/gateway");
		appliesTo.add("http://gateway-b.example/XCA/gateway");
		XACMLPolicyStatement stmt = new XACMLPolicyStatement(l);
		
		XACMLPolicyStatementType stmtSaml = stmt.createPolicyStatement(new org.w3c.dom.Element[] { policy });
		
		// A fresh XUA issuer creates the empty assertion. The ID gets a leading underscore because
		// an XML ID must not start with a digit, which a random UUID may do.
		Assertion authzAssertion = new XUASignedTokenIssuer(l).createAssertion();
		authzAssertion.setID("_"+UUID.randomUUID().toString());
		authzAssertion.setIssueInstant(new DateTime());
		
		authzAssertion.getStatements().add(stmtSaml);

		authzAssertion.setIssuer(new XUASignedTokenIssuer(l).createIssuer("issuer", null));
		
		// The signature built from the issuer certificate is attached to the assertion before
		// signAndConvert, which signs and marshals it to DOM. The OpenSAML object stored below is
		// the same instance that was signed.
		DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
		KeyInfo ki = signer.generateKeyInfo(conf.getIssuer_certificate());
		Signature signature = signer.generateSignature(ki, conf.getIssuer_certificate(), conf.getIssuer_signing_key());
 
		authzAssertion.setSignature(signature);
		Element authzAssEle = signer.signAndConvert(authzAssertion, signature);

		SAMLResultsContainer newTokens = new SAMLResultsContainer();
		newTokens.setAuthnAssertion(authnAssertionElement);
		newTokens.setAuthnAssertionOpensaml(authnAssertion);
		newTokens.setAuthzAssertion(authzAssEle);
		newTokens.setAuthzAssertionOpensaml(authzAssertion);
				
		return newTokens;
    }
    
    /**
     * Takes the XACML 2.0 policy statements of the assertion and returns the first policy set of
     * the first statement as a DOM element. An assertion with no such statement, or with no policy
     * sets, fails with IndexOutOfBoundsException before the try; only a conversion failure is
     * wrapped as PEPInterfaceEnforcementException.
     */
    private static Element getPolicyFromStatement(Assertion authzAssertion) throws PEPInterfaceEnforcementException
    {
    	List<Statement> statements = authzAssertion.getStatements( XACMLPolicyStatementType.TYPE_NAME_XACML20 );
    	
    	// only the first statement and its first policy set are used
    	XACMLPolicyStatementType stmt =  ( XACMLPolicyStatementType ) statements.get( 0 );
    	PolicySetType ps = stmt.getPolicySets().get( 0 );
    	
		try {
			return SAML2Utils.toElement(ps);
		}
		catch(GeneralSAMLException e) {
			throw new PEPInterfaceEnforcementException(e);
		}
    }
}
