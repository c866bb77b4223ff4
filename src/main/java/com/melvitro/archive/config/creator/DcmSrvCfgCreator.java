/*
 * Builds the archive's DICOM device configuration: a plain and a TLS network connection on the
 * local host name, each with its own server AE. Each AE gets the same SCP transfer capabilities.
 * The SOP classes come from archive code maps, and the transfer syntax lists are loaded once in a
 * static initializer. A code-map value that is empty falls back to UIDs.forName on the entry's
 * name. getServiceForTransferCapabilitie applies the same code maps and fixed UIDs in reverse to
 * label a capability with a service. Loading the class needs the code mapper to be ready, and
 * every AE title passes through the shared DicomAETitleManager.
 */
package com.melvitro.archive.config.creator;

import com.lanbelor.configuration.dicom.dataobjects.DicomAETitle;
import com.lanbelor.configuration.dicom.dataobjects.DicomDevice;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;
import com.lanbelor.configuration.dicom.manager.DicomAETitleManager;
import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeMap;

import java.net.InetAddress;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.dcm4che.dict.UIDs;

public class DcmSrvCfgCreator 
{
	/**
	 * This field is overwritten each time getDevice runs; createHostAetNC reads the host name into
	 * a local instead.
	 */
	private static String hostname = "";
	/**
	 * One manager is shared by every call, so AE titles registered by earlier getDevice or
	 * createHostAetNC calls stay known to it.
	 */
	private static DicomAETitleManager manager = new DicomAETitleManager();
	private static Category sysLog = Category.getInstance ("spirit.archive.Cfg");
	
	/**
	 * These are the service labels returned by getServiceForTransferCapabilitie.
	 */
	public static final String 	C_StoreService = "C-Store",
								C_FindService	= "C-Find",
								GPWL_FindService = "GPWL-Find",
								C_MoveService	= "C-Move",
								MppsService		= "Mpps",
								StgCmtService	= "StgCmt",
								ScnIanService	= "ScnIan",
								MwlService		= "MWL";

	// nicht verändern:
	
	// server
	private static final String aetName = "SpiritDcm";
	public static final String tlsAetName = "SpiritDcm_TLS";
	
	/**
	 * The extra host AE from createHostAetNC listens on spiritDcmPort-1, i.e. 2353.
	 */
	private static final int spiritDcmPort = 2354, spiritDcmTlsPort = 2355;
	private static final String  netConName = "SpiritDcm_NWC";
	public static final String netTlsConName = "SpiritDcmTLS_NWC";
	
	/**
	 * Throws if the local host name cannot be resolved or the AE title manager rejects a title.
	 * The returned device holds two connections and two AEs, each AE bound to exactly one
	 * connection.
	 */
	public static DicomDevice getDevice(String deviceName) throws Exception
	{
		// -------------------------------------------------------------
		// create Device and net connections
		DicomDevice device = new DicomDevice(deviceName, true, "ARCHIVE");

		hostname = InetAddress.getLocalHost().getHostName();
	
		// Server Connection	
		DicomNetworkConnection nwcSpirit_Dcm = new DicomNetworkConnection(netConName, hostname);
			nwcSpirit_Dcm.setDicomPort(spiritDcmPort);
			nwcSpirit_Dcm.setDicomInstalled(true);
		// tls Connection	
		DicomNetworkConnection nwcTlsSpirit_Dcm = new DicomNetworkConnection(netTlsConName, hostname);
			nwcTlsSpirit_Dcm.setDicomPort(spiritDcmTlsPort);
			nwcTlsSpirit_Dcm.setDicomInstalled(true);
			// Cipher suites are set only on the TLS connection; the plain connection gets none.
			nwcTlsSpirit_Dcm.addDicomTLSCipherSuite("SSL_RSA_WITH_NULL_SHA");
			nwcTlsSpirit_Dcm.addDicomTLSCipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA");
			nwcTlsSpirit_Dcm.addDicomTLSCipherSuite("SSL_RSA_WITH_3DES_EDE_CBC_SHA");
		
		// Server Application Entity	
		DicomNetworkAE netAeSpirit_Dcm = new DicomNetworkAE(getAetName(aetName), true, false, new DicomNetworkConnection[] {nwcSpirit_Dcm});
		// tls Server Application Entity	
		DicomNetworkAE netAeTlsSpirit_Dcm = new DicomNetworkAE(getAetName(tlsAetName), true, false, new DicomNetworkConnection[] {nwcTlsSpirit_Dcm});
		
		// -------------------------------------------------------------
		// add Rolls (cuids/Tsx's) to netAE
		// SCP
		addTransferCapabilities(netAeSpirit_Dcm);
		// Both AEs get identical capability sets, so the only difference between them is the
		// connection, plain or TLS.
		addTransferCapabilities(netAeTlsSpirit_Dcm);
		
		// -------------------------------------------------------------
		// add to Device
		device.addNetworkConnection(nwcTlsSpirit_Dcm);
		// Connections are added to the device before the AEs that refer to them.
		device.addNetworkConnection(nwcSpirit_Dcm);
		
		device.addNetworkAE(netAeTlsSpirit_Dcm);
		device.addNetworkAE(netAeSpirit_Dcm);
		
		return device;
	}

