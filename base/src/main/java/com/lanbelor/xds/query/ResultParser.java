/*
 * Turns the XML of a registry response or a submission into linked item objects in two passes.
 * parseObjects sorts the top-level children of the RegistryObjectList by element kind and records,
 * for each standalone Classification, the node it assigns to its classified object. parseAll then
 * builds the document entries, folders and submission sets, reads each association and links it
 * into the items it names, and finally chains entries and folders that share a logical id, ordered
 * by version. Both the classification-node map and the per-element value cache are instance state.
 * Entries in the map build up over every call on the same instance, while the cache is emptied
 * only by clearParserCaches.
 */
package com.lanbelor.xds.query;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.query.exception.QueryFailedException;
import com.lanbelor.xds.query.exception.ResultParserException;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.util.RimUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the registry objects of an ebRIM 3.0 RegistryObjectList - the answer of a stored query
 * (AdhocQueryResponse, ITI-18/38) or a submission (SubmitObjectsRequest inside a Provide and
 * Register or Register request, ITI-41/42/61/57) - into document, submission set, folder and
 * association items, linked with each other (submission set and folder membership, parent
 * documents, previous versions).
 * <p>
 * The single-value readers (slots, classifications, external identifiers) look at the direct
 * children of a registry object only; with useCache their results are kept per element until
 * clearParserCaches.
 */
public class ResultParser
{
	private static final Logger logger = Logger.getLogger(ResultParser.class);

	private static final String RIM = Identifier.NS_RIM;

	/**
	 * Keyed by element identity rather than equals, so equal DOM nodes in different places get
	 * separate entries. Each inner map holds results under a key made of a reader prefix (slot:,
	 * extIdElem: or class:) plus the name looked up.
	 */
	private final Map<Element, Map<String, Object>> cache = new IdentityHashMap<Element, Map<String, Object>>();
	/** classification node per classified object id, from classifications beside the objects */
	private final Map<String, String> classificationNodes = new HashMap<String, String>();

	public ResultParser()
	{
	}

	/**
	 * Empties only the value cache; classificationNodes keeps whatever earlier parseObjects calls
	 * stored.
	 */
	public void clearParserCaches()
	{
		cache.clear();
	}

	// ---------------------------------------------------------------- sorting the objects

