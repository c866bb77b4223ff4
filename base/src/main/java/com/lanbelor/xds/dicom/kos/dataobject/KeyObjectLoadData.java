/*
 * Holder pairing the KOS's Study Instance UID with the array of instances that KeyObjectParser
 * extracted; the array is stored and returned as given, not copied.
 */
package com.lanbelor.xds.dicom.kos.dataobject;

/**
 * What a key object selection document (KOS) references: its study and the instances.
 */
public class KeyObjectLoadData
{
	private final String studyInstanceUID;
	private final LoadableImage[] loadableImage;

	public KeyObjectLoadData(String studyInstanceUID, LoadableImage[] loadableImage)
	{
		this.studyInstanceUID = studyInstanceUID;
		this.loadableImage = loadableImage;
	}

	/** the Study Instance UID of the KOS itself */
	public String getStudyInstanceUID()
	{
		return studyInstanceUID;
	}

	public LoadableImage[] getLoadableImage()
	{
		return loadableImage;
	}
}
