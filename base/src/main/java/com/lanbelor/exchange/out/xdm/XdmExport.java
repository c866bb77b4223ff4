/*
 * Builds an XDM media directory from an array of submission sets and, when audit parameters are
 * given, logs the distribution. exportSubmission drives everything: for each subset it creates the
 * subset directory and works on a clone of the metadata. For each document it writes the bytes,
 * then updates the matching ExtrinsicObject through findExtrinsicObject, getSlot and setSlot. It
 * writes METADATA.XML only after all of that subset's documents are written, and writes INDEX.HTM
 * and README.TXT after all subsets. The uniqueIds collected on the way become the audit's document
 * UIDs.
 */
package com.lanbelor.exchange.out.xdm;

import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.util.DocumentHashCreator;
import com.lanbelor.xds.util.HtmlStringMapper;
import com.lanbelor.xds.util.RimUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes submission sets as XDM media content (IHE ITI-32 Distribute Document Set on Media, ITI
 * TF-3 4.3): INDEX.HTM and README.TXT in the directory, per submission set
 * IHE_XDM/SUBSETnn/METADATA.XML and the documents DOCnnnnn.&lt;ext&gt; beside it. Each document
 * entry gets the URI of its file and, where missing, hash and size.
 */
public class XdmExport
{
	private static final Logger logger = Logger.getLogger(XdmExport.class);

	/**
	 * @param dir the (existing or new) directory that becomes the root of the media
	 * @param readme the text of README.TXT, null for a default text
	 */
	public void exportSubmission(XdsAuditParameter audit, String dir, XdmSubset[] subsets, String readme) throws IOException
	{
		// The root itself is not created explicitly; mkdirs on IHE_XDM below creates it as a
		// parent.
		File root = new File(dir);
		File xdm = new File(root, "IHE_XDM");
		// A directory left from an earlier export is reused, so files of the same names are
		// overwritten rather than rejected.
		if (!xdm.isDirectory() && !xdm.mkdirs())
			throw new IOException("unable to create " + xdm);
		StringBuilder index = new StringBuilder("<html><head><title>XDM</title></head><body><h1>Documents</h1>\n");
		// Only entries that have a uniqueId ExternalIdentifier contribute, so the audit can list
		// fewer UIDs than documents written.
		List<String> uids = new ArrayList<String>();
		for (int s = 0; s < subsets.length; s++)
		{
			// Numbering starts at 1 with two digits: index 0 gives SUBSET01 and index 9 gives
			// SUBSET10.
			String subsetName = String.format("SUBSET%02d", s + 1);
			File subsetDir = new File(xdm, subsetName);
			if (!subsetDir.isDirectory() && !subsetDir.mkdirs())
				throw new IOException("unable to create " + subsetDir);
			// Slots are set on this clone, and the clone is what METADATA.XML is written from.
			Document md = (Document) subsets[s].getMetadata().cloneNode(true);
			index.append("<h2>").append(subsetName).append(" - patient ").append(HtmlStringMapper.mapToHtml(subsets[s].getPatientID())).append("</h2><ul>\n");
			SourceDocumentItem[] docs = subsets[s].getDocuments();
			for (int d = 0; d < docs.length; d++)
			{
				Element eo = findExtrinsicObject(md, docs[d].getDocumentID());
				// getAttribute returns an empty string for a missing mimeType, which extension()
				// maps to .BIN just as it maps null.
				String mime = eo != null ? eo.getAttribute("mimeType") : null;
				// Document numbers restart at DOC00001 in every subset; the second document with
				// mimeType application/pdf becomes DOC00002.PDF.
				String fileName = String.format("DOC%05d", d + 1) + extension(mime);
				byte[] content = MetadataCreator.read(docs[d]);
				Files.write(new File(subsetDir, fileName).toPath(), content);
				if (eo != null)
				{
					// The URI is the bare file name, which resolves relative to METADATA.XML in
					// the same directory.
					setSlot(eo, "URI", fileName);
					// An existing hash or size slot is kept unchanged; only missing ones are
					// computed from the bytes just written.
					if (getSlot(eo, "hash") == null)
						setSlot(eo, "hash", DocumentHashCreator.createHash(content));
					if (getSlot(eo, "size") == null)
						setSlot(eo, "size", String.valueOf(content.length));
					String uid = uniqueId(eo);
					if (uid != null)
						uids.add(uid);
				}
				// The link is relative to the root, where INDEX.HTM is written.
				index.append("<li><a href=\"IHE_XDM/").append(subsetName).append('/').append(fileName).append("\">").append(fileName).append("</a> (")
						.append(mime == null ? "" : HtmlStringMapper.mapToHtml(mime)).append(")</li>\n");
			}
			index.append("</ul>\n");
			// Written last, so the file carries the URI, hash and size slots set in the loop
			// above.
			write(md, new File(subsetDir, "METADATA.XML"));
		}
		index.append("</body></html>\n");
		Files.write(new File(root, "INDEX.HTM").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
		// The default text uses CRLF line ends.
		String text = readme != null ? readme : "XDM media (IHE ITI-32 Distribute Document Set on Media).\r\nThe documents are listed in INDEX.HTM.\r\n";
		Files.write(new File(root, "README.TXT").toPath(), text.getBytes(StandardCharsets.UTF_8));
		logger.debug("XdmExport " + subsets.length + " submission sets to " + root);
		// Without audit parameters no audit is logged at all; the destination is the absolute root
		// path.
		if (audit != null)
		{
			audit.setDestinationUrl(root.getAbsolutePath());
			audit.setDocumentUIDs(uids.toArray(new String[uids.size()]));
			XdsAudit.logDistributeDocumentSetOnMedia(audit, "0");
		}
	}

	/**
	 * Matches on the id attribute. If nothing matches but the metadata holds exactly one
	 * ExtrinsicObject, that one is returned whatever its id, so a single-document subset needs no
	 * matching ids. With several entries and no match, the result is null and the document is
	 * written without slot updates.
	 */
	private static Element findExtrinsicObject(Document md, String id)
	{
		NodeList nl = md.getElementsByTagNameNS(Identifier.NS_RIM, "ExtrinsicObject");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			if (e.getAttribute("id").equals(id))
				return e;
		}
		return nl.getLength() == 1 ? (Element) nl.item(0) : null;
	}

