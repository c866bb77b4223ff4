/*
 * Answers C-FIND requests for this service. doCFind makes sure the association carries a shared
 * AssocLog and prints the request dataset to standard output. It then returns a fresh
 * GPWLMultiFindRsp, which the dcm4che service base polls for the result datasets.
 */
package com.melvitro.archive.dicom.service.gpwl;

import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.util.AssocLog;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public class GPWLScp extends DcmServiceBase
{

	private DcmSrvCfg dcmSrvCfg;

	public GPWLScp(DcmSrvCfg dcmSrvCfg)
	{
		this.dcmSrvCfg = dcmSrvCfg;
	}

	@Override
	protected MultiDimseRsp doCFind(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException
	{
   		// The AssocLog is kept on the association under "AssocLog" so later requests on the same
   		// association reuse it; the first request creates and stores it.
   		AssocLog assocLog = (AssocLog) assoc.getAssociation().getProperty("AssocLog");
   		if (assocLog == null) {
   			assocLog = new AssocLog(assoc.getAssociation());
			assoc.getAssociation().putProperty("AssocLog", assocLog);
		}

		Dataset rqData = rq.getDataset();
		System.out.println("GPWLScp doCFind -----------------------------------------");
		rqData.dumpDataset(System.out, null);

		// A new response object per request, so each C-FIND gets its own cancel flag.
		return new GPWLMultiFindRsp();

	}

	public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg)
	{
		this.dcmSrvCfg = dcmSrvCfg;
	}

}
