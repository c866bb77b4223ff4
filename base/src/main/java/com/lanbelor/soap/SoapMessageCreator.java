/*
 * Both public builders run createMessage, which makes the envelope with its WS-Addressing and
 * security headers and copies in the body, and both end in finish, which sets the MTOM content
 * type when asked, lets the callback see the message and then saves it. createSoapAttachment works
 * between these two steps: it puts xop:Include references or inline base64 into the body and adds
 * the MIME attachment parts. All instances share one static cache of message factories, keyed by
 * protocol. DOM content from other documents always goes through importElement, which first
 * reparses trees that are not namespace aware.
 */
package com.lanbelor.soap;

import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.UUIDFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds SOAP 1.1 or 1.2 messages (SAAJ) from a SoapParameter and a body document.
 * <p>
 * The header gets the WS-Addressing elements (Action with mustUnderstand, MessageID, To, and
 * RelatesTo, ReplyTo, From as given; requests without RelatesTo get the anonymous ReplyTo) and the
 * security tokens of a SoapSecurityEndpoint. The root element of the body document is copied into
 * the SOAP body. SOAP 1.1 messages also get the SOAPAction MIME header.
 * <p>
 * createSoapAttachment adds attachments (see SoapAttachment). The message is written as MTOM/XOP
 * when an attachment is referenced from the body, when the body already holds xop:Include
 * elements, or when the attachment array is empty; otherwise as SOAP with attachments (or as a
 * plain message when there are none).
 */
public class SoapMessageCreator
{
	private static final Logger logger = Logger.getLogger(SoapMessageCreator.class);

	public static final String WSA_NS = "http://www.w3.org/2005/08/addressing";
	public static final String WSA_ANONYMOUS = WSA_NS + "/anonymous";
	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String XOP_NS = "http://www.w3.org/2004/08/xop/include";
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	/**
	 * Holds one factory per protocol string for the whole JVM; entries are added and never
	 * removed.
	 */
	private static final Map<String, MessageFactory> factories = new ConcurrentHashMap<String, MessageFactory>();

	/**
	 * Set only by the constructor; finish skips the call when it is null.
	 */
	private SoapMsgCreatorCallBack callBack;

	public SoapMessageCreator()
	{
	}

	/**
	 * @param callBack called with each message before saveChanges, may be null
	 */
	public SoapMessageCreator(SoapMsgCreatorCallBack callBack)
	{
		this.callBack = callBack;
	}

	/**
	 * The SAAJ message factory for a protocol ("SOAP 1.1 Protocol", "SOAP 1.2 Protocol" or
	 * "Dynamic Protocol").
	 * <p>
	 * An older SAAJ API ahead of saaj-impl on the class path (javaee-api 7) looks for the SAAJ of
	 * JDK 8; then the meta factory of saaj-impl is named through the system property it reads.
	 */
	public static MessageFactory getMessageFactory(String protocol) throws SOAPException
	{
		// Two threads may both miss the cache and each build a factory; the later put replaces the
		// earlier one.
		MessageFactory f = factories.get(protocol);
		if (f == null)
		{
			try
			{
				f = MessageFactory.newInstance(protocol);
			}
			catch (SOAPException e)
			{
				// If the property was already set, a retry would fail the same way, so the first
				// error is passed on.
				if (System.getProperty("javax.xml.soap.MetaFactory") != null)
					throw e;
				logger.info("SAAJ meta factory not found (" + e.getMessage() + ") - use com.sun.xml.messaging.saaj.soap.SAAJMetaFactoryImpl");
				// The property is set for the whole JVM, so every later newInstance call, for any
				// protocol, uses this meta factory.
				System.setProperty("javax.xml.soap.MetaFactory", "com.sun.xml.messaging.saaj.soap.SAAJMetaFactoryImpl");
				f = MessageFactory.newInstance(protocol);
			}
			factories.put(protocol, f);
		}
		return f;
	}

