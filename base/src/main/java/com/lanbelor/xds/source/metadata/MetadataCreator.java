/*
 * Assembles an ebRIM SubmitObjectsRequest DOM for an XDS submission and checks required values as
 * it goes. create() starts a fresh document through newSubmitObjectsRequest, appends the
 * submission set, an optional folder and each document entry, then links them with associations.
 * Every protected builder writes into the shared document and rimNS fields, so
 * newSubmitObjectsRequest or setDocument must run before any of them. Entries get their hash,
 * size, repository and URI slots from addContentSlots, which subclasses override. Generated UUIDs
 * and fallback values are written back into the metadata objects, so building a message changes
 * them.
 */
package com.lanbelor.xds.source.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;
import com.lanbelor.xds.util.DocumentHashCreator;
import com.lanbelor.xds.util.RimUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the XDS.b metadata of a submission (IHE ITI TF-3 4.2, ebRIM 3.0): a
 * lcm:SubmitObjectsRequest with the submission set, the document entries, an optional folder
 * (new, or existing when createFolder is false) and the HasMember associations, plus one
 * association per document that names a parent document (RPLC, APND, XFRM, signs, ...). For
 * documents given with content, hash and size are taken from the content when the metadata has
 * none.
 * <p>
 * Subclasses build other messages from the same pieces (setDocument, addDocument,
 * addSubmissionSet, addFolder, getSlot).
 */
public class MetadataCreator
{
	/**
	 * Every element builder writes into this document. It stays null until newSubmitObjectsRequest
	 * or setDocument runs, and rim() fails before then; each create call replaces it with a new
	 * document.
	 */
	protected Document document;
	/**
	 * Namespace given to every rim: element; newSubmitObjectsRequest resets it to NS_RIM.
	 */
	protected String rimNS = Identifier.NS_RIM;

	protected SubmissionSetMetadata submissionSet;
	protected FolderMetadata folder;
	/**
	 * Entries in submission order. No constructor leaves it null, and when items is set, index i
	 * matches items[i].
	 */
	protected DocumentMetadata[] documents = new DocumentMetadata[0];
	/**
	 * Null unless built from content items; create then uses the item at the same index for the
	 * mime type, UUID, hash and size fallbacks.
	 */
	protected SourceDocumentItem[] items;

	/** limited metadata (XDR/XDM minimal metadata): no patient id or source id required */
	protected boolean limitedMetadata = false;

	/** for subclasses that build other messages */
	public MetadataCreator()
	{
	}

	public MetadataCreator(DocumentMetadata doc, SubmissionSetMetadata submissionSet, FolderMetadata folder)
	{
		// A null document gives an empty list, so create builds only the submission set and any
		// folder.
		this(doc == null ? new DocumentMetadata[0] : new DocumentMetadata[] { doc }, submissionSet, folder);
	}

	public MetadataCreator(DocumentMetadata[] docs, SubmissionSetMetadata submissionSet, FolderMetadata folder)
	{
		// A null array becomes empty and the entry loop in create runs zero times.
		this.documents = docs == null ? new DocumentMetadata[0] : docs;
		this.submissionSet = submissionSet;
		this.folder = folder;
	}

	public MetadataCreator(SourceDocument doc, SubmissionSetMetadata submissionSet, FolderMetadata folder)
	{
		this(doc == null ? new SourceDocumentItem[0] : new SourceDocumentItem[] { doc }, submissionSet, folder);
	}

	/**
	 * @param items the documents with content; the metadata of each is its getMetadata()
	 */
	public MetadataCreator(SourceDocumentItem[] items, SubmissionSetMetadata submissionSet, FolderMetadata folder)
	{
		// A null array becomes empty; documents is filled from getMetadata so both arrays keep the
		// same length and order.
		this.items = items == null ? new SourceDocumentItem[0] : items;
		this.documents = new DocumentMetadata[this.items.length];
		for (int i = 0; i < this.items.length; i++)
			this.documents[i] = this.items[i].getMetadata();
		this.submissionSet = submissionSet;
		this.folder = folder;
	}

