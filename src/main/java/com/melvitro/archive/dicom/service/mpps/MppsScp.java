/*
 * Receives MPPS N-CREATE and N-SET requests, checks required attributes and passes each dataset on
 * to forward destinations. Both handlers fetch or create the association's shared AssocLog, build
 * a log entry for the request, write the command's instance UID into the dataset as
 * SOPInstanceUID, validate it, then call forward. forward marks the action in a private element,
 * queues a forward order when one is configured, and sends directly to any direct destinations.
 * N-CREATE stops when a check fails, while N-SET still forwards the dataset.
 */
package com.melvitro.archive.dicom.service.mpps;

import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.AssocLog;
import com.melvitro.forward.ordermanag.DestinationGroupObj;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.forward.send.MppsSend;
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
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public class MppsScp extends DcmServiceBase {

    /**
     * PPS status values, compared verbatim against the dataset's PPSStatus string in the check
     * methods.
     */
    private static final String IN_PROGRESS = "IN PROGRESS";
	private static final String COMPLETED = "COMPLETED";
	private static final String DISCONTINUED = "DISCONTINUED";

	/**
	 * Attributes that must hold at least one value on N-CREATE; checkCreateAttributs tests each
	 * one with vm and fails on the first that is empty or absent.
	 */
	private static final int[] TYPE1_NCREATE_ATTR = { Tags.ScheduledStepAttributesSeq, 
		Tags.PPSID, Tags.PerformedStationAET, Tags.PPSStartDate, Tags.PPSStartTime, 
		Tags.PPSStatus, Tags.Modality};

	/**
	 * Attributes required only once an N-SET moves the step to COMPLETED or DISCONTINUED.
	 */
	private static final int[] TYPE1_FINAL_ATTR = { Tags.PPSEndDate, Tags.PPSEndTime, Tags.PerformedSeriesSeq};

	/**
	 * Server config that forward uses to look up the called AE's network settings and connection
	 * name; the setter can replace it between requests.
	 */
	private DcmSrvCfg dcmSrvCfg;

	public MppsScp(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	public void stop() {
	}

	public void start() throws Exception {
	}

	/**
	 * Handles N-CREATE, taking the new instance UID from the response command's
	 * AffectedSOPInstanceUID rather than from the dataset. Every check or forward failure ends as
	 * a DcmServiceException with ProcessingFailure, because the outer catch rewraps even the
	 * MissingAttributeValue or InvalidAttributeValue raised by the checks.
	 */
	protected Dataset doNCreate(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
		Dataset mpps = rq.getDataset();
        String iuid = rspCmd.getAffectedSOPInstanceUID();
   		// One AssocLog per association, kept as an association property so that every request on
   		// it logs through the same object.
   		AssocLog assocLog = (AssocLog) assoc.getAssociation().getProperty("AssocLog");
   		if (assocLog == null) {
   			assocLog = new AssocLog(assoc.getAssociation());
			assoc.getAssociation().putProperty("AssocLog", assocLog);
		}
		// Log entry for this request: its subject is the PPS status plus the instance UID, the
		// actor instance is the calling->called AET pair, and the peer's socket address is
		// recorded.
		ArchiveLogMessage log = assocLog.getLoggerFor(Action.MPPS_NCREATE,
				mpps.getString(Tags.PPSStatus)+" " + iuid,
				STLActor.MppsSCP,
				new STLActorInstance(assoc.getAssociation().getCallingAET() + "->" + assoc.getAssociation().getCalledAET()),
				assoc.getAssociation().getSocket().getInetAddress());

		try {
    		try{
			log.addInfo("MppsScp doNCreate .. ");
	        StringBuffer sb = new StringBuffer();
	        sb.append("AffectedSOPInstanceUID = " + iuid);
	        sb.append("PPSStatus = " + mpps.getString(Tags.PPSStatus));
	        sb.append("PPSID = " + mpps.getString(Tags.PPSID));
	        sb.append("PerformedStationAET = " + mpps.getString(Tags.PerformedStationAET));
	        sb.append("PPSStartDate = " + mpps.getString(Tags.PPSStartDate));
	        sb.append("PPSStartTime = " + mpps.getString(Tags.PPSStartTime));
	        sb.append("Modality = " + mpps.getString(Tags.Modality));	        
	        log.addInfo(sb.toString());

	        if (ArchiveLogMessage.useSTL()) {
	        	log.stl().addIndexIDs(mpps.getString(Tags.PPSID));
	        	log.stl().contextID(iuid);
	        }
			// The full dataset dump is only built when fine or STL debug logging is on.
			if (log.shouldLog(Level.FINE) || (log.stl() != null && log.stl().shouldLog().debug()) ) 
				log.bufferDebug(Util.getDsDump(mpps, log).toString(),"MppsNCreate:"+mpps.getString(Tags.PPSStatus));

        	// Written before the checks so that the forwarded dataset carries the UID; forward
        	// reads it back from SOPInstanceUID when it creates the forward order.
        	mpps.putUI(Tags.SOPInstanceUID, iuid);
            checkCreateAttributs(mpps);
    		} catch (DcmServiceException e) {
    			log.addError("MppsScp doNCreate error : ",e);
    			throw new DcmServiceException(Status.ProcessingFailure, e);
    		}
			// Reached only after the checks pass; any exception from forward, including one from a
			// direct send, becomes ProcessingFailure and keeps its message.
			try {
				forward(assoc.getAssociation(), mpps, rq, true, log);
			} catch (Exception e) {
				log.addError("MppsScp NCreate forward error : ",e);
                DcmServiceException ee = new DcmServiceException(Status.ProcessingFailure, "StoreForwardManag mpps forward order failed :"+e.getMessage());
                throw ee;
			}
        } catch (DcmServiceException e) {
                throw new DcmServiceException(Status.ProcessingFailure,
                        "Exception in MPPS.create ", e);
        }
        // No dataset is returned with the N-CREATE response.
        return null;
    }

    /**
     * Handles N-SET for the instance named by the request's RequestedSOPInstanceUID. Only a
     * forward failure produces an error status here; that error is rewrapped as ProcessingFailure.
     */
    protected Dataset doNSet(ActiveAssociation assoc, Dimse rq, Command rspCmd)
            throws IOException, DcmServiceException {
        Command cmd = rq.getCommand();
        Dataset mpps = rq.getDataset();
        String iuid = cmd.getRequestedSOPInstanceUID();
   		AssocLog assocLog = (AssocLog) assoc.getAssociation().getProperty("AssocLog");
   		if (assocLog == null) {
   			assocLog = new AssocLog(assoc.getAssociation());
			assoc.getAssociation().putProperty("AssocLog", assocLog);
		}
		ArchiveLogMessage log = assocLog.getLoggerFor(Action.MPPS_NSET,
				mpps.getString(Tags.PPSStatus)+" " + iuid,
				STLActor.MppsSCP,
				new STLActorInstance(assoc.getAssociation().getCallingAET() + "->" + assoc.getAssociation().getCalledAET()),
				assoc.getAssociation().getSocket().getInetAddress());
        // The context ID is set whenever an STL logger exists, even when STL use is off for the
        // index IDs below.
        if (log.stl() != null) {
        	log.stl().contextID(iuid);
		}
        try {
    			log.addInfo("MppsScp doNSet .. ");
    			log.addInfo("RequestedSOPInstanceUID = " + iuid);
    	        if (ArchiveLogMessage.useSTL()) {
    	        	log.stl().addIndexIDs(mpps.getString(Tags.PPSID));
    	        	log.stl().contextID(iuid);
    	        }
    			if (log.shouldLog(Level.FINE) || (log.stl() != null && log.stl().shouldLog().debug()) ) 
    				log.bufferDebug(Util.getDsDump(mpps, log).toString(),"MppsNSet:"+mpps.getString(Tags.PPSStatus));

	            try {
	    			mpps.putUI(Tags.SOPInstanceUID, iuid);            
					checkSetAttributs(mpps);
				} catch (DcmServiceException e) {
					// attribute check failures are only logged, the forward still takes place
	    			log.addWarn("MppsScp doNSet warn :"+e.getMessage());
	    			log.addError("(just warn !!!)MppsScp doNSet error : ",e);
				}
	    		Association association = assoc.getAssociation();
    			try {
    				forward(association, mpps, rq, false, log);
    			} catch (Exception e) {
    				log.addError("MppsScp doNSet forward error : ",e);
					DcmServiceException ee = new DcmServiceException(Status.ProcessingFailure, "StoreForwardManag mpps forward failed " );
					throw ee;
    			}
    		} catch (DcmServiceException e) {
    			throw new DcmServiceException(Status.ProcessingFailure, "Exception in MPPS.set ", e);
    		}
    
        return null;
    }

	/**
	 * Sends one MPPS dataset on in two stages: first a stored forward order through
	 * StoreForwardManag when a forward-order destination is configured, then an immediate MppsSend
	 * to each direct destination. isCreate selects CREATE or SET in the private tag and is also
	 * passed to sendMpps. The dataset is modified in place.
	 */
	private void forward(Association association, Dataset ds, Dimse rq, boolean isCreate, ArchiveLogMessage log)
			throws Exception {

		// Network settings are looked up by the called AE, and the forward groups used are the
		// ones that config returns for the calling AE.
		DcmSrvNetworkAeCfg nwAeCfg = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(association.getCalledAET());
		StoreForwardManag forwardManag = new StoreForwardManag(
				"MPPS_FORWARD",
				association.getCalledAET(), 
				association.getCallingAET(), 
				nwAeCfg.getUsedStoreForwardGroups(association.getCallingAET()), 
				log, 
				null);

		try {// check if a Forward Order should be done and set it to the manager object
			// private tag (0009,0010) carries the MPPS action
			if (isCreate)
				ds.putCS(0x00090010, "CREATE");
			else
				ds.putCS(0x00090010, "SET");

			// Without a forward-order destination this stage is skipped silently; the private tag
			// stays set either way.
			if (forwardManag.isForwardOrderDestinationFound()) {

				log.setSubject(log.getSubject() + " forwOrd " + forwardManag.destinationsToString(forwardManag.getDestinationsGroup()));

				log.addInfo("Mpps ForwardOrderDestinationFound "
								+ forwardManag.getDestinationsGroup());
				log.addFine("forwardManag.addGeneralForwardDto SOPInstanceUID = "
								+ ds.getString(Tags.SOPInstanceUID)
								+ "TransferSyntaxUID = "
								+ rq.getTransferSyntaxUID());
				forwardManag.addGeneralForwardDto(ds.getString(Tags.SOPInstanceUID), ds, rq.getTransferSyntaxUID(), log, null, true, false);
				
				log.addInfo("create Mpps forward order success !! ");
			}
		} catch (Exception e) {
			throw new Exception("Exception create Mpps forward order >", e);
		}

		
		try {// check if a direct-send should be done
			ArrayList listDirectForward = forwardManag.getDirectDestinations();

			// With no direct destinations the method returns here, so the private action tag is
			// left in the dataset.
			if (listDirectForward.size() == 0) {
				log.addFine("no direct Mpps forward destination found");
				return;
			}
			log.addInfo("Mpps Direct forward Destination Found "
					+ listDirectForward);
			log.setSubject(log.getSubject() + " DirectForw " + forwardManag.destinationsToString(listDirectForward));
			
			// the action tag is removed before the direct send
			ds.remove(0x00090010);
			// Destinations are sent one at a time; an exception at any one of them skips the rest
			// and surfaces as the wrapped direct-forward exception.
			for (int i = 0; i < listDirectForward.size(); i++) {
				MppsSend send = null;
				try {
					DestinationGroupObj dgr = (DestinationGroupObj) listDirectForward.get(i);

					log.addFine("Mpps Direct forward getAeData for  "
							+ dgr.getDestination());
					// The destination AE name is resolved to its connection data, and the group
					// name to the store-forward group config that MppsSend uses.
					AEData aeData = AeDataMap.getAeData(dgr.getDestination());

					StoreForwardGroupCfg storeFGrCfg = DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(dgr.getGroup());
					send = new MppsSend(storeFGrCfg, aeData, log);
					
					log.addFine("Mpps Direct forward openAssociation to  "
									+ dgr.getDestination());
					send.sendMpps(ds, null,
							dcmSrvCfg.getConnectionName(), dgr.getDestination(),
							association.getCalledAET(), isCreate);
					log.addInfo("Mpps Direct forward success !! ");
				} finally {
					// Closes the association whether or not sendMpps succeeded; send is still null
					// if a lookup or the constructor threw.
					if (send != null)
						send.closeAssoc();
				}
			}

		} catch (Exception e) {
			log.addError("direct Mpps forward error :",e);

			throw new Exception("Exception direct Mpps forward >", e);
		}
	}


    /**
     * Throws MissingAttributeValue for the first listed attribute that has no value, so an
     * N-CREATE without PPSID fails before the sequence is examined. After that, every Scheduled
     * Step item needs a Study Instance UID, and the status must be exactly IN PROGRESS.
     */
    private void checkCreateAttributs(Dataset mpps) throws DcmServiceException {
        for (int i = 0; i < TYPE1_NCREATE_ATTR.length; ++i) {
            if (mpps.vm(TYPE1_NCREATE_ATTR[i]) <= 0) throw new DcmServiceException(
                    Status.MissingAttributeValue,
                    "Missing Type 1 Attribute "
                            + Tags.toString(TYPE1_NCREATE_ATTR[i]));
        }
        // The first loop has already required this sequence to have a value, so it is present
        // here.
        DcmElement ssaSq = mpps.get(Tags.ScheduledStepAttributesSeq);
        int n = ssaSq.vm();
        for (int i = 0; i < n; i++) {
            if (ssaSq.getItem(i).vm(Tags.StudyInstanceUID) <= 0) throw new DcmServiceException(
                    Status.MissingAttributeValue,
                    "Missing Study Instance UID in Scheduled Step Attributes Seq.");
        }
        // A create whose status is COMPLETED passes the attribute checks but fails here with
        // InvalidAttributeValue.
        if (!IN_PROGRESS.equals(mpps.getString(Tags.PPSStatus)))
            throw new DcmServiceException(Status.InvalidAttributeValue);
    }

    /**
     * N-SET checks: COMPLETED or DISCONTINUED must also carry the final attributes, and any other
     * non-null status besides IN PROGRESS is rejected.
     */
    private void checkSetAttributs(Dataset mpps) throws DcmServiceException {
        String status = mpps.getString(Tags.PPSStatus);
        if (status == null || status.equals(IN_PROGRESS)) // status may be absent or still IN PROGRESS
            return;
        // For example, "PAUSED" throws InvalidAttributeValue here, while COMPLETED goes on to the
        // final-attribute loop.
        if (!status.equals(COMPLETED) && !status.equals(DISCONTINUED))
            throw new DcmServiceException(Status.InvalidAttributeValue,
                    "Invalid MPPS Status: " + status);
        // For example, COMPLETED without PerformedSeriesSeq throws MissingAttributeValue naming
        // that tag.
        for (int i = 0; i < TYPE1_FINAL_ATTR.length; ++i) {
            if (mpps.vm(TYPE1_FINAL_ATTR[i]) <= 0) throw new DcmServiceException(
                    Status.MissingAttributeValue,
                    "Missing Type 1 Attribute "
                            + Tags.toString(TYPE1_FINAL_ATTR[i]));
        }
    }
}
