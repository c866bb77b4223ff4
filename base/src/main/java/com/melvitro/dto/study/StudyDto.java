/*
 * Holds an archive study as a DtoBase record: patient key, UID, ID, date, accession number,
 * description, referring physician and modalities in slots 1 to 8, and counters plus creation and
 * touch times in slots 33 to 37. Series and mandant entries are child lists and the patient is a
 * parent reached through getParentDto; getStudyMandant searches the mandant list.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;

import java.util.ArrayList;

/**
 * A study of the archive (table STY); its series and mandants are children.
 */
public class StudyDto extends DtoBase
{
	public StudyDto()
	{
		super(DtoCreatorFacArchive.STUDY);
	}

	public String getPatientPk()
	{
		return str(1);
	}

	public void setPatientPk(String value)
	{
		set(1, value);
	}

	public String getStudyUID()
	{
		return str(2);
	}

	public void setStudyUID(String value)
	{
		set(2, value);
	}

	public String getStudyID()
	{
		return str(3);
	}

	public void setStudyID(String value)
	{
		set(3, value);
	}

	public java.util.Date getStudyDateTime()
	{
		return date(4);
	}

	public void setStudyDateTime(java.util.Date value)
	{
		set(4, value);
	}

	public String getAccessionNumber()
	{
		return str(5);
	}

	public void setAccessionNumber(String value)
	{
		set(5, value);
	}

	public String getStudyDescription()
	{
		return str(6);
	}

	public void setStudyDescription(String value)
	{
		set(6, value);
	}

	public String getReferringPhysicianName()
	{
		return str(7);
	}

	public void setReferringPhysicianName(String value)
	{
		set(7, value);
	}

	public String getModalitiesInStudy()
	{
		return str(8);
	}

	public void setModalitiesInStudy(String value)
	{
		set(8, value);
	}

	/**
	 * Counters start at slot 33; the slots in between are not used by this class. Each counter has
	 * a boxed getter, an int getter through intValue, and Integer and int setters that write the
	 * same slot.
	 */
	public Integer getNumberOfStudyRelatedSeries()
	{
		return integer(33);
	}

	public void setNumberOfStudyRelatedSeries(Integer value)
	{
		set(33, value);
	}

	public int getNumberOfStudyRelatedSeriesIntValue()
	{
		return intValue(33);
	}

	public void setNumberOfStudyRelatedSeries(int value)
	{
		set(33, Integer.valueOf(value));
	}

	public Integer getNumberOfStudyRelatedInstances()
	{
		return integer(34);
	}

	public void setNumberOfStudyRelatedInstances(Integer value)
	{
		set(34, value);
	}

	public int getNumberOfStudyRelatedInstancesIntValue()
	{
		return intValue(34);
	}

	public void setNumberOfStudyRelatedInstances(int value)
	{
		set(34, Integer.valueOf(value));
	}

	/**
	 * Slot 35 is separate from the series counter in slot 33, so setting one leaves the other
	 * unchanged.
	 */
	public Integer getSeriesInStudy()
	{
		return integer(35);
	}

	public void setSeriesInStudy(Integer value)
	{
		set(35, value);
	}

	public int getSeriesInStudyIntValue()
	{
		return intValue(35);
	}

	public void setSeriesInStudy(int value)
	{
		set(35, Integer.valueOf(value));
	}

	public java.util.Date getCreationDateTime()
	{
		return date(36);
	}

	public void setCreationDateTime(java.util.Date value)
	{
		set(36, value);
	}

	public java.util.Date getTouchedDateTime()
	{
		return date(37);
	}

	public void setTouchedDateTime(java.util.Date value)
	{
		set(37, value);
	}

	public ArrayList<SeriesDto> getSeries()
	{
		return getChildList(DtoCreatorFacArchive.SERIES.getDictIndex());
	}

	/** the patient of the study, if fetched or set */
	public PatientDto getPatient()
	{
		return (PatientDto) getParentDto(DtoCreatorFacArchive.PATIENT.getDictIndex());
	}

	public ArrayList<StudyMandantDto> getStudyMandants()
	{
		return getChildList(DtoCreatorFacArchive.STUDY_MANDANT.getDictIndex());
	}

	/** the mandant entry with this value, null if the study has none */
	public StudyMandantDto getStudyMandant(String mandant)
	{
		ArrayList l = getStudyMandants();
		for (int i = 0; i < l.size(); i++)
		{
			StudyMandantDto m = (StudyMandantDto) l.get(i);
			// Returns the first entry whose mandant equals the argument; a null argument matches
			// nothing, and entries with a null mandant never match.
			if (mandant != null && mandant.equals(m.getMandant()))
				return m;
		}
		return null;
	}
}