	/**
	 * @return the SubmitObjectsRequest
	 */
	public Document create() throws EmptyFieldException, WrongFormatException, DependingValuesException, IOException
	{
		// Checked before a document is started, so a missing submission set produces no partial
		// message.
		if (submissionSet == null)
			throw new EmptyFieldException("SubmissionSet", "SubmissionSet");
		Element list = newSubmitObjectsRequest();
		Element ss = addSubmissionSet(list, submissionSet);
		String ssId = ss.getAttribute("id");
		String folderId = null;
		if (folder != null)
		{
			// A new folder gets its own RegistryPackage and a HasMember from the submission set;
			// an existing folder is referenced only by its UUID, which must be set.
			if (folder.isCreateFolder())
			{
				folderId = addFolder(list, folder).getAttribute("id");
				addAssociation(list, Identifier.AssociationType_HasMember, ssId, folderId, "Original");
			}
			else
			{
				if (isEmpty(folder.getUUID()))
					throw new EmptyFieldException("Folder", "UUID");
				folderId = folder.getUUID();
			}
		}
		for (int i = 0; i < documents.length; i++)
		{
			DocumentMetadata md = documents[i];
			SourceDocumentItem item = items == null ? null : items[i];
			// The SourceDocument's document type is used only when the metadata has no mime type,
			// since addDocument rejects an entry without one.
			if (item != null && md.getMimeType() == null && item instanceof SourceDocument && ((SourceDocument) item).getDocumentType() != null)
				md.setMimeType(new MimeType(((SourceDocument) item).getDocumentType(), ((SourceDocument) item).getDocumentType()));
			// Taking the item's id here stops addDocument from generating a random urn:uuid for
			// entries that come with content.
			if (item != null && isEmpty(md.getUUID()))
				md.setUUID(item.getDocumentID());
			Element eo = addDocument(list, md, i);
			// When the metadata had its own UUID and it differs from the item's id, the item id
			// wins. setObjectId also repoints the entry's classifications and identifiers, and
			// this has to run before any association names the id.
			if (item != null && !isEmpty(item.getDocumentID()) && !item.getDocumentID().equals(eo.getAttribute("id")))
				setObjectId(eo, item.getDocumentID());
			// Added after the entry is built; insertSlot places these slots behind the existing
			// ones and before Name and the classifications.
			addContentSlots(eo, md, item);
			String docId = eo.getAttribute("id");
			// Every entry gets a HasMember from the submission set with SubmissionSetStatus
			// Original.
			addAssociation(list, Identifier.AssociationType_HasMember, ssId, docId, "Original");
			if (!isEmpty(md.getParentDocumentID()))
			{
				// A parent id without a relationship aborts the whole build, and the partly built
				// document is dropped.
				if (isEmpty(md.getParentDocumentRelationship()))
					throw new DependingValuesException("Document", "parentDocumentID", "parentDocumentRelationship");
				// Source is the new entry and target the parent; toAssociationType maps the
				// relationship to the association type.
				addAssociation(list, Identifier.toAssociationType(md.getParentDocumentRelationship()), docId, md.getParentDocumentID(), null);
			}
			if (folderId != null)
			{
				// Folder membership is a HasMember from folder to entry, followed by a HasMember
				// from the submission set to that association, with no status slot. For an
				// existing folder this links the entry into the registered folder by its UUID.
				Element fa = addAssociation(list, Identifier.AssociationType_HasMember, folderId, docId, null);
				addAssociation(list, Identifier.AssociationType_HasMember, ssId, fa.getAttribute("id"), null);
			}
		}
		return document;
	}

