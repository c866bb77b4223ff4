/*
 * Section of any Entry subclass whose default section code is the LOINC "Plan of care" code,
 * 18776-5. The code is set together with its template id in initSection.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Entry;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Plan of care" (template 1.3.6.1.4.1.19376.1.5.3.1.1.18.3.1, LOINC 18776-5) with Entry entries.
 */
public class ImmunizationRecommendationsSection extends EntrySection<Entry> implements Serializable {
	private static final long serialVersionUID = 14170640948318562L;

	public ImmunizationRecommendationsSection() {
	}

	public ImmunizationRecommendationsSection(String strTitle, ConceptDescriptor objCode, ArrayList<Entry> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// Appended rather than set, so the list can hold this id next to others added earlier.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.18.3.1"));
		// Sets the "Plan of care" code only when objCode is null. Any other code given is kept as
		// it is.
		if (objCode == null)
			objCode = new ConceptDescriptor("18776-5", "2.16.840.1.113883.6.1", "LOINC", "Plan of care");
	}
}
