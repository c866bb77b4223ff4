/*
 * Turns one forward request into one ForwardDto order per destination/group pair and later hands
 * those orders to a DtoHolder. The orders are built in init from the StoreForwardManag passed in,
 * whose transaction, study, series and patient values must already be set. Orders of the image
 * types collect instance UIDs through addInstance. In updateInstancesStringAndAddToHolder those
 * UIDs become each order's data file and instance count. An optional ForwardHandleListener is
 * called as each order is built and again just before the orders go to the holder.
 */
package com.melvitro.forward.ordermanag;

import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.util.Util;

import java.net.InetAddress;
import java.util.ArrayList;

import org.dcm4che.data.Dataset;
import org.dcm4che.util.UIDGenerator;

public class ForwardHandle {
	/**
	 * Built orders, one per destination; the two-argument constructor uses the caller's list
	 * directly instead of building it.
	 */
	private ArrayList listForwardDtos = new ArrayList();
	private String forwardType = null;
	/**
	 * Read by StoreForwardManag under a lock on this handle; once true, it starts a new handle
	 * rather than adding more instances here.
	 */
	private boolean usedFromDBFlusher = false;
	/**
	 * Instance UIDs added one by one; their joined form is used as the data file only for image
	 * forward types.
	 */
	private ArrayList listInstances = new ArrayList();
	private ForwardHandleListener listener;

	public ForwardHandle(ArrayList listForwardDtos,
			             String forwardType
			             ) throws Exception {
		this.listForwardDtos = listForwardDtos;
		this.forwardType = forwardType;		
	}	
	
	public ForwardHandle(ArrayList destAndGroup,
			             StoreForwardManag forOrderManag,
			             ForwardHandleListener listener
			             ) throws Exception {
		this.listener = listener;
		init(destAndGroup,forOrderManag,null);
	}

	public ForwardHandle(ArrayList destAndGroup,
            StoreForwardManag forOrderManag,
            Dataset ds) throws Exception {
		init(destAndGroup,forOrderManag,ds);	
	}
	
	public ForwardHandle(ArrayList destAndGroup,
	                     StoreForwardManag forOrderManag,
	                     byte[] datFile) throws Exception {
		init(destAndGroup,forOrderManag,datFile);
	}
	
	/**
	 * Every order gets the same host name and creation time, so all orders from one call share a
	 * timestamp. A Dataset is encoded with the manager's transfer syntax. Any other data is taken
	 * as a byte array, and null leaves the data file unset.
	 */
	private void init(ArrayList destAndGroup,
			         StoreForwardManag forOrderManag,
			         Object data) throws Exception {	

		forwardType = forOrderManag.getForwardType();
		byte[] dataFile = null;
		
		if ( (data != null) && (data instanceof Dataset) ) {
			Util util = new Util();
			dataFile = util.datesetToByteA((Dataset)data, forOrderManag.getTransferSyntaxUID());			
		} else {			
			dataFile = (byte[])data;	
		}		

		String node = InetAddress.getLocalHost().getHostName();							
		Long creationMillis = ForwardDto.getNextCreationTimeMillis();				
						
		for (int i = 0;i < destAndGroup.size();i++) {
			ForwardDto dto = new ForwardDto();				
			dto.setCreationNode(node);
			dto.setCalled(forOrderManag.getCalled());
			dto.setCalling(forOrderManag.getCalling());
			dto.setCreationDateTime(creationMillis);
			dto.setDestination(((DestinationGroupObj)destAndGroup.get(i)).getDestination());
			dto.setForwardGroup(((DestinationGroupObj)destAndGroup.get(i)).getGroup());
			dto.setForwardType(forOrderManag.getForwardType());				
			dto.setSerUid(forOrderManag.getSerUid());
			dto.setStyUid(forOrderManag.getStyUid());
			dto.setPatUid(forOrderManag.getPatId());
			dto.setUID(Utilities.generateGUID(dto));
			dto.setTransactionID(forOrderManag.getTransUid());
			dto.setRetry(0);
			dto.setOrderStatus("CREATED");
			dto.setServiceCfgName(forOrderManag.getServiceCfgName());
			if ( dataFile != null) {
				dto.setDataFile(dataFile);
			}
			
			// For storage commitment, the number of destinations picks the kind: more than one
			// gives MULTI_CMT_FORW, exactly one gives a single commitment forward.
			if (forwardType.equals("CMT_FORWARD")) {
				if (destAndGroup.size() > 1) {
					initMultiStgCmtForward(forOrderManag, dto);
				} else {
					initStgCmtForward(forOrderManag, dto);
				}
			} else if (forwardType.equals("CMT_SCP")) {
				initStgCmtScp(forOrderManag, dto);
			}				
				
			listForwardDtos.add(dto);
			if (listener != null) {
				listener.init(this, dto);
			}				
		}
	}
	
