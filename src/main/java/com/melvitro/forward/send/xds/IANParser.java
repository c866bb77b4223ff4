/*
 * Scans an instance availability notification dataset for any referenced SOP instance marked
 * UNAVAILABLE. It walks every referenced series item and, inside each, every referenced SOP item.
 */
package com.melvitro.forward.send.xds;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.SpecificCharacterSet;
import org.dcm4che.dict.Tags;

public class IANParser
{
	public IANParser()
	{
	}
	
	
	/**
	 * Returns the StudyUID if any of its InstanceAvailabilities is "UNAVAILABLE",
	 * otherwise null is returned
	 */
	public String getUnavailableStudyUID(Dataset ianDataset)
	{
		// If the dataset has no StudyInstanceUID, a match still returns null, the same result as
		// no match.
		String studyUID = ianDataset.getString(Tags.StudyInstanceUID);
		boolean isUnavailable = false;
		
		SpecificCharacterSet scs = ianDataset.getSpecificCharacterSet();
		
		DcmElement seriesSequence = ianDataset.get(Tags.RefSeriesSeq);
		for (int i=0; i < seriesSequence.vm(scs); i++)
		{
			Dataset seriesSequenceDataset = seriesSequence.getItem(i);
			
			DcmElement sopSequence = seriesSequenceDataset.get(Tags.RefSOPSeq);
			for (int x=0; x < sopSequence.vm(scs); x++)
			{
				Dataset sopSequenceDataset = sopSequence.getItem(x);
				
				String availability = sopSequenceDataset.getString(Tags.InstanceAvailability);
				// The match ignores case, so "unavailable" counts too. The loop keeps reading
				// after the first match, but the result is decided by then.
				isUnavailable = isUnavailable || availability.equalsIgnoreCase("UNAVAILABLE"); 
			}
		}
		
		if (isUnavailable)
			return studyUID;
		else
			return null;
	}
}
