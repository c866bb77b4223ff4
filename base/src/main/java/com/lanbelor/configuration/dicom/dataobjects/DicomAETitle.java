/*
 * Wraps one AE title string so it can be passed to and returned from DicomAETitleManager; toString
 * gives the bare title.
 */
package com.lanbelor.configuration.dicom.dataobjects;

/**
 * An entry of the registry of unique AE titles (DICOM object class dicomUniqueAETitle).
 */
public class DicomAETitle
{
	private final String dicomAETitle;

	public DicomAETitle(String dicomAETitle)
	{
		this.dicomAETitle = dicomAETitle;
	}

	public String getDicomAETitle()
	{
		return dicomAETitle;
	}

	public String toString()
	{
		return dicomAETitle;
	}
}
