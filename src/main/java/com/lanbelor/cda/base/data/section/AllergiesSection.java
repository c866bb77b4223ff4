/*
 * Declares a section of Observation entries. Through initSection it stamps its fixed template id
 * and fills in a default LOINC code when none is set.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Allergies, adverse reactions, alerts" (template 1.3.6.1.4.1.19376.1.5.3.1.3.13, LOINC 48765-2) with Observation entries.
 */
public class AllergiesSection extends EntrySection<Observation> implements Serializable {
	private static final long serialVersionUID = 7761487288174368L;

	public AllergiesSection() {
	}

	public AllergiesSection(String strTitle, ConceptDescriptor objCode, ArrayList<Observation> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// The template id string is the same for every instance. Only the list it is added to
		// belongs to the object.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.3.13"));
		// The code system is given twice, as an OID and as the name LOINC, along with a display
		// name. A non-null objCode is left untouched.
		if (objCode == null)
			objCode = new ConceptDescriptor("48765-2", "2.16.840.1.113883.6.1", "LOINC", "Allergies, adverse reactions, alerts");
	}
}
