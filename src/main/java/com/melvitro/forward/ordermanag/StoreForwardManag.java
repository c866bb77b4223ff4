/*
 * Works out, for one called/calling pair and a forward type, which configured forward groups and
 * destinations apply, and creates ForwardDto forward orders for them. Orders are either written at
 * once through DtoConnect or wrapped in a ForwardHandle that is handed to DbFlushHolder with
 * ownResendMarker. Image forwards gather instances per study and series into one handle, which is
 * reused until the flusher marks it used. The add and insert methods first store the transaction,
 * syntax, patient, study and series values in fields. ForwardHandle then reads them back through
 * the getters, so those fields must be set before a handle is built.
 */
package com.melvitro.forward.ordermanag;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.dicom.service.storescp.holders.DbFlushHolder;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.util.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.dcm4che.data.Dataset;
import org.dcm4che.util.UIDGenerator;

public class StoreForwardManag {
	
	/**
	 * The handle built or reused by the latest add call.
	 */
	private ForwardHandle handle = null;
	private boolean forwardOrderDestinationFound = false;
	private boolean forwardDirectDestinationFound = false;
	private String forwardType;
	
	private String called;
	private String calling;
	private String styUid;
	private String serUid;
	private String insUid;
	private String transUid;
	private String transferSyntaxUID;
	private String patId;
	private String serviceCfgName;
	
	/**
	 * DestinationGroupObj entries that become stored orders; direct-forward destinations go to
	 * directDestinations instead.
	 */
	private ArrayList destinationsGroup = new ArrayList();
	/**
	 * Destinations of groups flagged for direct forwarding; they become orders only after
	 * copyDirectToOrder.
	 */
	private ArrayList directDestinations = new ArrayList();
	private HashMap mapIdsChanged = new HashMap();
	private StoreForwardGroupCfg[] forwardGr;
	private ArchiveLogMessage log = null;
	/**
	 * Names of groups that passed both filters; addGeneralForwardDto notifies ForwardManag once
	 * per name.
	 */
	private HashMap usedFwGroups = new HashMap();
	private String ownResendMarker = null;
	/**
	 * Read only by setDestinations for CMT_SCP. The constructor resolves destinations before this
	 * can be set, so it only takes effect through setForwardType with reSetDst true.
	 */
	private String alternativeFwGr = null;
	private ForwardHandleListener listener;
	
	public StoreForwardManag(String forwardType,
			                 String called,String calling,
			                 StoreForwardGroupCfg[] forwardGr,
			                 ArchiveLogMessage log,
			                 String ownResendMarker) throws Exception {
		init(forwardType, called, calling, forwardGr,log,ownResendMarker,null);
	}
	
	public StoreForwardManag(String forwardType,
            String called,String calling,
            StoreForwardGroupCfg[] forwardGr,
            ArchiveLogMessage log,
            String ownResendMarker,
            ForwardHandleListener listener) throws Exception {
        init(forwardType, called, calling, forwardGr,log,ownResendMarker,listener);
    }	
	
	/**
	 * Destinations are resolved only when a group array is given, even for CMT_SCP, which does not
	 * read the array. The log must not be null because it is queried right away.
	 */
	private void init(String       forwardType,
                      String       called,String calling,
                      StoreForwardGroupCfg[] forwardGr,
                      ArchiveLogMessage log,
                      String       ownResendMarker,
                      ForwardHandleListener listener) throws Exception {
		this.log               = log;
		this.ownResendMarker   = ownResendMarker;
		this.forwardType       = forwardType;
	    this.called            = called;
	    this.calling           = calling;
	    this.forwardGr         = forwardGr;
	    this.listener          = listener;
		if (forwardGr != null) {
			setDestinations(log);
		}
		if (log.shouldLog(Level.FINEST)) {
			log.addFinest("StoreForwardManag forwardType >" + forwardType + "called >"+called+" calling >" + calling+" forwardGr > " + forwardGr);
		    log.addFinest("directDestinations >" + directDestinations);
			log.addFinest("orderGroup >" + destinationsGroup);	
		}							  
	}
	
	/**
	 * Failures are printed rather than thrown, and the connection is removed in every case.
	 */
	public void deleteOrder(String dtoPk) {
		ForwardDto dto = new ForwardDto();
		dto.setPk(dtoPk);
		DtoConnect connect = new DtoConnect();
		try {
			Vector v = new Vector();
			ForwardDtoHandle handle = new ForwardDtoHandle();			
			v.add(handle);
			handle.setOutPutListener(log); 
			connect.create();
			connect.deleteWithPk(dto, v);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				connect.remove();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}		
	}
	
