/*
 * Receives DICOM instance-availability notifications, sent as C-STORE or N-CREATE, and acts on
 * instances reported as UNAVAILABLE. Depending on the called AE's IAN settings it queues a
 * key-object deprecation order through an inner forward handler, deletes the study tree, or both.
 * Every notification is then passed on to store-forward destinations, either as a queued forward
 * order or by direct sends. The service configuration set at construction supplies the
 * per-called-AE network settings used at every step.
 */
package com.melvitro.archive.dicom.service.scn;

import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.aesettings.IanSettings;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.DcmImgToKosToSubSetRunning;
import com.melvitro.archive.config.forward.KosToSubSet;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.service.iocm.IOCMManager;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.AssocLog;
import com.melvitro.delete.DtoAndFsDelete;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.forward.handler.BaseFwEntry;
import com.melvitro.forward.handler.BaseFwHandle;
import com.melvitro.forward.handler.FwHandlerRegistry;
import com.melvitro.forward.ordermanag.DestinationGroupObj;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.forward.send.ScnIanSend;
import com.melvitro.forward.send.xds.KosToSS;
import com.melvitro.log.base.Action;
import com.melvitro.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

/**
 * Both DIMSE entry points share one processing path. Any failure is reported to the caller as a
 * DcmServiceException with status 272.
 */
public class ScnIanScp extends DcmServiceBase{
	/**
	 * Looked up by called AET on each request, so replacing it through setDcmSrvCfg affects the
	 * next notification.
	 */
	private DcmSrvCfg dcmSrvCfg;
	/**
	 * One handler per service instance; its constructor registers it in the global
	 * FwHandlerRegistry as soon as the field is initialised.
	 */
	private IanKosHandler ianKosHandler = new IanKosHandler();
	/**
	 * Queue handler whose entries carry a serialized notification and whose processing deprecates
	 * the key object via KosToSS.
	 */
	class IanKosHandler extends BaseFwHandle<ForwardDto, Object>{

		/**
		 * Registration errors are only printed, so construction never fails; process checks the
		 * registry again before queuing.
		 */
		public IanKosHandler(){
			try{
				System.out.println("Register IanKosHandler on FwHandlerRegistry");
				FwHandlerRegistry.instance().putHandler(this);
			} catch (Exception e) {
	            e.printStackTrace();
	          }
		}
		@Override
		public String getName() {
			return "IanKosHandler";
		}
		
		/**
		 * Builds a fresh ForwardDto holding the serialized notification, routed to the named
		 * adapter and forward group, and queues it.
		 */
		private void generateNewEntry(String adapterName, byte[] dsB, String callingAet, String kosToSubSetName, String forwardGroup, String calledAet, DtoOutputListner log, boolean async, boolean addToFlusher)
			    throws Exception
			  {
			    ForwardDto dto = ForwardDto.createFreshInstance();

			    dto.setForwardGroup(forwardGroup);
			    dto.setCalled(calledAet);
			    dto.setServiceCfgName(kosToSubSetName);

			    // The local host name is stored as the creating node; failing name resolution
			    // throws and ends up as status 272 in process.
			    String node = InetAddress.getLocalHost().getHostName();
			    
			    
			    dto.setCreationNode(node);

			    dto.setDataFile(dsB);
			    dto.setCalled(calledAet);
			    dto.setCalling(callingAet);

			    dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());

			    dto.setDestination(adapterName);
			    // Generated after the other fields are set, so whatever generateGUID reads from
			    // the dto is already filled in.
			    dto.setUID(Utilities.generateGUID(dto));
			    dto.setRetry(0);