	/**
	 * Create a <host-name>DICOM service (netAE)
	 */
	public static DicomDevice createHostAetNC(DicomDevice device, String deviceName) throws Exception 
	{
		// Adds a third AE to an existing device, named after the local host, e.g. host "pc1" gives
		// AE "pc1Dcm" on connection "pc1Dcm_NWC". deviceName is not used.
		String host = InetAddress.getLocalHost().getHostName();
		
		DicomNetworkConnection nwcSpirit_Dcm = new DicomNetworkConnection(host + "Dcm_NWC", host);
		// 2354 - 1 = 2353, one below the plain server port, so it stays off both fixed ports.
		nwcSpirit_Dcm.setDicomPort(spiritDcmPort-1);
		nwcSpirit_Dcm.setDicomInstalled(true);
		
		DicomNetworkAE netAeSpirit_Dcm = new DicomNetworkAE(getAetName(host + "Dcm"), true, false, new DicomNetworkConnection[] {nwcSpirit_Dcm});
		
		addTransferCapabilities(netAeSpirit_Dcm);
		device.addNetworkConnection(nwcSpirit_Dcm);
		device.addNetworkAE(netAeSpirit_Dcm);
		
		return device;
	}
	
 	/**
 	 * The title is registered with the shared manager but returned unchanged; any failure from
 	 * addUniqueAETitle propagates out.
 	 */
 	private static String getAetName(String aet) throws Exception 
	{
		String newAet = aet;
		manager.addUniqueAETitle(new DicomAETitle(aet));
        return newAet;
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// Ermittelt den Service zur SOP Class der Transfer Capability (null wenn unbekannt)
	// ---------------------------------------------------------------------------------------------------------------	
	public static String getServiceForTransferCapabilitie(DicomTransferCapabilities tc) throws Exception 
	{
		// The code-map checks run first, so a UID listed in one of these maps is labelled by that
		// map even if it also equals one of the fixed UIDs below.
		if ( isTc("IMAGE_CUIDS", tc) || isTc("OTHER_CUIDS", tc) ) return C_StoreService;
		
		if ( isTc("CFIND_CUIDS", tc) ) return C_FindService;

		if ( isTc("CMOVE_CUIDS", tc) ) return C_MoveService;

		// These fixed UIDs are the same ones that addTransferCapabilities registers directly.
		if ( tc.getDicomSOPClass().equals("1.2.840.10008.5.1.4.32.1") )	return GPWL_FindService;
		
		if ( tc.getDicomSOPClass().equals("1.2.840.10008.1.20.1") )	return StgCmtService;

		if ( tc.getDicomSOPClass().equals("1.2.840.10008.3.1.2.3.3") ) return MppsService;
		
		if ( tc.getDicomSOPClass().equals("1.2.840.10008.1.9") ||
			 tc.getDicomSOPClass().equals("1.2.840.10008.5.1.4.33")	) return ScnIanService;

		if ( tc.getDicomSOPClass().equals("1.2.840.10008.5.1.4.31") ) return MwlService;
		
		// Returns null for a SOP class that no code map or fixed UID covers.
		return null;	
	}
	
	/**
	 * The code map is reread on every call and scanned linearly; the method returns at the first
	 * match.
	 */
	private static boolean isTc(String cmKey, DicomTransferCapabilities tc) throws Exception 
	{
		CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMapNotNull(cmKey);
		
		for (Iterator it = cm.keySet().iterator(); it.hasNext();) 
		{
			String name = (String) it.next(), value = cm.getCIValue(name, null);
			// This resolves values the same way as addTrans, so a SOP class registered there is
			// recognised here.
			if ( value == null || value.trim().length() == 0 ) value = UIDs.forName(name);
			
			if ( value.equals(tc.getDicomSOPClass()) ) 
				return true;
		}
		return false;
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// Transfer Syntaxes aus den Code Maps laden
	// ---------------------------------------------------------------------------------------------------------------	
	private static String[] NATIVE_LE_TS = null, IMAGE_TSX_UIDS = null;
	
	static {
		// The null initializers on the declaration run before this block because they come first
		// in the text, so the loaded arrays are not overwritten.
		try   {
			NATIVE_LE_TS = codeMap2StringArr(ArchiveCodeMapper.getCodeMapper().getCodeMapNotNull("NATIVE_LE_TS"));
			IMAGE_TSX_UIDS = codeMap2StringArr(ArchiveCodeMapper.getCodeMapper().getCodeMapNotNull("IMAGE_TSX_UIDS"));
		}   catch ( Exception e) {
			// A failure here stops the class from initialising (ExceptionInInitializerError), so
			// no method of this class can be used until the code maps load.
			throw new IllegalArgumentException(e);
		}
	}
		
	private static void addTransferCapabilities(DicomNetworkAE netAe) throws Exception 
	{
		// Only image SOP classes get IMAGE_TSX_UIDS; all other services offer only NATIVE_LE_TS.
		addTrans(netAe, "IMAGE_CUIDS", "SCP", IMAGE_TSX_UIDS);
		addTrans(netAe, "OTHER_CUIDS", "SCP", NATIVE_LE_TS);
		addTrans(netAe, "CFIND_CUIDS", "SCP", NATIVE_LE_TS);
		addTrans(netAe, "CMOVE_CUIDS", "SCP", NATIVE_LE_TS);
		
		netAe.addTransferCapabilities(
				new DicomTransferCapabilities("StorageCommitmentPushModel", "1.2.840.10008.1.20.1", "SCP", NATIVE_LE_TS));
		netAe.addTransferCapabilities(
				new DicomTransferCapabilities("ModalityPerformedProcedureStep", "1.2.840.10008.3.1.2.3.3", "SCP", NATIVE_LE_TS));
		
		netAe.addTransferCapabilities(
				new DicomTransferCapabilities("GeneralPurposeWorklistInformationModelFIND", "1.2.840.10008.5.1.4.32.1", "SCP", NATIVE_LE_TS));
		
		netAe.addTransferCapabilities(
				new DicomTransferCapabilities("BasicStudyContentNotification", "1.2.840.10008.1.9", "SCP", NATIVE_LE_TS));
		netAe.addTransferCapabilities(
				new DicomTransferCapabilities("InstanceAvailabilityNotificationSOPClass", "1.2.840.10008.5.1.4.33", "SCP", NATIVE_LE_TS));
		
		netAe.addTransferCapabilities(
				new DicomTransferCapabilities("ModalityWorklistInformationModelFIND", "1.2.840.10008.5.1.4.31", "SCP", NATIVE_LE_TS));
	}
	
	/**
	 * Adds one capability per code-map entry, named by the entry key, with the UID and the given
	 * role and syntax list.
	 */
	private static void addTrans(DicomNetworkAE netAe, String key, String role, String[] transX) throws Exception 
	{
		CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMapNotNull(key);

		for (Iterator it = cm.keySet().iterator(); it.hasNext();) 
		{
			String name = (String) it.next(), value = cm.getCIValue(name, null);
			
			if ( value == null || value.trim().length() == 0 ) 
			{
				// The resolved UID is also written back into the code item's display, so the
				// shared map is changed by this call.
				value = UIDs.forName(name);	
				// aufgelöste UID im Code Item ablegen
				cm.getCodeItem(name).setDisplay(value); 
			}
			netAe.addTransferCapabilities(new DicomTransferCapabilities(name, value, role, transX));	
		}	
	}

	private static String[] codeMap2StringArr(CodeMap cm) throws Exception
	{
		// The array is sized from cm.size() and filled from keySet, one slot per key, in the map's
		// iteration order.
		String[] stra = new String[cm.size()];
		int count = 0;
		for (Iterator it = cm.keySet().iterator(); it.hasNext();) 
		{
			String name = (String) it.next(), value = cm.getCIValue(name, null);
			if ( value == null || value.trim().length() == 0 ) 
				value = UIDs.forName(name);	
			
			stra[count] = value;
			count++;
		}
		return stra;
	}
	
	public static Category getSysLog() {
		return sysLog;
	}
}
