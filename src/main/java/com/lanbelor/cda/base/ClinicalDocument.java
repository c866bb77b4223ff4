/*
 * Assembles a complete CDA document. getCdaBytes creates a ClinicalDocument root and declares the
 * CDA and XSI namespaces as attributes on it. The header then appends its elements, the optional
 * body appends its component, and the tree is serialized as indented UTF-8. getCda parses those
 * bytes again namespace aware, so callers get a DOM whose elements carry the CDA namespace. isCda
 * is the matching check for any parsed document.
 */
package com.lanbelor.cda.base;

import com.lanbelor.cda.base.body.CdaBody;
import com.lanbelor.cda.base.header.CdaHeader;
import com.lanbelor.xml.creation.XmlCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A CDA document made of a header and a body: &lt;ClinicalDocument xmlns="urn:hl7-org:v3"&gt; with
 * the header's elements, then the body's component.
 */
public class ClinicalDocument
{
	public static final String NS_CDA = "urn:hl7-org:v3";
	public static final String NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Required: getCdaBytes calls it without a null check. The body may be null, and then only the
	 * header is written.
	 */
	private final CdaHeader objHeader;
	private final CdaBody objBody;

	public ClinicalDocument(CdaHeader objHeader, CdaBody objBody)
	{
		this.objHeader = objHeader;
		this.objBody = objBody;
	}

	/**
	 * @return true if the document's root is the CDA ClinicalDocument (in the CDA namespace, or
	 *         without namespace)
	 */
	public static boolean isCda(Document xmlDocument)
	{
		if (xmlDocument == null || xmlDocument.getDocumentElement() == null)
			return false;
		Element root = xmlDocument.getDocumentElement();
		// getLocalName is null for nodes from a parser that is not namespace aware, so the node
		// name is used instead; in that case a prefixed root such as cda:ClinicalDocument keeps
		// its prefix and fails the check.
		String name = root.getLocalName() != null ? root.getLocalName() : root.getNodeName();
		String ns = root.getNamespaceURI();
		// A root with no namespace also counts as CDA, so an unprefixed ClinicalDocument parsed
		// without namespace awareness passes.
		return "ClinicalDocument".equals(name) && (ns == null || NS_CDA.equals(ns));
	}

	/**
	 * @return the document as UTF-8 bytes
	 */
	public byte[] getCdaBytes() throws Exception
	{
		Document doc = XmlCreator.createDocument("ClinicalDocument");
		Element root = doc.getDocumentElement();
		// The namespaces are written as plain attributes. xsi must be declared here because
		// CdaBody writes xsi:type attributes on observation values.
		root.setAttribute("xmlns", NS_CDA);
		root.setAttribute("xmlns:xsi", NS_XSI);
		// The header goes first and the body second, so the body's component follows all header
		// elements.
		objHeader.createHeaderInformation(root);
		if (objBody != null)
			objBody.createBody(root);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	/**
	 * @return the document, parsed namespace aware (all elements in the CDA namespace)
	 */
	public Document getCda() throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Parsing the serialized bytes again lets the parser bind every element to the namespace
		// declared by the xmlns attribute written in getCdaBytes.
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(getCdaBytes()));
	}

	public CdaHeader getHeader()
	{
		return objHeader;
	}

	public CdaBody getBody()
	{
		return objBody;
	}
}
