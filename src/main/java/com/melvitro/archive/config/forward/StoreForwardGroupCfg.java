/*
 * Holds the settings of one forwarding group. These are the destination lists for C-STORE, MPPS,
 * ScnIan and storage commitment, two e-mail lists, the protocol names, the connect and SSL
 * settings, and per-service tables of calling AETs used to allow or exclude forwarding.
 * setForwardGroupSettings fills all of them from one ConfigEntry and must be given non-null
 * connect settings. addToOnlyIf builds the calling-AET tables that isForwardOnlyIf and
 * isForwardOnlyIfNot later check. toString and logSettings render the current state.
 */
package com.melvitro.archive.config.forward;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.network.DcmConnectSettings;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.HashMap;

public class StoreForwardGroupCfg extends BaseForwardCfg {
	/**
	 * These are the only selection values addToOnlyIf accepts; any other value throws once calling
	 * AETs are present.
	 */
	private static final String ONLY_IF     = "IF";
	private static final String ONLY_IF_NOT = "IF_NOT";
	
	public static final String DICOM = "DICOM";
	public static final String WEB_SERVICE = "WebService";
	
	/**
	 * Lists start empty, so a group whose config string is blank keeps an empty array instead of
	 * null.
	 */
	private String listCStoreDest[] = new String[0];
	private String listMppsDest[]   = new String[0];
	private String listScnIanDest[] = new String[0];
	private String listStgCmtDest[] = new String[0];
	
    /**
     * Each map is keyed by a service key such as "IMG_FORWARD", and each value is an inner HashMap
     * whose keys are calling AETs and whose values are empty strings, so it acts as a set.
     */
    private HashMap mapForwardOnlyIf    = new HashMap(); 
    private HashMap mapForwardOnlyIfNot = new HashMap(); 

	private String listStoreEmails[] = new String[0];
    private String listTxtEmails[] = new String[0];
	//
	// Forward with Dcm
	//
    private String scnIanDestProtocol = DICOM;
    private String mppsDestProtocol   = DICOM;
    private boolean releaseCStoreBySendingStgCmt = false;
    private boolean directDcmForward = false;
    private DcmConnectSettings connectSettings = null;
    private DcmSSLSettings sslSettings = null;
    private DcmSrvSocketFac dcmSrvSocketFac = null;
    
    private String mppsNotifyAet = null;

	/**
	 * This constructor creates the socket factory up front; otherwise setSslSettings creates it
	 * when non-null settings arrive.
	 */
	public StoreForwardGroupCfg(String groupName, boolean isDummy) throws Exception {
		super(groupName);
		dcmSrvSocketFac = new DcmSrvSocketFac();
	}	
	/**
	 * With this constructor, logSettings lists no keystore or truststore until setSslSettings has
	 * created the factory.
	 */
	public StoreForwardGroupCfg(String groupName) throws Exception {
		super(groupName);
	}
	
	public String[] getListCStoreDest() {
		return listCStoreDest;
	}
	public String[] getListMppsDest() {
		return listMppsDest;
	}
	public String[] getListScnIanDest() {
		return listScnIanDest;
	}
	public String[] getListStgCmtDest() {
		return listStgCmtDest;
	}
	public void setListCStoreDest(String[] listCStoreDest) {
		this.listCStoreDest = listCStoreDest;
	}
	public void setListMppsDest(String[] listMppsDest) {
		this.listMppsDest = listMppsDest;
	}
	public void setListScnIanDest(String[] listScnIanDest) {
		this.listScnIanDest = listScnIanDest;
	}
	public void setListStgCmtDest(String[] listStgCmtDest) throws Exception {
		this.listStgCmtDest = listStgCmtDest;
	}

	public boolean isReleaseCStoreBySendingStgCmt() {
		return releaseCStoreBySendingStgCmt;
	}
	public void setReleaseCStoreBySendingStgCmt(boolean releaseCStoreBySendingStgCmt) {
		this.releaseCStoreBySendingStgCmt = releaseCStoreBySendingStgCmt;
	}

