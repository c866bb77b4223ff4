/*
 * Builds XDS document entry and submission set metadata from a CDA header by walking its DOM with
 * the namespace-agnostic child and children helpers. The static header readers format identifiers
 * into HL7 v2 composite strings (CX, XCN, XON). getDocumentMetadata and getSubmissionSetMetadata
 * combine those values with caller-supplied codes, which classification completes from the global
 * code mapper. _authors pairs each author's XCN and XON strings, and _utc turns HL7 timestamps
 * into Calendars. The class holds no state, so instances are interchangeable and every call reads
 * only the element it is given.
 */
package com.lanbelor.ehr.base.plugin.cda.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XDS metadata of a CDA document, read from its header: unique id (/ClinicalDocument/id),
 * patient id (first recordTarget/patientRole/id), authors (XCN) and their institutions (XON), title,
 * type code, confidentiality, language and times. Codes the header does not hold (class, format,
 * practice setting, facility type, content type) are given as codes and completed (display name and
 * coding scheme) from the global code map of their kind (classCode, formatCode,
 * practiceSettingCode, healthcareFacilityTypeCode, contentTypeCode).
 */
public class XdsMetadata
{
	public static final String NS_CDA = "urn:hl7-org:v3";

	// ----------------------------------------------------------------- header values

	/**
	 * @return the document's unique id: root, or root^extension
	 */
	public static String getUniqueId(Element elemClinicalDocument)
	{
		// Only the first id child counts; with no id the result is null and the caller leaves the
		// unique id unset.
		Element id = child(elemClinicalDocument, "id");
		return id == null ? null : ii(id, false);
	}

	/**
	 * @return the patient id of the first recordTarget/patientRole/id in CX form (ext^^^&amp;root&amp;ISO)
	 */
	public static String getPatientId(Document doc)
	{
		// Each child call passes null through, so a missing recordTarget, patientRole or id gives
		// null rather than an exception.
		Element id = child(child(child(doc.getDocumentElement(), "recordTarget"), "patientRole"), "id");
		// An id with extension 123 and root 1.2.3 gives "123^^^&1.2.3&ISO"; an absent attribute
		// becomes an empty string, not null.
		return id == null ? null : id.getAttribute("extension") + "^^^&" + id.getAttribute("root") + "&ISO";
	}

	/**
	 * @param strAttribute attribute of /ClinicalDocument/code, e.g. "code", "displayName"
	 */
	public static String getClassCodeFromAttribute(Document doc, String strAttribute)
	{
		Element code = child(doc.getDocumentElement(), "code");
		// hasAttribute keeps an absent attribute apart from an empty one, so
		// getDocumentDescription can fall back to the title only when displayName is truly
		// missing.
		return code == null || !code.hasAttribute(strAttribute) ? null : code.getAttribute(strAttribute);
	}

	/**
	 * @return the authors (assignedAuthor) as XCN: id^family^given^^^prefix^^^&amp;root&amp;ISO
	 */
	public static List<String> getAuthorPerson(Document doc)
	{
		List<String> l = new ArrayList<String>();
		// Authors are visited in document order; _authors relies on this same order and on the
		// same skip conditions to pair persons with organizations.
		for (Element author : children(doc.getDocumentElement(), "author"))
		{
			Element aa = child(author, "assignedAuthor");
			Element p = child(aa, "assignedPerson");
			// Authors with no assignedPerson (for example a device) add no XCN entry, so this list
			// can be shorter than the author count.
			if (p == null)
				continue;
			Element name = child(p, "name");
			Element id = child(aa, "id");
			// Missing name parts become empty strings, so field positions stay fixed; id extension
			// 7 with root 1.2 and family Doe gives "7^Doe^...^^^&1.2&ISO".
			l.add((id == null ? "" : id.getAttribute("extension")) + "^" + text(child(name, "family")) + "^" + text(child(name, "given")) + "^^^"
					+ text(child(name, "prefix")) + "^^^" + (id == null || !id.hasAttribute("root") ? "" : "&" + id.getAttribute("root") + "&ISO"));
		}
		return l;
	}

