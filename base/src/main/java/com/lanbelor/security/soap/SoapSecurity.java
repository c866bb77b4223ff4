package com.lanbelor.security.soap;

import com.lanbelor.soap.SoapMessageCreator;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.apache.log4j.Logger;
import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.OpenSAMLUtil;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.WSSConfig;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSAMLToken;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.message.WSSecSignatureConfirmation;
import org.apache.wss4j.dom.message.WSSecTimestamp;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WS-Security header work on SOAP envelopes held as DOM documents (WSS4J): timestamp, signature
 * confirmation, SAML token, signature of an element with a key referencing a SAML 2 assertion
 * (NHIN), verification of the header signature with a given certificate, and reading the SAML 2
 * assertions of the header. The add/sign methods change the given document and return it.
 * <p>
 * After verifySecurityHeader, getTimestampResult() and getDataRefUri() tell the timestamp and the
 * references the signature covers.
 */
public class SoapSecurity
{
	private static final Logger logger = Logger.getLogger(SoapSecurity.class);

	public static final String WSSE_NS = WSConstants.WSSE_NS;
	public static final String WSU_NS = WSConstants.WSU_NS;
	public static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
	public static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	/**
	 * Algorithm URIs used by signSoapNHIN for the signature and the digest.
	 */
	private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	private static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

	/**
	 * Guarded by the synchronized init and set only after both setup calls succeed, so a failed
	 * setup is tried again on the next call.
	 */
	private static boolean initDone = false;

	/**
	 * Results of the latest verifySecurityHeader call, cleared at its start; after a failed
	 * verification they hold what was gathered before the failure, e.g. the timestamp of an
	 * expired header.
	 */
	private TimestampResult timestampResult;
	private final LinkedList<DataRefContainer> dataRefUri = new LinkedList<DataRefContainer>();

	private static synchronized void init() throws WSSecurityException
	{
		if (!initDone)
		{
			WSSConfig.init();
			OpenSAMLUtil.initSamlEngine();
			initDone = true;
		}
	}

	// ---- SOAPMessage <-> Document ----

