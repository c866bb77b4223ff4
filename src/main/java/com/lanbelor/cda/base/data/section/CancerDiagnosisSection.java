/*
 * Section class for Observation entries. In initSection it supplies its own template id and a
 * fallback LOINC section code.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Cancer diagnosis" (template 1.3.6.1.4.1.19376.1.7.3.1.3.14.1, LOINC 72135-7) with Observation entries.
 */
public class CancerDiagnosisSection extends EntrySection<Observation> implements Serializable {
	private static final long serialVersionUID = 28065033746915572L;

	public CancerDiagnosisSection() {
	}

	public CancerDiagnosisSection(String strTitle, ConceptDescriptor objCode, ArrayList<Observation> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// The id is added, not set, so the list keeps earlier ids and grows by one on each call.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.7.3.1.3.14.1"));
		// The default code is used only when none was provided. A passed-in ConceptDescriptor is
		// kept as it is, even one with an empty code.
		if (objCode == null)
			objCode = new ConceptDescriptor("72135-7", "2.16.840.1.113883.6.1", "LOINC", "Cancer diagnosis");
	}
}
