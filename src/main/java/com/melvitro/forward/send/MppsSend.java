/*
 * Forwards Modality Performed Procedure Step messages either as DICOM N-CREATE/N-SET requests or
 * through a web service client, chosen by the forward group's MPPS destination protocol.
 * sendMppsOrder decodes the stored dataset of a ForwardObj and reads the private PPSType tag to
 * choose between create and set. It then hands the order's destination and called values to
 * sendMpps. The DICOM path opens an association that proposes only the MPPS SOP class, on context
 * id 1.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.webservice.tsystems.mpps.client.MppsClient;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.util.Util;

import config.AEData;
import config.AeDataMap;

import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;

public class MppsSend extends BaseDcmSend
{
	private StoreForwardGroupCfg fgrcfg;

	public MppsSend(StoreForwardGroupCfg fgrcfg, AEData aeData, ArchiveLogMessage log)
	{
		super(fgrcfg.getDcmSrvSocketFac(), log);
		this.fgrcfg = fgrcfg;
		this.aeData = aeData;
	}
	
	public MppsSend(StoreForwardGroupCfg fgrcfg, ArchiveLogMessage log)
	{
		super(fgrcfg.getDcmSrvSocketFac(), log);
		this.fgrcfg = fgrcfg;
	}
	
		
	public void sendMpps(Dataset ds, ForwardObj obj, String configName,String destination, String called, boolean isCreateRQ) throws Exception
	{
		// Only the values DICOM and WebService select a path; any other protocol value returns
		// without sending.
		if(fgrcfg.getMppsDestProtocol().equals("DICOM"))
		{
			String iUid = ds.getString(Tags.SOPInstanceUID);
			if(log.stl() != null)
			{
				log.stl().contextID(iUid);
				// (0040,0253) Performed Procedure Step ID
				log.stl().addIndexIDs(ds.getString(4194899));
			}
			
			log.addInfo("sendMpps iUid :" + iUid);
			log.setSubject(log.getSubject() + ", iUid:" + iUid);
			// The AE resolved from the destination name replaces any AEData given to the
			// constructor.
			aeData = AeDataMap.getAeData(destination);

			this.openAssociation(aeData, fgrcfg.getConnectSettings(), called);
			Association ass = assoc.getAssociation();
	
			// Context 1 is the only one proposed, so a null transfer syntax means the peer does
			// not accept MPPS.
			if (ass.getAcceptedTransferSyntaxUID(1) == null)
			{
				throw new Exception("MPPS Service not supported by : " + aeData);
			}
			
			Command storeRqCmd = objectFactory.newCommand();
			
			log.addFine("remove private TAG PPSType is NCreate :" + isCreateRQ);
			// private PPSType tag
			ds.remove(589840);
			
			if(isCreateRQ)
			{
				// Both requests address the procedure step by the dataset's SOP Instance UID.
				storeRqCmd.initNCreateRQ(ass.nextMsgID(), UIDs.ModalityPerformedProcedureStep, iUid);
			}
			else
			{
				storeRqCmd.initNSetRQ(ass.nextMsgID(), UIDs.ModalityPerformedProcedureStep, iUid);
			}
			
			Dimse dimse = associationFactory.newDimse(1, storeRqCmd, ds);
			
			FutureRSP rsp = assoc.invoke(dimse);
			// Any non-zero status, warnings included, is treated as failure and thrown with the
			// response in the message.
			if (rsp.get().getCommand().getStatus() != 0)
			{
				throw new Exception("\r\n\r\n MppsSend sendMpps FutureRSP status NOT success !!!" + rsp.get());
			}
			else
			{
				log.addInfo("MppsSend sendMpps FutureRSP status IS success !!!");

			}
		}
		else if(fgrcfg.getMppsDestProtocol().equals("WebService"))
		{
			MppsClient.sendMpps(ds,destination, isCreateRQ);
		}
	}

	public void sendMppsOrder(ForwardObj obj) throws Exception
	{
		Util util = new Util();
		Dataset ds = util.byteAToDataset(obj.getDto().getDataFile());
		// private PPSType tag
		String ppsType = ds.getString(589840);
		
		log.setSubject(log.getSubject() + ", N" + ppsType);
		log.addInfo("MppsSend PPSType : " + ppsType);
		
		// The dump is built only when FINE logging or debug tracing is enabled.
		if (log.shouldLog(Level.FINE) || (log.stl() != null && log.stl().shouldLog().debug()))
		{
			// (0040,0252) Performed Procedure Step Status
			log.bufferDebug(Util.getDsDump(ds, log).toString(),"MppsForwarded:" + ds.getString(4194898));
		}
		
		// Only CREATE and SET are accepted; a null, empty or other value throws before anything is
		// sent. CREATE leads to N-CREATE and SET to N-SET.
		if(ppsType != null && ppsType.length() != 0 && (ppsType.equals("SET") || ppsType.equals("CREATE")))
		{
			sendMpps(ds, obj, obj.getDto().getServiceCfgName(),obj.getDto().getDestination(), obj.getDto().getCalled(), ppsType.equals("CREATE"));
		}
		else
		{
			throw new Exception("MppsSend sendMpps private tag PPSType is null unable to perform forward");
		}	
	}	
	
	@Override
	protected AAssociateRQ createAAssociateRQ(AEData aeData, String calling) throws DcmServiceException
	{
		AAssociateRQ rq = associationFactory.newAAssociateRQ();
		rq.setCalledAET(aeData.getAet());
		rq.setCallingAET(calling);

		rq.addPresContext(associationFactory.newPresContext(1,
				UIDs.ModalityPerformedProcedureStep, BaseDcmSend.NATIVE_LE_TS));
		
		return rq;
	}
}
