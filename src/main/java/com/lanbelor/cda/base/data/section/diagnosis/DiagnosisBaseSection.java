/*
 * Abstract base that fixes diagnosis sections to Observation entries. It only forwards its
 * constructors to EntrySection and leaves initSection to concrete subclasses.
 */
package com.lanbelor.cda.base.data.section.diagnosis;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the sections of diagnoses; subclasses fix template ids and code in initSection().
 */
public abstract class DiagnosisBaseSection extends EntrySection<Observation> implements Serializable {
	private static final long serialVersionUID = 11938972039435421L;

	public DiagnosisBaseSection() {
	}

	public DiagnosisBaseSection(String strTitle, ConceptDescriptor objCode, ArrayList<Observation> objEntryList) {
		// Title, code and entry list go to EntrySection unchanged; nothing is checked or copied
		// here.
		super(strTitle, objCode, objEntryList);
	}
}
