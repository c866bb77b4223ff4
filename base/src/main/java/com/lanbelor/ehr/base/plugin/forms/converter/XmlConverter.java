/*
 * Maps between DOM and the form request and response objects. The create...Rq methods find the
 * named request element among the direct children of the SOAP body. They read its children by
 * local name and ignore namespaces, and _content turns content elements into bytes. The
 * create...Rsp methods build a new namespace-aware Document whose elements all come from _el.
 * Every element carries the rfd prefix in NS_RFD. All failures surface as Exception.
 */
package com.lanbelor.ehr.base.plugin.forms.converter;

import com.lanbelor.ehr.base.plugin.forms.data.ArchiveFormRq;
import com.lanbelor.ehr.base.plugin.forms.data.ArchiveFormRsp;
import com.lanbelor.ehr.base.plugin.forms.data.RetrieveFormRq;
import com.lanbelor.ehr.base.plugin.forms.data.RetrieveFormRsp;
import com.lanbelor.ehr.base.plugin.forms.data.SubmitFormRq;
import com.lanbelor.ehr.base.plugin.forms.data.SubmitFormRsp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts the SOAP bodies of IHE RFD (namespace urn:ihe:iti:rfd:2007) to the form requests and the
 * form responses to SOAP bodies: RetrieveFormRequest (prepopData, workflowData with formID,
 * encodedResponse, archiveURL, context, instanceID) and RetrieveFormResponse (form with Structured,
 * URL or Encoded content, contentType, responseCode); SubmitFormRequest and ArchiveFormRequest with
 * the form content, their responses with the responseCode.
 */
public class XmlConverter
{
	public static final String NS_RFD = "urn:ihe:iti:rfd:2007";

	public RetrieveFormRq createRetrieveFormRq(SOAPBody body) throws Exception
	{
		// Throws when the body has no RetrieveFormRequest; a missing prepopData is allowed and
		// yields null.
		Element rq = _request(body, "RetrieveFormRequest");
		RetrieveFormRq r = new RetrieveFormRq();
		r.setPrepopData(_content(_child(rq, "prepopData")));
		Element wf = _child(rq, "workflowData");
		// workflowData is the only required part; each of its children may be missing and then
		// gives null.
		if (wf == null)
			throw new Exception("RetrieveFormRequest without workflowData");
		r.setFormID(_text(_child(wf, "formID")));
		// A missing element or any text other than true, in any case, gives false; for example, "
		// TRUE " is trimmed by _text to TRUE and gives true.
		r.setEncodedResponse(Boolean.parseBoolean(_text(_child(wf, "encodedResponse"))));
		r.setArchiverURL(_text(_child(wf, "archiveURL")));
		r.setContext(_content(_child(wf, "context")));
		r.setInstanceID(_text(_child(wf, "instanceID")));
		return r;
	}

	public SubmitFormRq createSubmitFormRq(SOAPBody body) throws Exception
	{
		// The whole request element goes to _content, so its first child element becomes the form
		// content.
		return new SubmitFormRq(_content(_request(body, "SubmitFormRequest")));
	}

	public ArchiveFormRq createArchiveFormRq(SOAPBody body) throws Exception
	{
		return new ArchiveFormRq(_content(_request(body, "ArchiveFormRequest")));
	}

	/**
	 * Chooses one of three form shapes, in this order. A URL wins over content. Otherwise
	 * b64Encoded content is sent as base64 text. Otherwise the content is parsed as XML and
	 * embedded. With neither a URL nor content, the response holds only responseCode.
	 */
	public Document createRetrieveFormRsp(RetrieveFormRsp rsp) throws Exception
	{
		Document d = _newDocument();
		Element root = _el(d, null, "RetrieveFormResponse", null);
		if (rsp.getURL() != null || rsp.getContent() != null)
		{
			Element form = _el(d, root, "form", null);
			if (rsp.getURL() != null)
				_el(d, form, "URL", rsp.getURL());
			else if (rsp.isB64Encoded())
				_el(d, form, "Encoded", Base64.getEncoder().encodeToString(rsp.getContent()));
			else
			{
				Element s = _el(d, form, "Structured", null);
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);
					// The parsed root is imported into this document first, because DOM does not
					// allow a node from another Document to be appended directly.
					s.appendChild(d.importNode(dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(rsp.getContent())).getDocumentElement(), true));
				}
				catch (Exception e)
				{
					// Content that is not well-formed XML is still sent: the Structured element is
					// renamed to Encoded and its text becomes base64 of the bytes.
					d.renameNode(s, NS_RFD, "Encoded");
					s.setTextContent(Base64.getEncoder().encodeToString(rsp.getContent()));
				}
			}
			// Written only when a form is present, defaulting to text/xml when no type is set.
			_el(d, root, "contentType", rsp.getContentType() == null ? "text/xml" : rsp.getContentType());
		}
		// A null response code leaves the element empty, because _el sets no text for null.
		_el(d, root, "responseCode", rsp.getResponseCode());
		return d;
	}

	public Document createSubmitFormRsp(SubmitFormRsp rsp) throws Exception
	{
		Document d = _newDocument();
		// The inner _el creates the root and returns it as the parent for responseCode.
		_el(d, _el(d, null, "SubmitFormResponse", null), "responseCode", rsp.getResponseCode());
		return d;
	}

	public Document createArchiveFormRsp(ArchiveFormRsp rsp) throws Exception
	{
		Document d = _newDocument();
		_el(d, _el(d, null, "ArchiveFormResponse", null), "responseCode", rsp.getResponseCode());
		return d;
	}

	private static Element _request(SOAPBody body, String name) throws Exception
	{
		// Returns the first direct child with this local name; deeper elements are not searched.
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName()))
				return (Element) n;
		throw new Exception("SOAP body holds no " + name);
	}

	/**
	 * @return the element's first child element serialized (UTF-8), else its text; null for none
	 */
	private static byte[] _content(Element e) throws Exception
	{
		if (e == null)
			return null;
		// Only the first child element is serialized; any later sibling elements are dropped.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				t.transform(new DOMSource(n), new StreamResult(out));
				return out.toByteArray();
			}
		// Without a child element the trimmed text is used, and blank text counts as none; for
		// example, whitespace only gives null.
		String t = e.getTextContent();
		return t == null || t.trim().length() == 0 ? null : t.trim().getBytes(StandardCharsets.UTF_8);
	}

	private static Element _child(Element parent, String name)
	{
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName()))
				return (Element) n;
		return null;
	}

	private static String _text(Element e)
	{
		// Trimmed, so surrounding whitespace never reaches the request fields.
		return e == null ? null : e.getTextContent().trim();
	}

	private static Document _newDocument() throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().newDocument();
	}

	private static Element _el(Document d, Element parent, String name, String text)
	{
		// Every element gets the rfd prefix in NS_RFD; for example, the name form gives rfd:form.
		Element e = d.createElementNS(NS_RFD, "rfd:" + name);
		if (text != null)
			e.setTextContent(text);
		// A null parent makes the element the document root; a Document takes only one root
		// element, so only the first call for a document may pass null.
		if (parent == null)
			d.appendChild(e);
		else
			parent.appendChild(e);
		return e;
	}
}
