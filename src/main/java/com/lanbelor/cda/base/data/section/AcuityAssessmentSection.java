/*
 * Ties a section of Observation entries to its template id and, when no code was given, its LOINC
 * section code. Titles, codes and entries go through the constructor of EntrySection.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Acuity assessment" (template 1.3.6.1.4.1.19376.1.5.3.1.1.13.2.2, LOINC 11283-9) with Observation entries.
 */
public class AcuityAssessmentSection extends EntrySection<Observation> implements Serializable {
	private static final long serialVersionUID = 53725260694986517L;

	public AcuityAssessmentSection() {
	}

	public AcuityAssessmentSection(String strTitle, ConceptDescriptor objCode, ArrayList<Observation> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// Adds to objTemplateIdList instead of replacing it, so template ids set elsewhere stay in
		// the list.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.13.2.2"));
		// The null check lets a section code supplied by the caller win over the default "Acuity
		// assessment" code.
		if (objCode == null)
			objCode = new ConceptDescriptor("11283-9", "2.16.840.1.113883.6.1", "LOINC", "Acuity assessment");
	}
}