	/**
	 * The exceptions thrown in setForwardGroupSettings append this text, so it shows whatever
	 * state was set before the throw.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("\r\n------------------------ StoreForwardGroupCfg ------------------------\r\n");
		sb.append("groupName = '" + groupName + "'\r\n");
		sb.append("directDcmForward = " + directDcmForward + "\r\n");
		sb.append("listStgCmtDest = " + DcmDeviceCfg.getInstance().stringAtoString(listStgCmtDest) + "\r\n");
		sb.append("listCStoreDest = " + DcmDeviceCfg.getInstance().stringAtoString(listCStoreDest) + "\r\n");
		sb.append("listMppsDest = " + DcmDeviceCfg.getInstance().stringAtoString(listMppsDest) + "\r\n");
		sb.append("listScnIanDest = " + DcmDeviceCfg.getInstance().stringAtoString(listScnIanDest) + "\r\n");
		
		sb.append("listStoreEmails = " + DcmDeviceCfg.getInstance().stringAtoString(listStoreEmails) + "\r\n");
        sb.append("listTxtEmails = " + DcmDeviceCfg.getInstance().stringAtoString(listTxtEmails) + "\r\n");

        sb.append("mppsNotifyAet = " + mppsNotifyAet + "\r\n");
        
		sb.append("sslSettings = " + sslSettings + "\r\n");
		sb.append("usedConnectSettings = " + connectSettings + "\r\n");
		return sb.toString();
	}
	
	/**
	 * The group header is logged at fine level and every detail at finest; the key and trust store
	 * listings appear only when both sslSettings and the socket factory are non-null.
	 */
	public void logSettings(ArchiveLogMessage log) {
		log.addFine(" ------------------------------- StoreForwardGroupCfg groupName = '" + groupName + "'");
		log.addFinest(" directDcmForward = " + directDcmForward);
		log.addFinest(" listStgCmtDest = " + DcmDeviceCfg.getInstance().stringAtoString(listStgCmtDest));
		log.addFinest(" listCStoreDest = " + DcmDeviceCfg.getInstance().stringAtoString(listCStoreDest));
		log.addFinest(" listMppsDest = " + DcmDeviceCfg.getInstance().stringAtoString(listMppsDest));
		log.addFinest(" listScnIanDest = " + DcmDeviceCfg.getInstance().stringAtoString(listScnIanDest));
		
		log.addFinest(" listStoreEmails = " + DcmDeviceCfg.getInstance().stringAtoString(listStoreEmails));
        log.addFinest(" listTxtEmails = " + DcmDeviceCfg.getInstance().stringAtoString(listTxtEmails));

        log.addFinest(" mppsNotifyAet = " + mppsNotifyAet);
		
		if( connectSettings != null ) connectSettings.logSettings(log);
		if( sslSettings != null ) {
			sslSettings.logSettings(log);
			if( dcmSrvSocketFac != null ) {
				log.addFinest(dcmSrvSocketFac.getListKeyStore());
				log.addFinest(dcmSrvSocketFac.getListTrustStore());
			}
		}
		else log.addFinest(" sslSettings = null");
		
	}
	
	public boolean isDirectDcmForward() {
		return directDcmForward;
	}
	public void setDirectDcmForward(boolean directDcmForward) {
		this.directDcmForward = directDcmForward;
	}
	public DcmConnectSettings getConnectSettings() {
		return connectSettings;
	}
	public void setConnectSettings(DcmConnectSettings connectSettings) {
		this.connectSettings = connectSettings;
	}
	public DcmSSLSettings getSslSettings() {
		return sslSettings;
	}
	/**
	 * Passing null clears the field but keeps any existing factory and its earlier TLS setup; each
	 * non-null call runs initTLSConf again on the same factory.
	 */
	public void setSslSettings(DcmSSLSettings sslSettings) throws Exception {
		this.sslSettings = sslSettings;
		if( sslSettings != null ) {
			if( dcmSrvSocketFac == null ) dcmSrvSocketFac = new DcmSrvSocketFac();
			dcmSrvSocketFac.initTLSConf(sslSettings);
		}
	}
	public DcmSrvSocketFac getDcmSrvSocketFac() {
		return dcmSrvSocketFac;
	}
	/**
	 * Steps run in a fixed order: name, flags and protocols, the notify AET, e-mails,
	 * destinations, the connect/SSL check, then the four filter tables. A throw part-way leaves
	 * the earlier fields already changed.
	 */
	public void setForwardGroupSettings(
			ConfigEntry cfgE, DcmConnectSettings connectSettings,
			DcmSSLSettings sslSettings) throws Exception {
		setGroupName(cfgE.getStringValue("forwardGroupName").trim());

		setReleaseCStoreBySendingStgCmt(cfgE.getBooleanValue("releaseCStoreBySendingStgCmt"));
		setDirectDcmForward(cfgE.getBooleanValue("DirectDcmForward")); 
		setScnIanDestProtocol(cfgE.getStringValue("scnIanDestProtocol"));
		setMppsDestProtocol(cfgE.getStringValue("mppsDestProtocol"));
		
		mppsNotifyAet = cfgE.getStringValue("mppsNotifyAet");  
		// An AET that is blank or only whitespace becomes null, so readers of mppsNotifyAet need
		// only check for null.
		if( mppsNotifyAet != null && mppsNotifyAet.trim().length() == 0 ) mppsNotifyAet = null;

		//--------------- Email ---------------------------
        String emails = cfgE.getStringValue("StoreEmails");
        // Only ',' is accepted as the separator; for example "a@x;b@y" throws. The pieces are not
        // trimmed, so "a@x, b@y" yields " b@y" with a leading space.
        if( emails.indexOf(";") >= 0  || emails.indexOf(":") >= 0 ) throw new Exception("please use no ';' or ':' for StoreEmails mail delim !! use ',' val = " + emails + "\n" + toString());
        if( emails != null && emails.length() > 0 ) {
            listStoreEmails = emails.split(",");
        }
        String txtEmails = cfgE.getStringValue("TxtEmails");
        if( txtEmails.indexOf(";") >= 0  || txtEmails.indexOf(":") >= 0 ) throw new Exception("please use no ';' or ':' for TxtEmails mail delim !! use ',' val = " + txtEmails + "\n" + toString());
        if( txtEmails != null && txtEmails.length() > 0 ) {
            listTxtEmails = txtEmails.split(",");
        }
        //-------------------------------------------------
        
		String s = cfgE.getStringValue("CStoreDestinations");
		// A blank value leaves the current list in place, and a value like "AE1,AE2" becomes two
		// untrimmed entries; StgCmtDestination is split the same way even though its key is
		// singular.
		if( s.trim().length() > 0 ) setListCStoreDest(s.split(","));
		s = cfgE.getStringValue("MppsDestinations");
		if( s.trim().length() > 0 ) setListMppsDest(s.split(","));
		s = cfgE.getStringValue("ScnIanDestinations");
		if( s.trim().length() > 0 ) setListScnIanDest(s.split(","));
		s = cfgE.getStringValue("StgCmtDestination");
		if( s.trim().length() > 0 ) setListStgCmtDest(s.split(","));
		// This check comes after the destination lists are stored, so a missing connect config
		// fails with those lists already replaced.
		if( connectSettings == null ) throw new Exception("StoreForwardGroupCfg UsedConnectConfig == null \n" + toString());
		setConnectSettings(connectSettings);
		setSslSettings(sslSettings);
		
		// These service keys must match the strings callers pass as service to isForwardOnlyIf and
		// isForwardOnlyIfNot.
		addToOnlyIf(cfgE.getStringValue("onlyStoreForward"), cfgE.getStringValue("StoreCalling"), "IMG_FORWARD");
		addToOnlyIf(cfgE.getStringValue("onlyStgCmtForward"), cfgE.getStringValue("StgCmtCalling"), "CMT_FORWARD");
		addToOnlyIf(cfgE.getStringValue("onlyMPPSForward"), cfgE.getStringValue("MPPSCalling"), "MPPS_FORWARD");
		addToOnlyIf(cfgE.getStringValue("onlyScnIanForward"), cfgE.getStringValue("ScnIanCalling"), "SCNIAN_FORWARD");
	}
	
