/*
 * Turns a body model into the DOM of a CDA body. createBody picks the form from one piece of
 * state: when non-XML content is set it writes a component with a nonXMLBody holding the encoded
 * text, otherwise a structuredBody whose top-level sections are written in ascending priority.
 * Each section goes through createSection, which writes the component/section head and a text
 * element. Depending on the section type, it then adds narrative text, one paragraph per entry
 * followed by the entries, or nested sub-sections. Entries become organizer, observation or
 * procedure elements, and describe builds the narrative lines from the same entry data.
 */
package com.lanbelor.cda.base.body;

import com.lanbelor.cda.base.CdaBaseSection;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.Multimedia;
import com.lanbelor.cda.base.data.Value;
import com.lanbelor.cda.base.data.entry.Entry;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.entry.Procedure;
import com.lanbelor.cda.base.data.section.base.EntrySection;
import com.lanbelor.cda.base.data.section.base.NarrativeTextSection;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.base.data.section.base.SectionWithSubSection;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.constant.EnumNullFlavor;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Base of the bodies of CDA documents. A body is either non-XML content (level 1: the bytes of a
 * file, base64, in a nonXMLBody) or a structured body (levels 2/3) built from sections: each
 * section with its template ids, code, title, narrative text and (level 3) its entries, in the
 * order of the sections' priority. Subclasses may build their own structured body.
 */
public abstract class CdaBody extends CdaBaseSection
{
	/**
	 * Defaults for the outer component and the body element. The level 1 constructors and the
	 * subclass constructor override some of them; the rest keep these values.
	 */
	protected String strTypeCode = "COMP";
	protected String strContextConductionInd = "true";
	protected String strClassCode = "DOCBODY";
	protected String strMoodCode = "EVN";
	protected String strLanguageCode;
	protected String strL2TemplateFilename;
	/**
	 * Starts as an empty list, so a body without sections writes an empty structuredBody. A null
	 * list passed to the constructor keeps this empty one.
	 */
	protected List<Section> objSectionList = new ArrayList<Section>();
	/**
	 * When this is non-null, createBody writes a nonXMLBody and ignores the section list.
	 */
	protected Multimedia objNonXmlContent;

	/**
	 * A level 1 body of the file bytes.
	 */
	public CdaBody(byte[] byteFile, String strMediaType)
	{
		// A null file still yields a Multimedia object, so the body stays level 1 with null
		// content. The representation is fixed to B64 to match the base64 encoding done here.
		this.objNonXmlContent = new Multimedia(byteFile == null ? null : Base64.getEncoder().encodeToString(byteFile), strMediaType, "B64");
	}

	public CdaBody(byte[] byteFile, String strMediaType, String strTypeCode, String strContextConductionInd, String strClassCode, String strMoodCode)
	{
		this(byteFile, strMediaType);
		this.strTypeCode = strTypeCode;
		this.strContextConductionInd = strContextConductionInd;
		this.strClassCode = strClassCode;
		this.strMoodCode = strMoodCode;
	}

	/**
	 * A level 1 body of prepared content.
	 */
	public CdaBody(Multimedia objMultimedia, String strTypeCode, String strContextConductionInd, String strClassCode, String strMoodCode)
	{
		// A null multimedia leaves objNonXmlContent null, so createBody falls back to a structured
		// body.
		this.objNonXmlContent = objMultimedia;
		this.strTypeCode = strTypeCode;
		this.strContextConductionInd = strContextConductionInd;
		this.strClassCode = strClassCode;
		this.strMoodCode = strMoodCode;
	}

	/**
	 * A structured body of the sections.
	 *
	 * @param strL2TemplateFilename the level 2 template (see CdaL2Creator), may be null
	 */
	public CdaBody(String strL2TemplateFilename, String strLanguageCode, List<Section> objSectionList)
	{
		this.strL2TemplateFilename = strL2TemplateFilename;
		this.strLanguageCode = strLanguageCode;
		if (objSectionList != null)
			this.objSectionList = objSectionList;
	}

	public CdaBody(String strL2TemplateFilename, String strLanguageCode)
	{
		// The cast selects the list overload, since a bare null would also match the three-string
		// constructor. The null list keeps the default empty one.
		this(strL2TemplateFilename, strLanguageCode, (List<Section>) null);
	}

