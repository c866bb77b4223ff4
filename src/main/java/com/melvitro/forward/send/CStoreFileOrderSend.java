/*
 * Sends every instance listed in a forward object as a C-STORE request, reading each one from a
 * file named by its instance UID inside the object's DIR directory. openForwardAssociation must
 * run first because sending uses the inherited assoc. The association request offers, for each SOP
 * class in the "classTsxMap" property, both little-endian syntaxes plus every other stored syntax.
 * Each file's request then picks an accepted context for its own syntax, falling back to Explicit
 * and then Implicit little endian. When the first dataset is parsed, a store-info handler for mail
 * and MPPS notifications may be set up with this sender as a listener. After the loop, sent files
 * are deleted, and the directory too once it is empty.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.dicom.service.NoPresContextException;
import com.melvitro.archive.dicom.service.storescp.ForwardLogWritter;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.mailnotifier.StoreInfoNotifierCall;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.forward.main.ForwardGroupHandle;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoListener;
import com.melvitro.notification.archive.store.StoreInfoNotifier;
import com.melvitro.notification.archive.store.StoreSeriesInfo;
import com.melvitro.notification.archive.store.StoreStudyInfo;

import config.AEData;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PresContext;

public class CStoreFileOrderSend extends BaseDcmSend implements StoreInfoListener {

	protected StoreInfoHandler storeInfoHandler = null;
	/**
	 * Replaced by makeCStoreRQ for every file and read by sendCStoreOrder after the send, for the
	 * forward log and the series info.
	 */
	private ForwardDataSource lastUsedForwardDs = null;
	protected ForwardObj obj = null;
	/**
	 * Makes createMailHandler run at most once per sender, on the first parsed dataset.
	 */
	private boolean infoHandlerInitDone = false;
	private StoreFwMppsNotification mpps = null;
	/**
	 * Cleared at the start of each sendCStoreOrder and set from the handler each time a dataset is
	 * parsed.
	 */
	private StoreSeriesInfo mailSeriesInfo=null;
	protected ForwardGroupHandle orderGroup;
	/**
	 * Used to avoid offering the two little-endian syntaxes twice, because createAAssociateRQ
	 * always adds them itself.
	 */
	static boolean isNativeLittleEndianTS(String cuid) {
		return "1.2.840.10008.1.2.1".equals(cuid)
				|| "1.2.840.10008.1.2".equals(cuid);
	}
	/**
	 * This field holds the group's log, while the inherited log field (used by BaseDcmSend's
	 * methods) holds the forward object's log.
	 */
	protected ArchiveLogMessage log = null;

	public CStoreFileOrderSend(ForwardObj obj, ForwardGroupHandle orderGroup) {
		// The group configuration must be a StoreForwardGroupCfg; it supplies the socket factory
		// for the base class.
		super(((StoreForwardGroupCfg)orderGroup.getForwardGrCfg()).getDcmSrvSocketFac() ,obj.getLog());
		this.obj = obj;
		this.log = orderGroup.getLog();
		log.addFine("new CStoreFileOrderSend ...");
		this.orderGroup=orderGroup;
	}

	/**
	 * send the Instances of the ForwardObj from the DIR directory over the Aet
	 * and delete the sent files
	 */
	public void sendCStoreOrder() {
		ArchiveLogMessage log = obj.getLog();
		ArrayList<File> filesToDelete =  new ArrayList<File>();
		ArrayList listInst = obj.getListInstances();
		// The loop walks a copy because send removes each successfully stored UID from listInst,
		// so after the run listInst holds only the instances that were not sent.
		ArrayList listCloneInst = (ArrayList)listInst.clone();
		int i=0;
		File dir = null;
		try{
			// Without a DIR property nothing is sent and nothing is deleted.
			String dirPath=(String)obj.getDto().getProp("DIR");
			if (dirPath==null)
				throw new Exception("prop DIR not found ");
			dir = new File(dirPath);
		}catch (Exception e) {
			log.addError("no DIR path found ",e);
			return;
		}
		obj.addToInfoBuffer("CStoreFileOrderSend start send Instances ... size >" + listInst.size());
		this.mailSeriesInfo=null;
		// The stop flag is checked before each instance; once stopped, the remaining UIDs stay in
		// listInst.
		while (i<listCloneInst.size() && !orderGroup.isStopped()) {
			long stop =System.currentTimeMillis();
			String iuid =listCloneInst.get(i).toString();
			try {
				obj.addToInfoBuffer("CStoreFileOrderSend start send Instance ... iuid >" +iuid);
				// A closed socket ends the method at once, which also skips deleting the files
				// already sent in this run.
				if (assoc.getAssociation().getSocket().isClosed())
				{
					obj.addError(new Exception("Connection is closed"+
							" isConnected() >"+assoc.getAssociation().getSocket().isConnected()+
							""+
							" isClosed() >"+assoc.getAssociation().getSocket().isClosed()));
					return;
				}
				// A failure on one instance is recorded and the loop goes on to the next UID.
				File f =send(dir, iuid, listInst, obj);
				long sendIn = System.currentTimeMillis()-stop;
				filesToDelete.add(f);
				// The dataset was read by the data source built in makeCStoreRQ for this file.
				Dataset ds = lastUsedForwardDs.getDs();
				ForwardLogWritter.writeLog(ds.getString(Tags.Modality), 
						obj.getDto().getDestination(),
						obj.getDto().getCalled(), 
						obj.getDto().getPatUid(),
						ds.getString(Tags.PatientName), 
						obj.getDto().getStyUid(), 
						obj.getDto().getSerUid(),
						iuid, f.length()+"",sendIn+"");
				if (mailSeriesInfo!=null)
					mailSeriesInfo.addInstance(ds,lastUsedForwardDs.getLastTimeFile() , f.length());
				obj.addToInfoBuffer("CStoreFileOrderSend instance ... iuid >" +iuid + " in >"+sendIn);
			}catch (Exception e) {
				obj.addToInfoBuffer("CStoreFileOrderSend send Instance failed  ... "+aeData);
				obj.addError(e);
			}
			i=i+1;
		}

		// Only files whose store got a success status are deleted, and only after every instance
		// has been tried.
		for (File f:filesToDelete){
			boolean deleted=f.delete();
			obj.addToInfoBuffer("Delete success file :"+f.getAbsolutePath()+", deleted :"+deleted);
		}
		if (dir.listFiles().length==0)
		{
			boolean deleted=dir.delete();
			obj.addToInfoBuffer("NO files left in directory - delete dir :"+dir.getAbsolutePath()+", deleted :"+deleted);
		}
	}


	/**
	 * Runs only when an MPPS notify AET or store or text mail addresses are configured. The
	 * handler key is the PatientID joined with the forward group name, e.g. "P1" and group "G"
	 * give "P1G", and the configured delay in seconds is multiplied by 1000. For a handler that is
	 * not old, creation is announced, and any StoreFwMppsNotification among its listeners is kept
	 * in mpps.
	 */
	protected void createMailHandler(ForwardObj obj, Dataset ds) throws Exception {
		
		StoreForwardGroupCfg storeCfg = (StoreForwardGroupCfg)orderGroup.getForwardGrCfg();
		if ( storeCfg.mppsNotifyAet() != null || storeCfg.getListStoreEmails().length > 0
				|| storeCfg.getListTxtEmails().length > 0) {

			String id = ds.getString(Tags.PatientID)+obj.getDto().getForwardGroup(); // in case that multiple forward groups handle the same patient
			String logId = obj.getDto().getForwardGroup(); 
			storeInfoHandler = StoreInfoNotifier.getInstance().getStoreInfoHandler(logId,id,
							ds, DcmDeviceCfg.getInstance().getForwardNotifierDelay() * 1000);
			if (!storeInfoHandler.isOld())
			{
				long stop=System.currentTimeMillis();
				new StoreInfoNotifierCall().newStoreForwardInfoHandlerCreated(id, DcmDeviceCfg.getInstance().getForwardNotifierDelay()
						* 1000, aeData.getAet(),obj.getDto().getCalling(),
						log, storeInfoHandler, storeCfg);
				log.addInfo("newStoreForwardInfoHandlerCreated in >"+(System.currentTimeMillis()-stop));
				List<StoreInfoListener> list = storeInfoHandler.getListener();
				for (StoreInfoListener l : list) {
					if (l instanceof StoreFwMppsNotification)
						this.mpps = (StoreFwMppsNotification) l;

				}
			}
		}
	}

	private void reOpenAssoc(ForwardObj obj) throws Exception{
		// A reopen is tried only when the association state equals 1; otherwise an exception is
		// thrown. The reopen passes the DTO's called AET as the calling AET.
		if (assoc.getAssociation().getState()==1){
			obj.getLog().addWarn(" ??? CStoreFileOrderSend Connection closed ????");
			obj.getLog().addWarn("try openAssociation again ... ");
			StoreForwardGroupCfg  fgrcfg = (StoreForwardGroupCfg)orderGroup.getForwardGrCfg();
			openForwardAssociation(aeData, fgrcfg.getConnectSettings(), obj,obj.getDto().getCalled());
		}else{
			throw new Exception("assoc.getAssociation().status != 1 unable to reOpen !!");
		}
	}
	/**
	 * The file is dir/iuid. If invoke fails, the association is reopened once and the request is
	 * rebuilt and sent again. A non-zero response status counts as a failure, and any Throwable is
	 * logged to the group log and rethrown wrapped in an Exception.
	 */
	private File send(File dir, String iuid, ArrayList listInst, ForwardObj obj) throws Exception {

		try {
			ArchiveLogMessage log = obj.getLog();
			log.addInfo("CStoreFileOrderSend send instance : " +iuid);
			File f=new File(dir,iuid);
			Dimse dim = makeCStoreRQ(iuid, f);

			FutureRSP fRsp = null;

			try {
				fRsp = assoc.invoke(dim);
			} catch (java.lang.Exception e) {
				log.addError("Error by assoc invoke ??? try to reopen !!! ", e);
				try{
					reOpenAssoc(obj);
					// Rebuilt because the message ID and presentation context must come from the
					// new association.
					dim = makeCStoreRQ(iuid, f);
					fRsp = assoc.invoke(dim);
				} catch (java.lang.Exception ee) {
					obj.addError(ee);
					throw ee;
				}
			}

			// get() waits for the C-STORE response before the status is checked.
			int status = fRsp.get().getCommand().getStatus();
			if (status != 0) {
				throw new Exception("sendInstance FutureRSP status NOT success !!!"+fRsp.get());
			}

			log.addFine("remove instance " + iuid + " from listInst");
			listInst.remove(iuid);
			obj.addToInfoBuffer("CStoreFileOrderSend sendInstance FutureRSP status IS success !!!");
			return f;
		} catch (java.lang.Throwable e) {
			this.log.error("Error while sending file", e);
			throw new Exception(e);
		}
	}


	private Dimse makeCStoreRQ(String instanceUid, File f) throws NoPresContextException, Exception {
		Association ass = assoc.getAssociation();
		log.addFine("makeCStoreRQ for instance : "+f.getAbsolutePath());

		// The listener's datasetParsed hook runs while the data source reads the file; its result
		// comes from mpps.checkNewCreate or is null.
		lastUsedForwardDs = new ForwardDataSource(f, (StoreForwardGroupCfg) orderGroup.getForwardGrCfg(),log, new ForwardDsListener(){
				public void startStore(Dataset ds) {
					}
				public void endStore(Dataset ds) {}
				public String datasetParsed(Dataset ds) throws Exception {
					if (!infoHandlerInitDone)
					{
						infoHandlerInitDone=true;
						log.addFine("createMailHandler - read first DS from FS :" +f.getAbsolutePath());
						createMailHandler(obj, ds);
						if (storeInfoHandler!=null)
							storeInfoHandler.addStoreInfoListener(CStoreFileOrderSend.this);
					}
					if (storeInfoHandler!=null)
					{
						StoreStudyInfo mailStudyInfo =  storeInfoHandler.getStyInfo(ds.getString(Tags.StudyInstanceUID),ds);
						
						// Sets the series info that sendCStoreOrder adds this instance to after a
						// successful send.
						mailSeriesInfo = mailStudyInfo.getSerInfo(f,obj.getDto().getSerUid(), ds);
						if (!storeInfoHandler.isOld())
						storeInfoHandler.setStartTime(System.currentTimeMillis());
					}else
						log.addFine("no MailHandler found ... ");
					if (mpps!=null)
						return mpps.checkNewCreate(ds,log);
					return null;
				} });
		log.addFine("Try Store forward with class-----tsx >" + lastUsedForwardDs.getSopClassUId()
				+ "-----------" + lastUsedForwardDs.getTsUId());

		PresContext presCtx = ass.getAcceptedPresContext(lastUsedForwardDs
				.getSopClassUId(), lastUsedForwardDs.getTsUId());

		// if the file's TS was not accepted, fall back to Explicit LE and
		// then to Implicit LE for the same SOP class
		log.addFine("presCtx.............. >" + presCtx);
		// Example: a file stored with syntax X that the peer refused for its SOP class is sent
		// under the Explicit LE context if one was accepted, and otherwise under Implicit LE.
		if (presCtx == null) {
			presCtx = ass.getAcceptedPresContext(lastUsedForwardDs
					.getSopClassUId(), "1.2.840.10008.1.2.1");
			if (presCtx == null) {
				// now if this is also null, then for the same AS there is not
				// even an ImplicitLE available
				presCtx = ass.getAcceptedPresContext(lastUsedForwardDs
						.getSopClassUId(), "1.2.840.10008.1.2");
				if (presCtx == null) {

					throw new NoPresContextException(
							"Presentation Ctx not accepted");
				}
			}
		}

		Command storeRqCmd = of.newCommand();
		storeRqCmd.initCStoreRQ(ass.nextMsgID(), lastUsedForwardDs.getSopClassUId(),
				instanceUid, 0x0000);
		// The data source is passed as the DIMSE payload, so the file content is written when the
		// request is sent.
		return af.newDimse(presCtx.pcid(), storeRqCmd, lastUsedForwardDs);
	}

	/**
	 * Fails with a service exception when the DTO property is missing or cannot be read. For
	 * example, a class mapped to {"1.2.840.10008.1.2.1", X} gets three contexts: Implicit LE,
	 * Explicit LE and X.
	 */
	protected AAssociateRQ createAAssociateRQ(AEData aeData, String callingAET) throws DcmServiceException {
		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET(aeData.getAet());
		rq.setCallingAET(callingAET);
		HashMap tempMoveQR = new HashMap();
		HashMap<String, ArrayList<String>> mapFileLocations=null;

		try {
			mapFileLocations=(HashMap)obj.getDto().getProp("classTsxMap");
			
		} catch (Exception e) {
			throw new DcmServiceException(272,e);
		}
		if (mapFileLocations==null)
			throw new DcmServiceException(289,"NO classTsxMap found in ForwardDTO");

		// for every SOP class offer Implicit LE, Explicit LE and each other stored TS
		Iterator iter = mapFileLocations.keySet().iterator();

		while (iter.hasNext()) {
			String sClass= iter.next().toString();
			ArrayList<String> listTsx=mapFileLocations.get(sClass);
			log.addFine("sClass: "+sClass+", TSX:"+listTsx);
			rq.addPresContext(af.newPresContext(rq.nextPCID(), 
					sClass, new String[] {"1.2.840.10008.1.2"}));
			rq.addPresContext(af.newPresContext(rq.nextPCID(), 
					sClass, new String[] {"1.2.840.10008.1.2.1"}));

			for (String tsx:listTsx){
				if (!isNativeLittleEndianTS(tsx))
					{
						rq.addPresContext(af.newPresContext(rq.nextPCID(), 
								sClass, new String[] {tsx}));
					}
			}
		}
		return rq;
	}

	public StoreInfoHandler getStoreInfoHandler() {
		return storeInfoHandler;
	}

	/**
	 * Only when the forward-send query check is enabled, this counts matching forward records
	 * through the DTO filter. A count above zero calls updateTouched, which the log reports as not
	 * sending yet. Errors are only printed, and the DTO connection is removed in finally.
	 */
	public void beforeNotification(
			StoreInfoHandler mailHandler, ArchiveLogMessage log) {
		log.fine("CStoreOrderSender received beforeNotification");
		if (!DcmDeviceCfg.getInstance().isForwardSendQueryCheck() )
		{
			log.addFine("beforeMailSending no ForwardSendQueryCheck return ..");
			return;
		}
		log.addFine("beforeMailSending new ForwardSendQueryCheck ....");
		DtoConnect connect = new DtoConnect();
		try {
			ForwardDtoHandle handle = new ForwardDtoHandle();
			Filter f = new Filter();
			f.setOutPutListener(log);
			handle.setOutPutListener(log);
			FilterElement fe = f.createFetchResultAndRelation(handle);
			FilterValue fv = new FilterValue(11,"<=",new Integer(0));
			FilterGroup fg = fe.createORFilterGroup(fv);
			fg.setANDValue(new FilterValue(10,"=","IMG_FORWARD"));
			fg.setANDValue(new FilterValue(9,"=",orderGroup.getForwardGrCfg().getGroupName()));
			fg.setANDValue(new FilterValue(18,"=",mailHandler.getPatientId()));
			FilterValue ffv = new FilterValue(19,"=",InetAddress.getLocalHost().getHostName());
			fg.setANDValue(ffv);
			
			connect.create();
			int cnt=connect.count(f, handle);
			if (cnt > 0){
				log.addInfo("CStoreOrderSend beforeMailSending count > 0 updateTouched do not send !!!");
				mailHandler.updateTouched();
			}else{
				log.addInfo("CStoreOrderSend beforeMailSending count == 0 send !!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
			connect.remove();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public ArchiveLogMessage getLog() {
		return log;
	}

	public void startNotification(StoreInfoHandler storeInfoHandler,
			ArchiveLogMessage log) {
		log.fine("CStoreOrderSender received startNotification");
	}

	public void doNotification(StoreInfoHandler storeInfoHandler,
			ArchiveLogMessage log) {
		log.fine("CStoreOrderSender received doNotification");
	}
}
