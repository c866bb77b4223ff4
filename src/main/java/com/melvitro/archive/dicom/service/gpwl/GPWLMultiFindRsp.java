/*
 * Produces the C-FIND result stream for one request: the service base calls next repeatedly, and a
 * cancel listener sets a flag that next reads. After a cancel, next sets status 0xFE00 (Cancel)
 * and returns null; otherwise it sets status 0 (Success) with a null dataset, so the response ends
 * without matches.
 */
package com.melvitro.archive.dicom.service.gpwl;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.DimseListener;

public class GPWLMultiFindRsp implements DcmServiceBase.MultiDimseRsp{

	private boolean canceled = false;
	
	public DimseListener getCancelListener()
	{
		 return new DimseListener()
	      {

	         public void dimseReceived(Association assoc, Dimse dimse)
	         {
	            // Any DIMSE delivered to this listener sets the flag, so the next call to next
	            // answers Cancel.
	            canceled = true;
	         }
	      };
	}
	   public Dataset next(ActiveAssociation assoc, Dimse rq, Command rspCmd)
	            throws DcmServiceException {
	    	
	        if (canceled) {
	        	rspCmd.putUS(Tags.Status, 0xFE00);
	            return null;
	        }
	        Dataset data = null;
	        try {
				data = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
	        

	        if (data == null) {
	        	rspCmd.putUS(Tags.Status, 0);
	        }
	        return data;
	    }

	    public void release() {
	    }

	
	
}