	/**
	 * Returns the value of the first ExternalIdentifier whose scheme is the DocumentEntry
	 * uniqueId, or null when there is none.
	 */
	private static String uniqueId(Element eo)
	{
		for (Element ei : RimUtil.getChildren(eo, Identifier.NS_RIM, "ExternalIdentifier"))
		{
			if (Identifier.DocumentEntry_uniqueId.equals(ei.getAttribute("identificationScheme")))
				return ei.getAttribute("value");
		}
		return null;
	}

	/**
	 * The first Slot child with the given name attribute wins; null means the slot is absent.
	 */
	private static Element getSlot(Element eo, String name)
	{
		for (Element s : RimUtil.getChildren(eo, Identifier.NS_RIM, "Slot"))
		{
			if (name.equals(s.getAttribute("name")))
				return s;
		}
		return null;
	}

	/** sets the value of a slot, adding the slot behind the other slots if it is missing */
	private static void setSlot(Element eo, String name, String value)
	{
		// Removing the old slot and building a new one means a multi-valued slot ends up with just
		// the one value.
		Element old = getSlot(eo, name);
		if (old != null)
			eo.removeChild(old);
		Document d = eo.getOwnerDocument();
		// The new elements reuse the ExtrinsicObject's prefix, so they serialize with the same
		// prefix as the surrounding RIM elements.
		String p = eo.getPrefix() == null ? "" : eo.getPrefix() + ":";
		Element slot = d.createElementNS(Identifier.NS_RIM, p + "Slot");
		slot.setAttribute("name", name);
		Element vl = d.createElementNS(Identifier.NS_RIM, p + "ValueList");
		Element v = d.createElementNS(Identifier.NS_RIM, p + "Value");
		v.setTextContent(value);
		vl.appendChild(v);
		slot.appendChild(vl);
		// Finds the first element child that is not a Slot, so the new slot is placed after the
		// existing slots and ahead of elements such as Name or Classification.
		Node before = null;
		for (Node n = eo.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && !"Slot".equals(n.getLocalName()))
			{
				before = n;
				break;
			}
		}
		// When every element child is a Slot, before stays null and insertBefore appends at the
		// end.
		eo.insertBefore(slot, before);
	}

	private static String extension(String mime)
	{
		if (mime == null)
			return ".BIN";
		// The xml test comes first, so any type containing xml, such as application/hl7-v3+xml,
		// gives .XML. Only text/plain is matched by prefix: text/plain;charset=UTF-8 gives .TXT,
		// while text/html;charset=UTF-8 fails the equals test and gives .BIN.
		String m = mime.toLowerCase();
		if (m.contains("xml"))
			return ".XML";
		if (m.equals("application/pdf"))
			return ".PDF";
		if (m.startsWith("text/plain"))
			return ".TXT";
		if (m.equals("text/html"))
			return ".HTM";
		if (m.equals("image/jpeg"))
			return ".JPG";
		if (m.equals("image/png"))
			return ".PNG";
		if (m.equals("application/dicom"))
			return ".DCM";
		return ".BIN";
	}

	private static void write(Document d, File f) throws IOException
	{
		try
		{
			// A plain identity transformer serializes the DOM unchanged; every failure, including
			// configuration errors, is rethrown as IOException with the cause kept.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(d), new StreamResult(f));
		}
		catch (Exception e)
		{
			throw new IOException("unable to write " + f + " :" + e.getMessage(), e);
		}
	}
}