	/**
	 * A structured body a subclass builds.
	 */
	public CdaBody(String strLanguageCode, String strTypeCode, String strContextConductionInd)
	{
		// Class and mood codes keep their defaults and the section list stays empty. A subclass
		// that does not override createStructuredBody therefore gets an empty structuredBody.
		this.strLanguageCode = strLanguageCode;
		this.strTypeCode = strTypeCode;
		this.strContextConductionInd = strContextConductionInd;
	}

	public List<Section> getSectionList()
	{
		return objSectionList;
	}

	public String getLanguageCode()
	{
		return strLanguageCode;
	}

	/**
	 * Appends the body (component with nonXMLBody or structuredBody) to the ClinicalDocument
	 * element.
	 *
	 * @return the nonXMLBody or structuredBody element
	 */
	public Element createBody(Element elemOwnerDocument) throws Exception
	{
		// The choice rests only on objNonXmlContent, so sections are never written when non-XML
		// content is set.
		if (objNonXmlContent != null)
			return createNonXMLBody(elemOwnerDocument);
		return createStructuredBody(elemOwnerDocument);
	}

	protected Element createNonXMLBody(Element elemOwnerDocument) throws Exception
	{
		Element elemComponent = appendElement(elemOwnerDocument, "component");
		addAttribute(elemComponent, "typeCode", strTypeCode);
		addAttribute(elemComponent, "contextConductionInd", strContextConductionInd);
		Element elemBody = appendElement(elemComponent, "nonXMLBody");
		addAttribute(elemBody, "classCode", strClassCode);
		addAttribute(elemBody, "moodCode", strMoodCode);
		// The text element carries the already encoded content string; mediaType and
		// representation come from the same Multimedia.
		Element elemText = appendElement(elemBody, "text", objNonXmlContent.getEncodedContent());
		addAttribute(elemText, "mediaType", objNonXmlContent.getMediaType());
		addAttribute(elemText, "representation", objNonXmlContent.getRepresentation());
		return elemBody;
	}

	/**
	 * Appends the structured body with the sections in the order of their priority.
	 */
	protected Element createStructuredBody(Element elemOwnerDocument) throws Exception
	{
		Element elemComponent = appendElement(elemOwnerDocument, "component");
		addAttribute(elemComponent, "typeCode", strTypeCode);
		addAttribute(elemComponent, "contextConductionInd", strContextConductionInd);
		Element elemStructuredBody = appendElement(elemComponent, "structuredBody");
		addAttribute(elemStructuredBody, "classCode", strClassCode);
		addAttribute(elemStructuredBody, "moodCode", strMoodCode);
		// Sorting a copy leaves the caller's list in its original order. Collections.sort is
		// stable, so sections with equal priority keep their list order: priorities 3, 1, 3 give
		// the 1 first, then the two 3s as listed.
		List<Section> sections = new ArrayList<Section>(objSectionList);
		Collections.sort(sections, new Comparator<Section>() {
			public int compare(Section a, Section b)
			{
				return a.getPriorityOrder() - b.getPriorityOrder();
			}
		});
		for (Section s : sections)
			createSection(elemStructuredBody, s);
		return elemStructuredBody;
	}

	/**
	 * Appends component/section with template ids, code and title (contained, documentary section
	 * of an event).
	 *
	 * @return the section element
	 */
	protected Element createComponentSection(Element elemParent, List<Identifier> objTemplateIdList, ConceptDescriptor objCode, String strTitle) throws Exception
	{
		return createComponentSection(elemParent, "COMP", "true", "DOCSECT", "EVN", objTemplateIdList, objCode, strTitle);
	}

	protected Element createComponentSection(Element elemParent, String strTypeCode, String strContextConductionInd, String strClassCode, String strMoodCode,
			List<Identifier> objTemplateIdList, ConceptDescriptor objCode, String strTitle) throws Exception
	{
		Element elemComponent = appendElement(elemParent, "component");
		addAttribute(elemComponent, "typeCode", strTypeCode);
		addAttribute(elemComponent, "contextConductionInd", strContextConductionInd);
		Element elemSection = appendElement(elemComponent, "section");
		addAttribute(elemSection, "classCode", strClassCode);
		addAttribute(elemSection, "moodCode", strMoodCode);
		createTemplateIds(elemSection, objTemplateIdList);
		// NoInformation is handed to createConceptDescriptor as the null flavor for a missing
		// section code.
		createConceptDescriptor(elemSection, "code", objCode, EnumNullFlavor.NoInformation);
		appendElementOnlyWithContent(elemSection, "title", strTitle);
		return elemSection;
	}

