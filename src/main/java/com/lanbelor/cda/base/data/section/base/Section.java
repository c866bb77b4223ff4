/*
 * Abstract base for document sections, holding a title, a coded concept, a list of template
 * identifiers and a priority order that defaults to 100. Every constructor stores its arguments
 * and then calls the abstract initSection last, so the template ids and code a subclass sets there
 * take effect over the arguments. Because initSection runs inside this constructor, subclass
 * instance fields are not yet assigned when it runs. compareTo orders sections by ascending
 * priority value.
 */
package com.lanbelor.cda.base.data.section.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({
	NarrativeTextSection.class,
	EntrySection.class,
	SectionWithSubSection.class
})
public abstract class Section implements Serializable {

	private static final long serialVersionUID = -7619304373267912295L;
	protected String strTitle;
	protected ConceptDescriptor objCode;
	protected ArrayList<Identifier> objTemplateIdList;
	protected int intPriorityOrder;
	
	// Called exactly once per construction, after objTemplateIdList exists; implementations must
	// touch only fields of this class.
	protected abstract void initSection();
	
	protected Section() {
		strTitle = "";
		objCode = null;
		intPriorityOrder = 100; 
		objTemplateIdList = new ArrayList<Identifier>();
		initSection();
	}
	
	public Section(String strTitle, ConceptDescriptor objCode) {
		this.strTitle = strTitle; 
		this.objCode = objCode;
		intPriorityOrder = 100; 
		objTemplateIdList = new ArrayList<Identifier>();
		initSection();
	}

	// The passed list is used as is and initSection appends to it, so the caller's list gains the
	// subclass template ids; it must be non-null if the subclass adds to it.
	public Section(String strTitle, ConceptDescriptor objCode, ArrayList<Identifier> objTemplateIdList) {
		this.strTitle = strTitle; 
		this.objCode = objCode; 
		this.intPriorityOrder = 100;
		this.objTemplateIdList = objTemplateIdList;
		initSection();
	}
	
	public Section(String strTitle, ConceptDescriptor objCode, int intPriorityOrder) {
		this.strTitle = strTitle;
		this.objCode = objCode;
		this.intPriorityOrder = intPriorityOrder;
		objTemplateIdList = new ArrayList<Identifier>();
		initSection();
	}
	
	public String getTitle() {
		return strTitle;
	}

	public void setTitle(String strTitle) {
		this.strTitle = strTitle;
	}

	public ConceptDescriptor getCode() {
		return objCode;
	}

	public void setCode(ConceptDescriptor objCode) {
		this.objCode = objCode;
	}
	
	public ArrayList<Identifier> getTemplateIdList() {
		return objTemplateIdList;
	}

	public int getPriorityOrder() {
		return intPriorityOrder;
	}

	public void setPriorityOrder(int intPriorityOrder) {
		this.intPriorityOrder = intPriorityOrder;
	}

	// Negative when this section's priority value is lower, e.g. 10 against the default 100 gives
	// -90; the plain int subtraction wraps and flips sign when the two values differ by more than
	// Integer.MAX_VALUE.
	public int compareTo(Section objSection) throws Exception {
		return intPriorityOrder - objSection.getPriorityOrder();
	}

	@Override
	public String toString() {
		String strTemplateIdList = "";
		// Goes through getTemplateIdList, so a subclass override of that getter decides what is
		// printed.
		if (getTemplateIdList() != null) {
			for (int intElementRow = 0; intElementRow < getTemplateIdList().size(); intElementRow++)
				strTemplateIdList += getTemplateIdList().get(intElementRow).toString() + "\n ";
		}			
		
		return "Section [" +
					 "TemplateIdList=" + strTemplateIdList +
					 ", Title=" + strTitle + 
					 ", Code=" + objCode + 
					 ", PriorityOrder=" + intPriorityOrder +
					 "]";
	}	
}