	/**
	 * Returns the temporary group name given to the order, since its group is generated rather
	 * than configured.
	 */
	public String insertNormalStgCmtOrder(String transactionUid,
			                              Dataset ds,
			                              String transferSyntaxUID,
			                              String status,
			                              String dtoPk, 
			                              String serviceCfgName) throws Exception {
		ForwardDto dto = handleNormalStgCmtOrder(transactionUid,ds,transferSyntaxUID,status,dtoPk,serviceCfgName);
		dto.setOrigTransactionUIDForStgCmtScp(transactionUid);
		dto.setCreatedTransactionUID(null);
		insertOrder(dto, log);
		return dto.getForwardGroup();
	}
	
	/**
	 * Unlike the normal commitment order, this one gets a newly generated UID for the transaction
	 * it will start towards the next node.
	 */
	public ForwardDto insertForwardStgCmtOrder(String transactionUid,
            						           Dataset ds,
            						           String transferSyntaxUID,
            						           String status,
            						           String dtoPk, 
            						           String serviceCfgName) throws Exception {
		ForwardDto dto = handleNormalStgCmtOrder(transactionUid,ds,transferSyntaxUID,status,dtoPk,serviceCfgName);
		dto.setOrigTransactionUIDForStgCmtForward(transactionUid);
		dto.setCreatedTransactionUID(UIDGenerator.getInstance().createUID());
		insertOrder(dto, log);
		return dto;
	}	
	
	/**
	 * Properties are saved into the order before the insert; the connection is removed even when
	 * the insert throws, and the exception still reaches the caller.
	 */
	public static void insertOrder(ForwardDto dto, ArchiveLogMessage log) throws Exception {
		DtoConnect connect = new DtoConnect();
		try {
			
			Vector v = new Vector();
			ForwardDtoHandle handle = new ForwardDtoHandle();			
			v.add(handle);
			handle.setOutPutListener(log);
			
			connect.create();
			dto.saveProps();
			connect.insert(dto, v);
			
		} finally {
			connect.remove();
		}		
	}		

	/**
	 * All orders save their properties before the connection opens, then go to the store in one
	 * inserts call.
	 */
	public static void insertOrders(ArrayList listOrders, ArchiveLogMessage log) throws Exception {
		DtoConnect connect = new DtoConnect();
		try {
			for (int i = 0;i < listOrders.size();i++) {
				((ForwardDto)listOrders.get(i)).saveProps();
			}
			Vector v = new Vector();
			ForwardDtoHandle handle = new ForwardDtoHandle();			
			v.add(handle);
			handle.setOutPutListener(log);			
			connect.create();
			connect.inserts(listOrders, v);
			
		} finally {
			connect.remove();
		}		
	}			
	
	/**
	 * Builds a single commitment order addressed back to the calling side, under a temporary
	 * group. It also stores the transaction UID and transfer syntax in this manager as a side
	 * effect. It throws when the transfer syntax is null or empty.
	 */
	private ForwardDto handleNormalStgCmtOrder(String transactionUid,
	                                           Dataset ds,
                                               String transferSyntaxUID,
                                               String status,
                                               String dtoPk,
                                               String serviceCfgName) throws Exception {

		if ((transferSyntaxUID == null) || (transferSyntaxUID.length() == 0)) {
			throw new Exception("StoreForwardManag insertStgCmtScpForwardDto no transactionUid found");
		}
		
		this.transferSyntaxUID = transferSyntaxUID;
		this.transUid   = transactionUid;
		
		ForwardDto dto = new ForwardDto();
					
		String node = InetAddress.getLocalHost().getHostName();							
		Util util = new Util();	
		
		dto.setServiceCfgName(serviceCfgName);
		
		dto.setCreationNode(node);
		dto.setPk(dtoPk);
		//set properties
		dto.setDataFile(util.datesetToByteA(ds, transferSyntaxUID));
		dto.setCalled(called);
		dto.setCalling(calling);
		dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
		dto.setDestination(calling);
		dto.setForwardGroup(getTmpForwardGroup(called));
		dto.setForwardType(forwardType);		
		dto.setTransactionID(transactionUid);
		dto.setUID(Utilities.generateGUID(dto));
		dto.setRetry(0);
		dto.setOrderStatus(status);
		
		return dto;
	}	
	