	/**
	 * @return a DOM copy of the message's envelope
	 */
	public static Document toDocument(SOAPMessage msg) throws SOAPException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().newDocument();
			// The identity transform copies only the envelope into a new document, so later
			// changes to the copy do not reach msg, and attachments and MIME headers are not
			// carried over.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(msg.getSOAPPart().getEnvelope()), new DOMResult(doc));
			return doc;
		}
		catch (SOAPException e)
		{
			// A SOAPException is passed on unchanged; any other failure is wrapped in one.
			throw e;
		}
		catch (Exception e)
		{
			throw new SOAPException("unable to copy the SOAP envelope: " + e.getMessage(), e);
		}
	}

	/**
	 * @return a SOAP message (version of the envelope) with the envelope of the document
	 */
	public static SOAPMessage toSoap(Document doc) throws SOAPException
	{
		return toSoap(doc, false);
	}

	/**
	 * @param multipart write the message as MTOM/XOP multipart even without attachments
	 */
	public static SOAPMessage toSoap(Document doc, boolean multipart) throws SOAPException
	{
		SOAPMessage msg = create(doc);
		if (multipart)
			setXop(msg);
		// saveChanges runs after setXop, so the multipart Content-Type is part of the saved
		// message.
		msg.saveChanges();
		return msg;
	}

	/**
	 * @param mimeHeaders MIME headers of the message the document came from; they are taken over
	 *            (an MTOM/XOP Content-Type as MTOM/XOP, other Content-Types are set anew)
	 */
	public static SOAPMessage toSoap(Document doc, MimeHeaders mimeHeaders) throws SOAPException
	{
		SOAPMessage msg = create(doc);
		if (mimeHeaders != null)
		{
			// A first pass removes every header name the source carries, so the copies replace any
			// defaults of the new message instead of adding to them.
			Iterator<?> names = mimeHeaders.getAllHeaders();
			while (names.hasNext())
				msg.getMimeHeaders().removeHeader(((MimeHeader) names.next()).getName());
			Iterator<?> it = mimeHeaders.getAllHeaders();
			while (it.hasNext())
			{
				MimeHeader h = (MimeHeader) it.next();
				// Content-Type is never copied: an XOP one becomes setXop's multipart value, and
				// any other is dropped. Content-Length is not copied either, since it belonged to
				// the original message's bytes.
				if ("Content-Type".equalsIgnoreCase(h.getName()))
				{
					// The match is a case-insensitive substring, so any Content-Type that mentions
					// application/xop+xml counts.
					if (h.getValue().toLowerCase().indexOf("application/xop+xml") != -1)
						setXop(msg);
				}
				else if (!"Content-Length".equalsIgnoreCase(h.getName()))
					msg.getMimeHeaders().addHeader(h.getName(), h.getValue());
			}
		}
		msg.saveChanges();
		return msg;
	}

	private static SOAPMessage create(Document doc) throws SOAPException
	{
		String ns = doc.getDocumentElement().getNamespaceURI();
		// The root element's namespace picks the version: the SOAP 1.1 envelope namespace gives
		// 1.1, and anything else, including no namespace, gives 1.2.
		String protocol = SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE.equals(ns) ? SOAPConstants.SOAP_1_1_PROTOCOL : SOAPConstants.SOAP_1_2_PROTOCOL;
		SOAPMessage msg = SoapMessageCreator.getMessageFactory(protocol).createMessage();
		msg.getSOAPPart().setContent(new DOMSource(doc));
		return msg;
	}

	private static void setXop(SOAPMessage msg) throws SOAPException
	{
		boolean soap12 = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(msg.getSOAPPart().getEnvelope().getNamespaceURI());
		// start-info follows the envelope version: application/soap+xml for SOAP 1.2 and text/xml
		// for SOAP 1.1.
		msg.getMimeHeaders().setHeader("Content-Type", "multipart/related; type=\"application/xop+xml\"; start-info=\"" + (soap12 ? "application/soap+xml" : "text/xml") + "\"");
	}

	// ---- adding to the security header ----

	private static WSSecHeader header(Document doc) throws WSSecurityException
	{
		// init must run before any WSS4J header object is built; every add and sign method goes
		// through here.
		init();
		WSSecHeader h = new WSSecHeader();
		h.setMustUnderstand(true);
		h.insertSecurityHeader(doc);
		return h;
	}

	/**
	 * Adds a wsu:Timestamp (created now, expires after timeToLive seconds) to the security header.
	 */
	public Document addTimestamp(Document doc, int timeToLive) throws WSSecurityException
	{
		WSSecHeader h = header(doc);
		WSSecTimestamp ts = new WSSecTimestamp();
		// The lifetime is in seconds, e.g. 300 sets Expires five minutes after Created.
		ts.setTimeToLive(timeToLive);
		return ts.build(doc, h);
	}

	/**
	 * Adds a wsse11:SignatureConfirmation to the security header of the response for the
	 * signature value the XPath selects in the request (prefix "s" is the request's SOAP
	 * envelope namespace, "wsse", "wsu" and "ds" the usual ones). No value found gives a
	 * SignatureConfirmation without Value.
	 */
	public Document addSignatureConfirmationWORKAROUND(Document response, Document request, String xPathQuery) throws WSSecurityException, XPathExpressionException
	{
		// Prefix "s" is bound to the request's own envelope namespace, so one query works for SOAP
		// 1.1 and SOAP 1.2 requests alike.
		final String envNs = request.getDocumentElement().getNamespaceURI();
		XPath xp = XPathFactory.newInstance().newXPath();
		xp.setNamespaceContext(new NamespaceContext()
		{
			public String getNamespaceURI(String prefix)
			{
				if ("s".equals(prefix))
					return envNs;
				if ("wsse".equals(prefix))
					return WSSE_NS;
				if ("wsu".equals(prefix))
					return WSU_NS;
				if ("ds".equals(prefix))
					return DS_NS;
				// Any other prefix maps to no namespace, so a query using it matches only
				// unqualified names.
				return XMLConstants.NULL_NS_URI;
			}

			public String getPrefix(String namespaceURI)
			{
				return null;
			}

			public Iterator<String> getPrefixes(String namespaceURI)
			{
				return Collections.<String> emptyList().iterator();
			}
		});
		// evaluate returns the string value of the first match, and an empty string when nothing
		// matches.
		String value = xp.evaluate(xPathQuery, request);
		// A blank result becomes null and gives a confirmation without Value; the MIME decoder
		// accepts line breaks inside the Base64 text, and malformed Base64 throws
		// IllegalArgumentException, which this method does not catch.
		byte[] signatureValue = value == null || value.trim().length() == 0 ? null : Base64.getMimeDecoder().decode(value.trim());
		logger.debug("SoapSecurity.addSignatureConfirmation - request signature value " + (signatureValue == null ? "not found" : "found"));
		WSSecHeader h = header(response);
		return new WSSecSignatureConfirmation().build(response, signatureValue, h);
	}

	/**
	 * Adds the SAML assertion to the security header; an assertion with a DOM (e.g. a signed one)
	 * goes in as a copy of that DOM, so its signature stays as it is.
	 */
	public Document addSamlToken(Document doc, Assertion assertion) throws WSSecurityException
	{
		WSSecHeader h = header(doc);
		// An assertion that has a DOM is wrapped from that DOM so its existing signature stays
		// valid; one without a DOM is wrapped from the object itself.
		return new WSSecSAMLToken().build(doc, assertion.getDOM() != null ? new SamlAssertionWrapper(assertion.getDOM()) : new SamlAssertionWrapper(assertion), h);
	}

	/**
	 * Signs the element(s) {namespace}localName of the document (RSA-SHA256, exclusive C14N) with
	 * the private key; the KeyInfo references the SAML 2 assertion by its ID (holder-of-key, as
	 * NHIN requires). The signature goes into the security header.
	 */
	public Document signSoapNHIN(Document doc, Assertion assertion, X509Certificate cert, PrivateKey key, String localName, String namespace)
			throws WSSecurityException, GeneralSecurityException, IOException
	{
		WSSecHeader h = header(doc);
		// An in-memory keystore holds the key and certificate only for this call, so that Merlin
		// can hand the private key to WSSecSignature; its alias and password must match the
		// setUserInfo call below.
		char[] pw = "nhin".toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		ks.setKeyEntry("nhin", key, pw, new Certificate[] { cert });
		Merlin crypto = new Merlin();
		crypto.setKeyStore(ks);

		WSSecSignature sig = new WSSecSignature();
		sig.setUserInfo("nhin", new String(pw));
		sig.setX509Certificate(cert);
		// With the custom identifier, the KeyInfo points at the SAML 2 assertion by its ID through
		// the SAML 2 token type, not at the certificate.
		sig.setKeyIdentifierType(WSConstants.CUSTOM_KEY_IDENTIFIER);
		sig.setCustomTokenValueType(WSConstants.WSS_SAML2_KI_VALUE_TYPE);
		sig.setCustomTokenId(assertion.getID());
		sig.setSignatureAlgorithm(RSA_SHA256);
		sig.setDigestAlgo(SHA256);
		sig.setSigCanonicalization(WSConstants.C14N_EXCL_OMIT_COMMENTS);
		List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();
		// "Element" signs the whole named element, tags included, not only its content.
		parts.add(new WSEncryptionPart(localName, namespace, "Element"));
		sig.setParts(parts);
		return sig.build(doc, crypto, h);
	}

	// ---- reading ----

	/**
	 * Verifies the signature of the security header with the certificate's public key and keeps
	 * the timestamp and the signed references. Fails if there is no security header or signature,
	 * if the signature or a reference does not verify, or if the timestamp has expired.
	 */
	public void verifySecurityHeader(Document doc, X509Certificate cert) throws GeneralSecurityException, MarshalException, XMLSignatureException, DatatypeConfigurationException
	{
		// Resetting first keeps results from an earlier call from surviving into this one.
		timestampResult = null;
		dataRefUri.clear();
		Element security = getSecurityHeader(doc);
		if (security == null)
			throw new SignatureException("no wsse:Security header");

		Element ts = firstChild(security, WSU_NS, "Timestamp");
		if (ts != null)
		{
			Element c = firstChild(ts, WSU_NS, "Created");
			Element e = firstChild(ts, WSU_NS, "Expires");
			DatatypeFactory df = DatatypeFactory.newInstance();
			// Times are parsed as xs:dateTime text; malformed text throws IllegalArgumentException
			// from the DatatypeFactory.
			Date created = c == null ? null : df.newXMLGregorianCalendar(c.getTextContent().trim()).toGregorianCalendar().getTime();
			Date expires = e == null ? null : df.newXMLGregorianCalendar(e.getTextContent().trim()).toGregorianCalendar().getTime();
			String id = ts.hasAttributeNS(WSU_NS, "Id") ? ts.getAttributeNS(WSU_NS, "Id") : null;
			timestampResult = new TimestampResult(id, created, expires);
			// Only Expires is checked, with no clock skew; a missing Expires never expires, and
			// Created is only recorded.
			if (expires != null && expires.before(new Date()))
				throw new SignatureException("the wsu:Timestamp expired at " + expires);
		}

		Element sigElem = firstChild(security, DS_NS, "Signature");
		if (sigElem == null)
			throw new SignatureException("no ds:Signature in the wsse:Security header");
		// IDs must be registered before the signature is unmarshalled and validated, or "#id"
		// references and the getElementById lookups below would not resolve.
		registerIds(doc.getDocumentElement());

		// The XMLDSigRI provider is named explicitly rather than found through the default
		// provider lookup.
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
		// The key comes from the given certificate, not from the message's KeyInfo, so only
		// signatures made with that certificate's key verify.
		DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sigElem);
		XMLSignature sig = fac.unmarshalXMLSignature(ctx);
		// On failure the signature value and each reference are checked again one by one, so the
		// message shows which part failed.
		if (!sig.validate(ctx))
		{
			StringBuilder sb = new StringBuilder("signature value valid: " + sig.getSignatureValue().validate(ctx));
			for (Object o : sig.getSignedInfo().getReferences())
			{
				Reference r = (Reference) o;
				sb.append(", reference ").append(r.getURI()).append(" valid: ").append(r.validate(ctx));
			}
			throw new SignatureException("the signature of the wsse:Security header does not verify (" + sb + ")");
		}
		for (Object o : sig.getSignedInfo().getReferences())
		{
			String uri = ((Reference) o).getURI();
			// Only same-document "#id" URIs are resolved; other URIs, or IDs not found, get a null
			// xpath.
			Element target = uri != null && uri.startsWith("#") ? doc.getElementById(uri.substring(1)) : null;
			dataRefUri.add(new DataRefContainer(uri, target == null ? null : xpath(target)));
		}
		logger.debug("SoapSecurity.verifySecurityHeader - signature verified, references " + dataRefUri);
	}

	public TimestampResult getTimestampResult()
	{
		return timestampResult;
	}

	public LinkedList<DataRefContainer> getDataRefUri()
	{
		return dataRefUri;
	}

	/**
	 * @return the saml2:Assertion elements of the security header, empty if there are none
	 */
	public List<Element> getSAML2Assertions(Document doc)
	{
		List<Element> result = new ArrayList<Element>();
		Element security = getSecurityHeader(doc);
		if (security == null)
			return result;
		// getElementsByTagNameNS searches all descendants in document order, so assertions nested
		// deeper inside the header are listed too.
		NodeList nl = security.getElementsByTagNameNS(SAML2_NS, "Assertion");
		for (int i = 0; i < nl.getLength(); i++)
			result.add((Element) nl.item(i));
		return result;
	}

	/**
	 * @return the first wsse:Security element of the SOAP header, or null
	 */
	public static Element getSecurityHeader(Document doc)
	{
		Element env = doc.getDocumentElement();
		// Header is looked up in the envelope's own namespace, so both SOAP versions work; only
		// the first Security element is returned.
		Element header = env == null ? null : firstChild(env, env.getNamespaceURI(), "Header");
		return header == null ? null : firstChild(header, WSSE_NS, "Security");
	}

	private static Element firstChild(Element parent, String ns, String localName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Only direct children are searched, and namespace and local name must both match
			// exactly.
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI()))
				return (Element) n;
		}
		return null;
	}

	/** marks wsu:Id, ID, Id and AssertionID attributes as DOM ids, for the signature references */
	private static void registerIds(Element e)
	{
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Node a = attrs.item(i);
			// getLocalName is null for attributes created without namespace support, so the node
			// name is used in its place.
			String local = a.getLocalName() == null ? a.getNodeName() : a.getLocalName();
			// Only wsu:Id and the unprefixed ID, Id and AssertionID attributes become DOM IDs,
			// e.g. a saml2:Assertion with ID="_a1" is then found by the reference "#_a1".
			if (WSU_NS.equals(a.getNamespaceURI()) && "Id".equals(local))
				e.setIdAttributeNS(WSU_NS, "Id", true);
			else if (a.getNamespaceURI() == null && ("ID".equals(local) || "Id".equals(local) || "AssertionID".equals(local)))
				e.setIdAttribute(a.getNodeName(), true);
		}
		// The recursion covers the whole tree below the envelope, so IDs in the header and in the
		// body are both registered.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
				registerIds((Element) n);
		}
	}

	private static String xpath(Element e)
	{
		StringBuilder sb = new StringBuilder();
		for (Node n = e; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
			sb.insert(0, "/" + n.getNodeName());
		return sb.toString();
	}
}
