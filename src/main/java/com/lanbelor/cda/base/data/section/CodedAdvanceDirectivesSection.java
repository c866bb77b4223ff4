/*
 * Marks a section of Observation entries with its advance directives template id. It gives the
 * section the LOINC code 42348-3 unless a code is already present.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Advance directives" (template 1.3.6.1.4.1.19376.1.5.3.1.3.35, LOINC 42348-3) with Observation entries.
 */
public class CodedAdvanceDirectivesSection extends EntrySection<Observation> implements Serializable {
	private static final long serialVersionUID = 66695795868499455L;

	public CodedAdvanceDirectivesSection() {
	}

	public CodedAdvanceDirectivesSection(String strTitle, ConceptDescriptor objCode, ArrayList<Observation> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// Appended to any template ids the list already holds, so these ids pile up rather than
		// overwrite each other.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.3.35"));
		// Only a missing code is replaced. A code passed to the constructor or set earlier
		// survives this step.
		if (objCode == null)
			objCode = new ConceptDescriptor("42348-3", "2.16.840.1.113883.6.1", "LOINC", "Advance directives");
	}
}
