/*
 * Section of any Entry subclass for administered intravenous fluids. initSection adds its template
 * id and supplies LOINC 57072-1 as the section code when none is present.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Entry;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Intravenous fluids administered" (template 1.3.6.1.4.1.19376.1.5.3.1.1.13.2.6, LOINC 57072-1) with Entry entries.
 */
public class IntravenousFluidsAdministeredSection extends EntrySection<Entry> implements Serializable {
	private static final long serialVersionUID = 9284923856328047L;

	public IntravenousFluidsAdministeredSection() {
	}

	public IntravenousFluidsAdministeredSection(String strTitle, ConceptDescriptor objCode, ArrayList<Entry> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// Appends the template id, so earlier entries in objTemplateIdList remain, and a repeated
		// call adds it once more.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.13.2.6"));
		// The default code is created only when objCode is null. A supplied code of any content is
		// left alone.
		if (objCode == null)
			objCode = new ConceptDescriptor("57072-1", "2.16.840.1.113883.6.1", "LOINC", "Intravenous fluids administered");
	}
}