	/**
	 * Returns null, creating nothing, when no order destination was found. Otherwise one handle
	 * builds an order per destination from the dataset.
	 */
	public ForwardHandle addGeneralForwardDto(String transactionUid,
			                            Dataset ds,
			                            String transferSyntaxUID,
			                            ArchiveLogMessage log,
			                            String serviceCfgName,
			                            boolean addToFlusher,
			                            boolean notifyFlusher
			                            ) throws Exception {
		
		log.addFine("addGeneralForwardDto forwardType >" + forwardType + " forwardOrderDestinationFound >"+ forwardOrderDestinationFound);
		if (!forwardOrderDestinationFound) {
			return null;
		}
		
		if ( (transferSyntaxUID == null) || (transferSyntaxUID.length() == 0) ) {
			throw new Exception("StoreForwardManag addGeneralForwardDto no transactionUid found");
		}
		
		this.transferSyntaxUID = transferSyntaxUID;
		this.transUid   = transactionUid;
		this.serviceCfgName = serviceCfgName;
		
		handle = new ForwardHandle(destinationsGroup,this,ds);
		log.addInfo("addGeneralForwardDto addToFlusher >" + addToFlusher + ", notifyFlusher >" + notifyFlusher);
		// With the flusher, the holder's count grows by the number of destinations before the
		// handle is handed over.
		if (addToFlusher) {
			log.addFinest("add addForwardDto handle >"+handle);
			DbFlushHolder.increaseFLCount(destinationsGroup.size(),log,ownResendMarker);
			DbFlushHolder.addForwardDto(handle,ownResendMarker);
		} else {
			ArrayList listFwDtos = handle.getListForwardDtos();
			for (int i = 0;i < listFwDtos.size();i++) {
				insertOrder((ForwardDto)listFwDtos.get(i),log);
			}
			// Notifications go only to groups that passed the filters; for CMT_SCP that map stays
			// empty, so nothing is notified.
			if (notifyFlusher) {
				Iterator it = usedFwGroups.keySet().iterator();
				while (it.hasNext()) {
					ForwardManag.getInstance().notify((String)it.next());
				}
			}
		}
		return handle;
	}

	/**
	 * Fields are set before any handle is created because ForwardHandle.init reads them through
	 * the getters.
	 */
	public void addToImgForwardDto(String patId,
			                       String styUid,
			                       String serUid,
			                       String insUid,
			                       ArchiveLogMessage log,
			                       String serviceCfgName) throws Exception {

		log.addInfo("addToImgForwardDto forwardType >" + forwardType + " forwardOrderDestinationFound >"+ forwardOrderDestinationFound);
		if (!forwardOrderDestinationFound) {
			return;
		}				
		
		this.serviceCfgName = serviceCfgName;
		this.patId     = patId;
		this.styUid    = styUid;
		this.serUid    = serUid;
		this.insUid    = insUid;		

		long stop = System.currentTimeMillis();
		
		boolean isNewOne = false;
		handle = (ForwardHandle)mapIdsChanged.get(styUid+serUid);
		if (handle == null) {
			handle = new ForwardHandle(destinationsGroup,this,listener);
			mapIdsChanged.put(styUid+serUid,handle);
			isNewOne = true; 
		}
		
		// The check and the instance add share the handle's lock. An instance therefore never
		// joins a handle after the flusher has marked it used; in that case a fresh handle
		// replaces it under the same key.
		synchronized (handle) {
			if (handle.isUsedFromDBFlusher()) {				
				handle = new ForwardHandle(destinationsGroup,this,listener);
				mapIdsChanged.put(styUid+serUid,handle);
				isNewOne = true; 
			}			
			handle.addInstance(insUid);
		}
				
		// Only a new handle is registered with the flusher; later instances for the same key are
		// just added to the handle it already holds.
		if (isNewOne) {
			DbFlushHolder.increaseFLCount(destinationsGroup.size(),log,ownResendMarker);
			DbFlushHolder.addForwardDto(handle,ownResendMarker);
		}

		log.addFinest("StoreForwardManag.addToImgForwardDto in >"+(System.currentTimeMillis()-stop));
	}