	/**
	 * @return the authors' organizations (representedOrganization) as XON: name^^^^^^^^^OID
	 */
	public static List<String> getAuthorInstitution(Document doc)
	{
		List<String> l = new ArrayList<String>();
		for (Element author : children(doc.getDocumentElement(), "author"))
		{
			Element org = child(child(author, "assignedAuthor"), "representedOrganization");
			// Authors without representedOrganization are skipped, so this list and the person
			// list may differ in length.
			if (org == null)
				continue;
			Element id = child(org, "id");
			// The organization name goes in the first XON component and the id root in the tenth,
			// after nine carets.
			l.add(text(child(org, "name")) + "^^^^^^^^^" + (id == null ? "" : id.getAttribute("root")));
		}
		return l;
	}

	/**
	 * @return the document's title
	 */
	public static String getDocumentName(Document doc)
	{
		return text(child(doc.getDocumentElement(), "title"));
	}

	/**
	 * @return the display name of the document's type code (the title when there is none)
	 */
	public static String getDocumentDescription(Document doc)
	{
		// getClassCodeFromAttribute returns null only when the code element or its displayName
		// attribute is absent; an empty displayName is returned as is.
		String d = getClassCodeFromAttribute(doc, "displayName");
		return d != null ? d : getDocumentName(doc);
	}

	/**
	 * @return the code of /ClinicalDocument/code
	 */
	public String getDocTypeCode(Element elemClinicalDocument)
	{
		Element code = child(elemClinicalDocument, "code");
		return code == null ? null : code.getAttribute("code");
	}

	// ----------------------------------------------------------------- metadata

	public DocumentMetadata getDocumentMetadata(Element elemClinicalDocument, String strPracticeSettingCode, String strHealthcareFacilityTypeCode,
			String strFormatCode, String strClassCode, String strPatientId, String strSourceRecordTargetId) throws Exception
	{
		// Delegates with no parent document, no relation and no source patient info.
		return getDocumentMetadata(elemClinicalDocument, strPracticeSettingCode, strHealthcareFacilityTypeCode, strFormatCode, strClassCode, null, null, strPatientId,
				strSourceRecordTargetId, null);
	}

	/**
	 * @param strClassCode the class code; null: the document's type code serves as class code
	 * @param strParentUUID the entry the document relates to (replace, append ...), may be null
	 * @param strParentRelation its relation (RPLC, APND, XFRM ...)
	 * @param strPatientId the affinity domain patient id (CX)
	 * @param strSourceRecordTargetId the source patient id (CX); null: the document's patient id
	 * @param objSourceRecordTargetInfo the source patient info (PID-3, PID-5 ...), may be null
	 * @return the document entry metadata: new entry UUID, the document's unique id, names, author,
	 *         codes, language, creation and service times, MIME type text/xml
	 */
	public DocumentMetadata getDocumentMetadata(Element elemClinicalDocument, String strPracticeSettingCode, String strHealthcareFacilityTypeCode,
			String strFormatCode, String strClassCode, String strParentUUID, String strParentRelation, String strPatientId, String strSourceRecordTargetId,
			List<String> objSourceRecordTargetInfo) throws Exception
	{
		Document doc = elemClinicalDocument.getOwnerDocument();
		DocumentMetadataIntegrated dm = new DocumentMetadataIntegrated();
		// Each call draws a fresh random entry UUID, so two calls for the same document give
		// different entry ids.
		dm.setUUID("urn:uuid:" + java.util.UUID.randomUUID());
		String uid = getUniqueId(elemClinicalDocument);
		if (uid != null)
			dm.setUniqueID(uid);
		dm.setPatientID(strPatientId);
		// Without a caller-given source patient id, the CX id read from the document's
		// recordTarget is used.
		dm.setSourceRecordTargetID(strSourceRecordTargetId != null ? strSourceRecordTargetId : getPatientId(doc));
		if (objSourceRecordTargetInfo != null)
			dm.setSourceRecordTargetInfo(objSourceRecordTargetInfo);
		dm.setName(getDocumentName(doc));
		dm.setDescription(getDocumentDescription(doc));
		dm.setAuthor(_authors(doc));
		Element code = child(elemClinicalDocument, "code");
		if (code != null)
			dm.setTypeCode(new IHEClassification(code.getAttribute("code"), code.getAttribute("displayName"), code.getAttribute("codeSystem")));
		// A given class code must exist in the classCode map, otherwise classification throws;
		// without one, the type code object itself is reused.
		dm.setClassCode(strClassCode != null ? classification("classCode", strClassCode) : dm.getTypeCode());
		// Empty or null codes yield null here instead of throwing, since classification returns
		// null for them.
		dm.setFormatCode(classification("formatCode", strFormatCode));
		dm.setPracticeSettingCode(classification("practiceSettingCode", strPracticeSettingCode));
		dm.setHealthcareFacilityCode(classification("healthcareFacilityTypeCode", strHealthcareFacilityTypeCode));
		Element conf = child(elemClinicalDocument, "confidentialityCode");
		if (conf != null)
		{
			List<IHEClassification> c = new ArrayList<IHEClassification>();
			// The code attribute fills both the code and display positions of the classification.
			c.add(new IHEClassification(conf.getAttribute("code"), conf.getAttribute("code"), conf.getAttribute("codeSystem")));
			dm.setConfidentialityCode(c);
		}
		Element lang = child(elemClinicalDocument, "languageCode");
		if (lang != null)
			dm.setLanguageCode(lang.getAttribute("code"));
		Element time = child(elemClinicalDocument, "effectiveTime");
		// A header effectiveTime without a value attribute falls back to the current time rather
		// than leaving the creation time empty.
		if (time != null && time.hasAttribute("value"))
			dm.setCreationTime(_utc(time.getAttribute("value")));
		else
			dm.setCreationTime(Calendar.getInstance());
		// Service start and stop are set independently, so an interval with only low or only high
		// sets just that one.
		Element se = child(child(child(elemClinicalDocument, "documentationOf"), "serviceEvent"), "effectiveTime");
		if (se != null)
		{
			Element low = child(se, "low");
			Element high = child(se, "high");
			if (low != null && low.hasAttribute("value"))
				dm.setServiceStartTime(_utc(low.getAttribute("value")));
			if (high != null && high.hasAttribute("value"))
				dm.setServiceStopTime(_utc(high.getAttribute("value")));
		}
		dm.setMimeType(new MimeType("text/xml", "text/xml"));
		// An empty parent UUID counts as none, and the relation is then ignored.
		if (strParentUUID != null && strParentUUID.length() > 0)
		{
			dm.setParentDocumentID(strParentUUID);
			dm.setParentDocumentRelationship(strParentRelation);
		}
		return dm;
	}

