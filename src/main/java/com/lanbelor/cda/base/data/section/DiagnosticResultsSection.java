/*
 * Section of ObservationOrganizer entries with the same LOINC code and title as
 * CodedResultsSection. Only the template id, ending in .27 rather than .28, sets the two apart.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Relevant diagnostic tests and/or laboratory data" (template 1.3.6.1.4.1.19376.1.5.3.1.3.27, LOINC 30954-2) with ObservationOrganizer entries.
 */
public class DiagnosticResultsSection extends EntrySection<ObservationOrganizer> implements Serializable {
	private static final long serialVersionUID = 27040936452587288L;

	public DiagnosticResultsSection() {
	}

	public DiagnosticResultsSection(String strTitle, ConceptDescriptor objCode, ArrayList<ObservationOrganizer> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// Adds this section's template id to the existing list. It is this id, not the section
		// code, that separates this class from CodedResultsSection.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.3.27"));
		// The LOINC default is filled in only when no code was set beforehand.
		if (objCode == null)
			objCode = new ConceptDescriptor("30954-2", "2.16.840.1.113883.6.1", "LOINC", "Relevant diagnostic tests and/or laboratory data");
	}
}
