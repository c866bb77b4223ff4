/*
 * Flattens the evidence references of a DICOM KOS dataset into one LoadableImage per referenced
 * SOP instance. It walks studies, then series, then SOP items. For each SOP it builds a fresh
 * dataset carrying the UIDs inherited from its study and series plus the series' retrieve AE
 * title. The result wraps that list with the KOS's own Study Instance UID.
 */
package com.lanbelor.xds.dicom.kos;

import com.lanbelor.xds.dicom.kos.dataobject.KeyObjectLoadData;
import com.lanbelor.xds.dicom.kos.dataobject.LoadableImage;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;

/**
 * Reads the instances a DICOM key object selection document references from its Current
 * Requested Procedure Evidence Sequence (0040,A375): per study (0020,000D) the Referenced Series
 * Sequence (0008,1115) with Series Instance UID and Retrieve AE Title, per series the Referenced
 * SOP Sequence (0008,1199) with Referenced SOP Class and Instance UID.
 */
public class KeyObjectParser
{
	/**
	 * Tags are written as group<<16 | element, e.g. 0x0040A375 is (0040,A375).
	 */
	private static final int CurrentRequestedProcedureEvidenceSequence = 0x0040A375;
	private static final int ReferencedSeriesSequence = 0x00081115;
	private static final int ReferencedSOPSequence = 0x00081199;
	private static final int ReferencedSOPClassUID = 0x00081150;
	private static final int ReferencedSOPInstanceUID = 0x00081155;
	private static final int RetrieveAETitle = 0x00080054;
	private static final int SOPClassUID = 0x00080016;
	private static final int SOPInstanceUID = 0x00080018;
	private static final int StudyInstanceUID = 0x0020000D;
	private static final int SeriesInstanceUID = 0x0020000E;

	/**
	 * @return the referenced instances; none if the KOS has no evidence sequence
	 */
	public KeyObjectLoadData parseKOSDataset(Dataset kos)
	{
		List<LoadableImage> images = new ArrayList<LoadableImage>();
		DcmElement studies = kos.get(CurrentRequestedProcedureEvidenceSequence);
		// The null check sits in each loop condition, so a missing sequence at any level adds
		// nothing from that branch.
		for (int i = 0; studies != null && i < studies.countItems(); i++)
		{
			Dataset study = studies.getItem(i);
			String studyUID = study.getString(StudyInstanceUID);
			DcmElement series = study.get(ReferencedSeriesSequence);
			for (int j = 0; series != null && j < series.countItems(); j++)
			{
				Dataset ser = series.getItem(j);
				String seriesUID = ser.getString(SeriesInstanceUID);
				// The AE title is read once per series item and copied into every instance of that
				// series; only the series level is read for it.
				String aet = ser.getString(RetrieveAETitle);
				DcmElement sops = ser.get(ReferencedSOPSequence);
				for (int k = 0; sops != null && k < sops.countItems(); k++)
				{
					Dataset sop = sops.getItem(k);
					// A new dataset per instance keeps the images independent of each other and of
					// the KOS.
					Dataset ds = DcmObjectFactory.getInstance().newDataset();
					ds.putUI(StudyInstanceUID, studyUID);
					ds.putUI(SeriesInstanceUID, seriesUID);
					ds.putUI(SOPClassUID, sop.getString(ReferencedSOPClassUID));
					ds.putUI(SOPInstanceUID, sop.getString(ReferencedSOPInstanceUID));
					if (aet != null)
						ds.putAE(RetrieveAETitle, aet);
					images.add(new LoadableImage(ds));
				}
			}
		}
		// The study UID passed on is the KOS's top-level one; the UIDs of the referenced studies
		// live only in each image's dataset.
		return new KeyObjectLoadData(kos.getString(StudyInstanceUID), images.toArray(new LoadableImage[images.size()]));
	}
}
