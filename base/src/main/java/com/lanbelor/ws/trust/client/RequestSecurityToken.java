/*
 * Produces two signed SAML 2.0 assertions from one received identity assertion. A namespace-aware
 * copy of the input is turned into an OpenSAML object, stripped of its signature and cached DOM,
 * and given a new ID, issue instant, issuer, optional NameID and conditions before it is signed
 * again. A second assertion with the same subject and conditions is built from scratch; it can
 * carry a resource-id attribute and the policy set, and it is signed with the same configured key.
 * Both the DOM and the OpenSAML forms of each are returned in one container.
 */
package com.lanbelor.ws.trust.client;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.xacml.utils.XACMLPolicyStatement;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Conditions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WS-Trust token issuing done in process (the security token service's issue step): re-issues
 * the identity assertion of a request for a new audience and validity, and issues the matching
 * authorization assertion carrying the policy set, both signed with the issuer key of
 * ServerXUAConfiguration.
 */
public class RequestSecurityToken
{
	/**
	 * @param authnAssertion the identity assertion received
	 * @param policySet XACML PolicySet for the authorization assertion (null: none)
	 * @param appliesTo audiences of the new assertions
	 * @param principal NameID of the new assertions' subject (null: the received one)
	 * @param notOnOrAfter end of validity
	 * @param useLastPatContactInfo keep the received patient attributes (resource-id) in the new
	 *            identity assertion
	 * @param patID patient id for the authorization assertion (resource-id; null: none)
	 * @return the new signed assertions
	 */
	public SAMLResultsContainer doRequestLocal(Element authnAssertion, Element policySet, List<String> appliesTo, String principal,
			DateTime notOnOrAfter, boolean useLastPatContactInfo, String patID, ArchiveLogMessage log) throws Exception
	{
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
		XUASignedTokenIssuer issuer = new XUASignedTokenIssuer(log);
		DefaultSAMLSigner signer = new DefaultSAMLSigner(log);
		// A null appliesTo gives null audiences, which are passed on to createConditions as they
		// are.
		String[] audiences = (appliesTo == null) ? null : appliesTo.toArray(new String[appliesTo.size()]);
		// One instant serves both assertions, so their issue times and validity starts agree.
		DateTime now = new DateTime();

		// the received assertion, copied so that the original stays untouched
		Assertion received = (Assertion) SAML2Utils.fromElement(copy(authnAssertion));
		// The old signature is removed because the changes below would break it; signing adds a
		// fresh one.
		received.setSignature(null);
		// Releasing the cached DOM makes OpenSAML marshal the changed objects again instead of
		// reusing the copied elements.
		received.releaseDOM();
		received.releaseChildrenDOM(true);
		// The leading underscore keeps the ID a valid XML ID, which may not start with a digit, as
		// a UUID can.
		received.setID("_" + UUID.randomUUID().toString());
		received.setIssueInstant(now);
		received.setIssuer(issuer.createIssuer(conf.getIssue_uri(), null));
		// The NameID is replaced only when a principal is given and the received subject has a
		// NameID; otherwise the received value stays.
		if (principal != null && received.getSubject() != null && received.getSubject().getNameID() != null)
			received.getSubject().getNameID().setValue(principal);
		received.setConditions(issuer.createConditions(now, notOnOrAfter, audiences));
		// Without useLastPatContactInfo, every resource-id attribute is removed from all attribute
		// statements, so the new identity assertion names no patient.
		if (!useLastPatContactInfo)
			for (AttributeStatement st : received.getAttributeStatements())
				st.getAttributes().removeIf(a -> SAML2Utils.XACML_RESOURCE_ID.equals(a.getName()));
		// Signed only after all changes, because the returned element is the signed form.
		Element authn = signer.sign(received, conf.getIssuer_certificate(), conf.getIssuer_signing_key());

		Assertion authz = issuer.createAssertion();
		authz.setID("_" + UUID.randomUUID().toString());
		authz.setIssueInstant(now);
		authz.setIssuer(issuer.createIssuer(conf.getIssue_uri(), null));
		// The subject is taken from received after any principal replacement, so both assertions
		// name the same user in the same format.
		authz.setSubject(issuer.createSubject(received.getSubject().getNameID().getValue(), received.getSubject().getNameID().getFormat(), null));
		// A separate Conditions object is built instead of reusing the one on received, because an
		// OpenSAML object can have only one parent.
		Conditions c = issuer.createConditions(now, notOnOrAfter, audiences);
		authz.setConditions(c);
		if (patID != null)
		{
			AttributeStatement st = (AttributeStatement) org.opensaml.xml.Configuration.getBuilderFactory()
					.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME).buildObject(AttributeStatement.DEFAULT_ELEMENT_NAME);
			st.getAttributes().add(issuer.createAttribute(SAML2Utils.XACML_RESOURCE_ID, patID));
			authz.getAttributeStatements().add(st);
		}
		if (policySet != null)
			authz.getStatements().add(new XACMLPolicyStatement(log).createPolicyStatement(new Element[] { copy(policySet) }));
		Element authzElem = signer.sign(authz, conf.getIssuer_certificate(), conf.getIssuer_signing_key());

		SAMLResultsContainer result = new SAMLResultsContainer();
		result.setAuthnAssertion(authn);
		result.setAuthnAssertionOpensaml(received);
		result.setAuthzAssertion(authzElem);
		result.setAuthzAssertionOpensaml(authz);
		// log may be null, in which case the issuing is not reported.
		if (log != null)
			log.addInfo("RequestSecurityToken issued authn " + received.getID() + " and authz " + authz.getID() + " until " + notOnOrAfter);
		return result;
	}

	/**
	 * Deep-imports the element into a new namespace-aware document, leaving the source node and
	 * its document unchanged; any parser failure is wrapped as GeneralSAMLException.
	 */
	private static Element copy(Element e) throws GeneralSAMLException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document d = f.newDocumentBuilder().newDocument();
			d.appendChild(d.importNode(e, true));
			return d.getDocumentElement();
		}
		catch (Exception ex)
		{
			throw new GeneralSAMLException(ex);
		}
	}
}
