/*
 * Declares a section of Observation entries for ED disposition. It stamps its template id and,
 * when the code is null, the LOINC code 11302-7.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "ED disposition" (template 1.3.6.1.4.1.19376.1.5.3.1.1.13.2.11, LOINC 11302-7) with Observation entries.
 */
public class EDDispositionSection extends EntrySection<Observation> implements Serializable {
	private static final long serialVersionUID = 60351543349517510L;

	public EDDispositionSection() {
	}

	public EDDispositionSection(String strTitle, ConceptDescriptor objCode, ArrayList<Observation> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// Added to the list, not replacing it, so template ids that are already present stay.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.13.2.11"));
		// The null check keeps any code supplied through the constructor or the setters.
		if (objCode == null)
			objCode = new ConceptDescriptor("11302-7", "2.16.840.1.113883.6.1", "LOINC", "ED disposition");
	}
}
