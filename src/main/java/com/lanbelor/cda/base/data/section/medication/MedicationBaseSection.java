/*
 * Abstract base that fixes medication sections to general Entry items. It only forwards its
 * constructors to EntrySection and leaves initSection to concrete subclasses.
 */
package com.lanbelor.cda.base.data.section.medication;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.entry.Entry;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the sections of medications; subclasses fix template ids and code in initSection().
 */
public abstract class MedicationBaseSection extends EntrySection<Entry> implements Serializable {
	private static final long serialVersionUID = 61508767340764823L;

	public MedicationBaseSection() {
	}

	public MedicationBaseSection(String strTitle, ConceptDescriptor objCode, ArrayList<Entry> objEntryList) {
		// Title, code and entry list go to EntrySection unchanged; nothing is checked or copied
		// here.
		super(strTitle, objCode, objEntryList);
	}
}