	/**
	 * CMT_SCP has a single destination, the calling side. Its group is the alternative group if
	 * that group is configured, the alternative name inside the temporary prefix if not, and a
	 * generated temporary group when none is set.
	 */
	private void setDestinations(ArchiveLogMessage log) throws Exception {
		if (forwardType.equals("CMT_SCP")) {
			String gr = alternativeFwGr;
			if (gr == null) {
				gr = getTmpForwardGroup(called);
			} else {
				if (DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(alternativeFwGr) == null) {
					gr = "Default-FG-"+called+"|-|" + gr;
				}
			}
			destinationsGroup.add(new DestinationGroupObj(calling,gr));
			forwardOrderDestinationFound = true;
			log.addFine("StoreForwardManag group dest  found ... for ..."+forwardType+"  dest >"+calling+" group >"+gr);
			return;
		}
		for (int i = 0;i < forwardGr.length;i++) {
			StoreForwardGroupCfg grCfg = forwardGr[i];
			String[] listDest = null;
			boolean isDirect = false;
			// A group applies only when both its forward-only-if and forward-only-if-not checks
			// pass for this type and caller.
			if ( grCfg.isForwardOnlyIf(forwardType,calling) && grCfg.isForwardOnlyIfNot(forwardType,calling)) {
				usedFwGroups.put(grCfg.getGroupName(),grCfg);
				if (forwardType.equals("STORE_CONTAINER_FORWARD")
						|| forwardType.equals("IMG_FORWARD")
						|| forwardType.equals("IMG_FILE_FORWARD")) {
					listDest = grCfg.getListCStoreDest();
					isDirect = grCfg.isDirectDcmForward();
				} else if (forwardType.equals("MPPS_FORWARD")) {
					listDest = grCfg.getListMppsDest();
					isDirect = grCfg.isDirectDcmForward();
				} else if (forwardType.equals("SCNIAN_FORWARD")) {
					listDest = grCfg.getListScnIanDest();
					isDirect = grCfg.isDirectDcmForward();
				} else if (forwardType.equals("CMT_FORWARD")) {
					listDest = grCfg.getListStgCmtDest();
					isDirect = grCfg.isDirectDcmForward();
				} else {
					// Every other type, including any unknown one, stops destination resolution
					// with an exception.
					throw new Exception("unable to find Dst for FwType >"+forwardType);
				}
				for (int j = 0;j < listDest.length;j++) {
					String dest = listDest[j].toString();
					// Null or empty destination names are skipped, so a group can pass the filters
					// and still add nothing.
					if ( (dest != null) && (dest.length() != 0) ) {
						log.addFine("StoreForwardManag group dest  found ... for ..."+forwardType+"  dest >"+dest+" group >"+grCfg.getGroupName());
						if (!isDirect) {
							log.addFine("is forward order !!");
							destinationsGroup.add(new DestinationGroupObj(dest,grCfg.getGroupName()));
						} else {
							directDestinations.add(new DestinationGroupObj(dest,grCfg.getGroupName()));
							log.addFine("is direct forward !!");
						}
					}
				}
			} else {
				log.addInfo("StoreForwardManag isForwardOnlyIf --- or --- isForwardOnlyIfNot used .... remove FG !!!! >"+grCfg.getGroupName());
			}
		}
		if (destinationsGroup.size() > 0) {
			forwardOrderDestinationFound = true;
		} else {
			log.addFine("StoreForwardManag no forward no group dest found ... for "+forwardType);
		}
		if (directDestinations.size() > 0) {
			forwardDirectDestinationFound = true;
		}
		
	}	
	
	/**
	 * The order-found flag is left as it is, so if only direct destinations existed,
	 * addGeneralForwardDto still returns null.
	 */
	public void copyDirectToOrder() {
		for (int i = 0;i < directDestinations.size();i++) {
			destinationsGroup.add(directDestinations.get(i));
		}
	}
	
	public boolean isForwardOrderDestinationFound() {
		return forwardOrderDestinationFound;
	}
	
	public boolean isForwardDirectDestinationFound() {
		return forwardDirectDestinationFound;
	}

	public String getCalled() {
		return called;
	}

	public String getCalling() {
		return calling;
	}

	public String getForwardType() {
		return forwardType;
	}

	public String getInstUid() {
		return insUid;
	}

	public String getSerUid() {
		return serUid;
	}

	public String getStyUid() {
		return styUid;
	}

	public String getTransUid() {
		return transUid;
	}
	
	public String getTransferSyntaxUID() {	
		return transferSyntaxUID;
	}
	
	public ArrayList getDestinationsGroup() {
		return destinationsGroup;
	}
	
	/**
	 * Every destination is followed by a comma, e.g. "A,B,".
	 */
	public String destinationsToString(ArrayList list) {
		String s = "";
		for (int i = 0;i < list.size();i++) {
			s += ((DestinationGroupObj)list.get(i)).getDestination()+",";
		}	
		return s;
	}
	
	/**
	 * With reSetDst true, destinations are resolved again for the new type, and alternativeFwGr is
	 * read at that point.
	 */
	public void setForwardType(String forwardType, ArchiveLogMessage log, boolean reSetDst) throws Exception {
		this.forwardType = forwardType;
		if (reSetDst) {
			setDestinations(log);
		}
	}
	
	/**
	 * The group name is made unique by the current time, e.g. called "ARCH" at 12345 ms gives
	 * "Default-FG-ARCH|-|12345".
	 */
	public String getTmpForwardGroup(String called) {
		return "Default-FG-"+called+"|-|"+System.currentTimeMillis();
	}

	public ArrayList getDirectDestinations() {
		return directDestinations;
	}

	public String getPatId() {
		return patId;
	}
	
	public String getServiceCfgName() {
		return serviceCfgName;
	}

	public String getAlternativeFwGr() {
		return alternativeFwGr;
	}

	public void setAlternativeFwGr(String alternativeFwGr) {
		this.alternativeFwGr = alternativeFwGr;
	}		

	
		
}
