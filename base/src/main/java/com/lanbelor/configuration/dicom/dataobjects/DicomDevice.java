/*
 * Holds a device's fixed identity, given to the constructor, and two lists that grow through the
 * add methods. The list getters return new arrays in insertion order. A network AE carries its own
 * connection array, so the device's connection list and each AE's connections are kept
 * independently.
 */
package com.lanbelor.configuration.dicom.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A DICOM device (DICOM object class dicomDevice) with its network connections and network AEs.
 */
public class DicomDevice
{
	private final String dicomDeviceName;
	private final boolean dicomInstalled;
	private final String dicomPrimaryDeviceType;
	private final List<DicomNetworkConnection> networkConnections = new ArrayList<DicomNetworkConnection>();
	/**
	 * AEs in the order added; nothing here checks that their connections appear in the device's
	 * own list.
	 */
	private final List<DicomNetworkAE> networkAEs = new ArrayList<DicomNetworkAE>();

	/**
	 * @param dicomPrimaryDeviceType e.g. "ARCHIVE"
	 */
	public DicomDevice(String dicomDeviceName, boolean dicomInstalled, String dicomPrimaryDeviceType)
	{
		this.dicomDeviceName = dicomDeviceName;
		this.dicomInstalled = dicomInstalled;
		this.dicomPrimaryDeviceType = dicomPrimaryDeviceType;
	}

	public String getDicomDeviceName()
	{
		return dicomDeviceName;
	}

	public boolean isDicomInstalled()
	{
		return dicomInstalled;
	}

	public String getDicomPrimaryDeviceType()
	{
		return dicomPrimaryDeviceType;
	}

	public void addNetworkConnection(DicomNetworkConnection nc)
	{
		networkConnections.add(nc);
	}

	public DicomNetworkConnection[] getNetworkConnectionList()
	{
		return networkConnections.toArray(new DicomNetworkConnection[networkConnections.size()]);
	}

	public void addNetworkAE(DicomNetworkAE ae)
	{
		networkAEs.add(ae);
	}

	public DicomNetworkAE[] getNetworkAEList()
	{
		return networkAEs.toArray(new DicomNetworkAE[networkAEs.size()]);
	}

	public String toString()
	{
		return "DicomDevice " + dicomDeviceName + " " + networkConnections + " " + networkAEs;
	}
}