	/**
	 * Appends a section: its narrative text (the text of a narrative section, else one paragraph
	 * per entry), its entries (level 3) and its sub-sections.
	 */
	protected Element createSection(Element elemParent, Section objSection) throws Exception
	{
		// Sub-sections also pass through here, so they are written in their list order; only the
		// top level is sorted by priority.
		Element elemSection = createComponentSection(elemParent, objSection.getTemplateIdList(), objSection.getCode(), objSection.getTitle());
		// The text element is always written, even when it stays empty, and it comes before every
		// entry and sub-section of the section.
		Element elemText = appendElement(elemSection, "text");
		// The instanceof checks run in this order, and only the first match is used.
		if (objSection instanceof NarrativeTextSection)
		{
			String t = ((NarrativeTextSection) objSection).getText();
			if (t != null)
				elemText.setTextContent(t);
		}
		else if (objSection instanceof EntrySection)
		{
			List<?> entries = ((EntrySection<?>) objSection).getEntryList();
			if (entries != null)
			{
				// Two passes: the paragraphs fill the text element, then each entry is appended to
				// the section after it. Every element of the list must be an Entry, or the cast
				// throws.
				for (Object o : entries)
					appendElementOnlyWithContent(elemText, "paragraph", describe((Entry) o));
				for (Object o : entries)
					createEntry(elemSection, (Entry) o);
			}
		}
		else if (objSection instanceof SectionWithSubSection)
		{
			// Nested sections are appended inside this section element, each as its own
			// component/section.
			List<Section> subs = ((SectionWithSubSection) objSection).getSubSectionList();
			if (subs != null)
				for (Section s : subs)
					createSection(elemSection, s);
		}
		return elemSection;
	}

	/**
	 * Appends &lt;entry&gt; with the observation, organizer or procedure.
	 */
	protected void createEntry(Element elemSection, Entry objEntry)
	{
		// Every entry gets typeCode DRIV. An entry of a type not handled below leaves an empty
		// entry element.
		Element elemEntry = appendElement(elemSection, "entry", "typeCode", "DRIV");
		if (objEntry instanceof ObservationOrganizer)
		{
			ObservationOrganizer org = (ObservationOrganizer) objEntry;
			// Organizer children follow the order templateId, id, code, statusCode, effectiveTime,
			// then one component per member observation.
			Element o = appendElement(elemEntry, "organizer");
			addAttribute(o, "classCode", "CLUSTER");
			addAttribute(o, "moodCode", "EVN");
			_entryHead(o, org);
			createConceptDescriptor(o, "code", org.getType(), EnumNullFlavor.NoInformation);
			// A missing status is written as completed, as for observations and procedures.
			appendElement(o, "statusCode", "code", org.getStatusCode() == null ? "completed" : org.getStatusCode().toString());
			_time(o, org);
			// The observation list is read without a null check, so an organizer must supply a
			// list, even an empty one.
			for (Observation obs : org.getObservationList())
				_observation(appendElement(o, "component"), obs);
		}
		else if (objEntry instanceof Observation)
			_observation(elemEntry, (Observation) objEntry);
		else if (objEntry instanceof Procedure)
		{
			Procedure p = (Procedure) objEntry;
			Element e = appendElement(elemEntry, "procedure");
			addAttribute(e, "classCode", "PROC");
			addAttribute(e, "moodCode", "EVN");
			_entryHead(e, p);
			createConceptDescriptor(e, "code", p.getCode(), EnumNullFlavor.NoInformation);
			appendElementOnlyWithContent(e, "text", p.getText());
			appendElement(e, "statusCode", "code", p.getStatusCode() == null ? "completed" : p.getStatusCode().toString());
			_time(e, p);
			// Unlike the procedure code, the target site is passed without a null flavor fallback.
			createConceptDescriptor(e, "targetSiteCode", p.getTargetSiteCode());
		}
	}