	/**
	 * The slots a source adds when it knows the content: hash, size, repositoryUniqueId and URI
	 * from the metadata, hash and size computed from the content otherwise.
	 */
	protected void addContentSlots(Element extrinsicObject, DocumentMetadata md, SourceDocumentItem item) throws IOException, EmptyFieldException
	{
		// Values in the metadata win. The content is read fully into memory only when an item
		// exists and either the hash is blank or the size is negative. Example: hash null, size -1
		// and 1200 bytes of content give a size slot of 1200 and a hash from DocumentHashCreator.
		String hash = md.getHash();
		int size = md.getSize();
		if (item != null && (isEmpty(hash) || size < 0))
		{
			byte[] content = read(item);
			hash = DocumentHashCreator.createHash(content);
			size = content.length;
		}
		// insertSlot skips a blank hash, so an entry without content or hash gets no hash slot.
		insertSlot(extrinsicObject, "hash", hash);
		// A negative size with no item gives no size slot; a size of zero is kept.
		if (size >= 0)
			insertSlot(extrinsicObject, "size", String.valueOf(size));
		insertSlot(extrinsicObject, "repositoryUniqueId", md.getRepositoryUniqueID());
		insertSlot(extrinsicObject, "URI", md.getURI());
	}

	/**
	 * Loads the whole content as bytes. A SourceDocument gives its content directly, a regular
	 * file is read through Files, and anything else is read from the item's stream, which is
	 * closed afterwards.
	 */
	public static byte[] read(SourceDocumentItem item) throws IOException
	{
		if (item instanceof SourceDocument)
			return ((SourceDocument) item).getContent();
		// isFile is false for a directory or a missing path, and such items fall through to the
		// stream.
		if (item.getDocument() != null && item.getDocument().isFile())
			return Files.readAllBytes(item.getDocument().toPath());
		try (InputStream in = item.getDocumentStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Stops at end of stream, when read returns -1.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/**
	 * Starts a new SubmitObjectsRequest in a new document.
	 * 
	 * @return its RegistryObjectList
	 */
	protected Element newSubmitObjectsRequest() throws IOException
	{
		Document d;
		try
		{
			d = RimUtil.newDocument();
		}
		catch (ParserConfigurationException e)
		{
			// A parser configuration error is wrapped, so callers handle a single exception type
			// for build failures.
			throw new IOException("unable to create the metadata document :" + e.getMessage(), e);
		}
		Element root = d.createElementNS(Identifier.NS_LCM, "lcm:SubmitObjectsRequest");
		// Both prefixes are declared on the root so that the lcm and rim elements below can use
		// them.
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:lcm", Identifier.NS_LCM);
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rim", Identifier.NS_RIM);
		d.appendChild(root);
		// Must come before the next line, which reads rimNS and, like rim(), relies on the
		// document field.
		setDocument(d, Identifier.NS_RIM);
		Element list = d.createElementNS(rimNS, "rim:RegistryObjectList");
		root.appendChild(list);
		return list;
	}

	/**
	 * @param doc the document the elements are created in
	 * @param rimNamespace the ebRIM namespace of the elements
	 */
	protected void setDocument(Document doc, String rimNamespace)
	{
		this.document = doc;
		this.rimNS = rimNamespace;
	}

	protected Element rim(String localName)
	{
		// The prefix is always rim:, whatever rimNS holds.
		return document.createElementNS(rimNS, "rim:" + localName);
	}

	protected static boolean isEmpty(String s)
	{
		// Whitespace-only strings count as empty, so " " fails the same checks as null.
		return s == null || s.trim().length() == 0;
	}

	protected static String newId()
	{
		// Gives a new random value on every call, so association, classification and identifier
		// ids differ each time a message is built.
		return "urn:uuid:" + UUID.randomUUID();
	}

	// ---------------------------------------------------------------- object refs

	protected void addDocumentObjectRef(Element parent)
	{
		// Appends an ObjectRef with a fixed registry id at the end of the parent.
		addObjectRef(parent, Identifier.DocumentEntry_stable);
	}

	protected void addSubmissionSetObjectRef(Element parent)
	{
		addObjectRef(parent, Identifier.SubmissionSet_classificationNode);
	}

	protected void addFolderObjectRef(Element parent)
	{
		addObjectRef(parent, Identifier.Folder_classificationNode);
	}

	private void addObjectRef(Element parent, String id)
	{
		// Appended at the end of the parent, behind any objects already there.
		Element ref = rim("ObjectRef");
		ref.setAttribute("id", id);
		parent.appendChild(ref);
	}

	// ---------------------------------------------------------------- registry objects

	/**
	 * Appends the ExtrinsicObject of a document entry with the values a source gives (no hash,
	 * size, repositoryUniqueId or URI; see addContentSlots).
	 * 
	 * @param index the number of the document in the submission (for a symbolic id when the entry
	 *            has no UUID); -1 if none
	 * @return the ExtrinsicObject
	 */
	protected Element addDocument(Element parent, DocumentMetadata md, int index) throws EmptyFieldException, WrongFormatException, DependingValuesException
	{
		// With index -1 no id is generated, so a caller passing -1 must supply the UUID or gets
		// EmptyFieldException on the next check.
		if (isEmpty(md.getUUID()))
			md.setUUID(index >= 0 ? newId() : null);
		if (isEmpty(md.getUUID()))
			throw new EmptyFieldException("Document", "UUID");
		if (isEmpty(md.getUniqueID()))
			throw new EmptyFieldException("Document", "uniqueID");
		if (md.getMimeType() == null || isEmpty(md.getMimeType().getMimeType()))
			throw new EmptyFieldException("Document", "mimeType");
		// With limited metadata the patient id may be blank, and the patientId identifier below is
		// then skipped.
		if (!limitedMetadata && isEmpty(md.getPatientID()))
			throw new EmptyFieldException("Document", "patientID");
		// Source patient info needs a source patient id; an empty info list is accepted without
		// one.
		if (md.getSourceRecordTargetInfo() != null && !md.getSourceRecordTargetInfo().isEmpty() && isEmpty(md.getSourceRecordTargetID()))
			throw new DependingValuesException("Document", "sourceRecordTargetInfo", "sourceRecordTargetID");
		String id = md.getUUID();
		Element eo = rim("ExtrinsicObject");
		eo.setAttribute("id", id);
		eo.setAttribute("mimeType", md.getMimeType().getMimeType());
		eo.setAttribute("objectType", getDocumentObjectType(md));
		// Only query results (DocumentItem) carry a status, and only a non-blank one is written.
		if (md instanceof DocumentItem && !isEmpty(((DocumentItem) md).getDocumentStatus()))
			eo.setAttribute("status", ((DocumentItem) md).getDocumentStatus());
		parent.appendChild(eo);

		// Slots are appended before Name, Description, classifications and identifiers, an order
		// that insertSlot depends on; blank values give no slot.
		addSlot(eo, "creationTime", md.getCreationTime());
		addSlot(eo, "languageCode", md.getLanguageCode());
		addSlot(eo, "legalAuthenticator", md.getLegalAuthenticator());
		addSlot(eo, "serviceStartTime", md.getServiceStartTime());
		addSlot(eo, "serviceStopTime", md.getServiceStopTime());
		addSlot(eo, "sourcePatientId", md.getSourceRecordTargetID());
		addSlot(eo, "sourcePatientInfo", md.getSourceRecordTargetInfo());
		addSlot(eo, "urn:ihe:iti:xds:2013:referenceIdList", md.getReferenceIdList());
		addName(eo, "Name", md.getName());
		addName(eo, "Description", md.getDescription());
		if (md.getAuthor() != null)
		{
			for (AuthorMetadata a : md.getAuthor())
				addAuthor(eo, Identifier.DocumentEntry_author, a);
		}
		addClassification(eo, Identifier.DocumentEntry_classCode, md.getClassCode());
		if (md.getConfidentialityCode() != null)
		{
			for (IHEClassification c : md.getConfidentialityCode())
				addClassification(eo, Identifier.DocumentEntry_confidentialityCode, c);
		}
		if (md.getEventCode() != null)
		{
			for (IHEClassification c : md.getEventCode())
				addClassification(eo, Identifier.DocumentEntry_eventCodeList, c);
		}
		addClassification(eo, Identifier.DocumentEntry_formatCode, md.getFormatCode());
		addClassification(eo, Identifier.DocumentEntry_healthcareFacilityTypeCode, md.getHealthcareFacilityCode());
		addClassification(eo, Identifier.DocumentEntry_practiceSettingCode, md.getPracticeSettingCode());
		addClassification(eo, Identifier.DocumentEntry_typeCode, md.getTypeCode());
		// Marks the entry as limited metadata, next to the required fields that were relaxed
		// above.
		if (limitedMetadata)
			addClassificationNode(eo, Identifier.DocumentEntry_limitedMetadata);
		// addExternalIdentifier skips blank values, so a missing patient id under limited metadata
		// leaves this identifier out.
		addExternalIdentifier(eo, Identifier.DocumentEntry_patientId, md.getPatientID(), "XDSDocumentEntry.patientId");
		addExternalIdentifier(eo, Identifier.DocumentEntry_uniqueId, md.getUniqueID(), "XDSDocumentEntry.uniqueId");
		return eo;
	}

	/**
	 * @return the objectType of the document entries of this creator (stable)
	 */
	protected String getDocumentObjectType(DocumentMetadata md)
	{
		// Overridden by MetadataOnDemandCreator to mark entries as on-demand.
		return Identifier.DocumentEntry_stable;
	}

	/**
	 * Appends the RegistryPackage of the submission set, classified as XDSSubmissionSet.
	 * 
	 * @return the RegistryPackage
	 */
	protected Element addSubmissionSet(Element parent, SubmissionSetMetadata ss) throws EmptyFieldException, WrongFormatException, DependingValuesException
	{
		// The generated UUID is written back into ss, so a second create on the same object reuses
		// it.
		if (isEmpty(ss.getUUID()))
			ss.setUUID(newId());
		if (isEmpty(ss.getUniqueID()))
			throw new EmptyFieldException("SubmissionSet", "uniqueID");
		// Patient and source ids are required unless limited metadata is on.
		if (!limitedMetadata && isEmpty(ss.getPatientID()))
			throw new EmptyFieldException("SubmissionSet", "patientID");
		if (!limitedMetadata && isEmpty(ss.getSourceID()))
			throw new EmptyFieldException("SubmissionSet", "sourceID");
		String id = ss.getUUID();
		Element rp = rim("RegistryPackage");
		rp.setAttribute("id", id);
		rp.setAttribute("objectType", Identifier.ObjectType_RegistryPackage);
		parent.appendChild(rp);
		addSlot(rp, "submissionTime", ss.getSubmissionTime());
		// Each recipient contributes its toSlotValue as one value, and addSlot drops blank ones.
		if (ss.getIntendedRecipients() != null)
		{
			List<String> rec = new ArrayList<String>();
			for (IntendedRecipient r : ss.getIntendedRecipients())
				rec.add(r.toSlotValue());
			addSlot(rp, "intendedRecipient", rec);
		}
		addName(rp, "Name", ss.getName());
		addName(rp, "Description", ss.getDescription());
		if (ss.getAuthor() != null)
		{
			for (AuthorMetadata a : ss.getAuthor())
				addAuthor(rp, Identifier.SubmissionSet_author, a);
		}
		addClassification(rp, Identifier.SubmissionSet_contentTypeCode, ss.getContentTypeCode());
		// This classification node is what marks the package as a submission set rather than a
		// folder.
		addClassificationNode(rp, Identifier.SubmissionSet_classificationNode);
		if (limitedMetadata)
			addClassificationNode(rp, Identifier.SubmissionSet_limitedMetadata);
		addExternalIdentifier(rp, Identifier.SubmissionSet_uniqueId, ss.getUniqueID(), "XDSSubmissionSet.uniqueId");
		addExternalIdentifier(rp, Identifier.SubmissionSet_sourceId, ss.getSourceID(), "XDSSubmissionSet.sourceId");
		addExternalIdentifier(rp, Identifier.SubmissionSet_patientId, ss.getPatientID(), "XDSSubmissionSet.patientId");
		return rp;
	}

	/**
	 * Appends the RegistryPackage of a folder, classified as XDSFolder.
	 * 
	 * @return the RegistryPackage
	 */
	protected Element addFolder(Element parent, FolderMetadata f) throws EmptyFieldException, WrongFormatException, DependingValuesException
	{
		// As for the submission set, a generated UUID is kept in the folder metadata.
		if (isEmpty(f.getUUID()))
			f.setUUID(newId());
		if (isEmpty(f.getUniqueID()))
			throw new EmptyFieldException("Folder", "uniqueID");
		if (!limitedMetadata && isEmpty(f.getPatientID()))
			throw new EmptyFieldException("Folder", "patientID");
		Element rp = rim("RegistryPackage");
		rp.setAttribute("id", f.getUUID());
		rp.setAttribute("objectType", Identifier.ObjectType_RegistryPackage);
		parent.appendChild(rp);
		addSlot(rp, "lastUpdateTime", f.getLastUpdateTime());
		addName(rp, "Name", f.getName());
		addName(rp, "Description", f.getDescription());
		if (f.getCodeList() != null)
		{
			for (IHEClassification c : f.getCodeList())
				addClassification(rp, Identifier.Folder_codeList, c);
		}
		// Marks the package as a folder; without it the package would not be recognised as one.
		addClassificationNode(rp, Identifier.Folder_classificationNode);
		if (limitedMetadata)
			addClassificationNode(rp, Identifier.Folder_limitedMetadata);
		addExternalIdentifier(rp, Identifier.Folder_patientId, f.getPatientID(), "XDSFolder.patientId");
		addExternalIdentifier(rp, Identifier.Folder_uniqueId, f.getUniqueID(), "XDSFolder.uniqueId");
		return rp;
	}

	/**
	 * Appends an association.
	 * 
	 * @param submissionSetStatus value of the slot SubmissionSetStatus, null for none
	 * @return the Association
	 */
	protected Element addAssociation(Element parent, String type, String source, String target, String submissionSetStatus)
	{
		Element a = rim("Association");
		// Every association gets a fresh id, which create uses when linking a folder HasMember to
		// the submission set.
		a.setAttribute("id", newId());
		a.setAttribute("associationType", type);
		a.setAttribute("sourceObject", source);
		a.setAttribute("targetObject", target);
		a.setAttribute("objectType", Identifier.ObjectType_Association);
		parent.appendChild(a);
		if (submissionSetStatus != null)
			a.appendChild(getSlot("SubmissionSetStatus", submissionSetStatus));
		return a;
	}

	// ---------------------------------------------------------------- parts

	/**
	 * @return a new Slot with one value
	 */
	protected Element getSlot(String name, String value)
	{
		// Wraps the single value in a list; unlike addSlot, it does not check for blank values.
		List<String> l = new ArrayList<String>();
		l.add(value);
		return getSlot(name, l);
	}

	/**
	 * @return a new Slot with these values
	 */
	protected Element getSlot(String name, List<String> values)
	{
		Element slot = rim("Slot");
		slot.setAttribute("name", name);
		Element vl = rim("ValueList");
		// One Value per list entry, in order, with no filtering; blank values are removed
		// beforehand by addSlot.
		for (String v : values)
		{
			Element e = rim("Value");
			e.setTextContent(v);
			vl.appendChild(e);
		}
		slot.appendChild(vl);
		return slot;
	}

	protected void addSlot(Element parent, String name, String value)
	{
		// Blank values give no slot at all rather than an empty one.
		if (!isEmpty(value))
			parent.appendChild(getSlot(name, value));
	}

	protected void addSlot(Element parent, String name, List<String> values)
	{
		// A null list, or a list whose values are all blank, adds nothing. Example: ["", "x"]
		// gives a slot with the single value x.
		if (values == null)
			return;
		List<String> l = new ArrayList<String>();
		for (String v : values)
		{
			if (!isEmpty(v))
				l.add(v);
		}
		if (!l.isEmpty())
			parent.appendChild(getSlot(name, l));
	}

	/**
	 * Puts a slot behind the slots already there (slots come first in a registry object).
	 */
	protected void insertSlot(Element parent, String name, String value)
	{
		// Scans the direct children for the first element whose local name is not Slot and inserts
		// before it; with none found, insertBefore with null appends. Example: with children
		// creationTime slot, languageCode slot, Name, a hash slot lands between languageCode and
		// Name. The local-name test works because rim() creates namespace-aware elements.
		if (isEmpty(value))
			return;
		Element slot = getSlot(name, value);
		Element before = null;
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && !"Slot".equals(n.getLocalName()))
			{
				before = (Element) n;
				break;
			}
		}
		parent.insertBefore(slot, before);
	}

