/*
 * Holds one network AE. Its title, roles and connections are fixed at construction, while the
 * description and preferred calling titles are set later and transfer capabilities are appended.
 * Null arrays are replaced by empty ones in the constructor and in the setter, so
 * getNetworkConnections and getDicomPreferredCallingAETitle never return null.
 */
package com.lanbelor.configuration.dicom.dataobjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A network application entity of a DICOM device (DICOM object class dicomNetworkAE): its AE title,
 * whether it accepts and/or initiates associations, the connections it uses and its transfer
 * capabilities.
 */
public class DicomNetworkAE
{
	private final String dicomAETitle;
	private final boolean dicomAssociationAcceptor;
	private final boolean dicomAssociationInitiator;
	/**
	 * Stored as given, without a copy, and getNetworkConnections returns this same array, so later
	 * changes to it show here.
	 */
	private final DicomNetworkConnection[] networkConnections;
	/**
	 * Null until setDicomDescription is called; there is no default text.
	 */
	private String dicomDescription = null;
	private String[] dicomPreferredCallingAETitle = new String[0];
	/**
	 * Capabilities in the order added; getTransferCapabilitiesList returns a new array of them.
	 */
	private final List<DicomTransferCapabilities> transferCapabilities = new ArrayList<DicomTransferCapabilities>();

	public DicomNetworkAE(String dicomAETitle, boolean dicomAssociationAcceptor, boolean dicomAssociationInitiator, DicomNetworkConnection[] networkConnections)
	{
		this.dicomAETitle = dicomAETitle;
		this.dicomAssociationAcceptor = dicomAssociationAcceptor;
		this.dicomAssociationInitiator = dicomAssociationInitiator;
		this.networkConnections = networkConnections == null ? new DicomNetworkConnection[0] : networkConnections;
	}

	public String getDicomAETitle()
	{
		return dicomAETitle;
	}

	public boolean isDicomAssociationAcceptor()
	{
		return dicomAssociationAcceptor;
	}

	public boolean isDicomAssociationInitiator()
	{
		return dicomAssociationInitiator;
	}

	public DicomNetworkConnection[] getNetworkConnections()
	{
		return networkConnections;
	}

	public String getDicomDescription()
	{
		return dicomDescription;
	}

	public void setDicomDescription(String dicomDescription)
	{
		this.dicomDescription = dicomDescription;
	}

	/**
	 * @return the AE titles this AE prefers to be called by, an empty array if none
	 */
	public String[] getDicomPreferredCallingAETitle()
	{
		return dicomPreferredCallingAETitle;
	}

	public void setDicomPreferredCallingAETitle(String[] aeTitles)
	{
		this.dicomPreferredCallingAETitle = aeTitles == null ? new String[0] : aeTitles;
	}

	public DicomTransferCapabilities[] getTransferCapabilitiesList()
	{
		return transferCapabilities.toArray(new DicomTransferCapabilities[transferCapabilities.size()]);
	}

	public void addTransferCapabilities(DicomTransferCapabilities tc)
	{
		transferCapabilities.add(tc);
	}

	public String toString()
	{
		// Prints only the number of transfer capabilities, not the capabilities themselves.
		return "NetworkAE " + dicomAETitle + " " + Arrays.toString(networkConnections) + " " + transferCapabilities.size() + " transfer capabilities";
	}
}
