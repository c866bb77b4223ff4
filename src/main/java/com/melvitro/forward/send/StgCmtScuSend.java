/*
 * Sends storage commitment requests as N-ACTION requests on an open association. sendStgCmtOrder
 * decodes a stored forward order and stamps it with the order's created transaction UID before
 * sending, while sendStgCmt sends a caller's dataset as given. Both throw on any non-success
 * status, and both build the request through makeStgCmtStoreRQ, which picks an accepted
 * presentation context for the storage commitment SOP class.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.dicom.service.NoPresContextException;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.util.Util;

import config.AEData;

import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PresContext;

/**
 * 
 * StgCmtScuSend send STG_CMD_ITEM Order to Client given in ForwardObj.
 *
 */
public class StgCmtScuSend extends BaseDcmSend
{

	private ArchiveLogMessage log = null;

	public StgCmtScuSend(DcmSrvSocketFac socketFac, ArchiveLogMessage log)
	{
		super(socketFac, log);
		this.log = log;
	}

	public void sendStgCmtOrder(ForwardObj obj) throws Exception
	{

		Util util = new Util();
		Dataset ds = util.byteAToDataset(obj.getDto().getDataFile());

		// The created transaction UID replaces any TransactionUID in the stored dataset, so a
		// later N-EVENT-REPORT carrying it can be matched to this request.
		ds.putUI(Tags.TransactionUID, obj.getDto().getCreatedTransactionUID());

		if (this.log.shouldLog(Level.FINE) || this.log.stl() != null
				&& this.log.stl().shouldLog().debug())
		{
			this.log.bufferDebug(Util.getDsDump(ds, this.log).toString(),"StgCmtOrder");
		}

		FutureRSP rsp = this.assoc.invoke(makeStgCmtStoreRQ(ds));

		// Only status 0 counts as success and is recorded in the order's info buffer; anything
		// else throws with the response.
		if (rsp.get().getCommand().getStatus() == 0)
		{

			obj.addToInfoBuffer("StgCmtScuSend sendStgCmt FutureRSP status IS success !!!");
		}
		else
		{

			throw new Exception("StgCmtScuSend sendStgCmt FutureRSP status NOT success !!!"
					+ rsp.get());
		}
	}

	public void sendStgCmt(Dataset ds) throws Exception
	{

		try
		{
			
			FutureRSP rsp = this.assoc.invoke(makeStgCmtStoreRQ(ds));

			if (rsp.get().getCommand().getStatus() == 0)
			{
				
				this.log.addInfo("StgCmtScuSend sendStgCmt FutureRSP status IS success !!!");
			}
			else
			{
				
				throw new Exception("StgCmtScuSend sendStgCmt FutureRSP status NOT success !!!" + rsp.get());
			}

		}
		
		catch (Exception e)
		{
			throw e;
		}
			
	}

	@Override
	protected AAssociateRQ createAAssociateRQ(AEData aeData, String calling)
			throws DcmServiceException
	{

		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET(aeData.getAet());
		rq.setCallingAET(calling);
		// The context ID comes from rq.nextPCID(), so makeStgCmtStoreRQ finds the accepted context
		// by SOP class and transfer syntax rather than by a fixed ID.
		rq.addPresContext(af.newPresContext(rq.nextPCID(),
				"1.2.840.10008.1.20.1", NATIVE_LE_TS));

		return rq;

	}

	private Dimse makeStgCmtStoreRQ(Dataset ds) throws NoPresContextException,
			Exception
	{

		Association ass = assoc.getAssociation();

		// prefer explicit VR little endian, fall back to implicit VR little endian
		PresContext presCtx = ass.getAcceptedPresContext(
				"1.2.840.10008.1.20.1", "1.2.840.10008.1.2.1");
		// If neither transfer syntax was accepted, the exception message names the dataset's
		// SOPClassUID.
		if (presCtx == null)
		{
			presCtx = ass.getAcceptedPresContext("1.2.840.10008.1.20.1",
					"1.2.840.10008.1.2");
			if (presCtx == null)
			{
				throw new NoPresContextException("No Presentation Context for "
						+ ds.getString(Tags.SOPClassUID) + " accepted ..");
			}
		}

		Command storeRqCmd = of.newCommand();
		// Action type 1 is sent to the Storage Commitment Push Model SOP instance, with the
		// message ID taken from the association's counter.
		storeRqCmd.initNActionRQ(ass.nextMsgID(), "1.2.840.10008.1.20.1",
				"1.2.840.10008.1.20.1.1", 1);
		return af.newDimse(presCtx.pcid(), storeRqCmd, ds);
	}

}