    /**
     * A blank callingAets returns before selection is looked at, so an unknown selection fails
     * only when AETs are given. The inner map for a type is created on first use and kept, so
     * loading the same AET for the same type again, even in a later call, throws.
     */
    private void addToOnlyIf(String selection, String callingAets, String type) throws Exception {
       if( callingAets == null || callingAets.trim().length() == 0 ) return;
       HashMap map = null;
       if( selection.equals(ONLY_IF) ) {
            map = (HashMap) mapForwardOnlyIf.get(type);
            if( map == null ) {
            	map = new HashMap();
            	mapForwardOnlyIf.put(type, map);
            }
       }
       else if( selection.equals(ONLY_IF_NOT) ) {
            map = (HashMap) mapForwardOnlyIfNot.get(type);
            if( map == null ) {
            	map = new HashMap();
            	mapForwardOnlyIfNot.put(type, map);
            }
       }
       else throw new Exception("StoreForwardGroupCfg addToOnlyIf unknown ONLY_IF value >" + selection);
       
       //add calling Aet's
       String ss[] = callingAets.split(",");
       for( int i = 0; i < ss.length; i++ ) {
    	   // Entries are not trimmed, so "AE1, AE1" stores two distinct keys, "AE1" and " AE1",
    	   // and does not throw.
    	   if( map.containsKey(ss[i]) == true ) throw new Exception("StoreForwardGroupCfg addToOnlyIf... two times same calling added >" + ss[i]);
    	   map.put(ss[i], "");
       }
    }
    public String[] getListStoreEmails() {
		return listStoreEmails;
	}
	public String[] getListTxtEmails() {
		return listTxtEmails;
	}
	
	public String mppsNotifyAet() {
		return mppsNotifyAet;
	}
	/**
	 * With no IF table for the service every caller passes; otherwise only listed callers do. For
	 * example, with IMG_FORWARD set to {"MOD1"}, "MOD1" gives true and "MOD2" gives false.
	 */
	public boolean isForwardOnlyIf(String service, String calling) {
		HashMap map = (HashMap) mapForwardOnlyIf.get(service);
		if( map == null ) return true;  //not in table ...
		return map.containsKey(calling);
	}
	/**
	 * This is the reverse of isForwardOnlyIf: with no IF_NOT table every caller passes, and a
	 * caller listed in the table gives false.
	 */
	public boolean isForwardOnlyIfNot(String service, String calling) {
		HashMap map = (HashMap) mapForwardOnlyIfNot.get(service);
		if( map == null ) return true;  //not in table ...
		return map.containsKey(calling) == false;
	}
	public String getScnIanDestProtocol() {
		return scnIanDestProtocol;
	}
	public void setScnIanDestProtocol(String scnIanDestProtocol) {
		this.scnIanDestProtocol = scnIanDestProtocol;
	}
	public String getMppsDestProtocol() {
		return mppsDestProtocol;
	}
	public void setMppsDestProtocol(String mppsDestProtocol) {
		this.mppsDestProtocol = mppsDestProtocol;
	}
}