	public SubmissionSetMetadata getSubmissionSetMetadata(Element elemClinicalDocument, String strPatientId) throws Exception
	{
		return getSubmissionSetMetadata(elemClinicalDocument, null, strPatientId);
	}

	/**
	 * @param strContentTypeCode content type code; null: the document's type code
	 * @return the submission set metadata: new UUID and unique id (OID 2.25.&lt;UUID as number&gt;),
	 *         source id (the OID of the custodian organization, else of the first author's
	 *         organization), the document's authors and title, submission time now
	 */
	public SubmissionSetMetadata getSubmissionSetMetadata(Element elemClinicalDocument, String strContentTypeCode, String strPatientId) throws Exception
	{
		Document doc = elemClinicalDocument.getOwnerDocument();
		SubmissionSetMetadata ss = new SubmissionSetMetadata();
		ss.setUUID("urn:uuid:" + java.util.UUID.randomUUID());
		// The 32 hex digits of a random UUID, without dashes, are read as one base-16 number,
		// giving an OID under the 2.25 arc.
		ss.setUniqueID("2.25." + new java.math.BigInteger(java.util.UUID.randomUUID().toString().replace("-", ""), 16));
		// The custodian organization id is preferred; only the first author element is consulted
		// as a fallback.
		Element src = child(child(child(child(elemClinicalDocument, "custodian"), "assignedCustodian"), "representedCustodianOrganization"), "id");
		if (src == null)
			src = child(child(child(child(elemClinicalDocument, "author"), "assignedAuthor"), "representedOrganization"), "id");
		// A source id without a root attribute leaves the source id unset.
		if (src != null && src.hasAttribute("root"))
			ss.setSourceID(src.getAttribute("root"));
		ss.setPatientID(strPatientId);
		ss.setName(getDocumentName(doc));
		ss.setDescription(getDocumentDescription(doc));
		ss.setAuthor(_authors(doc));
		// A given content type is looked up in the contentTypeCode map and throws if unknown;
		// otherwise the header's type code is copied directly.
		if (strContentTypeCode != null)
			ss.setContentTypeCode(classification("contentTypeCode", strContentTypeCode));
		else
		{
			Element code = child(elemClinicalDocument, "code");
			if (code != null)
				ss.setContentTypeCode(new IHEClassification(code.getAttribute("code"), code.getAttribute("displayName"), code.getAttribute("codeSystem")));
		}
		ss.setSubmissionTime(Calendar.getInstance());
		return ss;
	}

