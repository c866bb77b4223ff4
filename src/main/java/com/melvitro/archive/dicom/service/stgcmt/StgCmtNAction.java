/*
 * Handles a DICOM Storage Commitment N-ACTION request received by this SCP. handleNAction sets up
 * per-association logging, validates the request with checkAction, resolves the called AE's
 * network configuration and builds a StoreForwardManag for the calling/called pair. From the
 * forward destinations it picks one of three routes: queue a forward order, forward directly to a
 * single destination over a new association, or create a local SCP order, optionally after making
 * sure the referenced instances are flushed. Failures reach the caller as DcmServiceException or
 * IOException, and any other exception is wrapped as ProcessingFailure.
 */
package com.melvitro.archive.dicom.service.stgcmt;

import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.AssocLog;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.forward.ordermanag.DestinationGroupObj;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.forward.send.StgCmtScuSend;
import com.melvitro.log.base.Action;
import com.melvitro.util.Util;

import config.AEData;
import config.AeDataMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.SpecificCharacterSet;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public class StgCmtNAction {

	/**
	 * DcmServiceException and IOException are logged and rethrown unchanged. Any other exception
	 * becomes a ProcessingFailure DcmServiceException. When a log with an STL part exists, the
	 * part started here is stopped in the finally block on every path.
	 */
	public void handleNAction(ActiveAssociation assoc, Dimse rq,
			Command rspCmd, DcmSrvCfg dcmSrvCfg) throws IOException,
			DcmServiceException {
		
		Command cmd = rq.getCommand();
		ArchiveLogMessage log = null;
		
		try {
		
		Dataset data = rq.getDataset();
		
		// The Transaction UID is read before validation so it can label the logger; it may still
		// be null here, and checkAction rejects that case below.
		String uid = data.getString(Tags.TransactionUID);
		
	
		// The AssocLog is created lazily and stored as an association property, so later requests
		// on the same association reuse it.
		AssocLog assocLog = ((AssocLog) assoc.getAssociation().getProperty("AssocLog"));
		if (assocLog==null) {
		  assocLog = new AssocLog(assoc.getAssociation());
		  assoc.getAssociation().putProperty("AssocLog",assocLog);
		}

	    log = assocLog.getLoggerFor(Action.STGCMT_NACTION,"TransUid = "+uid, STLActor.StgCmtSCP,new STLActorInstance(assoc.getAssociation().getCallingAET()+"->"+assoc.getAssociation().getCalledAET()),assoc.getAssociation().getSocket().getInetAddress());

	    // stl() may be null; when present, the transaction UID becomes its context id.
	    if (log.stl()!=null) {
	        log.stl().contextID(uid);
	        log.stl().startPart("handle", "NAction");
	    }
	 
	    // The dataset dump is built only when FINE logging or STL debug is enabled.
	    if (log.shouldLog(Level.FINE) || (log.stl()!=null && log.stl().shouldLog().debug()) ) {
		      log.bufferDebug(Util.getDsDump(data, log).toString(), "StgCmtNAction");  
	    }


		// Validation runs after the logger exists, so rejections are logged. Its
		// DcmServiceException goes through the first catch and is rethrown unchanged.
		checkAction(log, cmd, data);
		
		
		
		Association association = assoc.getAssociation();

		DcmSrvNetworkAeCfg nwAeCfg = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(assoc.getAssociation().getCalledAET());
		association.putProperty("DcmSrvNetworkAeCfg", nwAeCfg);
		
		StoreForwardManag forwardManag = new StoreForwardManag("CMT_FORWARD", association.getCalledAET(), 
				association.getCallingAET(), nwAeCfg.getUsedStoreForwardGroups(association.getCallingAET()), log, null);
		
		String cfgName = nwAeCfg.getStgCmtSettings().getStgCmtConfigName();

		
        // The order route wins whenever an order destination exists or groups plus direct
        // destinations exceed one. For example, one group and one direct destination gives 2 > 1,
        // so an order is used even though a direct destination exists. A lone direct destination
        // with no order destination takes the direct route.
        if (forwardManag.isForwardOrderDestinationFound() 
        		|| (forwardManag.getDestinationsGroup().size() + forwardManag.getDirectDestinations().size()) > 1)
		{
			log.addInfo("createScuForwardOrder is no DirectForward ..");
		    createScuForwardOrder(forwardManag, uid, data, rq.getTransferSyntaxUID(), log, cfgName);
		}
		else if (forwardManag.isForwardDirectDestinationFound()){
			log.addInfo("createScuDirectForward ... no OrderForward ..");
			createScuDirectForward(forwardManag, uid, data, association.getCalledAET(), rq.getTransferSyntaxUID(), log, cfgName);
		}
		else{
			log.addInfo("createScpOrder is a normal Scp StgCmt... no forward ..");
			// A non-empty thread group from the StgCmt settings replaces the forward group used
			// for the local SCP order.
			if (nwAeCfg.getStgCmtSettings().getThreadGr()!=null 
					&& nwAeCfg.getStgCmtSettings().getThreadGr().length()>0){

				forwardManag.setAlternativeFwGr(nwAeCfg.getStgCmtSettings().getThreadGr());
			}
			createScpOrder(nwAeCfg, forwardManag,uid,data,rq.getTransferSyntaxUID(),log);    						    	 				
		} 

		
		} catch(DcmServiceException dcm) {
			if (log!=null) {
				log.addError("StgCmt doNAction DcmServiceException :",dcm);
			} else {
			  dcm.printStackTrace();
			}
			throw dcm;
		} catch(IOException io) {
			if (log!=null) {
				log.addError("StgCmt doNAction Exception : ",io);
				
			} else {
			  io.printStackTrace();
			}
			throw io;
		}catch(Exception e) {
			if (log!=null) {
				log.addError("StgCmt doNAction Exception : ",e);

			} else {
			  e.printStackTrace();
			}
			throw new DcmServiceException(Status.ProcessingFailure,e);
			
		}finally{
			if (log!=null && log.stl()!=null) {
		        log.stl().stopActPart();
			}
		}

	}	    
	
	
	/**
	 * Sets the forward type to CMT_SCP first. With AddStgCmtOrderToDBFlusher, the order goes
	 * through addGeneralForwardDto. Without it, the order is inserted with status CREATED and the
	 * returned group is notified. Any exception becomes a ProcessingFailure that carries the cause
	 * message.
	 */
	private void createScpOrder(DcmSrvNetworkAeCfg nwAeCfg, StoreForwardManag forwardManag, String uid, Dataset data, String tsx, ArchiveLogMessage log) throws DcmServiceException  {

		
		 log.addFine("create normal stgCmt order .....");
		 System.out.println(" \n\n createScpOrder .............. ");
		 try {
				forwardManag.setForwardType("CMT_SCP", log, true);
				
				
			if (nwAeCfg.getStgCmtSettings().isAddStgCmtOrderToDBFlusher()){
				 log.addFine("create normal stgCmt addGeneralForwardDto ..... AddStgCmtOrderToDBFlusher ");
				 System.out.println(" \n\n addGeneralForwardDto transID >"+tsx);				
			   forwardManag.addGeneralForwardDto(uid, data, tsx, log, nwAeCfg.getStgCmtSettings().getStgCmtConfigName(), true, false);
			}
			
			// The flush check sits after the flusher add and before the direct insert, so in the
			// direct-insert case the referenced instances are settled before the order row is
			// written.
			if (nwAeCfg.getStgCmtSettings().isFlushToDBOnStorageCommitment())
			{
				 log.addFine("isFlushToDBOnStorageCommitment ..... checkAssocManagCache ");
				
				
				// The Referenced SOP Sequence is non-null here because checkAction already
				// rejected requests without it.
				checkAssocManagCache(data.get(Tags.RefSOPSeq),log, data.getSpecificCharacterSet());
			}
			
			

			// This tests the same flag as the earlier block, so exactly one of the two order paths
			// runs.
			if (!nwAeCfg.getStgCmtSettings().isAddStgCmtOrderToDBFlusher()){
				 log.addFine("create normal stgCmt insertStgCmtScpForwardDto .....");
		
				
				// normal DB insert of the order, then notify the used forward group
			  String usedGroupName = forwardManag.insertNormalStgCmtOrder(uid, data, tsx, "CREATED", null, nwAeCfg.getStgCmtSettings().getStgCmtConfigName());
		      ForwardManag.getInstance().notify(usedGroupName);
			}
			
				
				
			} 	
			catch (Exception e) {
				e.printStackTrace();
				DcmServiceException ee = new DcmServiceException(Status.ProcessingFailure,"StoreForwardManag stgCmt order failed "+ e.getMessage());
				throw ee;
			}  

	}

	
	
    /**
     * Uses only the first direct destination. The steps run in order: open the association,
     * generate a key, insert the order as WAIT_FOR_ANSWER, swap in the created transaction UID,
     * then send. The association is closed in finally whether or not the send succeeds.
     */
    private void createScuDirectForward(StoreForwardManag forwardManag, String uid, Dataset data, String called, String tsx, ArchiveLogMessage log, String cfgName) throws DcmServiceException  {
    	
    	String dtoPk = null;
		 try {
		      StgCmtScuSend send = null;
		      try{
			    DestinationGroupObj dgr = (DestinationGroupObj)forwardManag.getDirectDestinations().get(0);
		        AEData aeData = AeDataMap.getAeData(dgr.getDestination());
		        
		        StoreForwardGroupCfg storeFGrCfg = DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(dgr.getGroup());

		        send = new StgCmtScuSend(storeFGrCfg.getDcmSrvSocketFac(), log);
		        send.openAssociation(aeData, storeFGrCfg.getConnectSettings(), called);
		        // The key is generated only after the association opens, so a connect failure
		        // leaves dtoPk null and no order to delete.
		        dtoPk = Utilities.generateGUID(new Object()); 
		        ForwardDto dto =forwardManag.insertForwardStgCmtOrder(uid, data, tsx, "WAIT_FOR_ANSWER", dtoPk, cfgName);
		        log.addInfo("stgcmt DirectForward... use created TransactionUID >"+dto.getCreatedTransactionUID()+" "+"not orig >"+data.getString(Tags.TransactionUID));

		        // Overwrites the Transaction UID in the request dataset itself, so the peer
		        // receives the created UID rather than the requester's.
		        data.putUI(Tags.TransactionUID, dto.getCreatedTransactionUID());
			    
		        send.sendStgCmt(data);
		      }finally{
		        if (send != null) {
		      	  send.closeAssoc();
		        }
		      }
			 } 	
				catch (Exception e) {
					log.addError("createScuDirectForward direct StgCmt forward failed", e);
					
					// Any failure after the key exists deletes the order, including a failure
					// inside the insert itself.
					if (dtoPk!=null){
					  forwardManag.deleteOrder(dtoPk);
					}
					DcmServiceException ee = new DcmServiceException(Status.ProcessingFailure,"direct StgCmt forward failed "+ e.getMessage());
					throw ee;
				}	    		
    }
		
	
	

    /**
     * Direct destinations are moved into the order with a warning, so the order reaches them as
     * well. A single general forward DTO is then added for the whole request.
     */
    private void createScuForwardOrder(StoreForwardManag forwardManag, String uid, Dataset data, String tsx, ArchiveLogMessage log, String cfgName) throws DcmServiceException {


		log.addFinest("create forward StgCmt order .....");
		try {
				
			      if (forwardManag.getDirectDestinations().size()>0){
				   log.addWarn("createScuForwardOrder DirectDestinations found in MULTI_STGCMT_FORWARD handle with order !!");
				   forwardManag.copyDirectToOrder();
			      }
				  forwardManag.addGeneralForwardDto(uid, data, tsx, log, cfgName, true, false);

			} 	
			catch (Exception e) {
				log.addError("StoreForwardManag stgCmt forward failed " + e.getMessage(),e);
				DcmServiceException ee = new DcmServiceException(Status.ProcessingFailure,
						"StoreForwardManag stgCmt forward failed " + e.getMessage());
				throw ee;
			} 
}




    /**
     * Collects the RefSOPInstanceUID of each sequence item, using vm as the item count. It then
     * constructs StgCmtFlusherInstanceCeck, which may flush or block before this returns.
     */
    private void checkAssocManagCache(DcmElement refSOPSeq, ArchiveLogMessage log, SpecificCharacterSet charSet){
		log.addFinest("StgCmtScp.start.checkAssocManagCache .......");
		long stop = System.currentTimeMillis();
    	ArrayList list = new ArrayList();
    	Dataset refSOP=null;
    	int n = refSOPSeq.vm(charSet);
    	for (int i=0; i<n;i++){
    		refSOP=refSOPSeq.getItem(i);
    		list.add(refSOP.getString(Tags.RefSOPInstanceUID));
    	}
        new StgCmtFlusherInstanceCeck(list,log);	  
		log.addFinest("StgCmtScp.end.checkAssocManagCache ....... in >"+(System.currentTimeMillis()-stop));

    }
    
	/**
	 * Runs four checks in order, and each failing check logs and throws. The Requested SOP
	 * Instance must be the Storage Commitment Push Model well-known instance, else
	 * NoSuchSOPInstance. The Action Type ID must be 1, else NoSuchActionType. The Transaction UID
	 * and the Referenced SOP Sequence must both be present, else MissingAttributeValue.
	 */
	private void checkAction(ArchiveLogMessage log, Command cmd, Dataset data)
	throws DcmServiceException {
		
	if (!(UIDs.StorageCommitmentPushModelSOPInstance.equals(cmd.getRequestedSOPInstanceUID(
			))))  {
		DcmServiceException e = new DcmServiceException(
				Status.NoSuchSOPInstance,"RequestedSOPInstanceUID isn't equal StorageCommitmentPushModelSOPInstance");
		log.addError(("RequestedSOPInstanceUID isn't equal StorageCommitmentPushModelSOPInstance UIDs."+
		"StorageCommitmentPushModelSOPInstance = "+UIDs.StorageCommitmentPushModelSOPInstance+", received = "+cmd.getRequestedSOPInstanceUID()),e);
		throw e;
	}
	// A missing Action Type ID reads as -1 and therefore fails this check too.
	if (cmd.getInt(Tags.ActionTypeID, -1)!=1) {
		DcmServiceException e = new DcmServiceException(Status.NoSuchActionType);
		log.addError("ActionTypeID Error NoSuchActionType ",e);
		throw e;
	}
	String uid = data.getString(Tags.TransactionUID);
	if (uid==null) {
		DcmServiceException e = new DcmServiceException(Status.MissingAttributeValue,"Missing Transaction UID (0008,1195) in Action Information");
		log.addError("Missing Transaction UID (0008,1195) in Action Information",e);
		throw e;
	}
	if (data.get(Tags.RefSOPSeq)==null) {
		DcmServiceException e = new DcmServiceException(Status.MissingAttributeValue,"Missing Referenced SOP Sequence (0008,1199) in Action Information");
		log.addError("Missing Referenced SOP Sequence (0008,1199) in Action Information",e);
		throw e;
	}
   }




}