	/**
	 * Changes the order's type and records the incoming transaction UID, plus a freshly generated
	 * UID for the forward transaction it will start.
	 */
	private void initMultiStgCmtForward(StoreForwardManag forOrderManag,ForwardDto dto) throws Exception {
		dto.setForwardType("MULTI_CMT_FORW");

		dto.setOrigTransactionUIDForMultiStgCmtForward(forOrderManag.getTransUid());
		dto.setCreatedTransactionUID(UIDGenerator.getInstance().createUID());	
	}
	
	private void initStgCmtForward(StoreForwardManag forOrderManag,ForwardDto dto) throws Exception {
		dto.setOrigTransactionUIDForStgCmtForward(forOrderManag.getTransUid());
		dto.setCreatedTransactionUID(UIDGenerator.getInstance().createUID());
	}	

	/**
	 * The commitment answer goes back under the original transaction, so no new transaction UID is
	 * created.
	 */
	private void initStgCmtScp(StoreForwardManag forOrderManag,ForwardDto dto) throws Exception {
		dto.setOrigTransactionUIDForStgCmtScp(forOrderManag.getTransUid());
		dto.setCreatedTransactionUID(null);
	}
	
	public boolean isUsedFromDBFlusher() {
		return usedFromDBFlusher;
	}
	
	public void setUsedFromDBFlusher(boolean usedFromDBFlusher) {
		this.usedFromDBFlusher = usedFromDBFlusher;
	}	
	
	public void addInstance(String inst) {
		listInstances.add(inst);
	}
	
	/**
	 * Call after all instances are added. The listener's batch hook runs once, then its per-order
	 * hook runs before each order is added.
	 */
	public void updateInstancesStringAndAddToHolder(DtoHolder holder) throws Exception {
		boolean isImgForwardOrder = forwardType.equals("IMG_FORWARD") ||
		                            forwardType.equals("STORE_CONTAINER_FORWARD") ||
		                            forwardType.equals("IMG_FILE_FORWARD");
				
		if (listener != null) {
			listener.beforeDBFlusherDtos(this);
		}		
		
		String instStr = "";
		if (isImgForwardOrder) {
			// For example, instances "1.2" and "1.3" give "1.2,1.3,", and each order gets those
			// bytes and an instance count of 2.
			instStr = stringAToString(listInstances);
		}
		
		for (int i = 0;i < listForwardDtos.size();i++) {
			ForwardDto dto = (ForwardDto)listForwardDtos.get(i);	
			if ( isImgForwardOrder ) {
				dto.setDataFile(instStr.getBytes());
				dto.setInstCnt(listInstances.size());		
			} else {
				// Types that are not image types always count one instance per order, whatever
				// addInstance received.
				dto.setInstCnt(1);							
			}
			dto.setTouchedDateTime(Utilities.CreateActDateTime());
			if (listener != null) {
				listener.beforeDBFlusherDto(this, dto);
			}
			holder.addRootDto(dto);
		}
	}
	
	/**
	 * Each element is followed by a comma, including the last, and an empty list gives "".
	 */
	private String stringAToString(ArrayList list) {
		String s = "";
		for (int i = 0;i < list.size();i++) {
			s += list.get(i)+",";
		}	
		return s;
	} 	
	
	public ArrayList getListForwardDtos() {
		return listForwardDtos;
	}

	
}
