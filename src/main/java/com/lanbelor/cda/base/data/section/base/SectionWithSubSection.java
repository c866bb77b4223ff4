/*
 * A section whose content is a list of nested Section objects instead of entries. toString prints
 * each subsection through its own toString, so nested sections print recursively. @XmlSeeAlso
 * registers PhysicalExaminationWithSubSection for JAXB.
 */
package com.lanbelor.cda.base.data.section.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.section.PhysicalExaminationWithSubSection;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({
	PhysicalExaminationWithSubSection.class 
})
public abstract class SectionWithSubSection extends Section implements Serializable {

	private static final long serialVersionUID = -4120799226009698063L;
	private ArrayList<Section> objSubSectionList;
	
	// The implicit Section() call runs initSection before this empty subsection list is created.
	public SectionWithSubSection() {
		objSubSectionList = new ArrayList<Section>();	
	}

	public SectionWithSubSection(String strTitle, ConceptDescriptor objCode, ArrayList<Section> objSubSectionList) {
		super(strTitle, objCode);
		// Kept by reference; later changes to the caller's list show up here.
		this.objSubSectionList = objSubSectionList;
	}

	// Returns the same field the Section getter would.
	@Override
	public ArrayList<Identifier> getTemplateIdList() {
		return objTemplateIdList;
	}

	public ArrayList<Section> getSubSectionList() {
		return objSubSectionList;
	}

	public void setSubSectionList(ArrayList<Section> objSubSectionList) {
		this.objSubSectionList = objSubSectionList;
	}

	@Override
	public String toString() {
		String strTemplateIdList = "";
		if (objTemplateIdList != null) {
			for (int intElementRow = 0; intElementRow < objTemplateIdList.size(); intElementRow++)
				strTemplateIdList += objTemplateIdList.get(intElementRow).toString() + "\n ";
		}
		
		String strSubSectionList = "";
		// The subsection list must be non-null here; each subsection is printed followed by a
		// newline.
		for (Section objEntry: objSubSectionList)
			strSubSectionList += objEntry + "\n";
		
		return "SectionWithSubSection [" +
					 "TemplateIds=" + strTemplateIdList + 
					 ", Title=" + strTitle + 
					 ", Code=" + objCode +
					 ", SubSectionList=" + strSubSectionList +
					 "]";
	}
}
