/*
 * Sends one instance with C-STORE over an already open association, taking the dataset bytes from
 * a DirectForwardDataSource instead of a stored file. createAAssociateRQ proposes the presentation
 * contexts given to the constructor. send has makeCStoreRQ build the request around a fresh data
 * source tied to the caller's lock, then invokes it and waits for the response status.
 * getDatasource returns the data source of the latest request, so other code can reach it while
 * the transfer is running.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.dicom.service.NoPresContextException;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.util.LockObject;

import config.AEData;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dcm4che.data.Command;
import org.dcm4che.dict.Status;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PresContext;

/** 
 * This class is used for forwarding images directly from an assoc handle and not from the store directory.
 * Sending would be directly invoked from the assoc handle,with the help of a forwarddatasource
 */


public class DirectCStoreSend extends BaseDcmSend{

	/**
	 * Every element must be a PresContext, because createAAssociateRQ casts each one.
	 */
	private Collection presCtx = null;
	
	public DirectCStoreSend(Collection presCtx,DcmSrvSocketFac socketFac,ArchiveLogMessage log) {
		super(socketFac,log);
		this.presCtx = presCtx;
	}

	/* (non-Javadoc)
	 * @see com.melvitro.forward.send.BaseDcmSend#createAAssociateRQ(config.AEData, java.lang.String)
	 */
	protected AAssociateRQ createAAssociateRQ(AEData aeData,String calling)
			throws DcmServiceException {
		AAssociateRQ rq = af.newAAssociateRQ();

		rq.setCalledAET(aeData.getAet());
		rq.setCallingAET(calling);
		// Each context keeps its abstract syntax and transfer syntax list but gets a new ID from
		// rq.nextPCID(), so IDs from the source collection are not reused.
		Iterator it = presCtx.iterator();
		while(it.hasNext()){
			PresContext presContext = (PresContext) it.next();
			List list = presContext.getTransferSyntaxUIDs();
	        rq.addPresContext(
	            af.newPresContext(
	               rq.nextPCID(),
	               presContext.getAbstractSyntaxUID(),
	               (String[]) list.toArray(new String[list.size()])));
			
		}
 
		return rq;
	}
	
	
	public void send(String instanceUid,String soClass,String tsx,LockObject lock) throws Exception {
		// Cleared first, so getDatasource returns null rather than the previous request's source
		// until makeCStoreRQ creates a new one.
		datasource = null;
		Dimse dim = makeCStoreRQ(instanceUid, soClass, tsx, lock);
		FutureRSP fRsp = null;
		try{
			
			log.addFine( "send invoke start ..");
			fRsp = assoc.invoke(dim);
			log.addFine( "send invoke end ..");
		}catch(Exception e){
			throw e;
		}
		log.addFinest("fRsp >"+(fRsp));
		// get() blocks until the response arrives. Only Success is logged; warning statuses return
		// from this method without an exception, failure statuses throw.
		Command cmd = fRsp.get().getCommand();
		int status = cmd.getStatus();
		if(status==Status.Success){
			log.addInfo("DirectCStoreSend sendInstance FutureRSP status IS success !!! instanceUid >"+instanceUid);
		}else if((status & 0xF000) != 0xB000){
			throw new Exception("C-STORE failed with status 0x"+Integer.toHexString(status)+" instanceUid >"+instanceUid);
		}
	}

	
	private DirectForwardDataSource datasource = null;
	private Dimse makeCStoreRQ(String instanceUid, String cuid,String tsuid,LockObject lock)
		throws NoPresContextException,Exception {
		
		log.addFine("makeCStoreRQ start ..");
		Association ass = assoc.getAssociation();
		datasource = new DirectForwardDataSource(lock,log);
		// The accepted context must match both the SOP class and the transfer syntax passed in,
		// otherwise no request is built.
		PresContext pc = ass.getAcceptedPresContext(cuid, tsuid);
		if (pc == null) {
			throw new NoPresContextException("Presentation Ctx not accepted");
		}
		Command rq = of.newCommand();
		// The last argument is the priority, and 0 is medium in DICOM.
		rq.initCStoreRQ(ass.nextMsgID(), cuid, instanceUid,
				0);
		// When the association writes this Dimse, DirectForwardDataSource.writeTo takes its own
		// lock, releases the caller's lock and blocks until its own lock is released.
		Dimse dim = af.newDimse(pc.pcid(), rq, datasource);
		log.addFine("makeCStoreRQ end ..");
		return dim;
	}

	/**
	 * @return Returns the datasource.
	 */
	public DirectForwardDataSource getDatasource() {
		return datasource;
	}
}