	protected void addName(Element parent, String element, String value)
	{
		// Only null is skipped; an empty string still produces a LocalizedString with an empty
		// value.
		if (value == null)
			return;
		Element n = rim(element);
		Element ls = rim("LocalizedString");
		ls.setAttribute("value", value);
		n.appendChild(ls);
		parent.appendChild(n);
	}

	protected void addClassification(Element parent, String scheme, IHEClassification code)
	{
		if (code == null)
			return;
		Element c = rim("Classification");
		c.setAttribute("id", newId());
		c.setAttribute("classificationScheme", scheme);
		// The classified object is read from the parent's id at call time, which is why
		// setObjectId has to rewrite it when the id changes later.
		c.setAttribute("classifiedObject", parent.getAttribute("id"));
		// A missing node representation becomes an empty attribute rather than being left out.
		c.setAttribute("nodeRepresentation", code.getNodeRepresentation() == null ? "" : code.getNodeRepresentation());
		c.setAttribute("objectType", Identifier.ObjectType_Classification);
		// The codingScheme slot goes in before Name, keeping slots first inside the
		// classification.
		if (code.getFirstSchema() != null)
			c.appendChild(getSlot("codingScheme", code.getFirstSchema()));
		addName(c, "Name", code.getValue());
		parent.appendChild(c);
	}

