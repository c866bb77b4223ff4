/*
 * Holds an archive series as a DtoBase record: study key, modality, number, UID, instance count,
 * date, description and body part in slots 1 to 8, with instances and file locations as child
 * lists and the study as a parent. getFLInstanceMap joins the two child lists by matching each
 * instance's file location names against the series' own locations.
 */
package com.melvitro.dto.series;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.base.FLInstanceList;
import com.melvitro.dto.base.FLInstanceListItem;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.study.StudyDto;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A series of the archive (table SER); its instances and file locations are children.
 */
public class SeriesDto extends DtoBase
{
	public SeriesDto()
	{
		super(DtoCreatorFacArchive.SERIES);
	}

	public String getStudyPk()
	{
		return str(1);
	}

	public void setStudyPk(String value)
	{
		set(1, value);
	}

	public String getModality()
	{
		return str(2);
	}

	public void setModality(String value)
	{
		set(2, value);
	}

	public String getSeriesNumber()
	{
		return str(3);
	}

	public void setSeriesNumber(String value)
	{
		set(3, value);
	}

	public String getSeriesUID()
	{
		return str(4);
	}

	public void setSeriesUID(String value)
	{
		set(4, value);
	}

	public Integer getNumberOfSeriesRelatedInstances()
	{
		return integer(5);
	}

	public void setNumberOfSeriesRelatedInstances(Integer value)
	{
		set(5, value);
	}

	public int getNumberOfSeriesRelatedInstancesIntValue()
	{
		return intValue(5);
	}

	public void setNumberOfSeriesRelatedInstances(int value)
	{
		set(5, Integer.valueOf(value));
	}

	public java.util.Date getSeriesDateTime()
	{
		return date(6);
	}

	public void setSeriesDateTime(java.util.Date value)
	{
		set(6, value);
	}

	public String getSeriesDescription()
	{
		return str(7);
	}

	public void setSeriesDescription(String value)
	{
		set(7, value);
	}

	public String getBodyPartExamined()
	{
		return str(8);
	}

	public void setBodyPartExamined(String value)
	{
		set(8, value);
	}

	public ArrayList<InstanceDto> getInstances()
	{
		return getChildList(DtoCreatorFacArchive.INSTANCE.getDictIndex());
	}

	public ArrayList<FileLocationDto> getFileLocations()
	{
		return getChildList(DtoCreatorFacArchive.FILE_LOCATION.getDictIndex());
	}

	/** the study of the series, if fetched or set */
	public StudyDto getStudy()
	{
		return (StudyDto) getParentDto(DtoCreatorFacArchive.STUDY.getDictIndex());
	}

	/**
	 * per SOP instance UID of the series's instances the file locations (of the series) the
	 * instance is stored in, in the order of its FlList
	 * 
	 * @param onlyFLcalled
	 *            only file locations of this retrieve AE title (null: all)
	 * @param onlyFLType
	 *            only file locations of this type (null: all)
	 */
	public HashMap getFLInstanceMap(String onlyFLcalled, String onlyFLType)
	{
		// Indexes the series' file locations by name after the AE title and type filters; two
		// locations with the same name keep only the later one.
		HashMap<String, FileLocationDto> fls = new HashMap<String, FileLocationDto>();
		ArrayList l = getFileLocations();
		for (int i = 0; i < l.size(); i++)
		{
			FileLocationDto fl = (FileLocationDto) l.get(i);
			// A null filter lets every location through; a set filter drops any location whose
			// value differs, including one whose value is null.
			if (onlyFLcalled != null && !onlyFLcalled.equals(fl.getRetrieveAETitle()))
				continue;
			if (onlyFLType != null && !onlyFLType.equals(fl.getDtype()))
				continue;
			fls.put(fl.getFlName(), fl);
		}
		HashMap<String, FLInstanceList> map = new HashMap<String, FLInstanceList>();
		ArrayList inst = getInstances();
		for (int i = 0; i < inst.size(); i++)
		{
			InstanceDto in = (InstanceDto) inst.get(i);
			ArrayList<String> names = in.getFlNames();
			// One new list per instance, filled in the order of the instance's getFlNames and
			// skipping names that were filtered out or are not locations of this series.
			FLInstanceList fil = new FLInstanceList();
			for (int j = 0; j < names.size(); j++)
			{
				FileLocationDto fl = fls.get(names.get(j));
				if (fl != null)
					fil.addLocation(new FLInstanceListItem(fl, in.getMd5ForFl(names.get(j))));
			}
			// Instances with no matching location are left out, so a missing key means none of the
			// instance's locations passed the filters; a repeated SOP instance UID keeps the later
			// list. Example: locations A with AE X and B with AE Y, instance names [B, A] and
			// onlyFLcalled X give that instance a list holding only A with its MD5.
			if (fil.size() > 0)
				map.put(in.getSopInstanceUID(), fil);
		}
		return map;
	}
}