	/**
	 * @return the code with display name and coding scheme of the global code map; null for no code
	 * @throws Exception the code map does not have the code
	 */
	public static IHEClassification classification(String strCodeMap, String strCode) throws Exception
	{
		// A null or empty code means the caller has no value, so null is returned before any map
		// lookup.
		if (strCode == null || strCode.length() == 0)
			return null;
		CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap(strCodeMap);
		CodeItem ci = cm == null ? null : cm.getCodeItem(strCode);
		// An absent code map and an absent code both produce this same exception.
		if (ci == null)
			throw new Exception("No entry for '" + strCode + "' in the global code map '" + strCodeMap + "'");
		return new IHEClassification(strCode, ci.getDisplay(), ci.getCodingScheme());
	}

	private static List<AuthorMetadata> _authors(Document doc)
	{
		List<String> persons = getAuthorPerson(doc);
		List<String> inst = getAuthorInstitution(doc);
		List<AuthorMetadata> l = new ArrayList<AuthorMetadata>();
		// ip and io index the person and institution lists; each advances only when its kind of
		// element is present, mirroring the skips in getAuthorPerson and getAuthorInstitution.
		int ip = 0, io = 0;
		for (Element author : children(doc.getDocumentElement(), "author"))
		{
			Element aa = child(author, "assignedAuthor");
			boolean hasPerson = child(aa, "assignedPerson") != null;
			boolean hasOrg = child(aa, "representedOrganization") != null;
			// An author with neither a person nor an organization contributes no AuthorMetadata,
			// matching its absence from both lists.
			if (!hasPerson && !hasOrg)
				continue;
			List<String> in = new ArrayList<String>();
			if (hasOrg)
				in.add(inst.get(io++));
			// Each AuthorMetadata gets at most one institution, a person that is null for
			// organization-only authors, and an empty third list.
			l.add(new AuthorMetadata(in, hasPerson ? persons.get(ip++) : null, new ArrayList<String>()));
		}
		return l;
	}

	private static Calendar _utc(String ts) throws Exception
	{
		Calendar c = Calendar.getInstance();
		String v = ts.trim();
		// The larger index of '+' or '-' marks the zone offset; an index of 0 or -1 means there is
		// no offset.
		int zone = Math.max(v.indexOf('+'), v.indexOf('-'));
		// Any fractional part after a dot is dropped before the pattern is chosen.
		String digits = (zone > 0 ? v.substring(0, zone) : v).replaceAll("\\..*$", "");
		// The pattern is cut to the digit count, capping at 14, so a 12-digit value uses
		// yyyyMMddHHmm and an 8-digit value uses yyyyMMdd.
		String pattern = "yyyyMMddHHmmss".substring(0, Math.min(14, digits.length()));
		// A zone suffix such as +0100 adds the Z pattern letter, so the offset is applied when
		// parsing.
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern + (zone > 0 ? "Z" : ""));
		c.setTime(f.parse(digits + (zone > 0 ? v.substring(zone) : "")));
		return c;
	}

	private static String ii(Element id, boolean cx)
	{
		String root = id.getAttribute("root");
		String ext = id.getAttribute("extension");
		// getAttribute gives an empty string for an absent extension, so both cases return the
		// root alone.
		return ext == null || ext.length() == 0 ? root : root + "^" + ext;
	}

	private static String text(Element e)
	{
		// Returns an empty string for a missing element so the string-building callers never see
		// null.
		return e == null ? "" : e.getTextContent().trim();
	}

	static Element child(Element parent, String name)
	{
		if (parent == null)
			return null;
		// Local names are compared when available, so prefixed and unprefixed CDA elements both
		// match; nodes from a non-namespace-aware parser fall back to the node name.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
				return (Element) n;
		return null;
	}

	static List<Element> children(Element parent, String name)
	{
		List<Element> l = new ArrayList<Element>();
		// Children with other names and non-element nodes such as text or comments are skipped,
		// and document order is kept.
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
					l.add((Element) n);
		return l;
	}
}
