/*
 * Section of any Entry subclass carrying the payment sources template id. When no code was given,
 * it defaults to LOINC 48768-6.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Entry;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Payment sources" (template 1.3.6.1.4.1.19376.1.5.3.1.1.5.3.7, LOINC 48768-6) with Entry entries.
 */
public class PayersSection extends EntrySection<Entry> implements Serializable {
	private static final long serialVersionUID = 81436939800181515L;

	public PayersSection() {
	}

	public PayersSection(String strTitle, ConceptDescriptor objCode, ArrayList<Entry> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		// Added to the existing list rather than replacing it.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.5.3.7"));
		// A null objCode is replaced by the "Payment sources" default, and any other code stays.
		if (objCode == null)
			objCode = new ConceptDescriptor("48768-6", "2.16.840.1.113883.6.1", "LOINC", "Payment sources");
	}
}
