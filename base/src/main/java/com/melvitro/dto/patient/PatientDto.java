/*
 * Holds an archive patient as a DtoBase record: name parts, identifiers, birth date and sex in
 * slots 1 to 11, and three related-object counters in slots 13 to 15, each offered as a boxed
 * Integer and as a plain int. Studies, service episodes and the demographics object are children
 * kept under their creator constants' dictionary indexes. addStudie and setPatientDmgDto also give
 * the child a back reference to this patient.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.study.StudyDto;

import java.util.ArrayList;

/**
 * A patient of the archive (table PAT); its demographics and studies are children.
 */
public class PatientDto extends DtoBase
{
	public PatientDto()
	{
		super(DtoCreatorFacArchive.PATIENT);
	}

	public String getFamilyName()
	{
		return str(1);
	}

	public void setFamilyName(String value)
	{
		set(1, value);
	}

	public String getGivenName()
	{
		return str(2);
	}

	public void setGivenName(String value)
	{
		set(2, value);
	}

	public String getMiddleName()
	{
		return str(3);
	}

	public void setMiddleName(String value)
	{
		set(3, value);
	}

	public String getNamePrefix()
	{
		return str(4);
	}

	public void setNamePrefix(String value)
	{
		set(4, value);
	}

	public String getNameSuffix()
	{
		return str(5);
	}

	public void setNameSuffix(String value)
	{
		set(5, value);
	}

	public String getPatID()
	{
		return str(6);
	}

	public void setPatID(String value)
	{
		set(6, value);
	}

	public String getIssuerOfPatID()
	{
		return str(7);
	}

	public void setIssuerOfPatID(String value)
	{
		set(7, value);
	}

	public java.util.Date getBirthdate()
	{
		return date(8);
	}

	public void setBirthdate(java.util.Date value)
	{
		set(8, value);
	}

	public String getSex()
	{
		return str(9);
	}

	public void setSex(String value)
	{
		set(9, value);
	}

	public String getRelatedPatientPK()
	{
		return str(11);
	}

	public void setRelatedPatientPK(String value)
	{
		set(11, value);
	}

	public Integer getNumberOfRelatedStudies()
	{
		return integer(13);
	}

	public void setNumberOfRelatedStudies(Integer value)
	{
		set(13, value);
	}

	/**
	 * Reads the same slot 13 as getNumberOfRelatedStudies but through intValue for callers that
	 * want a primitive; the int setter below boxes with Integer.valueOf, so both setters store an
	 * Integer.
	 */
	public int getNumberOfRelatedStudiesIntValue()
	{
		return intValue(13);
	}

	public void setNumberOfRelatedStudies(int value)
	{
		set(13, Integer.valueOf(value));
	}

	public Integer getNumberOfPatientRelatedSeries()
	{
		return integer(14);
	}

	public void setNumberOfPatientRelatedSeries(Integer value)
	{
		set(14, value);
	}

	public int getNumberOfPatientRelatedSeriesIntValue()
	{
		return intValue(14);
	}

	public void setNumberOfPatientRelatedSeries(int value)
	{
		set(14, Integer.valueOf(value));
	}

	public Integer getNumberOfPatientRelatedInstances()
	{
		return integer(15);
	}

	public void setNumberOfPatientRelatedInstances(Integer value)
	{
		set(15, value);
	}

	public int getNumberOfPatientRelatedInstancesIntValue()
	{
		return intValue(15);
	}

	public void setNumberOfPatientRelatedInstances(int value)
	{
		set(15, Integer.valueOf(value));
	}

	public ArrayList<StudyDto> getStudies()
	{
		return getChildList(DtoCreatorFacArchive.STUDY.getDictIndex());
	}

	public void addStudie(StudyDto study)
	{
		// Adds to the study list before linking the study back to this patient under this type's
		// dictionary index, so one call sets both directions.
		getStudies().add(study);
		study.setDto(getDtoDictIndex(), this);
	}

	public ArrayList<ServiceEpisodeDto> getServiceEpisode()
	{
		return getChildList(DtoCreatorFacArchive.SERVICE_EPISODE.getDictIndex());
	}

	/** the demographics, null if none */
	public PatientDmgDto getPatientDmgDto()
	{
		// Reads through getDto rather than getChildList; a missing or empty list yields null,
		// otherwise its first entry is the demographics.
		ArrayList l = (ArrayList) getDto(DtoCreatorFacArchive.PATIENT_DMG.getDictIndex());
		return l == null || l.size() == 0 ? null : (PatientDmgDto) l.get(0);
	}

	public void setPatientDmgDto(PatientDmgDto dmg)
	{
		ArrayList l = getChildList(DtoCreatorFacArchive.PATIENT_DMG.getDictIndex());
		// Clearing first keeps at most one demographics child, so each call replaces the previous
		// one; passing null leaves the list empty.
		l.clear();
		if (dmg != null)
		{
			l.add(dmg);
			dmg.setDto(getDtoDictIndex(), this);
		}
	}
}