	/**
	 * @param root an element at or below which the RegistryObjectList is (e.g. the SOAP body)
	 * @return the registry objects, null if there is no RegistryObjectList
	 */
	public ResultParsedObjects parseObjects(Element root)
	{
		Element list = RimUtil.findElement(root, RIM, "RegistryObjectList");
		if (list == null)
			return null;
		ResultParsedObjects objs = new ResultParsedObjects();
		objs.setStatus(RimUtil.getResponseStatus(root));
		// Only the direct children of the list are visited. Text, comments and elements outside
		// the RIM namespace are skipped, and RIM elements of other kinds, such as ObjectRef, are
		// ignored.
		for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() != Node.ELEMENT_NODE || !RIM.equals(n.getNamespaceURI()))
				continue;
			Element e = (Element) n;
			String name = e.getLocalName();
			if (name.equals("ExtrinsicObject"))
				objs.addDocument(e);
			else if (name.equals("RegistryPackage"))
				objs.addSubmissionOrFolder(e);
			else if (name.equals("Association"))
				objs.addAssociation(e);
			else if (name.equals("Classification"))
			{
				objs.addClassification(e);
				// A Classification without classificationNode is still listed but not mapped. If
				// two Classifications name the same object, the later one replaces the earlier one
				// in the map.
				if (e.hasAttribute("classificationNode"))
					classificationNodes.put(e.getAttribute("classifiedObject"), e.getAttribute("classificationNode"));
			}
		}
		return objs;
	}

	// ---------------------------------------------------------------- whole results

	public PatientContent parseAll(SOAPMessage msg) throws ResultParserException
	{
		try
		{
			// Passes failOnError false, so a Failure response comes back as a PatientContent that
			// carries its status and registry errors instead of raising an exception.
			return parseAll(null, msg.getSOAPBody(), false);
		}
		catch (SOAPException e)
		{
			throw new ResultParserException("unable to read the SOAP body :" + e.getMessage(), e);
		}
		catch (QueryFailedException e)
		{
			throw new ResultParserException(e.getMessage(), e);
		}
	}

	/**
	 * @param homeCommunityID the home community of objects that name none, may be null
	 * @param root an element at or below which the result is
	 * @param failOnError true: a response with status Failure throws QueryFailedException
	 * @return the linked items; empty if there is no RegistryObjectList
	 */
	public PatientContent parseAll(String homeCommunityID, Element root, boolean failOnError) throws ResultParserException, QueryFailedException
	{
		PatientContent pc = new PatientContent();
		// Status and registry errors are read before the object list, so even a failed response or
		// one with no objects reports them.
		pc.setStatus(RimUtil.getResponseStatus(root));
		pc.getRegistryErrors().addAll(RimUtil.getRegistryErrors(root));
		// The check comes before any parsing, so with failOnError nothing of a failed response is
		// read.
		if (failOnError && RimUtil.isFailure(pc.getStatus()))
			throw new QueryFailedException("request failed, status " + pc.getStatus(), pc.getRegistryErrors());
		ResultParsedObjects objs = parseObjects(root);
		if (objs == null)
			return pc;
		try
		{
			// The maps by entryUUID let associations find their endpoints. With a duplicate id,
			// the later item replaces the earlier one in the map, while both stay in the result
			// list.
			Map<String, DocumentItem> docs = new HashMap<String, DocumentItem>();
			for (DocumentItem d : parseDocuments(homeCommunityID, objs))
			{
				pc.getDocuments().add(d);
				docs.put(d.getUUID(), d);
			}
			Map<String, SubmissionSetItem> sets = new HashMap<String, SubmissionSetItem>();
			Map<String, FolderItem> folders = new HashMap<String, FolderItem>();
			// Each RegistryPackage becomes exactly one item: isFolder decides, and any package not
			// recognised as a folder is taken as a submission set.
			for (Node n : objs.getSubmissionsAndFoldersList())
			{
				Element e = (Element) n;
				if (isFolder(e))
				{
					FolderItem f = parseFolderItem(e, homeCommunityID);
					pc.getFolders().add(f);
					folders.put(f.getUUID(), f);
				}
				else
				{
					SubmissionSetItem s = parseSubmissionSetItem(e, homeCommunityID);
					pc.getSubmissionSets().add(s);
					sets.put(s.getUUID(), s);
				}
			}
			// Associations are linked only after every entry, folder and set exists, so their
			// position in the XML relative to the objects they name does not matter.
			for (Node n : objs.getAssociationList())
			{
				AssociationItem a = parseAssociationItem((Element) n, homeCommunityID);
				pc.getAssociations().add(a);
				link(a, docs, sets, folders);
			}
			linkVersions(pc);
			// The patient id comes from the first document entry, otherwise the first submission
			// set, otherwise the first folder. The patient ids of the other objects are not
			// compared.
			if (!pc.getDocuments().isEmpty())
				pc.setPatientID(pc.getDocuments().get(0).getPatientID());
			else if (!pc.getSubmissionSets().isEmpty())
				pc.setPatientID(pc.getSubmissionSets().get(0).getPatientID());
			else if (!pc.getFolders().isEmpty())
				pc.setPatientID(pc.getFolders().get(0).getPatientID());
		}
		catch (RuntimeException e)
		{
			// Any unchecked exception thrown while building or linking items is wrapped, so
			// callers see only ResultParserException.
			throw new ResultParserException("unable to parse the registry objects :" + e, e);
		}
		logger.debug("ResultParser.parseAll :" + pc);
		return pc;
	}

	/**
	 * Attaches one association to every item whose id is its source or target, then applies its
	 * meaning. HasMember from a submission set sets the target's submission set, and HasMember
	 * from a folder adds the target entry to that folder. Any other type whose source is a
	 * document entry makes the source a child of the target. Ids that match nothing in the maps
	 * are not linked.
	 */
	private void link(AssociationItem a, Map<String, DocumentItem> docs, Map<String, SubmissionSetItem> sets, Map<String, FolderItem> folders)
	{
		SubmissionSetItem ss = sets.get(a.getSource());
		if (ss != null)
		{
			a.setSubmissionSet(ss);
			ss.getAssociationItems().add(a);
		}
		// The Identifier constant and the bare name HasMember both count as membership.
		boolean hasMember = Identifier.AssociationType_HasMember.equals(a.getAssociationType()) || "HasMember".equals(a.getAssociationType());
		DocumentItem targetDoc = docs.get(a.getTarget());
		DocumentItem sourceDoc = docs.get(a.getSource());
		FolderItem targetFolder = folders.get(a.getTarget());
		FolderItem sourceFolder = folders.get(a.getSource());
		if (targetDoc != null)
			targetDoc.getAssociationItems().add(a);
		// The identity check keeps an association whose source and target are the same entry from
		// being added to it twice.
		if (sourceDoc != null && sourceDoc != targetDoc)
			sourceDoc.getAssociationItems().add(a);
		if (targetFolder != null)
			targetFolder.getAssociationItems().add(a);
		if (sourceFolder != null && sourceFolder != targetFolder)
			sourceFolder.getAssociationItems().add(a);
		if (hasMember)
		{
			// An existing submission set is replaced unless this association's SubmissionSetStatus
			// is Reference, and a missing status counts as not Reference. Example: a Reference
			// link to set A followed by an Original link to set B ends with B, and the reverse
			// order also keeps B.
			if (ss != null && targetDoc != null && (targetDoc.getSubmissionSet() == null || !"Reference".equals(a.getSubmissionSetStatus())))
				targetDoc.setSubmissionSet(ss);
			if (ss != null && targetFolder != null && (targetFolder.getSubmissionSet() == null || !"Reference".equals(a.getSubmissionSetStatus())))
				targetFolder.setSubmissionSet(ss);
			// The contains check keeps each entry listed once in a folder, even when several
			// HasMember associations name it.
			if (sourceFolder != null && targetDoc != null && !sourceFolder.getDocuments().contains(targetDoc))
				sourceFolder.getDocuments().add(targetDoc);
		}
		else if (sourceDoc != null)
		{
			// a relationship (RPLC, APND, XFRM, signs, IsSnapshotOf, ...): source is the child
			sourceDoc.setParentDocumentID(a.getTarget());
			sourceDoc.setParentDocumentRelationship(a.getAssociationType());
			// The parent id and relationship are stored even when the target is not in this
			// result; the object link and child list are filled only when it is. A later
			// relationship replaces an earlier parent.
			if (targetDoc != null)
			{
				sourceDoc.setParentDocument(targetDoc);
				if (!targetDoc.getChildDocuments().contains(sourceDoc))
					targetDoc.getChildDocuments().add(sourceDoc);
			}
		}
	}

	/** entries of the same logical id are linked from newer to older version */
	private void linkVersions(PatientContent pc)
	{
		// Entries are grouped by lid. Inside each group they keep their result order until the
		// sort.
		Map<String, List<DocumentItem>> byLid = new HashMap<String, List<DocumentItem>>();
		for (DocumentItem d : pc.getDocuments())
		{
			// Entries without a logical id, or with an empty one, are left out of every chain.
			if (d.getLogicalID() == null || d.getLogicalID().length() == 0)
				continue;
			List<DocumentItem> l = byLid.get(d.getLogicalID());
			if (l == null)
				byLid.put(d.getLogicalID(), l = new ArrayList<DocumentItem>());
			l.add(d);
		}
		for (List<DocumentItem> l : byLid.values())
		{
			// Collections.sort is stable, so entries with equal versions keep their order from the
			// result.
			Collections.sort(l, new Comparator<DocumentItem>()
			{
				@Override
				public int compare(DocumentItem a, DocumentItem b)
				{
					// Versions are compared as numbers, so 2 sorts before 10, which a string
					// comparison would reverse.
					return Double.compare(version(a.getVersion()), version(b.getVersion()));
				}
			});
			// Each item points to the one just below it, and the lowest version gets no previous
			// version. Example: versions 3, 1, 2 sort to 1, 2, 3, so 2 points to 1 and 3 points to
			// 2.
			for (int i = 1; i < l.size(); i++)
				l.get(i).setPreviousVersionDocument(l.get(i - 1));
		}
		// Folders are chained by the same rule as document entries.
		Map<String, List<FolderItem>> fByLid = new HashMap<String, List<FolderItem>>();
		for (FolderItem f : pc.getFolders())
		{
			if (f.getLogicalID() == null || f.getLogicalID().length() == 0)
				continue;
			List<FolderItem> l = fByLid.get(f.getLogicalID());
			if (l == null)
				fByLid.put(f.getLogicalID(), l = new ArrayList<FolderItem>());
			l.add(f);
		}
		for (List<FolderItem> l : fByLid.values())
		{
			Collections.sort(l, new Comparator<FolderItem>()
			{
				@Override
				public int compare(FolderItem a, FolderItem b)
				{
					return Double.compare(version(a.getVersion()), version(b.getVersion()));
				}
			});
			for (int i = 1; i < l.size(); i++)
				l.get(i).setPreviousVersionFolder(l.get(i - 1));
		}
	}

	/**
	 * Null or unparseable text counts as version 1: for example "1.1" gives 1.1, while "x" gives
	 * 1.
	 */
	private static double version(String v)
	{
		try
		{
			return v == null ? 1 : Double.parseDouble(v);
		}
		catch (NumberFormatException e)
		{
			return 1;
		}
	}

	/**
	 * @return the document entries of the message, linked; empty if it holds none
	 */
	public List<DocumentItem> parseDocument(SOAPMessage msg) throws ResultParserException
	{
		// The whole message is parsed and linked; only the entry list is returned, and the sets,
		// folders and associations are dropped.
		return parseAll(msg).getDocuments();
	}

	/**
	 * @return the submission sets of the message; empty if it holds none
	 */
	public List<SubmissionSetItem> parseSubmissionSet(SOAPMessage msg) throws ResultParserException
	{
		return parseAll(msg).getSubmissionSets();
	}

	/**
	 * @return the folders of the message; empty if it holds none
	 */
	public List<FolderItem> parseFolder(SOAPMessage msg) throws ResultParserException
	{
		return parseAll(msg).getFolders();
	}

	/**
	 * @param homeCommunityID the home community of entries that name none, may be null
	 * @return the document entries of the objects, not linked
	 */
	public List<DocumentItem> parseDocuments(String homeCommunityID, ResultParsedObjects objs)
	{
		// Each element is read on its own with no associations, so parent, submission set and
		// previous-version links stay unset.
		List<DocumentItem> l = new ArrayList<DocumentItem>();
		for (Node n : objs.getDocumentsList())
			l.add(parseDocumentItem((Element) n, homeCommunityID));
		return l;
	}

	// ---------------------------------------------------------------- single objects

	public DocumentItem parseDocumentItem(Element e, String homeCommunityID)
	{
		// An absent id attribute gives an empty string, because DOM getAttribute returns empty
		// text rather than null.
		DocumentItem d = new DocumentItem(e.getAttribute("id"));
		// A home attribute on the element takes precedence over the home community passed in.
		d.setHomeCommunityID(e.hasAttribute("home") ? e.getAttribute("home") : homeCommunityID);
		// attr returns null for an absent attribute, unlike getAttribute.
		d.setDocumentStatus(attr(e, "status"));
		d.setLogicalID(attr(e, "lid"));
		d.setVersion(getVersion(e));
		d.setObjectType(attr(e, "objectType"));
		if (e.hasAttribute("mimeType"))
			d.setMimeType(new MimeType(e.getAttribute("mimeType"), e.getAttribute("mimeType")));
		// All slot reads here bypass the cache, so each read scans the element's Slot children
		// again.
		d.setCreationTime(getSpecifiedSlotValue(e, "creationTime", false));
		d.setLanguageCode(getSpecifiedSlotValue(e, "languageCode", false));
		d.setLegalAuthenticator(getSpecifiedSlotValue(e, "legalAuthenticator", false));
		d.setServiceStartTime(getSpecifiedSlotValue(e, "serviceStartTime", false));
		d.setServiceStopTime(getSpecifiedSlotValue(e, "serviceStopTime", false));
		d.setSourceRecordTargetID(getSpecifiedSlotValue(e, "sourcePatientId", false));
		List<String> spi = getSpecifiedSlotMultiValue(e, "sourcePatientInfo", false);
		// An empty list is stored as null, so callers test for null rather than for emptiness;
		// reference ids and authors follow the same rule.
		d.setSourceRecordTargetInfo(spi.isEmpty() ? null : spi);
		d.setHash(getSpecifiedSlotValue(e, "hash", false));
		String size = getSpecifiedSlotValue(e, "size", false);
		// Only an all-digit size is kept, after trimming: " 1024 " becomes "1024", while "1.5" or
		// "-1" leaves the size unset.
		if (size != null && size.trim().matches("\\d+"))
			d.setSize(size.trim());
		d.setRepositoryUniqueID(getSpecifiedSlotValue(e, "repositoryUniqueId", false));
		d.setURI(getSpecifiedSlotValue(e, "URI", false));
		List<String> refs = getSpecifiedSlotMultiValue(e, "urn:ihe:iti:xds:2013:referenceIdList", false);
		d.setReferenceIdList(refs.isEmpty() ? null : refs);
		d.setName(RimUtil.getLocalizedString(RimUtil.getChild(e, RIM, "Name")));
		d.setDescription(RimUtil.getLocalizedString(RimUtil.getChild(e, RIM, "Description")));
		List<AuthorMetadata> authors = getAuthors(e, Identifier.DocumentEntry_author);
		d.setAuthor(authors.isEmpty() ? null : authors);
		// Single-valued codes take the first matching classification or null, while the
		// list-valued codes keep every match.
		d.setClassCode(getClassification(e, Identifier.DocumentEntry_classCode));
		d.setTypeCode(getClassification(e, Identifier.DocumentEntry_typeCode));
		d.setFormatCode(getClassification(e, Identifier.DocumentEntry_formatCode));
		d.setHealthcareFacilityCode(getClassification(e, Identifier.DocumentEntry_healthcareFacilityTypeCode));
		d.setPracticeSettingCode(getClassification(e, Identifier.DocumentEntry_practiceSettingCode));
		d.setConfidentialityCode(getClassifications(e, Identifier.DocumentEntry_confidentialityCode));
		d.setEventCode(getClassifications(e, Identifier.DocumentEntry_eventCodeList));
		d.setPatientID(getSpecifiedExternalIdentifierValue(e, Identifier.DocumentEntry_patientId, false));
		d.setUniqueID(getSpecifiedExternalIdentifierValue(e, Identifier.DocumentEntry_uniqueId, false));
		// Checked last so that it overrides the objectType attribute whenever a limited-metadata
		// classification sits inside or beside the entry.
		if (hasClassificationNode(e, Identifier.DocumentEntry_limitedMetadata))
			d.setObjectType(Identifier.DocumentEntry_limitedMetadata);
		return d;
	}

	public SubmissionSetItem parseSubmissionSetItem(Element e, String homeCommunityID)
	{
		SubmissionSetItem s = new SubmissionSetItem(e.getAttribute("id"));
		s.setHomeCommunityID(e.hasAttribute("home") ? e.getAttribute("home") : homeCommunityID);
		s.setStatus(attr(e, "status"));
		s.setSubmissionTime(getSpecifiedSlotValue(e, "submissionTime", false));
		List<IntendedRecipient> rec = new ArrayList<IntendedRecipient>();
		// Each intendedRecipient value becomes one IntendedRecipient, in slot order.
		for (String v : getSpecifiedSlotMultiValue(e, "intendedRecipient", false))
			rec.add(IntendedRecipient.fromSlotValue(v));
		s.setIntendedRecipients(rec.isEmpty() ? null : rec);
		s.setName(RimUtil.getLocalizedString(RimUtil.getChild(e, RIM, "Name")));
		s.setDescription(RimUtil.getLocalizedString(RimUtil.getChild(e, RIM, "Description")));
		List<AuthorMetadata> authors = getAuthors(e, Identifier.SubmissionSet_author);
		s.setAuthor(authors.isEmpty() ? null : authors);
		s.setContentTypeCode(getClassification(e, Identifier.SubmissionSet_contentTypeCode));
		s.setUniqueID(getSpecifiedExternalIdentifierValue(e, Identifier.SubmissionSet_uniqueId, false));
		s.setSourceID(getSpecifiedExternalIdentifierValue(e, Identifier.SubmissionSet_sourceId, false));
		s.setPatientID(getSpecifiedExternalIdentifierValue(e, Identifier.SubmissionSet_patientId, false));
		// As for entries, a limited-metadata classification inside or beside the set overrides the
		// object type.
		if (hasClassificationNode(e, Identifier.SubmissionSet_limitedMetadata))
			s.setObjectType(Identifier.SubmissionSet_limitedMetadata);
		return s;
	}

	public FolderItem parseFolderItem(Element e, String homeCommunityID)
	{
		FolderItem f = new FolderItem(e.getAttribute("id"));
		f.setHomeCommunityID(e.hasAttribute("home") ? e.getAttribute("home") : homeCommunityID);
		f.setFolderStatus(attr(e, "status"));
		f.setLogicalID(attr(e, "lid"));
		f.setVersion(getVersion(e));
		f.setLastUpdateTime(getSpecifiedSlotValue(e, "lastUpdateTime", false));
		f.setName(RimUtil.getLocalizedString(RimUtil.getChild(e, RIM, "Name")));
		f.setDescription(RimUtil.getLocalizedString(RimUtil.getChild(e, RIM, "Description")));
		f.setCodeList(getClassifications(e, Identifier.Folder_codeList));
		f.setUniqueID(getSpecifiedExternalIdentifierValue(e, Identifier.Folder_uniqueId, false));
		f.setPatientID(getSpecifiedExternalIdentifierValue(e, Identifier.Folder_patientId, false));
		return f;
	}

	public AssociationItem parseAssociationItem(Element e, String homeCommunityID)
	{
		// Missing attributes become empty strings here, whereas status is read through attr and
		// stays null when it is absent.
		AssociationItem a = new AssociationItem(e.getAttribute("id"), e.getAttribute("associationType"), e.getAttribute("sourceObject"), e.getAttribute("targetObject"));
		a.setAssociationStatus(attr(e, "status"));
		a.setHomeCommunityID(e.hasAttribute("home") ? e.getAttribute("home") : homeCommunityID);
		// Slot names are matched case-sensitively, exactly as written.
		a.setSubmissionSetStatus(getSpecifiedSlotValue(e, "SubmissionSetStatus", false));
		a.setPreviousVersion(getSpecifiedSlotValue(e, "PreviousVersion", false));
		return a;
	}

	/**
	 * @return true if the RegistryPackage is classified as XDSFolder (by a classification inside
	 *         or beside it, or by its folder external identifiers)
	 */
	public boolean isFolder(Element registryPackage)
	{
		// The standalone-classification map is checked first. It has an entry for this package
		// only if parseObjects has already read a Classification naming it.
		if (Identifier.Folder_classificationNode.equals(classificationNodes.get(registryPackage.getAttribute("id"))))
			return true;
		if (hasClassificationNode(registryPackage, Identifier.Folder_classificationNode))
			return true;
		// A package without any folder classification still counts as a folder when it carries a
		// folder uniqueId or patientId external identifier.
		return getSpecifiedExternalIdentifierElem(registryPackage, Identifier.Folder_uniqueId, false) != null
				|| getSpecifiedExternalIdentifierElem(registryPackage, Identifier.Folder_patientId, false) != null;
	}

	// ---------------------------------------------------------------- value readers

	/**
	 * @return the first value of the slot with that name, null if none
	 */
	public String getSpecifiedSlotValue(Element elem, String name, boolean useCache)
	{
		// When several Slot elements share the name, their values are joined in order before the
		// first one is taken.
		List<String> l = getSpecifiedSlotMultiValue(elem, name, useCache);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * @return all values of the slot with that name, empty if none
	 */
	@SuppressWarnings("unchecked")
	public List<String> getSpecifiedSlotMultiValue(Element elem, String name, boolean useCache)
	{
		// Each reader uses its own key prefix, so a slot and a scheme with the same name do not
		// collide in one element's cache.
		String key = "slot:" + name;
		if (useCache && cached(elem, key))
			return (List<String>) cache.get(elem).get(key);
		List<String> l = new ArrayList<String>();
		for (Element slot : RimUtil.getChildren(elem, RIM, "Slot"))
		{
			// Only direct Slot children are searched, and every slot with a matching name adds its
			// values.
			if (name.equals(slot.getAttribute("name")))
				l.addAll(RimUtil.getSlotValues(slot));
		}
		if (useCache)
			put(elem, key, l);
		return l;
	}

	/**
	 * @return the external identifier with that identification scheme, null if none
	 */
	public Element getSpecifiedExternalIdentifierElem(Element elem, String scheme, boolean useCache)
	{
		String key = "extIdElem:" + scheme;
		// cached tests whether the key is present, not its value, so a cached null (no identifier
		// found) is returned without searching again.
		if (useCache && cached(elem, key))
			return (Element) cache.get(elem).get(key);
		Element found = null;
		for (Element ei : RimUtil.getChildren(elem, RIM, "ExternalIdentifier"))
		{
			if (scheme.equals(ei.getAttribute("identificationScheme")))
			{
				found = ei;
				// The first identifier with the scheme wins, and later duplicates are ignored.
				break;
			}
		}
		if (useCache)
			put(elem, key, found);
		return found;
	}

	/**
	 * @return the value of the external identifier with that identification scheme, null if none
	 */
	public String getSpecifiedExternalIdentifierValue(Element elem, String scheme, boolean useCache)
	{
		Element ei = getSpecifiedExternalIdentifierElem(elem, scheme, useCache);
		// An identifier that is present but has no value attribute yields an empty string, not
		// null.
		return ei == null ? null : ei.getAttribute("value");
	}

	/**
	 * @param value true: the display name (Name), false: the code (nodeRepresentation)
	 * @return of the first classification with that scheme, null if none
	 */
	public String getClassificationTag(Element elem, String scheme, boolean useCache, boolean value)
	{
		List<String> l = getClassificationTags(elem, scheme, useCache, value);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * @param value true: the display names (Name), false: the codes (nodeRepresentation)
	 * @return of all classifications with that scheme, empty if none
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getClassificationTags(Element elem, String scheme, boolean useCache, boolean value)
	{
		// The value flag is part of the key, so names and codes for the same scheme are cached
		// separately.
		String key = "class:" + value + ":" + scheme;
		if (useCache && cached(elem, key))
			return (ArrayList<String>) cache.get(elem).get(key);
		ArrayList<String> l = new ArrayList<String>();
		for (Element c : RimUtil.getChildren(elem, RIM, "Classification"))
		{
			if (scheme.equals(c.getAttribute("classificationScheme")))
				l.add(value ? RimUtil.getLocalizedString(RimUtil.getChild(c, RIM, "Name")) : c.getAttribute("nodeRepresentation"));
		}
		if (useCache)
			put(elem, key, l);
		return l;
	}

	/**
	 * @param tag "Name" or "Description" for the object's own text, otherwise a classification
	 *            scheme whose display name is read
	 * @return the LocalizedString value, null if none
	 */
	public String getLocalizedStringValue(Element elem, String tag)
	{
		// A Name or Description child takes precedence. Any other tag, or either of those when the
		// child is missing, is looked up as a classification scheme.
		Element e = RimUtil.getChild(elem, RIM, tag);
		if (e != null)
			return RimUtil.getLocalizedString(e);
		return getClassificationTag(elem, tag, false, true);
	}

	private IHEClassification getClassification(Element elem, String scheme)
	{
		List<IHEClassification> l = getClassifications(elem, scheme);
		// getClassifications returns null rather than an empty list, so get(0) is reached only
		// when there is at least one match.
		return l == null ? null : l.get(0);
	}

	/**
	 * @return the coded values of the classifications with that scheme, null if none
	 */
	private List<IHEClassification> getClassifications(Element elem, String scheme)
	{
		List<IHEClassification> l = new ArrayList<IHEClassification>();
		for (Element c : RimUtil.getChildren(elem, RIM, "Classification"))
		{
			if (!scheme.equals(c.getAttribute("classificationScheme")))
				continue;
			// codingScheme values are gathered from every matching slot of this classification,
			// and there may be none.
			List<String> schemes = new ArrayList<String>();
			for (Element slot : RimUtil.getChildren(c, RIM, "Slot"))
			{
				if ("codingScheme".equals(slot.getAttribute("name")))
					schemes.addAll(RimUtil.getSlotValues(slot));
			}
			l.add(new IHEClassification(c.getAttribute("nodeRepresentation"), RimUtil.getLocalizedString(RimUtil.getChild(c, RIM, "Name")), schemes));
		}
		// Returns null instead of an empty list, and callers store that directly as having no
		// codes.
		return l.isEmpty() ? null : l;
	}

	private List<AuthorMetadata> getAuthors(Element elem, String scheme)
	{
		List<AuthorMetadata> l = new ArrayList<AuthorMetadata>();
		for (Element c : RimUtil.getChildren(elem, RIM, "Classification"))
		{
			if (!scheme.equals(c.getAttribute("classificationScheme")))
				continue;
			// authorPerson keeps only its first value, while institution, telecommunication, role
			// and the authorSpecialty slot keep all their values, with empty lists turned into
			// null.
			List<String> person = getSpecifiedSlotMultiValue(c, "authorPerson", false);
			AuthorMetadata a = new AuthorMetadata(nullIfEmpty(getSpecifiedSlotMultiValue(c, "authorInstitution", false)), person.isEmpty() ? null : person.get(0),
					nullIfEmpty(getSpecifiedSlotMultiValue(c, "authorTelecommunication", false)));
			a.setAuthorRole(nullIfEmpty(getSpecifiedSlotMultiValue(c, "authorRole", false)));
			a.setAuthorSpeciality(nullIfEmpty(getSpecifiedSlotMultiValue(c, "authorSpecialty", false)));
			l.add(a);
		}
		return l;
	}

	private static List<String> nullIfEmpty(List<String> l)
	{
		return l.isEmpty() ? null : l;
	}

	private boolean hasClassificationNode(Element elem, String node)
	{
		// Looks first in the standalone map by the element's id, then scans its nested
		// Classification children.
		if (node.equals(classificationNodes.get(elem.getAttribute("id"))))
			return true;
		for (Element c : RimUtil.getChildren(elem, RIM, "Classification"))
		{
			if (node.equals(c.getAttribute("classificationNode")))
				return true;
		}
		return false;
	}

	private static String getVersion(Element e)
	{
		Element vi = RimUtil.getChild(e, RIM, "VersionInfo");
		// Null when VersionInfo or its versionName is missing, which version() then counts as 1.
		return vi == null || !vi.hasAttribute("versionName") ? null : vi.getAttribute("versionName");
	}

	private static String attr(Element e, String name)
	{
		// Tells a missing attribute (null) apart from an empty one, which getAttribute alone
		// cannot do.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private boolean cached(Element e, String key)
	{
		Map<String, Object> m = cache.get(e);
		// A present key counts as cached even when its stored value is null.
		return m != null && m.containsKey(key);
	}

	private void put(Element e, String key, Object value)
	{
		Map<String, Object> m = cache.get(e);
		if (m == null)
			cache.put(e, m = new HashMap<String, Object>());
		m.put(key, value);
	}
}
