package com.lanbelor.ehr.base.plugin.cda.merge;

import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.xds.codes.mapping.CdaCodeMapper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Merges CDA documents into one: the first document gives the header, the sections of all
 * documents are gathered by their code (entries and narrative of a section with a code the result
 * already has are appended to that section, other sections become new sections). A merge
 * configuration (<code>&lt;configdir&gt;/merge/&lt;name&gt;.xml</code>, else the class path folder
 * "merge/") may restrict and order the sections: &lt;cdaMerge&gt;&lt;section code=".."/&gt;...&lt;/cdaMerge&gt;;
 * without one all sections are merged in the order they come.
 */
public class CdaMerge
{
	public static final String NS_CDA = "urn:hl7-org:v3";
	public static final File ConfigDirectory = CdaCodeMapper.instance().getPropDir("merge", "merge", true);
	public static final String ResourcePath = "merge";

	private static final Logger log = Logger.getLogger(CdaMerge.class);

	private Document objMergedDocument = null;

	/**
	 * @param objDocumentList the documents, the first one gives the header
	 * @param strMergeConfiguration name of the merge configuration (without ".xml"), may be null
	 * @param strLanguageCode language code of the result (e.g. "en-US"), may be null
	 */
	public void mergeCdaDocuments(List<Document> objDocumentList, String strMergeConfiguration, String strLanguageCode) throws Exception
	{
		if (objDocumentList == null || objDocumentList.isEmpty())
			throw new Exception("No CDA documents to merge");
		List<String> order = _configuration(strMergeConfiguration);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document result = dbf.newDocumentBuilder().newDocument();
		Element root = (Element) result.importNode(objDocumentList.get(0).getDocumentElement(), true);
		result.appendChild(root);
		Element component = _child(root, "component");
		if (component != null)
			root.removeChild(component);
		component = result.createElementNS(NS_CDA, "component");
		root.appendChild(component);
		Element body = result.createElementNS(NS_CDA, "structuredBody");
		component.appendChild(body);

		Map<String, Element> sections = new LinkedHashMap<String, Element>();
		for (Document d : objDocumentList)
		{
			Element sb = _child(_child(d.getDocumentElement(), "component"), "structuredBody");
			if (sb == null)
				continue;
			for (Element comp : _children(sb, "component"))
			{
				Element sec = _child(comp, "section");
				if (sec == null)
					continue;
				Element code = _child(sec, "code");
				String key = code == null ? "" : code.getAttribute("code");
				if (order != null && !order.contains(key))
					continue;
				Element target = key.length() == 0 ? null : sections.get(key);
				if (target == null)
				{
					sections.put(key.length() == 0 ? "\u0000" + sections.size() : key, (Element) result.importNode(sec, true));
					continue;
				}
				Element text = _child(target, "text");
				Element addText = _child(sec, "text");
				if (addText != null)
				{
					if (text == null)
					{
						text = result.createElementNS(NS_CDA, "text");
						target.appendChild(text);
					}
					for (Node n = addText.getFirstChild(); n != null; n = n.getNextSibling())
						text.appendChild(result.importNode(n, true));
				}
				for (Element entry : _children(sec, "entry"))
					target.appendChild(result.importNode(entry, true));
			}
		}
		List<String> keys = new ArrayList<String>(sections.keySet());
		if (order != null)
			keys.sort((a, b) -> order.indexOf(a.startsWith("\u0000") ? "" : a) - order.indexOf(b.startsWith("\u0000") ? "" : b));
		for (String k : keys)
		{
			Element comp = result.createElementNS(NS_CDA, "component");
			comp.appendChild(sections.get(k));
			body.appendChild(comp);
		}
		if (strLanguageCode != null && strLanguageCode.length() > 0)
		{
			Element lang = _child(root, "languageCode");
			if (lang != null)
				lang.setAttribute("code", strLanguageCode);
		}
		this.objMergedDocument = result;
		log.debug("CdaMerge: " + objDocumentList.size() + " documents merged into " + keys.size() + " sections");
	}

	public Document getMergedDocument()
	{
		return objMergedDocument;
	}

	/**
	 * Sets the effective time of the merged document to now.
	 */
	public void setEffectiveTime()
	{
		Element t = _child(objMergedDocument.getDocumentElement(), "effectiveTime");
		if (t != null)
		{
			t.removeAttribute("nullFlavor");
			t.setAttribute("value", DateTimeUtilities.getDateTime(new Date()));
		}
	}

	/**
	 * Gives the merged document a new id (a new OID as root).
	 */
	public void setId()
	{
		Element id = _child(objMergedDocument.getDocumentElement(), "id");
		if (id != null)
		{
			id.removeAttribute("extension");
			id.removeAttribute("nullFlavor");
			id.setAttribute("root", CdaUtilities.generateOID());
		}
	}

	private static List<String> _configuration(String strName) throws Exception
	{
		if (strName == null || strName.length() == 0)
			return null;
		InputStream in;
		try
		{
			in = FileUtilities.readFile(ConfigDirectory.getPath(), ResourcePath, strName.endsWith(".xml") ? strName : strName + ".xml");
		}
		catch (java.io.FileNotFoundException e)
		{
			log.warn("CdaMerge: no merge configuration '" + strName + "', all sections are merged");
			return null;
		}
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			List<String> l = new ArrayList<String>();
			for (Element s : _children(dbf.newDocumentBuilder().parse(in).getDocumentElement(), "section"))
				l.add(s.getAttribute("code"));
			return l;
		}
		finally
		{
			in.close();
		}
	}

	private static Element _child(Element parent, String name)
	{
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
				return (Element) n;
		return null;
	}

	private static List<Element> _children(Element parent, String name)
	{
		List<Element> l = new ArrayList<Element>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
					l.add((Element) n);
		return l;
	}
}