	protected void addClassificationNode(Element parent, String node)
	{
		// A node classification has a classificationNode and no scheme or node representation.
		Element c = rim("Classification");
		c.setAttribute("id", newId());
		c.setAttribute("classifiedObject", parent.getAttribute("id"));
		c.setAttribute("classificationNode", node);
		c.setAttribute("objectType", Identifier.ObjectType_Classification);
		parent.appendChild(c);
	}

	protected void addAuthor(Element parent, String scheme, AuthorMetadata a)
	{
		if (a == null)
			return;
		Element c = rim("Classification");
		c.setAttribute("id", newId());
		c.setAttribute("classificationScheme", scheme);
		c.setAttribute("classifiedObject", parent.getAttribute("id"));
		// Author classifications always have an empty node representation; the author data sits
		// only in the slots below, each skipped when empty.
		c.setAttribute("nodeRepresentation", "");
		c.setAttribute("objectType", Identifier.ObjectType_Classification);
		addSlot(c, "authorPerson", a.getAuthorPerson());
		addSlot(c, "authorInstitution", a.getAuthorInstitution());
		addSlot(c, "authorRole", a.getAuthorRole());
		addSlot(c, "authorSpecialty", a.getAuthorSpeciality());
		addSlot(c, "authorTelecommunication", a.getAuthorTelecommunication());
		parent.appendChild(c);
	}

	protected void addExternalIdentifier(Element parent, String scheme, String value, String name)
	{
		// Blank values are skipped, so callers can pass optional ids without checking.
		if (isEmpty(value))
			return;
		Element e = rim("ExternalIdentifier");
		e.setAttribute("id", newId());
		e.setAttribute("identificationScheme", scheme);
		e.setAttribute("registryObject", parent.getAttribute("id"));
		e.setAttribute("value", value);
		e.setAttribute("objectType", Identifier.ObjectType_ExternalIdentifier);
		addName(e, "Name", name);
		parent.appendChild(e);
	}

	/**
	 * Gives a registry object and its classifications and external identifiers a new id.
	 */
	protected void setObjectId(Element object, String id)
	{
		// Only direct Classification and ExternalIdentifier children are updated. Associations and
		// other elements that already name the old id keep it, so this must run before any of them
		// are added.
		object.setAttribute("id", id);
		for (org.w3c.dom.Node n = object.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
				continue;
			Element c = (Element) n;
			if ("Classification".equals(c.getLocalName()))
				c.setAttribute("classifiedObject", id);
			else if ("ExternalIdentifier".equals(c.getLocalName()))
				c.setAttribute("registryObject", id);
		}
	}
}
