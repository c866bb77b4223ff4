/*
 * Collects the SAML 2.0 assertions of a request's WS-Security headers and validates them. The
 * message constructor copies each assertion into its own document, and add() sorts it into one
 * slot of a shared SAMLResultsContainer; the other constructor wraps assertions issued here. The
 * validate methods then read those slots, either checking the signature and, optionally, the time
 * against ServerXUAConfiguration's trusted certificates, or calling a remote service with WS-Trust
 * Validate. logToken writes a one-line summary of each filled slot at fine level.
 */
package com.lanbelor.adapter.xua;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.saml.validators.AssertionValidator;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Statement;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XUA tokens of one message: the SAML 2.0 assertions of its WS-Security header, sorted into
 * identity (authn), authorization (with an XACML policy statement), TRC (refers to the identity
 * assertion and names a patient) and PoT (refers to the identity assertion), with their
 * validation.
 */
public class MXUAToken
{
	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	public static final String WST_NS = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

	private final SAMLResultsContainer samResult;

	/** the assertions of the request's security header (none: hasAssertion() is false) */
	public MXUAToken(SOAPMessage rq, ArchiveLogMessage log) throws Exception
	{
		// The container exists even when the message has no header, so the getters and
		// hasAssertion work on an empty token.
		samResult = new SAMLResultsContainer();
		if (rq == null || rq.getSOAPHeader() == null)
			return;
		// Every Security header is searched, but only its direct child elements in the SAML 2.0
		// namespace named Assertion are taken; nested assertions are not.
		NodeList sec = rq.getSOAPHeader().getElementsByTagNameNS(WSSE_NS, "Security");
		for (int s = 0; s < sec.getLength(); s++)
		{
			NodeList nl = ((Element) sec.item(s)).getChildNodes();
			for (int i = 0; i < nl.getLength(); i++)
			{
				Node n = nl.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE && SAML2_NS.equals(n.getNamespaceURI()) && "Assertion".equals(n.getLocalName()))
					add(copy((Element) n), log);
			}
		}
		if (log != null && log.shouldLogFine())
			log.addFine("MXUAToken created, hasAssertion :" + hasAssertion());
	}

	/** a token of assertions already at hand (e.g. issued here) */
	public MXUAToken(SAMLResultsContainer samResult)
	{
		this.samResult = samResult;
	}

	/** a copy in a document of its own, so that unmarshalling and signature checks see only it */
	private static Element copy(Element e) throws Exception
	{
		// Namespace awareness keeps the imported element's namespaces for unmarshalling, and the
		// deep import carries the whole subtree, signature included.
		javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().newDocument();
		d.appendChild(d.importNode(e, true));
		return d.getDocumentElement();
	}

	private void add(Element elem, ArchiveLogMessage log) throws GeneralSAMLException
	{
		Assertion a = (Assertion) SAML2Utils.fromElement(elem);
		// An assertion that refers to another by ID in its Advice is TRC or PoT. The TRC test runs
		// first because both kinds refer, and only a TRC also yields a resource ID.
		boolean refersToOther = a.getAdvice() != null && !a.getAdvice().getAssertionIDReferences().isEmpty();
		boolean hasPolicy = false;
		for (Statement st : a.getStatements())
			hasPolicy |= (st instanceof XACMLPolicyStatementType);
		String kind;
		if (refersToOther && hasResourceID(a))
		{
			kind = "TRC";
			samResult.setTrcAssertion(elem);
			samResult.setTrcAssertionOpensaml(a);
		}
		else if (refersToOther)
		{
			kind = "PoT";
			samResult.setPoTAssertion(elem);
			samResult.setPoTAssertionOpensaml(a);
		}
		else if (hasPolicy)
		{
			kind = "Authz";
			samResult.setAuthzAssertion(elem);
			samResult.setAuthzAssertionOpensaml(a);
		}
		else
		{
			kind = "Authn";
			// Only the first identity assertion is kept, while a later TRC, PoT or authorization
			// assertion replaces an earlier one of its kind.
			if (samResult.getAuthnAssertion() == null)
			{
				samResult.setAuthnAssertion(elem);
				samResult.setAuthnAssertionOpensaml(a);
			}
		}
		if (log != null && log.shouldLogFine())
			log.addFine("MXUAToken, found " + kind + " assertion " + a.getID());
	}

	private static boolean hasResourceID(Assertion a)
	{
		try
		{
			// A GeneralSAMLException from getResourceID means there is no resource ID; the value
			// itself is not needed.
			SAML2Utils.getResourceID(a);
			return true;
		}
		catch (GeneralSAMLException e)
		{
			return false;
		}
	}

	public SAMLResultsContainer getSamResult()
	{
		return samResult;
	}

	public boolean hasAssertion()
	{
		// samResult.hasAssertion decides, so a token built from a message without assertions
		// reports false.
		return samResult != null && samResult.hasAssertion();
	}

	public void logToken(String title, ArchiveLogMessage log)
	{
		// Returns at once below fine level, so the summary is never built without being logged.
		if (log == null || !log.shouldLogFine())
			return;
		StringBuilder sb = new StringBuilder(title).append(":");
		append(sb, "Authn", samResult.getAuthnAssertionOpensaml());
		append(sb, "Authz", samResult.getAuthzAssertionOpensaml());
		append(sb, "TRC", samResult.getTrcAssertionOpensaml());
		append(sb, "PoT", samResult.getPoTAssertionOpensaml());
		log.addFine(sb.toString());
	}

	private static void append(StringBuilder sb, String kind, Assertion a)
	{
		if (a == null)
			return;
		sb.append(' ').append(kind).append("[").append(a.getID()).append(", issuer ")
				.append(a.getIssuer() == null ? null : a.getIssuer().getValue()).append(", subject ")
				.append(a.getSubject() == null || a.getSubject().getNameID() == null ? null : a.getSubject().getNameID().getValue())
				.append("]");
	}

	/**
	 * The identity assertion is signed by a trusted certificate (ServerXUAConfiguration) and, with
	 * checkTime, valid now.
	 * @param rq the request the token came with
	 * @param sndAddress the sender's address (for the log)
	 */
	public void validateAuthnAssertion(SOAPMessage rq, String sndAddress, boolean checkTime, ArchiveLogMessage log) throws Exception
	{
		validate("Authn", samResult.getAuthnAssertionOpensaml(), sndAddress, checkTime, log);
	}

	/** as validateAuthnAssertion, for the authorization assertion */
	public void validateAuthzAssertion(SOAPMessage rq, String sndAddress, boolean checkTime, ArchiveLogMessage log) throws Exception
	{
		validate("Authz", samResult.getAuthzAssertionOpensaml(), sndAddress, checkTime, log);
	}

	private void validate(String kind, Assertion a, String sndAddress, boolean checkTime, ArchiveLogMessage log) throws Exception
	{
		// A missing assertion of the requested kind fails just like an invalid one.
		if (a == null)
			throw new GeneralSAMLException("No " + kind + " assertion to validate");
		// The signature is checked before the time, so an untrusted assertion fails whatever its
		// validity period.
		AssertionValidator.validateSignature(a, ServerXUAConfiguration.getInstance().getVal_trusted_certs());
		if (checkTime)
			AssertionValidator.validateTime(a);
		if (log != null)
			log.addInfo("MXUAToken, " + kind + " assertion " + a.getID() + " from " + sndAddress + " is valid");
	}

	/**
	 * Has the identity assertion validated by the security token service at
	 * ServerXUAConfiguration.getRemote_validation_url() (WS-Trust 1.3 Validate): valid when the
	 * returned status code ends with "/status/valid". With checkTime, its validity period is also
	 * checked here.
	 */
	public void validateAuthnAssertionRemote(SOAPMessage rq, String sndAddress, boolean checkTime, ArchiveLogMessage log) throws Exception
	{
		Element assertion = samResult.getAuthnAssertion();
		if (assertion == null)
			throw new GeneralSAMLException("No Authn assertion to validate");
		// The local time check runs before the URL lookup and the remote call, so an expired
		// assertion fails without any network traffic.
		if (checkTime)
			AssertionValidator.validateTime(samResult.getAuthnAssertionOpensaml());
		String url = ServerXUAConfiguration.getInstance().getRemote_validation_url();
		if (url == null || url.trim().length() == 0)
			throw new Exception("No remote_validation_url configured for remote assertion validation");

		SOAPMessage msg = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
		// In SOAP 1.2 the action travels as a parameter of the Content-Type header; here it is the
		// WS-Trust Validate action.
		msg.getMimeHeaders().setHeader("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + WST_NS + "/RST/Validate\"");
		Document doc = msg.getSOAPPart();
		Element rst = doc.createElementNS(WST_NS, "wst:RequestSecurityToken");
		Element type = doc.createElementNS(WST_NS, "wst:RequestType");
		type.setTextContent(WST_NS + "/Validate");
		rst.appendChild(type);
		Element tokenType = doc.createElementNS(WST_NS, "wst:TokenType");
		tokenType.setTextContent(WST_NS + "/RSTR/Status");
		rst.appendChild(tokenType);
		Element target = doc.createElementNS(WST_NS, "wst:ValidateTarget");
		// importNode copies the stored assertion into the request document and leaves the token's
		// own element untouched.
		target.appendChild(doc.importNode(assertion, true));
		rst.appendChild(target);
		msg.getSOAPBody().appendChild(rst);
		// saveChanges applies the header and body changes before the message is sent.
		msg.saveChanges();

		SOAPMessage rsp = new SoapClient("XUARemoteValidation").request(msg, url.trim());
		NodeList codes = rsp.getSOAPBody().getElementsByTagNameNS(WST_NS, "Code");
		// Only the first wst:Code element is read. If there is none, code stays null and the check
		// below fails.
		String code = codes.getLength() > 0 ? codes.item(0).getTextContent().trim() : null;
		if (code == null || !code.endsWith("/status/valid"))
		{
			NodeList reasons = rsp.getSOAPBody().getElementsByTagNameNS(WST_NS, "Reason");
			// The first wst:Reason, if there is one, is added to the error text.
			throw new GeneralSAMLException("Remote validation of assertion " + samResult.getAuthnAssertionOpensaml().getID() + " failed: " + code
					+ (reasons.getLength() > 0 ? " (" + reasons.item(0).getTextContent() + ")" : ""));
		}
		if (log != null)
			log.addInfo("MXUAToken, Authn assertion from " + sndAddress + " validated by " + url);
	}
}
