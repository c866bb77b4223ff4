/*
 * Turns level 3 nodes into narrative markup by running a compiled XSLT stylesheet and appending
 * its output to a section's text element. getInstance caches one compiled creator per template
 * file name in a shared concurrent map, and reload empties that map. createLevel2 wraps the nodes
 * in a new input document, transforms it into a fresh DOM and copies the children of the result
 * root into the target. Each template is read from the configuration folder when the file is
 * there, and from the class path copy otherwise.
 */
package com.lanbelor.cda.level2;

import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.xds.codes.mapping.CdaCodeMapper;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the level 2 narrative text of a section from level 3 content, with a level 2 template: an
 * XSLT stylesheet in <code>&lt;configdir&gt;/l2templates/</code> (the shipped ones on the class
 * path under "l2templates/"). The stylesheet gets the document
 * <code>&lt;level2 context=".." language=".."&gt;</code> with copies of the given nodes (e.g. the
 * documentationOf elements of the header) and writes the narrative elements (paragraph, list,
 * table ...) as children of its result root; these go into the section's &lt;text&gt;. One creator
 * per template, compiled once.
 */
public class CdaL2Creator
{
	/**
	 * Resolved once, when the class loads; the template loader looks in this folder before the
	 * class path.
	 */
	public static final File ConfigDirectory = CdaCodeMapper.instance().getPropDir("l2templates", "l2templates", true);
	public static final String ResourcePath = "l2templates";

	/**
	 * Keyed by template file name and shared by all threads; only reload empties it.
	 */
	private static final Map<String, CdaL2Creator> instances = new ConcurrentHashMap<String, CdaL2Creator>();

	private final String strTemplate;
	private final Templates objTemplates;

	private CdaL2Creator(String strTemplate) throws Exception
	{
		this.strTemplate = strTemplate;
		// Throws FileNotFoundException when neither location has the file, so no creator is built
		// or cached.
		InputStream in = FileUtilities.readFile(ConfigDirectory.getPath(), ResourcePath, strTemplate);
		try
		{
			// Templates is the compiled, thread-safe form of the stylesheet; each transform later
			// takes its own Transformer from it. The Saxon factory class is named explicitly and
			// loaded through this class's loader.
			this.objTemplates = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", CdaL2Creator.class.getClassLoader())
					.newTemplates(new StreamSource(in));
		}
		finally
		{
			// Closed in finally, so a stylesheet that fails to compile does not leave the stream
			// open.
			in.close();
		}
	}

	/**
	 * @param strTemplate file name of the level 2 template
	 */
	public static CdaL2Creator getInstance(String strTemplate) throws Exception
	{
		// A failed construction throws before put, so a broken template is compiled again on the
		// next call rather than cached.
		CdaL2Creator c = instances.get(strTemplate);
		if (c == null)
		{
			c = new CdaL2Creator(strTemplate);
			instances.put(strTemplate, c);
		}
		return c;
	}

	/**
	 * Forgets the compiled templates.
	 */
	public static void reload()
	{
		// Creators already held by callers keep their old compiled stylesheet; only later
		// getInstance calls compile again.
		instances.clear();
	}

	/**
	 * @param strContext what the nodes are (e.g. "documentationOf")
	 * @param strLanguageCode language of the text
	 * @param elemText the section's text element the narrative is appended to
	 * @param objNodes the level 3 content
	 */
	public void createLevel2(String strContext, String strLanguageCode, Element elemText, List<Node> objNodes) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document in = dbf.newDocumentBuilder().newDocument();
		Element root = in.createElement("level2");
		root.setAttribute("context", strContext);
		// A null language becomes an empty attribute, so the stylesheet always finds the
		// attribute.
		root.setAttribute("language", strLanguageCode == null ? "" : strLanguageCode);
		in.appendChild(root);
		if (objNodes != null)
			for (Node n : objNodes)
				root.appendChild(in.importNode(n, true));
		// A new Transformer on every call, since a Transformer must not be shared between threads.
		Transformer tr = objTemplates.newTransformer();
		Document out = dbf.newDocumentBuilder().newDocument();
		tr.transform(new DOMSource(in), new DOMResult(out));
		Element result = out.getDocumentElement();
		// A stylesheet that writes no root element adds nothing to the text element.
		if (result == null)
			return;
		Document target = elemText.getOwnerDocument();
		// Copies every child of the result root in order, text and comment nodes included; the
		// root element itself is dropped.
		for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling())
			elemText.appendChild(target.importNode(n, true));
	}

	@Override
	public String toString()
	{
		return "CdaL2Creator[" + strTemplate + "]";
	}
}
