/*
 * Wraps the per-instance dataset that KeyObjectParser builds; the reference is kept as is, so
 * changes to the returned dataset show through.
 */
package com.lanbelor.xds.dicom.kos.dataobject;

import org.dcm4che.data.Dataset;

/**
 * One instance a key object selection document references: a dataset with its Study, Series and
 * SOP Instance UID, SOP Class UID and, if given, the Retrieve AE Title.
 */
public class LoadableImage
{
	private final Dataset dataset;

	public LoadableImage(Dataset dataset)
	{
		this.dataset = dataset;
	}

	public Dataset getDataset()
	{
		return dataset;
	}
}
