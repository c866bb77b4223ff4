/*
 * Generic base for sections that carry a list of entries of type E, on top of Section's title,
 * code and template identifiers. @XmlSeeAlso lists the concrete entry-section classes, so a JAXB
 * context that knows this type also knows those subclasses. Construction always goes through a
 * Section constructor first, which calls the subclass initSection before this class assigns the
 * entry list. toString prints the template ids, title, code and each entry.
 */
package com.lanbelor.cda.base.data.section.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.entry.Entry;
import com.lanbelor.cda.base.data.section.ActiveProblemsSection;
import com.lanbelor.cda.base.data.section.AcuityAssessmentSection;
import com.lanbelor.cda.base.data.section.AllergiesSection;
import com.lanbelor.cda.base.data.section.AssessmentsSection;
import com.lanbelor.cda.base.data.section.CancerDiagnosisSection;
import com.lanbelor.cda.base.data.section.CodedAdvanceDirectivesSection;
import com.lanbelor.cda.base.data.section.CodedResultsSection;
import com.lanbelor.cda.base.data.section.CodedSocialHistorySection;
import com.lanbelor.cda.base.data.section.CodedVitalSignsSection;
import com.lanbelor.cda.base.data.section.DiagnosticResultsSection;
import com.lanbelor.cda.base.data.section.EDDispositionSection;
import com.lanbelor.cda.base.data.section.ImmunizationRecommendationsSection;
import com.lanbelor.cda.base.data.section.ImmunizationsSection;
import com.lanbelor.cda.base.data.section.IntravenousFluidsAdministeredSection;
import com.lanbelor.cda.base.data.section.PayersSection;
import com.lanbelor.cda.base.data.section.PhysicalExaminationWithSubSection;
import com.lanbelor.cda.base.data.section.PregnancyHistorySection;
import com.lanbelor.cda.base.data.section.ResolvedProblemsSection;
import com.lanbelor.cda.base.data.section.TransportModeSection;
import com.lanbelor.cda.base.data.section.diagnosis.DiagnosisBaseSection;
import com.lanbelor.cda.base.data.section.medication.MedicationBaseSection;
import com.lanbelor.cda.base.data.section.procedures.ProceduresBaseSection;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({
	DiagnosisBaseSection.class,
	MedicationBaseSection.class,
	ProceduresBaseSection.class,
	ActiveProblemsSection.class,
	AcuityAssessmentSection.class,
	AllergiesSection.class,
	AssessmentsSection.class,
	CancerDiagnosisSection.class,
	CodedAdvanceDirectivesSection.class,
	CodedResultsSection.class,
	CodedSocialHistorySection.class,
	CodedVitalSignsSection.class,
	DiagnosticResultsSection.class,
	EDDispositionSection.class,
	ImmunizationRecommendationsSection.class,
	ImmunizationsSection.class,
	IntravenousFluidsAdministeredSection.class,
	PayersSection.class,
	PhysicalExaminationWithSubSection.class,
	PregnancyHistorySection.class,
	ResolvedProblemsSection.class,
	TransportModeSection.class
})
public abstract class EntrySection<E extends Entry> extends Section implements Serializable {

	private static final long serialVersionUID = -2286700620100213938L;
	// toString iterates this list without a null check, so it must be non-null whenever toString
	// is called; a null passed to the constructor or setter breaks that.
	private ArrayList<E> objEntryList;
	
 	// Section() runs first, setting an empty title and null code and calling initSection; only
 	// then is the empty entry list created.
 	public EntrySection() {
		objEntryList = new ArrayList<E>();
	}
	
	public EntrySection(String strTitle, ConceptDescriptor objCode, ArrayList<E> objEntryList) {
		super(strTitle, objCode);
		// The caller's list is kept by reference, so later changes the caller makes to it show up
		// in this section and in toString.
		this.objEntryList = objEntryList;
	}

	// Returns the live list; adding to it adds entries to the section.
	public ArrayList<E> getEntryList() {
		return objEntryList;
	}

	public void setEntryList(ArrayList<E> objEntryList) {
		this.objEntryList = objEntryList;
	}

	@Override
	public String toString() {
		// Each id is followed by a newline and a space, so ids A and B give "A\n B\n ", and an
		// empty list gives "".
		String strTemplateIdList = "";
		if (objTemplateIdList != null) {
			for (int intElementRow = 0; intElementRow < objTemplateIdList.size(); intElementRow++)
				strTemplateIdList += objTemplateIdList.get(intElementRow).toString() + "\n ";
		}
		
		String strEntryList = "";
		// Each entry's own toString is used, followed by a newline; with no entries the EntryList
		// part is empty.
		for (Entry objEntry: objEntryList)
			strEntryList += objEntry + "\n";
		
		return "*** EntrySection [" +
					  "TemplateIds=" + strTemplateIdList + 
					  ", Title=" + strTitle + 
					  ", Code=" + objCode +
					  ", EntryList=" + strEntryList +
				   "]\n\n";
	}	
}
