/*
 * Binds a section of Observation entries to the social history template id and, if no code is set,
 * to LOINC code 29762-2.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Social history" (template 1.3.6.1.4.1.19376.1.5.3.1.3.16.1, LOINC 29762-2) with Observation entries.
 */
public class CodedSocialHistorySection extends EntrySection<Observation> implements Serializable {
	private static final long serialVersionUID = 8513552358219179L;

	public CodedSocialHistorySection() {
	}

	public CodedSocialHistorySection(String strTitle, ConceptDescriptor objCode, ArrayList<Observation> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// Adds one id to objTemplateIdList without clearing it, so ids placed there before are
		// kept.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.3.16.1"));
		// A null code gets the "Social history" default. Any existing code, whatever its content,
		// is kept.
		if (objCode == null)
			objCode = new ConceptDescriptor("29762-2", "2.16.840.1.113883.6.1", "LOINC", "Social history");
	}
}
