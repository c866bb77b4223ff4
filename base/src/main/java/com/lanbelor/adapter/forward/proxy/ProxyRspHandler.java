/*
 * Accepts a forwarded request's response either as a SAAJ message or as a DOM element and reduces
 * it to its first payload element. A missing response and a SOAP fault are handled directly;
 * anything else goes to evaluate. evaluate tries the forward-queue form, then the registry form,
 * then the HL7 v3 form, and stops at the first that applies. Every path returns through log, so
 * the result is written once at fine level. The helpers compare local names, so prefixed and
 * unprefixed elements are treated alike.
 */
package com.lanbelor.adapter.forward.proxy;

import com.melvitro.dto.base.DtoOutputListner;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates the response of a forwarded request: a SOAP fault, an XDS/ebXML registry response
 * whose status is not Success, an HL7 v3 acknowledgement other than AA/CA (or a query response
 * code AE/QE), or a forward-queue response (processFQEntryRSP) whose status is not SUCCESS count as
 * error. The acknowledgement detail code (HL7 v3) or the first registry error code is reported as
 * detail code. Responses carrying none of these count as success.
 * 
 * The handler name (e.g. the FQ handler of a queue order) is reported with the result.
 */
public class ProxyRspHandler
{
	/**
	 * The acknowledgement, acknowledgementDetail and queryResponseCode elements must carry this
	 * namespace to be found; the other lookups match any namespace.
	 */
	private static final String NS_HL7V3 = "urn:hl7-org:v3";

	public static ProxyRspEvaluation evaluateRsp(String rspHandler, SOAPMessage rsp, DtoOutputListner log) throws Exception
	{
		ProxyRspEvaluation eval = new ProxyRspEvaluation(rspHandler);
		if (rsp == null)
		{
			eval.setError(true);
			eval.addError("no response");
			return log(eval, log);
		}
		SOAPBody body = rsp.getSOAPBody();
		if (body.hasFault())
		{
			SOAPFault f = body.getFault();
			eval.setError(true);
			eval.setStatus("Fault");
			eval.setDetailCode(f.getFaultCode());
			eval.addError(f.getFaultString());
			return log(eval, log);
		}
		// A body with no element child (only text or whitespace) returns with no error set, so an
		// empty body counts as success.
		Element root = firstElement(body);
		if (root == null)
			return log(eval, log);
		evaluate(root, eval);
		return log(eval, log);
	}

	public static ProxyRspEvaluation evaluateRsp(String rspHandler, Element rsp, DtoOutputListner log) throws Exception
	{
		ProxyRspEvaluation eval = new ProxyRspEvaluation(rspHandler);
		if (rsp == null)
		{
			eval.setError(true);
			eval.addError("no response");
			return log(eval, log);
		}
		// A whole envelope is unwrapped to the first element of its Body. Unlike the SAAJ
		// overload, an envelope without a Body, or with an empty one, returns with no error set.
		if ("Envelope".equals(localName(rsp)))
		{
			Element body = firstChild(rsp, "Body");
			Element first = body == null ? null : firstElement(body);
			if (first == null)
				return log(eval, log);
			rsp = first;
		}
		if ("Fault".equals(localName(rsp)))
		{
			eval.setError(true);
			eval.setStatus("Fault");
			// No fault code is split out here, so the detail code stays unset and the fault
			// element's whole text content becomes the error.
			eval.addError(rsp.getTextContent());
			return log(eval, log);
		}
		evaluate(rsp, eval);
		return log(eval, log);
	}

	private static ProxyRspEvaluation log(ProxyRspEvaluation eval, DtoOutputListner log)
	{
		if (log != null && log.shouldLogFine())
			log.fine("ProxyRspHandler " + eval);
		return eval;
	}

