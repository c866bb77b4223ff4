/*
 * A narrative-text section whose initSection, run during construction, appends two template
 * identifiers in this order and sets the section code to 61145-9.
 */
package com.lanbelor.cda.base.data.section.level2;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.section.base.NarrativeTextSection;

import java.io.Serializable;

public class CarePlanSection extends NarrativeTextSection implements Serializable {

	private static final long serialVersionUID = -9206321629444375618L;

	@Override
	protected void initSection() {
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.3.31"));
		objTemplateIdList.add(new Identifier("2.16.840.1.113883.10.20.1.10"));
    	objCode = new ConceptDescriptor("61145-9");
	}
}
