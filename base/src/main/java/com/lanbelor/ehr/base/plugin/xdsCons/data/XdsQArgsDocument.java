/*
 * Holds the optional FindDocuments filters as plain settable values, each null until it is set.
 * The values fall into three kinds: status strings, lists of classification codes, and from/to
 * date pairs for creation, service start and service stop. The class keeps every value by
 * reference and checks nothing. It does not check that a From date comes before its To date or
 * that a list is non-empty. Whatever builds the query decides how a null filter differs from an
 * empty one. toString joins all fifteen values in declaration order.
 */
package com.lanbelor.ehr.base.plugin.xdsCons.data;

import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Arguments of the stored query FindDocuments (all optional; codes combine as in IHE ITI-18).
 */
public class XdsQArgsDocument implements Serializable
{
	private static final long serialVersionUID = 91305221205780529L;

	/**
	 * A plain array held by reference: the array returned by the getter is the one the setter
	 * received, so editing its elements changes these arguments.
	 */
	private String[] documentStatus;
	/**
	 * This and the other code lists below each hold classification entries for one code kind. Each
	 * list is kept as given, with duplicates and order left unchanged.
	 */
	private ArrayList<IHEClassificationClientDto> classCodes;
	private ArrayList<IHEClassificationClientDto> typeCodes;
	private ArrayList<IHEClassificationClientDto> practiceSettingCodes;
	private ArrayList<IHEClassificationClientDto> healthcareFacilityTypeCodes;
	private ArrayList<IHEClassificationClientDto> eventCodes;
	private ArrayList<IHEClassificationClientDto> confidentialityCodes;
	private ArrayList<IHEClassificationClientDto> formatCodes;
	/**
	 * Held by reference like documentStatus, and the array's strings are passed on unchanged.
	 */
	private String[] authorPersons;
	/**
	 * This and the other From/To pairs below bound a time range. Any bound may be null, and no
	 * order between the two bounds is enforced.
	 */
	private Date creationDateFrom;
	private Date creationDateTo;
	private Date serviceStartDateFrom;
	private Date serviceStartDateTo;
	private Date serviceStopDateFrom;
	private Date serviceStopDateTo;

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public String[] getDocumentStatus()
	{
		return this.documentStatus;
	}

	public void setDocumentStatus(String[] documentStatus)
	{
		this.documentStatus = documentStatus;
	}

	public ArrayList<IHEClassificationClientDto> getClassCodes()
	{
		return this.classCodes;
	}

	public void setClassCodes(ArrayList<IHEClassificationClientDto> classCodes)
	{
		this.classCodes = classCodes;
	}

	public ArrayList<IHEClassificationClientDto> getTypeCodes()
	{
		return this.typeCodes;
	}

	public void setTypeCodes(ArrayList<IHEClassificationClientDto> typeCodes)
	{
		this.typeCodes = typeCodes;
	}

	public ArrayList<IHEClassificationClientDto> getPracticeSettingCodes()
	{
		return this.practiceSettingCodes;
	}

	public void setPracticeSettingCodes(ArrayList<IHEClassificationClientDto> practiceSettingCodes)
	{
		this.practiceSettingCodes = practiceSettingCodes;
	}

	public ArrayList<IHEClassificationClientDto> getHealthcareFacilityTypeCodes()
	{
		return this.healthcareFacilityTypeCodes;
	}

	public void setHealthcareFacilityTypeCodes(ArrayList<IHEClassificationClientDto> healthcareFacilityTypeCodes)
	{
		this.healthcareFacilityTypeCodes = healthcareFacilityTypeCodes;
	}

	public ArrayList<IHEClassificationClientDto> getEventCodes()
	{
		return this.eventCodes;
	}

	public void setEventCodes(ArrayList<IHEClassificationClientDto> eventCodes)
	{
		this.eventCodes = eventCodes;
	}

	public ArrayList<IHEClassificationClientDto> getConfidentialityCodes()
	{
		return this.confidentialityCodes;
	}

	public void setConfidentialityCodes(ArrayList<IHEClassificationClientDto> confidentialityCodes)
	{
		this.confidentialityCodes = confidentialityCodes;
	}

	public ArrayList<IHEClassificationClientDto> getFormatCodes()
	{
		return this.formatCodes;
	}

	public void setFormatCodes(ArrayList<IHEClassificationClientDto> formatCodes)
	{
		this.formatCodes = formatCodes;
	}

	public String[] getAuthorPersons()
	{
		return this.authorPersons;
	}

	public void setAuthorPersons(String[] authorPersons)
	{
		this.authorPersons = authorPersons;
	}

	/**
	 * java.util.Date is mutable, so calling setTime on the returned object also changes the stored
	 * bound.
	 */
	public Date getCreationDateFrom()
	{
		return this.creationDateFrom;
	}

	public void setCreationDateFrom(Date creationDateFrom)
	{
		this.creationDateFrom = creationDateFrom;
	}

	public Date getCreationDateTo()
	{
		return this.creationDateTo;
	}

	public void setCreationDateTo(Date creationDateTo)
	{
		this.creationDateTo = creationDateTo;
	}

	public Date getServiceStartDateFrom()
	{
		return this.serviceStartDateFrom;
	}

	public void setServiceStartDateFrom(Date serviceStartDateFrom)
	{
		this.serviceStartDateFrom = serviceStartDateFrom;
	}

	public Date getServiceStartDateTo()
	{
		return this.serviceStartDateTo;
	}

	public void setServiceStartDateTo(Date serviceStartDateTo)
	{
		this.serviceStartDateTo = serviceStartDateTo;
	}

	public Date getServiceStopDateFrom()
	{
		return this.serviceStopDateFrom;
	}

	public void setServiceStopDateFrom(Date serviceStopDateFrom)
	{
		this.serviceStopDateFrom = serviceStopDateFrom;
	}

	public Date getServiceStopDateTo()
	{
		return this.serviceStopDateTo;
	}

	public void setServiceStopDateTo(Date serviceStopDateTo)
	{
		this.serviceStopDateTo = serviceStopDateTo;
	}

	@Override
	public String toString()
	{
		// The String[] fields appear in this text as the default array text (type and hash code),
		// not their elements; the lists and dates print their contents.
		return "XdsQArgsDocument[" + "documentStatus=" + documentStatus + ", " + "classCodes=" + classCodes + ", " + "typeCodes=" + typeCodes + ", " + "practiceSettingCodes=" + practiceSettingCodes + ", " + "healthcareFacilityTypeCodes=" + healthcareFacilityTypeCodes + ", " + "eventCodes=" + eventCodes + ", " + "confidentialityCodes=" + confidentialityCodes + ", " + "formatCodes=" + formatCodes + ", " + "authorPersons=" + authorPersons + ", " + "creationDateFrom=" + creationDateFrom + ", " + "creationDateTo=" + creationDateTo + ", " + "serviceStartDateFrom=" + serviceStartDateFrom + ", " + "serviceStartDateTo=" + serviceStartDateTo + ", " + "serviceStopDateFrom=" + serviceStopDateFrom + ", " + "serviceStopDateTo=" + serviceStopDateTo + "]";
	}
}