	private static void evaluate(Element root, ProxyRspEvaluation eval)
	{
		String name = localName(root);
		if (name.equals("processFQEntryRSP"))
		{
			// getAttribute gives an empty string when status is missing; that differs from SUCCESS
			// and so marks the order as failed.
			eval.setStatus(root.getAttribute("status"));
			if (!"SUCCESS".equals(eval.getStatus()))
			{
				eval.setError(true);
				eval.addError(root.getTextContent());
			}
			return;
		}
		// XDS / ebXML registry: RegistryResponse, AdhocQueryResponse, RetrieveDocumentSetResponse ...
		Element regRsp = name.endsWith("Response") && root.hasAttribute("status") ? root : findFirst(root, "RegistryResponse");
		if (regRsp != null && regRsp.hasAttribute("status"))
		{
			String status = regRsp.getAttribute("status");
			// Only the part after the last colon is kept, so
			// urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure becomes Failure; a status
			// without a colon is kept whole.
			eval.setStatus(status.substring(status.lastIndexOf(':') + 1));
			if (!eval.getStatus().equals("Success"))
				eval.setError(true);
			// Errors are collected from the whole root, not only from regRsp. The first errorCode
			// becomes the detail code, and every error is added as errorCode:codeContext.
			NodeList nl = root.getElementsByTagNameNS("*", "RegistryError");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				if (eval.getDetailCode() == null)
					eval.setDetailCode(e.getAttribute("errorCode"));
				eval.addError(e.getAttribute("errorCode") + ":" + e.getAttribute("codeContext"));
			}
			return;
		}
		// HL7 v3 acknowledgement
		NodeList acks = root.getElementsByTagNameNS(NS_HL7V3, "acknowledgement");
		if (acks.getLength() > 0)
		{
			Element ack = (Element) acks.item(0);
			Element typeCode = firstChild(ack, "typeCode");
			String code = typeCode == null ? null : typeCode.getAttribute("code");
			eval.setStatus(code);
			// A missing typeCode leaves the code null, which counts as an error just like any code
			// other than AA or CA.
			if (code == null || !(code.equals("AA") || code.equals("CA")))
				eval.setError(true);
			NodeList details = ack.getElementsByTagNameNS(NS_HL7V3, "acknowledgementDetail");
			for (int i = 0; i < details.getLength(); i++)
			{
				Element d = (Element) details.item(i);
				Element c = firstChild(d, "code");
				Element t = firstChild(d, "text");
				String dc = c == null ? null : c.getAttribute("code");
				// The first non-empty detail code wins. Every detail still adds an error text,
				// with the code prefix only when a code is present.
				if (eval.getDetailCode() == null && dc != null && dc.length() > 0)
					eval.setDetailCode(dc);
				eval.addError((dc != null ? dc + ":" : "") + (t != null ? t.getTextContent() : ""));
			}
			// Checked only when an acknowledgement exists. The first queryResponseCode anywhere
			// under the root decides, and any value other than AE or QE leaves the result
			// unchanged.
			NodeList qrc = root.getElementsByTagNameNS(NS_HL7V3, "queryResponseCode");
			if (qrc.getLength() > 0)
			{
				String q = ((Element) qrc.item(0)).getAttribute("code");
				if (q.equals("AE") || q.equals("QE"))
				{
					eval.setError(true);
					eval.addError("queryResponseCode " + q);
				}
			}
		}
	}

	private static String localName(Node n)
	{
		// Without namespace awareness getLocalName is null, so the prefix is cut from the node
		// name. soap:Envelope gives Envelope, and a name without a colon is kept whole because
		// indexOf returns -1.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
	}

	private static Element firstElement(Node parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		}
		return null;
	}

	/**
	 * Looks only at direct children, unlike findFirst, which searches all descendants in any
	 * namespace.
	 */
	private static Element firstChild(Element parent, String localName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(localName(n)))
				return (Element) n;
		}
		return null;
	}

	private static Element findFirst(Element root, String localName)
	{
		NodeList nl = root.getElementsByTagNameNS("*", localName);
		return nl.getLength() > 0 ? (Element) nl.item(0) : null;
	}
}
