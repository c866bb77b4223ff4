/*
 * Fixes the template id and the default section code for a section whose entries can be any Entry
 * subclass. Title, code and entries are passed through to EntrySection.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Entry;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Problem list" (template 1.3.6.1.4.1.19376.1.5.3.1.3.6, LOINC 11450-4) with Entry entries.
 */
public class ActiveProblemsSection extends EntrySection<Entry> implements Serializable {
	private static final long serialVersionUID = 11350613992498237L;

	public ActiveProblemsSection() {
	}

	public ActiveProblemsSection(String strTitle, ConceptDescriptor objCode, ArrayList<Entry> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// Appends the template id each time this runs, adding to any ids already in the list
		// rather than replacing them.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.3.6"));
		// A code already set when this runs is kept. Only a null code gets the LOINC default,
		// which names its code system both by OID and by the name LOINC.
		if (objCode == null)
			objCode = new ConceptDescriptor("11450-4", "2.16.840.1.113883.6.1", "LOINC", "Problem list");
	}
}