	/**
	 * @param params endpoint and WS-Addressing values
	 * @param body its root element becomes the content of the SOAP body; null for an empty body
	 */
	public SOAPMessage createSoap(SoapParameter params, Document body) throws SOAPException
	{
		SOAPMessage msg = createMessage(params, body);
		// The flag is always false here, so a message built this way never gets the MTOM content
		// type, even when its body holds xop:Include elements.
		return finish(msg, false);
	}

	/**
	 * @param attachments the attachments; null for none, an empty array for an MTOM/XOP message
	 *            without attachments
	 */
	public SOAPMessage createSoapAttachment(SoapParameter params, Document body, SoapAttachment[] attachments) throws SOAPException
	{
		SOAPMessage msg = createMessage(params, body);
		// This is checked before any attachment is placed, so only xop:Include elements that came
		// with the body count; Includes added below set the flag themselves.
		boolean mtom = (attachments != null && attachments.length == 0)
				|| msg.getSOAPBody().getElementsByTagNameNS(XOP_NS, "Include").getLength() > 0;
		if (attachments != null)
		{
			// Counts, per parent key, how many attachments have already used that parent, so
			// attachments that name the same parent go to its first, second and later occurrences
			// in the body.
			Map<String, Integer> usedParents = new HashMap<String, Integer>();
			for (SoapAttachment att : attachments)
			{
				// A null entry adds no part and does not move the parent counter.
				if (att == null)
					continue;
				String cid = att.getContentID();
				// A missing or blank id gets a generated one; then angle brackets are stripped, so
				// " <a@b> " becomes a@b, which appears bare in the href as cid:a@b and bracketed
				// as <a@b> in Content-ID.
				if (cid == null || cid.trim().length() == 0)
					cid = UUIDFactory.getInstance().newUUID() + "@lanbelor.soap";
				cid = cid.trim();
				if (cid.startsWith("<"))
					cid = cid.substring(1);
				if (cid.endsWith(">"))
					cid = cid.substring(0, cid.length() - 1);

				if (att.isXop())
				{
					Element target = getXopElement(msg, att, usedParents);
					// An embedded attachment becomes base64 text of the target element and gets no
					// MIME part, so it never switches the message to MTOM.
					if (att.isEmbedded())
					{
						target.setTextContent(Base64.getEncoder().encodeToString(readAll(att)));
						continue;
					}
					// The xop prefix is declared on the Include element itself, so the reference
					// keeps its namespace wherever the target sits.
					Element include = msg.getSOAPPart().createElementNS(XOP_NS, "xop:Include");
					include.setAttributeNS(XMLNS_NS, "xmlns:xop", XOP_NS);
					include.setAttribute("href", "cid:" + cid);
					target.appendChild(include);
					mtom = true;
				}
				// Both non-XOP attachments and XOP attachments that got an Include reach this
				// point and become MIME parts.
				AttachmentPart part = msg.createAttachmentPart(att.getDataHandler());
				// A type without a slash after its first character, such as "pdf" or "/x", is
				// ignored and the part keeps the content type createAttachmentPart gave it.
				if (att.getMimeType() != null && att.getMimeType().indexOf('/') > 0)
					part.setContentType(att.getMimeType());
				part.setContentId("<" + cid + ">");
				msg.addAttachmentPart(part);
			}
		}
		return finish(msg, mtom);
	}

