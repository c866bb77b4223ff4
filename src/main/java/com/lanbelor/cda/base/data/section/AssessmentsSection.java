/*
 * A section whose entries are observation organizers. However it is built, its initSection hook
 * runs inside the Section constructor and adds one template identifier and the code X-ASSESS.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.section.base.EntrySection;

import java.io.Serializable;
import java.util.ArrayList;

public class AssessmentsSection extends EntrySection<ObservationOrganizer> implements Serializable {

	private static final long serialVersionUID = -2354610402202076707L;

	public AssessmentsSection() {
	}

	/**
	 * The objCode argument is stored by Section and then replaced by initSection, so after
	 * construction the code is X-ASSESS whatever was passed.
	 */
	public AssessmentsSection(String strTitle, ConceptDescriptor objCode, ArrayList<ObservationOrganizer> objEntryList) {
		super(strTitle, objCode, objEntryList);
	}

	@Override
	protected void initSection() {
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.13.2.4"));
		objCode = new ConceptDescriptor("X-ASSESS");
	}
}
