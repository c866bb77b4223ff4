/*
 * Section of any Entry subclass that receives the immunization history template id and, when no
 * code exists, LOINC code 11369-6.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Entry;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "History of immunizations" (template 1.3.6.1.4.1.19376.1.5.3.1.3.23, LOINC 11369-6) with Entry entries.
 */
public class ImmunizationsSection extends EntrySection<Entry> implements Serializable {
	private static final long serialVersionUID = 52250645838752097L;

	public ImmunizationsSection() {
	}

	public ImmunizationsSection(String strTitle, ConceptDescriptor objCode, ArrayList<Entry> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// Adds this id to whatever objTemplateIdList already contains. Nothing is removed.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.3.23"));
		// A code set before this runs is kept. Only a null code is replaced by the default.
		if (objCode == null)
			objCode = new ConceptDescriptor("11369-6", "2.16.840.1.113883.6.1", "LOINC", "History of immunizations");
	}
}
