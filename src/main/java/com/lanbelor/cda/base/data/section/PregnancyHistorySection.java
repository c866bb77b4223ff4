/*
 * Section of Observation entries for pregnancy history. It adds its template id and, if the code
 * is still null, the LOINC code 10162-6.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "History of pregnancies" (template 1.3.6.1.4.1.19376.1.5.3.1.1.5.3.4, LOINC 10162-6) with Observation entries.
 */
public class PregnancyHistorySection extends EntrySection<Observation> implements Serializable {
	private static final long serialVersionUID = 97585911988597031L;

	public PregnancyHistorySection() {
	}

	public PregnancyHistorySection(String strTitle, ConceptDescriptor objCode, ArrayList<Observation> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// Adds the id to objTemplateIdList rather than replacing the list, so existing ids stay.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.5.3.4"));
		// The null check leaves any given section code in place and supplies the "History of
		// pregnancies" code otherwise.
		if (objCode == null)
			objCode = new ConceptDescriptor("10162-6", "2.16.840.1.113883.6.1", "LOINC", "History of pregnancies");
	}
}
