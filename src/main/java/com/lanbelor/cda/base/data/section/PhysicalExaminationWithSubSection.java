/*
 * Physical findings section built on SectionWithSubSection, so its content is a list of Section
 * objects rather than entries. Each sub-section can carry its own title, code and content.
 * initSection adds the template id and a default LOINC code.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.base.data.section.base.SectionWithSubSection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Section "Physical findings" (template 1.3.6.1.4.1.19376.1.5.3.1.1.9.15, LOINC 29545-1) whose
 * content is sub-sections (one per examined system).
 */
public class PhysicalExaminationWithSubSection extends SectionWithSubSection implements Serializable {
	private static final long serialVersionUID = 6240928371245560187L;

	public PhysicalExaminationWithSubSection() {
	}

	/**
	 * Takes a list of sub-sections, which can be of any Section subclass, and passes it on
	 * unchanged with the title and code.
	 */
	public PhysicalExaminationWithSubSection(String strTitle, ConceptDescriptor objCode, ArrayList<Section> objSubSectionList) {
		super(strTitle, objCode, objSubSectionList);
	}

	@Override
	protected void initSection() {
		// Appends the template id to the list held by this section only. The sub-sections keep
		// their own template ids.
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.9.15"));
		// The default code is filled in only when none was set, so a caller's code wins.
		if (objCode == null)
			objCode = new ConceptDescriptor("29545-1", "2.16.840.1.113883.6.1", "LOINC", "Physical findings");
	}
}