	private SOAPMessage createMessage(SoapParameter params, Document body) throws SOAPException
	{
		SoapEndpoint endpoint = params.getEndpoint();
		// A missing endpoint means SOAP 1.2 and no wsa:To.
		boolean soap12 = endpoint == null || endpoint.isSoap12();
		SOAPMessage msg = getMessageFactory(soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();
		SOAPPart part = msg.getSOAPPart();
		SOAPHeader header = msg.getSOAPHeader();
		// getSOAPHeader returns null when the envelope has no header; one is added so that the
		// WS-Addressing elements have a place.
		if (header == null)
			header = part.getEnvelope().addHeader();

		String action = params.getAction();
		if (action != null)
		{
			// Only Action is marked mustUnderstand; for SOAP 1.1 the action also goes into the
			// SOAPAction MIME header in quotes, so urn:a becomes "urn:a".
			addWsa(header, "Action", action).setMustUnderstand(true);
			if (!soap12)
				msg.getMimeHeaders().setHeader("SOAPAction", "\"" + action + "\"");
		}
		String msgId = params.getMessageID();
		// Without a given id, each message gets a fresh urn:uuid: id, so two calls never share
		// one.
		if (msgId == null)
			msgId = "urn:uuid:" + UUIDFactory.getInstance().newUUID();
		addWsa(header, "MessageID", msgId);
		if (endpoint != null && endpoint.getEndpoint() != null)
			addWsa(header, "To", endpoint.getEndpoint());
		if (params.getRelatesTo() != null)
			addWsa(header, "RelatesTo", params.getRelatesTo());
		// A request with neither RelatesTo nor ReplyTo gets ReplyTo anonymous; an answer with
		// RelatesTo and no ReplyTo gets no ReplyTo; a given ReplyTo is always written.
		if (params.getReplyTo() != null || params.getRelatesTo() == null)
			addWsa(header, "ReplyTo", null).addChildElement("Address", "wsa", WSA_NS).addTextNode(params.getReplyTo() != null ? params.getReplyTo() : WSA_ANONYMOUS);
		if (params.getFrom() != null)
			addWsa(header, "From", null).addChildElement("Address", "wsa", WSA_NS).addTextNode(params.getFrom());

		Element[] tokens = endpoint == null ? null : endpoint.getSecurityTokens();
		if (tokens != null && tokens.length > 0)
		{
			// Tokens are wrapped in one mustUnderstand wsse:Security header unless the endpoint is
			// a SoapSecurityEndpoint whose isAddWsseElement is false; then they go straight into
			// the SOAP header.
			boolean wrap = !(endpoint instanceof SoapSecurityEndpoint) || ((SoapSecurityEndpoint) endpoint).isAddWsseElement();
			Element parent = header;
			if (wrap)
			{
				SOAPHeaderElement sec = header.addHeaderElement(new QName(WSSE_NS, "Security", "wsse"));
				sec.setMustUnderstand(true);
				parent = sec;
			}
			for (Element token : tokens)
			{
				// Tokens are imported rather than moved, because they belong to another document;
				// nulls are skipped and the order is kept.
				if (token != null)
					parent.appendChild(importElement(part, token));
			}
		}

		// Only the root element is copied, so nodes beside it in the document are left out; a null
		// body or a body without a root gives an empty SOAP body.
		if (body != null && body.getDocumentElement() != null)
			msg.getSOAPBody().appendChild(importElement(part, body.getDocumentElement()));
		return msg;
	}

	/**
	 * Copies the element into the message. Elements built without namespace support (DOM level 1,
	 * no local names), which SAAJ cannot take, are read anew namespace aware first.
	 */
	private static Node importElement(SOAPPart part, Element e) throws SOAPException
	{
		// Most elements take this deep import directly; the path below costs one serialization and
		// one parse.
		if (!hasLevel1Nodes(e))
			return part.importNode(e, true);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Serializing and then parsing again with a namespace-aware parser gives every element
			// and attribute a local name that SAAJ can import.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(out));
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
			return part.importNode(doc.getDocumentElement(), true);
		}
		catch (Exception ex)
		{
			throw new SOAPException("unable to read element " + e.getNodeName() + " namespace aware: " + ex.getMessage(), ex);
		}
	}