			    dto.setOrderStatus("CREATED");
			    dto.setTouchedDateTime(Utilities.CreateActDateTime());
			    // New orders always start with retry 0 and status CREATED. The async and flusher
			    // flags come from the KosToSubSet config.
			    addEntry(new BaseFwEntry<ForwardDto>(dto, log), async, addToFlusher);
			  }
		@Override
		protected ForwardDto createqueueEntry(BaseFwEntry<ForwardDto> data)throws Exception {
			return data.getData();
		}
		@Override
		public Object processEntry(DtoOutputListner log, ForwardDto dto, FQTimeLine timeLine) throws Exception {
			 KosToSS ktss = new KosToSS(dto, timeLine, (ArchiveLogMessage)log);
			  ktss.deprecateKeyObject();
			  return null;
		}
	}

	public ScnIanScp(DcmSrvCfg dcmSrvCfg){
		setDcmSrvCfg(dcmSrvCfg);
	}
	
	public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg){
		this.dcmSrvCfg = dcmSrvCfg;
	}
	
	@Override
	  protected void doCStore(ActiveAssociation assoc, Dimse rq, Command rspCmd)
	    throws IOException, DcmServiceException
	  {
	    process(assoc, rq, rspCmd);
	  }
	  /**
	   * Returns null, so the N-CREATE response carries no dataset.
	   */
	  @Override
	  protected Dataset doNCreate(ActiveAssociation assoc, Dimse rq, Command rspCmd)
	    throws IOException, DcmServiceException
	  {
	    process(assoc, rq, rspCmd);
	    return null;
	  }
	  
	 
	  private void process(ActiveAssociation assoc, Dimse rq, Command rspCmd) 
	    throws IOException, DcmServiceException
	  {
	    Dataset ds = rq.getDataset();
	    Command rqCmd = rq.getCommand();
	    // File meta info is rebuilt from the command's affected SOP UIDs and the transfer syntax
	    // before the dataset is serialized or forwarded.
	    ds.setFileMetaInfo(objFact.newFileMetaInfo(rqCmd.getAffectedSOPClassUID(), rqCmd.getAffectedSOPInstanceUID(), rq.getTransferSyntaxUID()));

	    // The AssocLog is cached on the association: the first request creates it and later
	    // requests on the same association reuse it.
	    AssocLog assocLog = (AssocLog)assoc.getAssociation().getProperty("AssocLog");
	    if (assocLog == null) {
	      assocLog = new AssocLog(assoc.getAssociation());
	      assoc.getAssociation().putProperty("AssocLog", assocLog);
	    }

	    ArchiveLogMessage log = assocLog.getLoggerFor(Action.ScNotification, "styUid = " + ds.getString(2097165), STLActor.IanSCP, new STLActorInstance(assoc.getAssociation().getCallingAET() + "->" + assoc.getAssociation().getCalledAET()), assoc.getAssociation().getSocket().getInetAddress());
	    
	    

	    if (log.shouldLogFine()) {
	      log.addFine("ScnIanScp Dataset", Util.getDsDump(ds, log, Level.FINE));
	    }

	    
	    // isUnavailable means at least one instance is UNAVAILABLE, allUnavailable means no
	    // instance is anything else. Example: three instances, two UNAVAILABLE and one ONLINE give
	    // true/false, so a KOS may be deprecated but nothing is deleted. With no instance items,
	    // isUnavailable stays false and the whole block is skipped.
	    boolean isUnavailable = false;
	    boolean allUnavailable = true;
	    DcmElement seriesSeq = ds.get(528661);
	    for (int i = 0; i < seriesSeq.countItems(); i++) {
	      Dataset seriesItem = seriesSeq.getItem(i);

	      DcmElement instanceSeq = seriesItem.get(528793);
	      for (int j = 0; j < instanceSeq.countItems(); j++) {
	        Dataset instanceItem = instanceSeq.getItem(j);
	        String ia = instanceItem.getString(524374);

	        // The comparison ignores case, and a missing value counts as available.
	        if ("UNAVAILABLE".equalsIgnoreCase(ia)) {
	          isUnavailable = true;
	        } else {
	          allUnavailable = false;
	        }
	      }

	    }

	    if (isUnavailable) {
	      DcmSrvNetworkAeCfg networkAeCfg = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(assoc.getAssociation().getCalledAET());
	      IanSettings ianSettings = networkAeCfg.getIanSettings();
	      boolean deleteInstances = ianSettings.deleteInstances();
	      boolean deprecateKos = ianSettings.deprecateKos();

	      log.addFine("IAN: delete instances: " + deleteInstances);
	      log.addFine("IAN: deprecate KOS: " + deprecateKos);

	      if (deprecateKos) {
	        ArrayList listCfgs = networkAeCfg.getOnlyIfDcmToKosList(assoc.getAssociation().getCallingAET());
	        // Exactly one dicom-to-kos config must match the calling AET. For example, two matches
	        // give status 272 with "dicom-to-kos config is 2".
	        if (listCfgs.size() != 1) {
	          String errorString = "dicom-to-kos config is " + listCfgs.size();
	          rspCmd.putUS(2304, 272);
	          rspCmd.putLO(2306, errorString);
	          throw new DcmServiceException(272, errorString);
	        }
	        DcmImgToKosToSubSetRunning ktssr = (DcmImgToKosToSubSetRunning)listCfgs.get(0);
	        KosToSubSet ktss = ktssr.getKosToSubSet();
	        try
	        {
	        
	          // A sync adapter means the entry is not queued asynchronously.
	          boolean async = !ktss.getAdpater().isSyncAdapter();
	          boolean addToFlusher = ktss.isAddDcmImgToKoOrderToFlusher();

	          
	          String forwardGroup = ktss.getThreadGroup();
	          String kosToSubSetName = ktss.getName();
	          String adapterName = ktss.getAdpater().getAdapterName();
	          String callingAet = assoc.getAssociation().getCallingAET();
	          String calledAet = assoc.getAssociation().getCalledAET();

	          log.addFine("IAN: called AET: " + calledAet);
	          log.addFine("IAN: calling AET: " + callingAet);
	          log.addFine("IAN: adapter name: " + adapterName);
	          log.addFine("IAN: forward group: " + forwardGroup);
	          log.addFine("IAN: kos-to-subset name: " + kosToSubSetName);
	          log.addFine("IAN: async: " + async);
	          log.addFine("IAN: add to flusher: " + addToFlusher);
	          try
	          {
	            // getHandler is expected to throw when no handler with this name is registered;
	            // only then is the handler added.
	            FwHandlerRegistry.instance().getHandler(ianKosHandler.getName());
	          } catch (Exception e) {
	            FwHandlerRegistry.instance().addHandler(ianKosHandler);
	          }

	         
	          Util util = new Util();
	          // Serialized with the request's transfer syntax, so the queued order carries the
	          // notification as received.
	          byte[] dsB = util.datesetToByteA(ds, rq.getTransferSyntaxUID());
	          ianKosHandler.generateNewEntry(adapterName, dsB, callingAet, kosToSubSetName, forwardGroup, calledAet, log, async, addToFlusher);
	        }
	        catch (Exception e) {
	          e.printStackTrace();
	          log.addError("Error deprecate KOS", e);

	          String errorString = "Error deprecate KOS: " + e.getMessage();
	          rspCmd.putUS(2304, 272);
	          rspCmd.putLO(2306, errorString);
	          throw new DcmServiceException(272, errorString);
	        }

	      }

	      // Deletion is all-or-nothing per notification; a partly unavailable study is only
	      // logged.
	      if (deleteInstances && !allUnavailable) {
	        log.addFine("IAN: not all instances unavailable, study tree not deleted");
	      }
	      if (deleteInstances && allUnavailable) {
	        DtoAndFsDelete deleter = new DtoAndFsDelete(log, 2);
	        StudyDto sty = new StudyDto();
	        // The study is addressed only by the UID also used in the log subject.
	        sty.setStudyUID(ds.getString(2097165));
	        try
	        {
	          deleter.deleteTree(sty);
	        }
	        catch (Exception e) {
	          String eMessage = e.getMessage();
	          // A delete that finds no stored study is logged and treated as success. Any other
	          // failure, including one with a null message, becomes status 272.
	          if ((eMessage != null) && (e.getMessage().startsWith("dto for delete not found"))) {
	            log.addFine(e.getMessage());
	          } else {
	            String errorString = "delete study: " + e.getMessage();
	            rspCmd.putUS(2304, 272);
	            rspCmd.putLO(2306, errorString);
	            throw new DcmServiceException(272, errorString);
	          }

	        }

	      }

	      // Reached only if neither action threw, so status 0 replaces any earlier status once
	      // deprecation or deletion was configured.
	      if ((deprecateKos) || (deleteInstances)) {
	        rspCmd.putUS(2304, 0);
	      }
	    }
    
        // Runs for every notification, whether or not any instance was unavailable.
        try {
        	DcmSrvNetworkAeCfg nwAeCfg = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(assoc.getAssociation().getCalledAET());
        	if(nwAeCfg.getIOCMSettings() !=null)
        	{
        		log.info("ScnIanScp IOCM settings are not null - start the IOCM worklow triggered from IAN");
	    		new IOCMManager();
        	}
	          // Any exception from forwarding is turned into status 272 below.
	          forward(assoc.getAssociation(), rq.getDataset(), rq, true, log);
	        
            return;

        } catch (Exception e) {          
            log.addError("ScpIanSCP forward error : ", e);
            DcmServiceException ee = new DcmServiceException(
                    272, "StoreForwardManag scnian forward order failed :" + e.getMessage());
            throw ee;
        }

	   }
	   /**
	    * Uses the store-forward groups configured for the calling AET on the called AE, first for
	    * queued orders and then for direct sends.
	    */
	   private void forward(Association a, Dataset ds, Dimse rq,  boolean isCreate, ArchiveLogMessage  log) throws Exception {
		   DcmSrvNetworkAeCfg nwAeCfg = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(a.getCalledAET());
		   StoreForwardManag forwardManag = new StoreForwardManag("SCNIAN_FORWARD", a.getCalledAET(), a.getCallingAET(), nwAeCfg.getUsedStoreForwardGroups(a.getCallingAET()), log, null);
		  // create forward order
		   try {
		        // A queued order is created only when the manager found order destinations. The
		        // key passed is the value logged as SOPInstanceUID.
		        if(forwardManag.isForwardOrderDestinationFound()){
		           log.setSubject(log.getSubject() + " forwOrd " + forwardManag.destinationsToString(forwardManag.getDestinationsGroup()));
		           log.addInfo("ScnIan ForwardOrderDestinationFound " + forwardManag.getDestinationsGroup());
		           log.addFine("forwardManag.addGeneralForwardDto SOPInstanceUID = " + ds.getString(524312) + "TransferSyntaxUID = " + rq.getTransferSyntaxUID() );
		           forwardManag.addGeneralForwardDto(ds.getString(524312), ds, rq.getTransferSyntaxUID(), log, dcmSrvCfg.getConnectionName(), true, false);
		           log.addInfo("create ScnIan forward order success !! ");
		        } 
		    } catch (Exception e1) {
		        // rethrow
		        throw new Exception("Exception create ScnIan forward order >", e1);
		    }
		   // direct forward instances
		    try { 	         
		        ArrayList listDirectForward = forwardManag.getDirectDestinations();  
		        // With no direct destinations, forwarding ends after the optional queued order.
		        if (listDirectForward.size()== 0)
		        {
		            log.addFine("no direct ScnIan forward destination found");
		            return ;  
		        }
		        
		        // forward data to all direct destinations
		        log.addInfo("ScnIan Direct forward Destination Found "+ listDirectForward); 
		        log.setSubject(log.getSubject() + " DirectForw " + forwardManag.destinationsToString(listDirectForward));	        
		        // Sends run one after another on this thread. If one destination fails, the loop
		        // stops, later destinations get nothing and earlier sends stay done.
		        for (int i = 0; i < listDirectForward.size(); i++)
		        {
		        	
		        	ScnIanSend send = null;
		            DestinationGroupObj dgr = (DestinationGroupObj) listDirectForward.get(i);
		            log.addFine("ScnIan Direct forward getAeData for  " + dgr.getDestination() );
		            // Each destination gets a new sender built from its own group's device-level
		            // configuration.
		            StoreForwardGroupCfg storeFGrCfg = DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(dgr.getGroup()); 
		            send = new ScnIanSend(storeFGrCfg, log);
		            log.addFine("ScnIan Direct forward openAssociation to  " + dgr.getDestination() );
		    		// The notification is passed on with the original called and calling AETs and
		    		// this service's connection name.
		    		send.sendScnIan(ds,null,a.getCalledAET(), a.getCallingAET(), dcmSrvCfg.getConnectionName(),dgr.getDestination());        	
		        }
		    } catch (Exception e2) {
		        // log & rethrow	    	
		        log.addError("direct ScnIan forward error :", e2);
		        throw new Exception("Exception direct ScnIan forward >", e2);
		    }
		}
}