	private void _observation(Element elemParent, Observation obs)
	{
		// Writes one observation with its children in this order: head, code, status, time, one
		// value element per value, interpretation codes, then the method code.
		Element e = appendElement(elemParent, "observation");
		addAttribute(e, "classCode", "OBS");
		addAttribute(e, "moodCode", "EVN");
		_entryHead(e, obs);
		createConceptDescriptor(e, "code", obs.getObservationType(), EnumNullFlavor.NoInformation);
		appendElement(e, "statusCode", "code", obs.getStatusCode() == null ? "completed" : obs.getStatusCode().toString());
		_time(e, obs);
		// The value list is read without a null check.
		for (Value v : obs.getObservationValueList())
		{
			Element ve = appendElement(e, "value");
			// The xsi prefix relies on the xmlns:xsi declaration that ClinicalDocument puts on the
			// root.
			ve.setAttribute("xsi:type", v.getType());
			// PQ, NM, TS and BL carry the text in a value attribute plus the unit code. ST and ED
			// carry it as element text. Any other type takes the attributes of its concept value.
			// For example, type PQ with text 72 and unit code /min gives value 72 and unit /min.
			if ("PQ".equals(v.getType()) || "NM".equals(v.getType()) || "TS".equals(v.getType()) || "BL".equals(v.getType()))
			{
				addAttribute(ve, "value", v.getText());
				if (v.getUnit() != null)
					addAttribute(ve, "unit", v.getUnit().getCode());
			}
			else if ("ST".equals(v.getType()) || "ED".equals(v.getType()))
				ve.setTextContent(v.getText());
			else if (v.getValue() != null)
				fillConceptDescriptor(ve, v.getValue());
		}
		// Interpretation codes are optional: a null list writes none.
		if (obs.getInterpretationCodeList() != null)
			for (ConceptDescriptor c : obs.getInterpretationCodeList())
				createConceptDescriptor(e, "interpretationCode", c);
		createConceptDescriptor(e, "methodCode", obs.getMethodCode());
	}

	private void _entryHead(Element e, Entry entry)
	{
		// Template ids come before the id, matching the child order every entry kind uses.
		createTemplateIds(e, entry.getTemplateIdList());
		createIdentifier(e, "id", entry.getId());
	}

	private void _time(Element e, Entry entry)
	{
		// Without a start time, no effectiveTime is written even if an end time is set.
		if (entry.getEffectiveTime() != null)
			createEffectiveTime(e, entry.getEffectiveTime(), entry.getEndTime(), null);
	}

	/**
	 * @return a line of narrative text for the entry
	 */
	protected String describe(Entry e)
	{
		// Example: an observation with type display Pulse and one value with text 72 and unit code
		// /min gives Pulse 72 /min. When a start time is set, it follows in parentheses as
		// yyyy-MM-dd HH:mm.
		StringBuilder sb = new StringBuilder();
		if (e instanceof Observation)
		{
			Observation o = (Observation) e;
			sb.append(_display(o.getObservationType()));
			for (Value v : o.getObservationValueList())
				sb.append(' ').append(v.getText() == null ? _display(v.getValue()) : v.getText()).append(v.getUnit() == null ? "" : " " + v.getUnit().getCode());
		}
		else if (e instanceof ObservationOrganizer)
		{
			ObservationOrganizer o = (ObservationOrganizer) e;
			sb.append(_display(o.getType()));
			// Each member observation is described recursively after a semicolon, including its
			// own time, e.g. Vitals; Pulse 72 /min.
			for (Observation obs : o.getObservationList())
				sb.append("; ").append(describe(obs));
		}
		else if (e instanceof Procedure)
			sb.append(_display(((Procedure) e).getCode())).append(((Procedure) e).getText() == null ? "" : " " + ((Procedure) e).getText());
		if (e.getEffectiveTime() != null)
			sb.append(" (").append(DateTimeUtilities.getDate(e.getEffectiveTime(), "yyyy-MM-dd HH:mm")).append(')');
		// trim drops the leading space left when the type has neither display nor code.
		return sb.toString().trim();
	}

	private static String _display(ConceptDescriptor c)
	{
		if (c == null)
			return "";
		// The display wins when hasText accepts it, else the code, else an empty string, so the
		// result is never null.
		return hasText(c.getDisplay()) ? c.getDisplay() : (c.getCode() == null ? "" : c.getCode());
	}
}