	private static boolean hasLevel1Nodes(Element e)
	{
		// Searches depth first and returns true at the first element or attribute without a local
		// name; text and other node types are not checked.
		if (e.getLocalName() == null)
			return true;
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			if (attrs.item(i).getLocalName() == null)
				return true;
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && hasLevel1Nodes((Element) n))
				return true;
		}
		return false;
	}

	private static SOAPHeaderElement addWsa(SOAPHeader header, String localName, String text) throws SOAPException
	{
		// Every WS-Addressing element gets the wsa prefix; with null text it stays empty so an
		// Address child can be added.
		SOAPHeaderElement e = header.addHeaderElement(new QName(WSA_NS, localName, "wsa"));
		if (text != null)
			e.addTextNode(text);
		return e;
	}

	/** the element that holds the attachment's xop:Include (or base64 content) */
	private static Element getXopElement(SOAPMessage msg, SoapAttachment att, Map<String, Integer> usedParents) throws SOAPException
	{
		// A missing parent namespace becomes "*", which getElementsByTagNameNS matches against any
		// namespace; without a parent node name, the SOAP body itself is the parent.
		String parentNS = att.getXopParentNS() == null ? "*" : att.getXopParentNS();
		Element parent = msg.getSOAPBody();
		if (att.getXopParentnode() != null)
		{
			String key = "{" + parentNS + "}" + att.getXopParentnode();
			Integer n = usedParents.get(key);
			int index = n == null ? 0 : n.intValue();
			usedParents.put(key, index + 1);
			// For example, two attachments with parent node Doc go to the first and second Doc
			// element; a third one throws when the body holds only two.
			NodeList parents = msg.getSOAPBody().getElementsByTagNameNS(parentNS, att.getXopParentnode());
			if (index >= parents.getLength())
				throw new SOAPException("no element " + key + " number " + (index + 1) + " in the SOAP body for attachment " + att.getContentID());
			parent = (Element) parents.item(index);
		}
		// Only direct children are searched; a matching child is emptied and reused, so text or an
		// Include already in it is replaced rather than added to.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && att.getXopTagName().equals(n.getLocalName()) && equal(att.getXopNamespace(), n.getNamespaceURI()))
			{
				while (n.getFirstChild() != null)
					n.removeChild(n.getFirstChild());
				return (Element) n;
			}
		}
		Element e = msg.getSOAPPart().createElementNS(att.getXopNamespace(), att.getXopTagName());
		// The element was created without a prefix, so its namespace is declared on it as the
		// default namespace.
		if (att.getXopNamespace() != null)
			e.setAttributeNS(XMLNS_NS, "xmlns", att.getXopNamespace());
		parent.appendChild(e);
		return e;
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	private static byte[] readAll(SoapAttachment att) throws SOAPException
	{
		try (InputStream in = att.getDataHandler().getInputStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Reads the whole stream into memory; only embedded attachments need this, because
			// their bytes must become base64 text.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new SOAPException("unable to read attachment " + att.getContentID() + ": " + e.getMessage(), e);
		}
	}

	private SOAPMessage finish(SOAPMessage msg, boolean mtom) throws SOAPException
	{
		if (mtom)
		{
			// finish gets no version, so it reads the envelope namespace: start-info becomes
			// application/soap+xml for SOAP 1.2 and text/xml for SOAP 1.1.
			boolean soap12 = msg.getSOAPPart().getEnvelope().getNamespaceURI().equals(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE);
			msg.getMimeHeaders().setHeader("Content-Type", "multipart/related; type=\"application/xop+xml\"; start-info=\"" + (soap12 ? "application/soap+xml" : "text/xml") + "\"");
		}
		if (callBack != null)
		{
			try
			{
				// The callback runs before saveChanges, so any change it makes is saved with the
				// rest; an exception it throws is only logged and the message is still saved and
				// returned.
				callBack.beforeSaveChanges(msg);
			}
			catch (Exception e)
			{
				logger.warn("SoapMsgCreatorCallBack.beforeSaveChanges failed: " + e.getMessage(), e);
			}
		}
		msg.saveChanges();
		return msg;
	}
}
