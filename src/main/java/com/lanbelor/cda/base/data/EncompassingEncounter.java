/*
 * Mutable bean for the encounter a document belongs to: encounter ids, an encounter code,
 * admission and discharge times, a discharge disposition code, the participants and the facility.
 * It has only a no-argument constructor, so every field is filled through setters. The two lists
 * start empty and every other field starts null.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * The encounter the document belongs to.
 */
public class EncompassingEncounter implements Serializable
{
	private static final long serialVersionUID = 66188626340524726L;

	/**
	 * Live lists: callers can add ids and participants through the getters, while the setters swap
	 * the list itself, null included.
	 */
	protected ArrayList<Identifier> objEncounterIdList = new ArrayList<Identifier>();
	protected ConceptDescriptor objCode;
	protected Date datAdmitDateTime;
	/**
	 * Admit and discharge times are stored separately. Either may be null, and nothing checks
	 * their order.
	 */
	protected Date datDischargeDateTime;
	protected ConceptDescriptor objDischargeDispositionCode;
	protected ArrayList<MedicalPerson> objEncounterParticipantList = new ArrayList<MedicalPerson>();
	/**
	 * Facility details such as organization and location sit in HealthcareFacility, not in this
	 * class.
	 */
	protected HealthcareFacility objHealthcareFacility;

	public EncompassingEncounter()
	{
	}

	public ArrayList<Identifier> getEncounterIdList()
	{
		return this.objEncounterIdList;
	}

	public void setEncounterIdList(ArrayList<Identifier> objEncounterIdList)
	{
		this.objEncounterIdList = objEncounterIdList;
	}

	public ConceptDescriptor getCode()
	{
		return this.objCode;
	}

	public void setCode(ConceptDescriptor objCode)
	{
		this.objCode = objCode;
	}

	public Date getAdmitDateTime()
	{
		return this.datAdmitDateTime;
	}

	public void setAdmitDateTime(Date datAdmitDateTime)
	{
		this.datAdmitDateTime = datAdmitDateTime;
	}

	public Date getDischargeDateTime()
	{
		return this.datDischargeDateTime;
	}

	public void setDischargeDateTime(Date datDischargeDateTime)
	{
		this.datDischargeDateTime = datDischargeDateTime;
	}

	public ConceptDescriptor getDischargeDispositionCode()
	{
		return this.objDischargeDispositionCode;
	}

	public void setDischargeDispositionCode(ConceptDescriptor objDischargeDispositionCode)
	{
		this.objDischargeDispositionCode = objDischargeDispositionCode;
	}

	public ArrayList<MedicalPerson> getEncounterParticipantList()
	{
		return this.objEncounterParticipantList;
	}

	public void setEncounterParticipantList(ArrayList<MedicalPerson> objEncounterParticipantList)
	{
		this.objEncounterParticipantList = objEncounterParticipantList;
	}

	public HealthcareFacility getHealthcareFacility()
	{
		return this.objHealthcareFacility;
	}

	public void setHealthcareFacility(HealthcareFacility objHealthcareFacility)
	{
		this.objHealthcareFacility = objHealthcareFacility;
	}

	@Override
	public String toString()
	{
		// Null fields print as null; lists and nested objects print through their own toString.
		return "EncompassingEncounter [EncounterIdList=" + objEncounterIdList + ", Code=" + objCode + ", AdmitDateTime=" + datAdmitDateTime + ", DischargeDateTime=" + datDischargeDateTime + ", DischargeDispositionCode=" + objDischargeDispositionCode + ", EncounterParticipantList=" + objEncounterParticipantList + ", HealthcareFacility=" + objHealthcareFacility + "]";
	}
}
