/*
 * Section whose entries are ObservationOrganizer groups, so readings can be batched per
 * measurement. initSection adds its template id and a default LOINC code.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Vital signs" (template 1.3.6.1.4.1.19376.1.5.3.1.1.5.3.2, LOINC 8716-3) with ObservationOrganizer entries.
 */
public class CodedVitalSignsSection extends EntrySection<ObservationOrganizer> implements Serializable {
	private static final long serialVersionUID = 4814634286124092L;

	public CodedVitalSignsSection() {
	}

	public CodedVitalSignsSection(String strTitle, ConceptDescriptor objCode, ArrayList<ObservationOrganizer> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// The id is appended to the list rather than set, so running this again adds it again.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.5.3.2"));
		// The "Vital signs" default applies only when objCode is null. A caller's code is never
		// overwritten.
		if (objCode == null)
			objCode = new ConceptDescriptor("8716-3", "2.16.840.1.113883.6.1", "LOINC", "Vital signs");
	}
}
