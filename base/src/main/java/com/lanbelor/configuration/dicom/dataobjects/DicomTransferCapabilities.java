/*
 * Holds one transfer capability that does not change after construction. The constructor replaces
 * a null syntax array with an empty one, so getDicomTransferSyntax never returns null.
 */
package com.lanbelor.configuration.dicom.dataobjects;

import java.util.Arrays;

/**
 * A transfer capability of a network AE (DICOM object class dicomTransferCapability): a SOP class
 * the AE supports in a role (SCU or SCP) with its transfer syntaxes.
 */
public class DicomTransferCapabilities
{
	private final String cn;
	private final String dicomSOPClass;
	private final String dicomTransferRole;
	/**
	 * Kept as passed in, without a copy, and the getter returns this same array, so changes made
	 * by the caller or by a reader show here.
	 */
	private final String[] dicomTransferSyntax;

	/**
	 * @param cn name of the capability, e.g. "ModalityWorklistInformationModelFIND"
	 * @param dicomSOPClass SOP class UID
	 * @param dicomTransferRole "SCU" or "SCP"
	 * @param dicomTransferSyntax transfer syntax UIDs
	 */
	public DicomTransferCapabilities(String cn, String dicomSOPClass, String dicomTransferRole, String[] dicomTransferSyntax)
	{
		this.cn = cn;
		this.dicomSOPClass = dicomSOPClass;
		this.dicomTransferRole = dicomTransferRole;
		this.dicomTransferSyntax = dicomTransferSyntax == null ? new String[0] : dicomTransferSyntax;
	}

	public String getCN()
	{
		return cn;
	}

	public String getDicomSOPClass()
	{
		return dicomSOPClass;
	}

	public String getDicomTransferRole()
	{
		return dicomTransferRole;
	}

	public String[] getDicomTransferSyntax()
	{
		return dicomTransferSyntax;
	}

	public String toString()
	{
		return "TransferCapability " + cn + " " + dicomSOPClass + " " + dicomTransferRole + " " + Arrays.toString(dicomTransferSyntax);
	}
}
