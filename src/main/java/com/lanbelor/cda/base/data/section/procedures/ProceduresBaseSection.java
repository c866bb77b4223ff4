/*
 * Abstract base that fixes procedure sections to Procedure entries. It only forwards its
 * constructors to EntrySection and leaves initSection to concrete subclasses.
 */
package com.lanbelor.cda.base.data.section.procedures;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.entry.Procedure;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the sections of procedures; subclasses fix template ids and code in initSection().
 */
public abstract class ProceduresBaseSection extends EntrySection<Procedure> implements Serializable {
	private static final long serialVersionUID = 77044108214837209L;

	public ProceduresBaseSection() {
	}

	public ProceduresBaseSection(String strTitle, ConceptDescriptor objCode, ArrayList<Procedure> objEntryList) {
		// Title, code and entry list go to EntrySection unchanged; nothing is checked or copied
		// here.
		super(strTitle, objCode, objEntryList);
	}
}
