/*
 * Builds a SOAP 1.2 request from values stored beforehand through the setters, sends it with
 * SoapClient and returns the first element of the response body as a document of its own. The
 * setters only store fields, so each value must be set before send. A value left null is left out
 * of the request, and a reused client sends its earlier values again.
 */
package com.lanbelor.saml.utils;

import com.lanbelor.soap.SoapClient;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client of the document segmentation service (DS4P) of the Consent2Share obligations: sends a
 * C32 document with the PDP decision, its obligations, the purpose of use and the patient, and
 * returns the segmented document the service answers with (SOAP 1.2, the first element of the
 * response body).
 * <pre>
 * &lt;ds:SegmentDocument xmlns:ds="urn:tiani-spirit:ds4p"&gt;
 *   &lt;ds:MessageId/&gt; &lt;ds:PatientId/&gt; &lt;ds:PurposeOfUse/&gt; &lt;ds:PdpDecision/&gt;
 *   &lt;ds:PdpObligation/&gt;... &lt;ds:Document&gt;C32 as text&lt;/ds:Document&gt;
 * &lt;/ds:SegmentDocument&gt;
 * </pre>
 */
public class MassiDSServiceClient
{
	public static final String NS = "urn:tiani-spirit:ds4p";

	private final ArchiveLogMessage l;
	private String c32;
	private String pdpDecision;
	private String purposeOfUse;
	private String messageId;
	private List<String> pdpObligationList;
	private String patiendId;

	public MassiDSServiceClient(ArchiveLogMessage log)
	{
		this.l = log;
	}

	public void setc32(String c32)
	{
		this.c32 = c32;
	}

	public void setPdpDecision(String pdpDecision)
	{
		this.pdpDecision = pdpDecision;
	}

	public void setPurposeOfUse(String purposeOfUse)
	{
		this.purposeOfUse = purposeOfUse;
	}

	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	public void setPdpObligationList(List<String> pdpObligationList)
	{
		this.pdpObligationList = pdpObligationList;
	}

	public void setPatiendId(String patiendId)
	{
		this.patiendId = patiendId;
	}

	public Document send(String endpoint) throws Exception
	{
		SOAPMessage msg = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
		Document doc = msg.getSOAPPart();
		// The request element is built fully and attached to the SOAP body only after all its
		// children have been added.
		Element rq = doc.createElementNS(NS, "ds:SegmentDocument");
		add(doc, rq, "MessageId", messageId);
		add(doc, rq, "PatientId", patiendId);
		add(doc, rq, "PurposeOfUse", purposeOfUse);
		add(doc, rq, "PdpDecision", pdpDecision);
		// A null obligation list adds no PdpObligation elements; null entries inside the list are
		// skipped by add.
		if (pdpObligationList != null)
			for (String o : pdpObligationList)
				add(doc, rq, "PdpObligation", o);
		// The C32 goes in as text content, so its markup is escaped in the request, not embedded
		// as XML elements.
		add(doc, rq, "Document", c32);
		msg.getSOAPBody().appendChild(rq);
		// saveChanges commits the built envelope before the message is handed to SoapClient.
		msg.saveChanges();
		if (l != null)
			l.addFine("MassiDSServiceClient send to " + endpoint + ", messageId " + messageId);
		SOAPMessage rsp = new SoapClient("MassiDSService").request(msg, endpoint);
		NodeList nl = rsp.getSOAPBody().getChildNodes();
		// Non-element children, such as whitespace text, are skipped; only the first element is
		// returned and any later ones are ignored.
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				// A new namespace-aware document gets a deep import of the node, so the result no
				// longer belongs to the response message.
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				Document out = f.newDocumentBuilder().newDocument();
				out.appendChild(out.importNode(n, true));
				return out;
			}
		}
		// Reached when the response body has no element child at all.
		throw new Exception("MassiDSServiceClient: empty response from " + endpoint);
	}

	private static void add(Document doc, Element parent, String name, String value)
	{
		// Null values produce no element, so an unset field simply does not appear in the request.
		if (value == null)
			return;
		Element e = doc.createElementNS(NS, "ds:" + name);
		e.setTextContent(value);
		parent.appendChild(e);
	}
}
