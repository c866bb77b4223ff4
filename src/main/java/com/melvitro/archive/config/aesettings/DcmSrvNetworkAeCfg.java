/*
 * Builds and holds the settings that one called DICOM application entity applies to its
 * associations. The constructor reads the AE's additional configuration, resolves every named
 * reference (store, move and storage-commitment settings, mapping groups, notification rules,
 * containers, mandant values, forward groups, PIX connections, compress roles) against the
 * DcmDeviceCfg and ArchiveSharedDeviceCfg singletons, and throws as soon as a name cannot be
 * found. It then groups the AE's transfer capabilities by service and registers itself with
 * DcmDeviceCfg under its called AET. After construction, callers pass a calling AET to pick
 * containers, forward groups and notification rules. Apart from the two public setters, the
 * getters only read state fixed during construction.
 */
package com.melvitro.archive.config.aesettings;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.archive.config.compress.CompressRole;
import com.melvitro.archive.config.container.StoreContainer;
import com.melvitro.archive.config.container.StoreContainerGroup;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.domain.PixDomainSettings;
import com.melvitro.archive.config.forward.DcmImgToIan;
import com.melvitro.archive.config.forward.DcmImgToKos;
import com.melvitro.archive.config.forward.DcmImgToKosToSubSetRunning;
import com.melvitro.archive.config.forward.KosToSubSet;
import com.melvitro.archive.config.forward.RetrieveForwardGroupCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.forward.WsWorklist;
import com.melvitro.archive.config.services.DcmSrvServiceCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.service.storescp.filefw.FileForwardCStoreImpl;
import com.melvitro.archive.dicom.service.storescp.storeImpl.BaseCStoreImpl;
import com.melvitro.archive.dicom.service.storescp.storeImpl.NormalCStoreImpl;
import com.melvitro.archive.dicom.service.storescp.storeImpl.SpoolToFileCStoreImpl;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.mandantimpl.BaseMandantImpl;
import com.melvitro.archive.mandantimpl.CalledMandantImpl;
import com.melvitro.archive.mandantimpl.CallingMandantImpl;
import com.melvitro.archive.mandantimpl.NoMandantImpl;
import com.melvitro.archive.notification.xml.UnifiedPatientXmlSettings;
import com.melvitro.convert.mapper.DsMappingGroupCfg;
import com.melvitro.convert.mapper.DsMappingTagCfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-AE configuration object. It is fully populated inside the constructor, and several lookup
 * methods pick their result by the calling AET of an association.
 */
public class DcmSrvNetworkAeCfg {
	
	private HashMap mapServiceCfg = new HashMap();//  key = serviceName >> class = DcmSrvServiceCfg

	/**
	 * Created by setUsedMandantImpl as a NoMandantImpl, CalledMandantImpl or CallingMandantImpl,
	 * and given a back reference to this object through setNwAeCfg.
	 */
	private BaseMandantImpl usedMandantImpl = null;
	/**
	 * The raw UsedMandantImpl value. toString and logSettings compare it case-insensitively to
	 * decide whether mandantenValues is printed.
	 */
	private String usedMandantImplStr = "";
	public static final String NO_MANDANT = "NO_MANDANT";
	public static final String CALLED_MANDANT = "CALLED_MANDANT";
	public static final String CALLING_MANDANT = "CALLING_MANDANT";
	/**
	 * Kept only for printing: an ArrayList of called mandant values, or a HashMap from calling AET
	 * to its ArrayList of mandant values.
	 */
	private Object mandantenValues = null;
	
	public final static String NO_FORWARD = "NO_FORWARD";
	public final static String CALLED_FORWARD = "CALLED_FORWARD";
	public final static String CALLING_FORWARD = "CALLING_FORWARD";
	public final static String STORE_FORWARD_GROUP_NAME = "StoreForward";
	public final static String RETRIEVE_FORWARD_GROUP_NAME = "RetrieveForward";
	
	private final static int NO_FORWARD_IMPL = 0;
	private final static int CALLED_FORWARD_IMPL = 1;
	private final static int CALLING_FORWARD_IMPL = 2;
	/**
	 * These ints drive getUsedStoreForwardGroups and getUsedRetrieveForwardGroups. The matching
	 * strings below hold the configured text for toString and logSettings.
	 */
	private int USED_STORE_FORWARD_IMPL = NO_FORWARD_IMPL;
	private int USED_RETRIEVE_FORWARD_IMPL = NO_FORWARD_IMPL;
	private String usedStoreForwardImpl      = NO_FORWARD;
	private String usedRetrieveForwardImpl   = NO_FORWARD;
	
	private final static String ALL_CONTAINERS_USED = "ALL";
	private final static String CALLED_CONTAINERS_USED = "CALLED";
	private final static String CALLING_CONTAINERS_USED = "CALLING";
	private final static int	ALL_CONTAINERS_IMPL = 0;
	private final static int	CALLED_CONTAINERS_IMPL = 1;
	private final static int	CALLING_CONTAINERS_IMPL = 2;
	/**
	 * Selects the key that getUsedSeriesContainers uses in mapStoreContainersCfg. It stays
	 * ALL_CONTAINERS_IMPL when the configured value matches none of the three names.
	 */
	private int usedStoreContainerImpl = ALL_CONTAINERS_IMPL;
	/**
	 * Keys are "ALL", "CALLED" or calling AET titles, depending on usedStoreContainerImpl.
	 */
	private HashMap /*<String,StoreContainerRunning>*/ mapStoreContainersCfg      = new HashMap();
	/**
	 * In CALLED mode the only key is STORE_FORWARD_GROUP_NAME. In CALLING mode each key is a
	 * calling AET. Each value is the array of groups resolved for that key.
	 */
	private HashMap /*<String,StoreForwardGroupCfg[]>*/ mapStoreForwardGroupCfg    = new HashMap();
	/**
	 * Holds one group per key. Keys follow the same scheme as the store map, with
	 * RETRIEVE_FORWARD_GROUP_NAME in CALLED mode.
	 */
	private HashMap /*<String,RetrieveForwardGroupCfg>*/ mapRetrieveForwardGroupCfg = new HashMap();
	/**
	 * Read from the Mandant configuration and only exposed through its getter and the printouts.
	 */
	private boolean ExceptionIfCallingMandantConfiguredButNoCfgFound = false;
	
	private String calledAet = "";
	/**
	 * Null when the network AE lists no preferred calling AETs, otherwise a copy of them in their
	 * configured order.
	 */
	private ArrayList<String> prefCallingAet = null;
	private DcmSrvCfg dcmSrvCfg;
	private StoreSettings		storeSettings	= null;
	private MoveSettings		moveSettings	= null;
	private StgCmtSettings		stgCmtSettings	= null;
	private IOCMSettings        iocmSettings = null;
	private IanSettings			ianSettings		= null;

	private PixDomainSettings	pixDomainSettings = null;
	private String 				domainFindPacsPix;
	private String				usedPixConnect;
	private String				queryPixIF;
	private boolean				sendEmailToCalled		= false;
	private boolean				sendEmailToCalling		= false;
	
	private ArrayList listKosToSubSet = new ArrayList();
	private ArrayList listDcmToKos = new ArrayList();
	private ArrayList listDcmToIan = new ArrayList();
	private ArrayList listWsWorklist = new ArrayList();
	
	private boolean sendUnifiedXmlNotification = false;
	private UnifiedPatientXmlSettings[] unifiedXmlSettings = null;
	private CompressRole usedCompressRole = null;
	
	private boolean deleteKosInIocm = false;
	private String	usedStgCmtAetForFlFind = null;
	private String domainFindOrdering = null;
	private String description = null;
	
	private ArrayList<DsMappingGroupCfg> listMappingGroups = new ArrayList<DsMappingGroupCfg>();
	
	private boolean wrklistStoreMatch = false;
	
	/**
	 * Set only in CALLED container mode, and only when a group name other than
	 * "NO_CONTAINER_GROUP" is configured.
	 */
	private StoreContainerGroup containerGroup = null;
	
	/**
	 * creates a DcmSrvNetworkAeCfg
	 * @param dcmSrvCfg global dcm server config
	 * @param nwAe nwAE cfg containing the tsx
	 * @param deviceName device name
	 * @param reload reload the additional AE configuration
	 */
	public DcmSrvNetworkAeCfg(DcmSrvCfg dcmSrvCfg, DicomNetworkAE nwAe, String deviceName, boolean reload)throws Exception{
		this.dcmSrvCfg = dcmSrvCfg;
		description = nwAe.getDicomDescription();
		ConfigurationManager manager = new ConfigurationManager();
		
		// The cached additional configuration is fetched first. When reload is true it is replaced
		// by a freshly reloaded copy before anything is parsed.
		Configuration additionalAEConfig = manager.getAdditionalNetworkAEConfigurationFor(deviceName, nwAe.getDicomAETitle());

		if (reload) {
			additionalAEConfig = manager.reloadAdditionalNetworkAEConfigurationFor(deviceName, nwAe.getDicomAETitle());
		}
		
		// All named references are resolved here, before the transfer capabilities are grouped, so
		// an unresolvable name aborts construction before any service map is built.
		setDcmSrvNetworkAeCfg(nwAe, additionalAEConfig);
		
		DicomTransferCapabilities[] tc = nwAe.getTransferCapabilitiesList();
		
		// Each transfer capability is filed under its service name. Several capabilities with the
		// same service share one DcmSrvServiceCfg, created on first use.
		for (int i = 0; i < tc.length; i++) {
			String service = DcmSrvCfgCreator.getServiceForTransferCapabilitie(tc[i]);
			// A capability that maps to no service fails the whole AE. The message includes
			// toString, which at this point already shows the parsed settings.
			if (service == null){
				throw new Exception("service for tsx not found >"+tc[i] +" \n "+this);
			}
			DcmSrvServiceCfg listTC = (DcmSrvServiceCfg)mapServiceCfg.get(service);
			if (listTC == null){
				listTC = new DcmSrvServiceCfg(service);
				mapServiceCfg.put(service, listTC);
			}
			listTC.add(tc[i]);
		}
		// Registration happens last, so an AE whose configuration throws is never added to the
		// device's list.
		DcmDeviceCfg.getInstance().addToListDcmSrvNetAetCfgs(calledAet, this);
	}
	
	/**
	 * Parses the additional AE configuration into the fields, in a fixed order. calledAet is set
	 * first because later steps use it: mandant values substitute it for "calledaet", and the
	 * default forward group is named after it. stgCmtSettings is loaded before the
	 * usedStgCmtAetForFlFind check, which reads it. The exception messages call toString while
	 * parsing is still in progress, so fields not yet set print as null or as their defaults.
	 */
	private void setDcmSrvNetworkAeCfg(DicomNetworkAE nwAe, Configuration aAECfg)throws Exception{
		this.calledAet = nwAe.getDicomAETitle();
	
		String prefCalling[] = nwAe.getDicomPreferredCallingAETitle();
		// An empty array yields null, not an empty list, so callers of getPrefCallingAet must
		// handle null.
		if (prefCalling.length == 0){
			prefCallingAet = null;
		}else{
			prefCallingAet = new ArrayList<String>();
			for (int i = 0; i < prefCalling.length; i++) {
				prefCallingAet.add(prefCalling[i]);
			}
		}
		// Named mapping groups are resolved in the configured order, and a group listed twice is
		// added only once.
		String[] mappingGroups = aAECfg.getStringMultiValue(new String[]{"Store", "Mapping"}, "DsGroupMappings");
		for (int i = 0; i < mappingGroups.length; i++) {
			DsMappingGroupCfg gr = DcmDeviceCfg.getInstance().getMappingGroupCfg(mappingGroups[i]);
			if (gr == null){
				throw new Exception("DcmSrvNetworkAeCfg.setDcmSrvNetworkAeCfg DsMappingGroupCfg not found :"+mappingGroups[i] +"\n"+toString());
			}
			if (! listMappingGroups.contains(gr)){
				listMappingGroups.add(gr);
			}
		}
		String[] mappingTags = aAECfg.getStringMultiValue(new String[]{"Store", "Mapping"}, "DsTagMappings");
		// Single tag mappings go into one extra group named DefaultMappingGroup. It is appended
		// after the named groups and only when at least one tag mapping exists. Tags are added to
		// the group after it is already in the list, which works because the list holds the same
		// object.
		DsMappingGroupCfg defaultMappingGr = new DsMappingGroupCfg("DefaultMappingGroup", null);
		if (mappingTags.length > 0){
			listMappingGroups.add(defaultMappingGr);
		}
		for (int i = 0; i < mappingTags.length; i++) {
			DsMappingTagCfg tag = DcmDeviceCfg.getInstance().getMappingTagCfg(mappingTags[i]);
			if (tag == null){
				throw new Exception("DcmSrvNetworkAeCfg.setDcmSrvNetworkAeCfg DsMappingTagCfg not found :"+mappingTags[i] +"\n"+toString());
			}
			defaultMappingGr.addDsTagMapping(tag);
		}
		
		// The configured name is read again only to build the error message when the lookup
		// returns null.
		storeSettings = DcmDeviceCfg.getInstance().getStoreCfg(aAECfg.getStringValue("Store","Store","UsedStoreConfig")) ;
		if (storeSettings == null){
			throw new Exception("DcmSrvNetworkAeCfg.setDcmSrvNetworkAeCfg UsedStoreConfig not found >"+aAECfg.getStringValue("Store","Store","UsedStoreConfig") +"\n"+toString());
		}
		moveSettings = DcmDeviceCfg.getInstance().getMoveCfg(aAECfg.getStringValue("Move","Move","UsedMoveConfig")) ;
		if (moveSettings == null){
			throw new Exception("DcmSrvNetworkAeCfg.setDcmSrvNetworkAeCfg UsedMoveConfig not found >"+aAECfg.getStringValue("Move","Move","UsedMoveConfig") +"\n"+toString());
		}
		stgCmtSettings = DcmDeviceCfg.getInstance().getStgCmtCfg(aAECfg.getStringValue("StgCmt","StgCmt","UsedStgCmtConfig") );
		if (stgCmtSettings == null){
			throw new Exception("DcmSrvNetworkAeCfg.setDcmSrvNetworkAeCfg UsedStgCmtConfig not found >"+aAECfg.getStringValue("StgCmt","StgCmt","UsedStgCmtConfig") +"\n"+toString());
		}
		ianSettings = new IanSettings(aAECfg);

		// A blank value or the literal "useOwnAet" is normalised to null, meaning no separate AET
		// for this lookup.
		usedStgCmtAetForFlFind = aAECfg.getStringValue("StgCmt","StgCmt","usedStgCmtAetForFlFind");
		if (usedStgCmtAetForFlFind != null && (usedStgCmtAetForFlFind.trim().length() == 0 || usedStgCmtAetForFlFind.equals("useOwnAet"))){
			usedStgCmtAetForFlFind = null;
		}
		// A separate AET is accepted only when the storage-commitment settings report a
		// UsedFLFindImpl other than 0. With 0 the configuration is rejected.
		if (usedStgCmtAetForFlFind != null && stgCmtSettings.getUsedFLFindImpl() == 0){
			throw new Exception("DcmSrvNetworkAeCfg.setDcmSrvNetworkAeCfg ----- usedStgCmtAetForFlFind != null ?? but UsedFLFindImpl != CALLED ----- >"+usedStgCmtAetForFlFind+ "\n"+toString());
		}
		
		ExceptionIfCallingMandantConfiguredButNoCfgFound = aAECfg.getBooleanValue("Mandant","General","errorIfCallingConfuguredButNoCfgFound");
		
		sendEmailToCalled = aAECfg.getBooleanValue("Notification","StoreMailNotification","sendEmailToCalled") ;
		sendEmailToCalling = aAECfg.getBooleanValue("Notification","StoreMailNotification","sendEmailToCalling") ;
		
		domainFindOrdering = aAECfg.getStringValue("Notification","KosToXdsSubSets","DomainFindOrdering");
		
		// The KosToXdsSubSets node holds the DomainFindOrdering value next to the subset entries,
		// so that entry is skipped here. Every other entry must name an existing KosToSubSet.
		ConfigEntry[] entries = aAECfg.getConfigNode(new String[]{"Notification","KosToXdsSubSets"}).getConfigEntries();
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].getName().equals("DomainFindOrdering")){
				continue;
			}
			String name = entries[i].getStringValue("UsedKosToSubSet");
			KosToSubSet kosToSubSet = DcmDeviceCfg.getInstance().getKosToSubSet(name);
			if (kosToSubSet == null){
				throw new Exception("KosToSubSet cfg not found >"+name+"\n"+this);
			}
			listKosToSubSet.add(kosToSubSet);
		}

		// --------- dicom img to kos mit optional dicom img to subset
		entries = aAECfg.getConfigNode(new String[]{"Notification","DcmImgToKos"}).getConfigEntries();
		for (int i = 0; i < entries.length; i++) {
			String nameDcmToKos = entries[i].getStringValue("UsedDcmImgToKos");
			String nameKosToSubSet = entries[i].getStringValue("UsedKosToSubSet");
			DcmImgToKos dcmImgToKos = DcmDeviceCfg.getInstance().getDcmImgToKos(nameDcmToKos);
			if (dcmImgToKos == null){
				throw new Exception("DcmImgToKos cfg not found >"+nameDcmToKos+"\n"+this);
			}
			// The literal "no_kos_to_SubSet" means the image-to-KOS rule runs without a follow-up
			// subset, which is stored as a null KosToSubSet.
			if ( ! nameKosToSubSet.equals("no_kos_to_SubSet")){
				KosToSubSet kosToSubSet = DcmDeviceCfg.getInstance().getKosToSubSet(nameKosToSubSet);
				if (kosToSubSet == null){
					throw new Exception("KosToSubSet cfg not found >"+nameKosToSubSet+"\n"+this);
				}
				listDcmToKos.add(new DcmImgToKosToSubSetRunning(dcmImgToKos, kosToSubSet));
			}else{
				listDcmToKos.add(new DcmImgToKosToSubSetRunning(dcmImgToKos, null));
			}
		}
		// ------------- dcm to ian
		entries = aAECfg.getConfigNode(new String[]{"Notification","DcmImgToIan"}).getConfigEntries();
		for (int i = 0; i < entries.length; i++) {
			String nameDcmToIan = entries[i].getStringValue("UsedDcmImgToIan");
			DcmImgToIan dcmImgToIan = DcmDeviceCfg.getInstance().getDcmImgToIan(nameDcmToIan);
			if (dcmImgToIan == null){
				throw new Exception("DcmImgToIan cfg not found >"+nameDcmToIan+"\n"+this);
			}
			listDcmToIan.add(dcmImgToIan);
		}
		// ------------------ wsworklist
		entries = aAECfg.getConfigNode(new String[]{"WebserviceForward","MwlForward"}).getConfigEntries();
		for (int i = 0; i < entries.length; i++) {
			String nameMwlForward = entries[i].getStringValue("UsedMwlForward");
			WsWorklist wsWorklist = DcmDeviceCfg.getInstance().getWsWorklist(nameMwlForward);
			if (wsWorklist == null){
				throw new Exception("WsWorklist cfg not found >"+nameMwlForward+"\n"+this);
			}
			listWsWorklist.add(wsWorklist);
		}
		
		sendUnifiedXmlNotification = aAECfg.getBooleanValue("Notification", "XML", "sendXml");
		entries = aAECfg.getConfigNode(new String[]{"XML","XMLCommunication"}).getConfigEntries();
		// The array has one element per XMLCommunication entry and is empty when there are none.
		// It is built regardless of the sendXml flag read just above.
		unifiedXmlSettings = new UnifiedPatientXmlSettings[entries.length];
		for (int i = 0; i < entries.length; i++) {
			// The two boolean options are passed on as the strings "1" or "0".
			unifiedXmlSettings[i] = new UnifiedPatientXmlSettings(
					entries[i].getStringValue("receiver_url"), 
					entries[i].getStringValue("receiver_key"),
					entries[i].getStringValue("status_url"), 
					entries[i].getStringValue("status_key"),
					entries[i].getBooleanValue("status_information") ? "1":"0", 
					entries[i].getBooleanValue("dataset_decryption") ? "1":"0",
					entries[i].getStringValue("zip_dir"),
					entries[i].getStringValue("error_dir"),
					entries[i].getStringValue("upload_dir")
					);
		}
		
		// The mandant, container and forward setups each throw on an unknown mode value or an
		// empty result, so any of them can abort construction.
		setUsedMandantImpl(aAECfg);
		
		setUsedContainerImpl(aAECfg);
		
		// The inner helper writes straight into this object's forward fields and maps.
		ForwardGroupSetter fgSetter = new ForwardGroupSetter();
		fgSetter.setUsedForwardImpl(aAECfg);

		// A null or empty value, or "NO_PIX_CONNECT" in any case, disables the PIX domain lookup.
		// In that case domainFindPacsPix and queryPixIF stay null.
		usedPixConnect = aAECfg.getStringValue("PacsPixQuery","DomainFind","UsedPixConnection");
		if (usedPixConnect == null || usedPixConnect.length() == 0
				|| usedPixConnect.equalsIgnoreCase("NO_PIX_CONNECT")) {
			pixDomainSettings = null;
		} else {
			pixDomainSettings = DcmDeviceCfg.getInstance().getPixDomainSetting(usedPixConnect);
			if (pixDomainSettings == null) {
				throw new Exception("no pix connection found with name >" + usedPixConnect + "\n" + this.toString());
			}
			// These two values are read only when a PIX connection was found.
			domainFindPacsPix = aAECfg.getStringValue("PacsPixQuery","DomainFind","DomainFind");
			queryPixIF = aAECfg.getStringValue("PacsPixQuery","DomainFind","QueryPixIF");
		}
		
		setUsedCompressRole(aAECfg);
		setDeleteKosInIocm(aAECfg);
	}

	/**
	 * Resolves the store compress role by name. A missing role is accepted only when the name is
	 * exactly "No_Compress", which leaves usedCompressRole null.
	 */
	private void setUsedCompressRole(Configuration aAECfg)throws Exception{
		String usedCompressRoleName = aAECfg.getStringValue("Store","Store","CompressRole");
		usedCompressRole = DcmDeviceCfg.getInstance().getCompressRole(usedCompressRoleName);
		if (usedCompressRole == null && !usedCompressRoleName.equals("No_Compress")){
			throw new Exception("DcmSrvNetworkAeCfg setUsedCompressRole usedCompressRoleName not found >"+usedCompressRoleName+"\n"+this);
		}
	}
	
	private void setDeleteKosInIocm(Configuration aAECfg)throws Exception{
		deleteKosInIocm = aAECfg.getBooleanValue("Store","Store","DeleteKosInIocm");
	}
	
	public boolean getDeleteKosInIocm(){
		return deleteKosInIocm;
	}

	/**
	 * Returns the container set for an association. In ALL or CALLED mode the calling argument is
	 * overwritten with the fixed key, so only CALLING mode uses the caller's AET. For example,
	 * with CALLING entries only for "MOD1", a store from "MOD2" finds no key and throws. If no
	 * container mode was recognised at load time, the "ALL" key was never stored and every call
	 * throws.
	 */
	public StoreContainerRunning getUsedSeriesContainers(String calling) throws Exception{
		if (usedStoreContainerImpl == ALL_CONTAINERS_IMPL){
			calling = ALL_CONTAINERS_USED;
		}else if (usedStoreContainerImpl == CALLED_CONTAINERS_IMPL){
			calling = CALLED_CONTAINERS_USED;
		}
		StoreContainerRunning runningContainers = (StoreContainerRunning)mapStoreContainersCfg.get(calling);
		if (runningContainers == null){
			throw new Exception("DcmSrvNetworkAetCfg.getUsedSeriesContainers .. no seriesContainer found for >"+ calling+"\n"+toString());
		}
		return runningContainers;
	}
	/**
	 * Builds mapStoreContainersCfg for one of three modes. ALL takes every storage container of
	 * the shared device. CALLED takes the listed containers or the members of one container group.
	 * CALLING builds a list per calling AET. In every mode all containers that are checked must
	 * report the same FL type. A value matching no mode stores nothing and leaves the mode at its
	 * default.
	 */
	private void setUsedContainerImpl(Configuration aAECfg)throws Exception{
		String usedImpl = aAECfg.getStringValue("Store","StoreContainerImpl","UsedStoreContainerImpl");
		String usedFindImpl = aAECfg.getStringValue("Store","StoreContainerImpl","UsedContainerFindImpl");
		boolean isRoundRobin = false;
		// Round robin is chosen only by the exact string "RoundRobin". Any other value, including
		// null, passes false to every StoreContainerRunning.
		if ("RoundRobin".equals(usedFindImpl)){
			isRoundRobin = true;
		}
		if ( ALL_CONTAINERS_USED.equals(usedImpl)){
			String usedFLType = null;
			usedStoreContainerImpl = ALL_CONTAINERS_IMPL;
			HashMap map = ArchiveSharedDeviceCfg.getInstance().getListStoreContainerCfg();
			Iterator it = map.keySet().iterator();
			ArrayList v = new ArrayList();
			while(it.hasNext()){
				// The FL type check runs before the storage filter, so containers that are not
				// storage containers must still share the FL type of the others.
				StoreContainer container = (StoreContainer)map.get(it.next().toString());
				if (usedFLType == null){
					usedFLType = container.getUsedFlType();
				}else if (!usedFLType.equals(container.getUsedFlType())){
					throw new Exception("you must use same FLTypes for all configured container >" + usedFLType + ", "+container.getUsedFlType());
				}
				if (!container.isStorageContainer()){
					continue;
				}
				v.add(container);
			}
			// An empty selection does not throw in ALL mode; a single placeholder container is
			// used instead.
			StoreContainer[] containers = null;
			if (v.size() == 0){// tmp soll fallback sein, kein error werfen
				 containers = new StoreContainer[]{new StoreContainer("/tmp","tmp", "tmp", true,"LTS", 1.0f, null)};
			}else{
				containers = (StoreContainer[])v.toArray(new StoreContainer[v.size()]);
			}
			// In ALL mode the selection is stored under the single key "ALL".
			mapStoreContainersCfg.put(ALL_CONTAINERS_USED, new StoreContainerRunning(containers, isRoundRobin));
		}else if (CALLED_CONTAINERS_USED.equals(usedImpl)){
			String usedFLType = null;
			usedStoreContainerImpl = CALLED_CONTAINERS_IMPL;
			// A group name other than "NO_CONTAINER_GROUP" must resolve, or the AE fails. The
			// resolved group replaces the per-entry container list below.
			String usedContainerGroup = aAECfg.getStringValue("Store","CalledStoreContainers","UsedCalledStoreContainerGroup");
			if (!"NO_CONTAINER_GROUP".equals(usedContainerGroup)){
				containerGroup = ArchiveSharedDeviceCfg.getInstance().getStoreContainerGroupCfg(usedContainerGroup); 
				if (containerGroup == null){
					throw new Exception("DcmSrvNetworkAeCfg '"+description+"' is referencing an unavailable StoreContainerGroup '"+usedContainerGroup+"'");
				}
			}
			ArrayList<StoreContainer> v = new ArrayList<StoreContainer>();
			// Without a group, each entry that has a UsedCalledStoreContainer key names one shared
			// container. Containers that are not storage containers are ignored, and a storage
			// container listed twice is rejected.
			if (containerGroup == null){
				ConfigEntry[] cfgE = aAECfg.getConfigEntriesContainingConfigElementWithKey(new String[]{"Store","CalledStoreContainers"}, "UsedCalledStoreContainer");
				for (int i = 0; i < cfgE.length; i++) {
					// A failure for one entry (blank value, unknown container, FL type mismatch,
					// duplicate) is printed and that entry is skipped. Only an empty result after
					// the loop aborts the AE.
					try{
						String val = cfgE[i].getStringValue("UsedCalledStoreContainer");
						if (val == null || val.length() == 0){
							throw new Exception("CALLED CONTAINER impl configured but null value found \n"+ toString());
						}
						StoreContainer container = ArchiveSharedDeviceCfg.getInstance().getStoreContainerCfg(val);
						if (container == null){
							throw new Exception("configured (called) store container not found >"+ val+"\n"+toString());
						}

						if (container.isStorageContainer()){
							if (usedFLType == null){
								usedFLType = container.getUsedFlType();
							}else if (! usedFLType.equals(container.getUsedFlType())){
								throw new Exception("you must use same FLTypes for all configured container >" + usedFLType + ", "+container.getUsedFlType());
							}
							if (v.contains(container)){
								throw new Exception(" DcmSrvNetworkAeCfg setUsedContainerImpl 'CALLED' two times same container name found ..."+container.getSeriesContainer() +"\n"+ toString());
							}
							v.add(container);
						}
					}catch(Exception e){
						System.err.println("Problems loading StoreContainer for AET :"+getCalledAet());
						e.printStackTrace();
					}
				}
			}else{
				//container group set
				HashMap<String,StoreContainer> mapStoreContainer = ArchiveSharedDeviceCfg.getInstance().getListStoreContainerCfg();
				Iterator<String> it = mapStoreContainer.keySet().iterator();
				while(it.hasNext()){
					StoreContainer sc = ArchiveSharedDeviceCfg.getInstance().getStoreContainerCfg(it.next());
					// With a group, every shared container whose group equals the configured one
					// is taken. Unlike the ALL branch, there is no storage-container filter here.
					if (containerGroup.equals(sc.getContainerGroup())){
						if (usedFLType == null){
							usedFLType = sc.getUsedFlType();
						}else if (! usedFLType.equals(sc.getUsedFlType())){
							throw new Exception("you must use same FLTypes for all configured container >" + usedFLType + ", "+sc.getUsedFlType() + ", containerGroup :"+containerGroup.getStoreContainerGroupName());
						}
						if (!v.contains(sc)){
							v.add(sc);
						}
					}
				}
			}
			// CALLED mode needs at least one container, whichever of the two ways was used to
			// select them.
			if (v.size() == 0){
				throw new Exception("CALLED CONTAINER impl configured but no value found \n"+ toString());
			}
			mapStoreContainersCfg.put(CALLED_CONTAINERS_USED, new StoreContainerRunning(v.toArray(new StoreContainer[v.size()]), isRoundRobin));
		}else if (CALLING_CONTAINERS_USED.equals(usedImpl)){
			String usedFLType = null;
			usedStoreContainerImpl = CALLING_CONTAINERS_IMPL;
			// Each entry pairs an ifCallingAet with a useContainer name. Several entries for the
			// same calling AET build up a list in configuration order. The FL type check spans all
			// calling AETs, not just one list.
			ConfigEntry[] cfgE = aAECfg.getConfigNode(new String[]{"Store","CallingStoreContainers"}).getConfigEntries();
			HashMap map = new HashMap();
			for (int i = 0; i < cfgE.length; i++) {
				try {
					String calling = cfgE[i].getStringValue("ifCallingAet");
					String container = cfgE[i].getStringValue("useContainer");
					// A new list is put into the map only after its first container passes every
					// check, so a calling AET whose entries all fail never gets a key.
					ArrayList list = (ArrayList) map.get(calling);
					if (list == null) {
						list = new ArrayList();
					}
					StoreContainer cont = ArchiveSharedDeviceCfg.getInstance().getStoreContainerCfg(container);
					if (cont == null) {
						throw new Exception("StoreContainerCfg >" + container + " not found (calling)!!!!!!!!" + "\n" + toString());
					}
					if (usedFLType == null){
						usedFLType = cont.getUsedFlType();
					} else if (! usedFLType.equals(cont.getUsedFlType())) {
						throw new Exception("you must use same FLTypes for all configured container >" + usedFLType + ", "+cont.getUsedFlType());
					}
					// Here only a duplicate within one calling AET's list is rejected. The same
					// container may serve several calling AETs.
					if (list.contains(cont)) {
						throw new Exception(" DcmSrvNetworkAeCfg setUsedContainerImpl CALLING_CONTAINER two times same container found " + cont + "\n" + toString());
					}
					list.add(cont);
					map.put(calling, list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Fails only when no entry survived the loop. Failed entries were printed and skipped.
			if (map.size() == 0) {
				throw new Exception("CALLING_CONTAINER impl configured but no value found \n" + toString());
			}
			// Each calling AET becomes its own key in mapStoreContainersCfg, with its own
			// StoreContainerRunning.
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				ArrayList list = (ArrayList) map.get(key);
				mapStoreContainersCfg.put(key, new StoreContainerRunning((StoreContainer[]) list.toArray(new StoreContainer[list.size()]),isRoundRobin));
			}
		}
	}

	
	public BaseMandantImpl getUsedMandantImpl()throws Exception{
		return usedMandantImpl;
	}
	/**
	 * Creates the mandant implementation named by UsedMandantImpl and hands it its values.
	 * NO_MANDANT takes no values. CALLED_MANDANT takes a String array, and CALLING_MANDANT takes a
	 * map from calling AET to String array. Any other value throws. Each accepted mode ends by
	 * linking the implementation back to this object.
	 */
	private void setUsedMandantImpl(Configuration aAECfg)throws Exception{
		String usedImpl = aAECfg.getStringValue("Mandant","MandantImpl","UsedMandantImpl");
		if (NO_MANDANT.equals(usedImpl)){
			usedMandantImpl = new NoMandantImpl();
		}else if (CALLED_MANDANT.equals(usedImpl)){
			usedMandantImpl = new CalledMandantImpl();
			ConfigEntry[] cfgE = aAECfg.getConfigNode(new String[]{"Mandant","CalledMandantValues"}).getConfigEntries();
			ArrayList v = new ArrayList();
			for (int i = 0; i < cfgE.length; i++) {
				try{
					String val = cfgE[i].getStringValue("UsedCalledMandantValue");
					if (val == null || val.length() == 0){
						throw new Exception("CALLED_MANDANT impl configured but null value found \n"+ toString());
					}
					// "calledaet" in any case stands for this AE's own title. The duplicate check
					// runs after the substitution, so with calledAet "ARCH1" the entries
					// "calledaet" and "ARCH1" collide.
					if (val.equalsIgnoreCase("calledaet")){
					    val = calledAet;
					}
					// Entries that fail here or above are printed and skipped. Only an empty
					// result aborts.
					if (v.contains(val)){
						throw new Exception(" DcmSrvNetworkAeCfg setUsedMandantImpl CALLED_MANDANT two times same mandant found ....\n"+ toString());
					}
					v.add(val);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if (v.size() == 0){
				throw new Exception("CALLED_MANDANT impl configured but no value found \n"+ toString());
			}
			// The same values are kept as a list for printing and passed to the implementation as
			// an array.
			mandantenValues = v;
			
			String[] usedCalledMandantValue = null;
			
			usedCalledMandantValue = (String[])v.toArray(new String[v.size()]);
			((CalledMandantImpl)usedMandantImpl).setMandantValue(usedCalledMandantValue );
			
		}else if (CALLING_MANDANT.equals(usedImpl)){
			usedMandantImpl = new CallingMandantImpl();
			ConfigEntry[] cfgE = aAECfg.getConfigNode(new String[]{"Mandant","CallingMandantValues"}).getConfigEntries();
			HashMap map = new HashMap();
			
			for (int i = 0; i < cfgE.length; i++) {
				try{
					String calling = cfgE[i].getStringValue("ifCallingAet");
					String mandant = cfgE[i].getStringValue("useMandant");
					// Unlike the calling-container branch, the list is put into the map before the
					// duplicate check. A calling AET therefore gets a key even if its only entry
					// fails, leaving an empty list.
					ArrayList list = (ArrayList)map.get(calling);
					if (list == null){
						list = new ArrayList();
						map.put(calling, list);
					}
					if (list.contains(mandant)){
						throw new Exception(" DcmSrvNetworkAeCfg setUsedMandantImpl CALLING_MANDANT two times same mandant found ...."+mandant+"\n"+ toString());
					}
					list.add(mandant);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if (map.size() == 0){
				throw new Exception("CALLING_MANDANT impl configured but no value found \n"+ toString());

			}
			// The loop walks a clone's key set while replacing every value in the original map
			// with a String array, so the iteration never runs over the map it changes.
			Iterator it = ((HashMap)map.clone()).keySet().iterator();
			
			HashMap mapPrint = new HashMap();
			
			while(it.hasNext()){
				String key = it.next().toString();
				ArrayList list = (ArrayList)map.get(key);
				mapPrint.put(key, list);
				map.put(key, list.toArray(new String[list.size()]));
			}
			// mapPrint keeps the ArrayList values for printing. The implementation receives the
			// array version.
			mandantenValues = mapPrint;
			((CallingMandantImpl)usedMandantImpl).setMandantValue(map);
		}else{
			throw new Exception("DcmSrvNetworkAeCfg setUsedMandantImpl ... no impl found with value >"+usedImpl+" \r\n---> use NO_MANDANT or CALLED_MANDANT or CALLING_MANDANT <---\n"+toString());
		}
		// Reached only for the three accepted modes, because any other value threw above.
		usedMandantImpl.setNwAeCfg(this);
		usedMandantImplStr = usedImpl;
	}
	
	/**
	 * Rejects a destination that was already recorded in mapCheck. The key is the kind prefix plus
	 * the destination, for example "store" + "PACS2" gives "storePACS2". The caller shares one map
	 * across all groups of one calling AET, so the same C-STORE destination in two groups throws.
	 * The same AET as both a store and an MPPS destination does not collide, because the prefixes
	 * differ.
	 */
	private void ceckMultiForwardDest(String[] dest, HashMap mapCheck, String name)throws Exception{
		for (int i = 0; i < dest.length; i++) {
			String dst = dest[i];
			if (mapCheck.containsKey(name+dst)){
				throw new Exception("you can not set two times same forward destination for >"+name+" dest. >"+dst+"\n"+ toString());
			}
			mapCheck.put(name+dst, null);
		}
	}
	
	private void addDefaultForwardGroup()throws Exception{
		// default store forward group for the called AET, using the server's connect and ssl settings
		if (DcmDeviceCfg.getInstance().getListStoreForwardGroups().containsKey("Default-FG-"+calledAet)){
			DcmSrvCfgCreator.getSysLog().info("DcmSrvNetworkAeCfg.addDefaultForwardGroup.... do NOT add exists 'Default-FG-"+calledAet +"' !!!");
			return;
		}
		StoreForwardGroupCfg foGr = new StoreForwardGroupCfg("Default-FG-"+calledAet, false);
		foGr.setConnectSettings(dcmSrvCfg.getConnectSettings());
		foGr.setSslSettings(dcmSrvCfg.getSslSettings());
		DcmDeviceCfg.getInstance().addToListStoreForwardGroups("Default-FG-"+calledAet, foGr);
	}

	
	/**
	 * Inner helper that fills the outer object's forward fields and maps. It is created and used
	 * once, from setDcmSrvNetworkAeCfg.
	 */
	class ForwardGroupSetter{
		/**
		 * Store forwarding is set up before retrieve forwarding. Each call returns the raw mode
		 * text that the printouts show.
		 */
		private void setUsedForwardImpl(Configuration aAECfg)throws Exception{
			usedStoreForwardImpl    = setForwardImpl(true, aAECfg); // isStore
			usedRetrieveForwardImpl = setForwardImpl(false, aAECfg);  // !isStore
		}
		private String setForwardImpl(boolean isStore, Configuration aAECfg)throws Exception{
			if (isStore){
				// The default store forward group is registered for every AE, even when store
				// forwarding is NO_FORWARD.
				addDefaultForwardGroup();
			}
			// Store and retrieve read the same layout from different top-level nodes, either
			// "StoreForward" or "RetrieveForward".
			String usedImpl = aAECfg.getStringValue(isStore ? STORE_FORWARD_GROUP_NAME : RETRIEVE_FORWARD_GROUP_NAME, "ForwardImpl","UsedForwardImpl");
			if( NO_FORWARD.equals(usedImpl)){
				// nothing to set
			}else if (CALLED_FORWARD.equals(usedImpl)){
				// The int mode is set before the groups are resolved. If resolution then throws,
				// construction fails as a whole, so no half-configured object is registered.
				if (isStore){
					USED_STORE_FORWARD_IMPL = CALLED_FORWARD_IMPL;
				}else{
					USED_RETRIEVE_FORWARD_IMPL = CALLED_FORWARD_IMPL;
				}
				setCalledForward(isStore, aAECfg);
			}else if (CALLING_FORWARD.equals(usedImpl)){
				if (isStore){
					USED_STORE_FORWARD_IMPL = CALLING_FORWARD_IMPL;
				}else{
					USED_RETRIEVE_FORWARD_IMPL = CALLING_FORWARD_IMPL;
				}
				setCallingForward(isStore, aAECfg);
			}else{
				throw new Exception("DcmSrvNetworkAeCfg setUsedForwardImpl ... no impl found with value >"+usedImpl+" \r\n---> use NO_FORWARD or CALLED_FORWARD <---\n"+toString());
			}
			// For NO_FORWARD the int mode keeps its initial value and the maps stay empty, so the
			// forward group getters return null.
			return usedImpl;
		}
		/**
		 * Collects the forward group names per calling AET from ifCallingAet and useForwardGroup
		 * entries. A name repeated for the same calling AET throws, and at least one entry is
		 * required.
		 */
		private void setCallingForward(boolean isStore, Configuration aAECfg)throws Exception{
			ConfigEntry[] cfgE = aAECfg.getConfigNode(new String[]{isStore ? STORE_FORWARD_GROUP_NAME : RETRIEVE_FORWARD_GROUP_NAME,"CallingForwardGroups"}).getConfigEntries();
			HashMap map = new HashMap();
			for (int i = 0; i < cfgE.length; i++) {
				String calling = cfgE[i].getStringValue("ifCallingAet");
				String useGr = cfgE[i].getStringValue("useForwardGroup");
				ArrayList list = (ArrayList)map.get(calling);
				if (list == null){
					list = new ArrayList();
					map.put(calling, list);
				}
				if (list.contains(useGr)){
					throw new Exception("DcmSrvNetworkAeCfg setCallingForward  CALLING_FORWARD two times same forwardGroup found ..\n"+ toString());
				}
				list.add(useGr);
			}
			if (map.size() == 0){
				throw new Exception("you have configured CALLING_FORWARD impl .. but no ForwardGoup for " + (isStore ? STORE_FORWARD_GROUP_NAME : RETRIEVE_FORWARD_GROUP_NAME)+"\n" + toString());
			}
			setForwardGroups(isStore, map);
		}
		
		/**
		 * CALLED mode stores its group names under the group-name constant, which is the key the
		 * getters use in CALLED mode. Store allows several usedForwardGroup entries. Retrieve
		 * reads a single value and ignores it when it is blank.
		 */
		private void setCalledForward(boolean isStore, Configuration aAECfg)throws Exception{
			ArrayList v = new ArrayList();
			if (isStore){
				ConfigEntry[] cfgE = aAECfg.getConfigNode(new String[]{STORE_FORWARD_GROUP_NAME,"CalledForwardGroups"}).getConfigEntries();
				for (int i = 0; i < cfgE.length; i++) {
					String storefg = cfgE[i].getStringValue("usedForwardGroup");
					v.add(storefg);
				}
			}else{
				String storefg = aAECfg.getStringValue(RETRIEVE_FORWARD_GROUP_NAME, "CalledForwardGroups", "usedForwardGroup");
				if (storefg != null && storefg.length() > 0){
					v.add(storefg);
				}
			}
			if (v.size() == 0){
				throw new Exception("you have configured CALLED_FORWARD impl .. but no ForwardGoup for " + (isStore ? STORE_FORWARD_GROUP_NAME : RETRIEVE_FORWARD_GROUP_NAME)+"\n" + toString());
			}
			HashMap map = new HashMap();
			map.put(isStore ? STORE_FORWARD_GROUP_NAME : RETRIEVE_FORWARD_GROUP_NAME, v);
			setForwardGroups(isStore, map);
		}
		
		/**
		 * Resolves the collected names into group objects for each key. Store keys may hold
		 * several groups, whose destinations are checked together for repeats. Retrieve keys may
		 * hold only one group, and more than one throws.
		 */
		private void setForwardGroups(boolean isStore, HashMap map)throws Exception{
			if ( isStore){
				Iterator it = map.keySet().iterator();
				while(it.hasNext()){
					String calling = it.next().toString();
					ArrayList v = (ArrayList)map.get(calling);
					StoreForwardGroupCfg[] sfg = new StoreForwardGroupCfg[v.size()];
					// One check map per key, so duplicate destinations are only looked for among
					// the groups of the same calling AET.
					HashMap checkStoreDest = new HashMap();
					for (int i = 0; i < sfg.length; i++) {
						StoreForwardGroupCfg fgCfg = DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(v.get(i).toString());
						if (fgCfg == null){
							throw new  Exception("----------------ERROR forward group not found >"+ v.get(i).toString() +"\n" +toString());
						}
						// The C-STORE, MPPS and storage-commitment destination lists all go into
						// the same map, kept apart only by their prefixes.
						ceckMultiForwardDest(fgCfg.getListCStoreDest(), checkStoreDest, "store");
						ceckMultiForwardDest(fgCfg.getListMppsDest(), checkStoreDest, "mpps");
						ceckMultiForwardDest(fgCfg.getListStgCmtDest(), checkStoreDest, "stgCmt");
						sfg[i] = fgCfg;
					}
					mapStoreForwardGroupCfg.put(calling, sfg);
				}
			}else{
				Iterator it = map.keySet().iterator();
				while(it.hasNext()){
					String calling = it.next().toString();
					ArrayList v = (ArrayList)map.get(calling);
					if (v.size() > 1){
						throw new Exception("you can only use one RetrieveForwardGroup >"+ v + "\n" +toString());
					}
					String name = v.get(0).toString();
					// A fresh map per calling AET, so this check only catches a find/move
					// destination repeated inside the one retrieve group.
					HashMap checkRetrieveDest = new HashMap();
					RetrieveForwardGroupCfg fgCfg = DcmDeviceCfg.getInstance().getRetrieveForwardGroupCfg(name);
					if (fgCfg == null){
						throw new Exception("----------------ERROR forward group not found >"+ name +"\n" +toString());
					}
					ceckMultiForwardDest(fgCfg.getListCFindCMoveDest(), checkRetrieveDest, "findMove");
					if (checkRetrieveDest.containsKey(calling)){
						throw new Exception("----------------ERROR you can only use one retrieve forward group for one calling aet >"+ calling +"\n" +toString());
					}
					// Each key maps to a single RetrieveForwardGroupCfg, not an array as on the
					// store side.
					mapRetrieveForwardGroupCfg.put(calling, fgCfg);
				}
			}
		}
	}
	
	
	/**
	 * Returns a new store implementation on every call, chosen by the store settings'
	 * UsedCStoreImpl value. 0 and 2 both give NormalCStoreImpl (2 also makes isClusterStore true),
	 * 1 gives SpoolToFileCStoreImpl, and 3 gives FileForwardCStoreImpl. Any other value returns
	 * null.
	 */
	public BaseCStoreImpl getUsedCStoreImpl()throws Exception{
		if (0 == storeSettings.getUsedCStoreImpl() || 
				2 == storeSettings.getUsedCStoreImpl() ){
			return new NormalCStoreImpl(dcmSrvCfg);
		}else if (1 == storeSettings.getUsedCStoreImpl() ){
			return new SpoolToFileCStoreImpl(dcmSrvCfg);
		}else if (3 == storeSettings.getUsedCStoreImpl() ){
			return new FileForwardCStoreImpl(dcmSrvCfg);
		}
		return null;
	}	

	public boolean isClusterStore(){
		return 2 == storeSettings.getUsedCStoreImpl();
	}
	
	/**
	 * Also used in exception messages during construction, so it must cope with fields still
	 * unset. The service map is appended last.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer("\r\n------------------------ DcmSrvNetworkAeCfg ------------------------\r\n");
		sb.append("------------------------ Dcm cfg releated cfg ------------------------\r\n");
		sb.append("PrefCallingAet = "+ prefCallingAet +"\r\n");
		sb.append("CalledAet = "+ calledAet +"\r\n");
		sb.append("sendEmailToCalled = "+ sendEmailToCalled +"\r\n");
		sb.append("sendEmailToCalling = "+ sendEmailToCalling +"\r\n");
		sb.append(storeSettings);
		sb.append(stgCmtSettings);
		sb.append(" usedStgCmtAetForFlFind = "+usedStgCmtAetForFlFind);
		sb.append(moveSettings);
		sb.append("------------------------ StoreContainer cfg ------------------------\r\n");
		sb.append( storeContainersToString() +"\r\n");
		sb.append("------------------------ Mandant cfg ------------------------\r\n");
		sb.append("UsedMandantImpl = "+usedMandantImplStr +"\r\n");
		sb.append("ExceptionIfCallingMandantConfiguredButNoCfgFound = "+ ExceptionIfCallingMandantConfiguredButNoCfgFound +"\r\n");
		if (CALLED_MANDANT.equalsIgnoreCase(usedMandantImplStr)){
			sb.append("mandantenValues = "+mandantenValues+"\r\n");
		}else if (CALLING_MANDANT.equalsIgnoreCase(usedMandantImplStr)){
			sb.append("mandantenValues = "+mandantenValues+"\r\n");
		}else{
			sb.append("mandantenValues = null\r\n");
		}
		sb.append("pixDomainSettings = "+pixDomainSettings+"\n");
		sb.append("domainFindPacsPix = "+domainFindPacsPix+"\n");
		sb.append("usedPixConnect = "+usedPixConnect+"\n");
		sb.append("queryPixIF = "+queryPixIF+"\n");
		sb.append("------------------------ Forward Group ------------------------\r\n");
		sb.append("usedStoreForwardImpl = "+usedStoreForwardImpl+"\r\n");
		sb.append("StoreForwardGroups = "+ forwardGroupToString(mapStoreForwardGroupCfg, null) +"\r\n");
		sb.append("usedRetrieveForwardImpl = "+usedRetrieveForwardImpl+"\r\n");
		sb.append("mapRetrieveForwardGroupCfg = "+ mapRetrieveForwardGroupCfg +"\r\n");
		sb.append("mappingGroups = "+ listMappingGroups +"\r\n");
		return sb.toString()+"\nServices >\n"+mapServiceCfg;
	}
	
	/**
	 * Writes the settings to the archive log, with the called AET at fine level and the details at
	 * finest level. It then lets the PIX settings, every retrieve forward group, the store,
	 * storage-commitment and move settings, and every service config log themselves.
	 */
	public  void logSettings(ArchiveLogMessage log){
		log.addFine(" ------------------------------- DcmSrvNetworkAeCfg calledAet = "+calledAet);
		log.addFinest(" PrefCallingAet = "+prefCallingAet);
		log.addFinest(" sendEmailToCalled = "+sendEmailToCalled);
		log.addFinest(" sendEmailToCalling = "+sendEmailToCalling);
		log.addFinest(" sendEmailToCalled = "+sendEmailToCalled);
		log.addFinest(" sendEmailToCalled = "+sendEmailToCalled);
		log.addFinest(" storeContainers = "+ storeContainersToString());
		log.addFinest(" usedMandantImpl = "+usedMandantImplStr);
		log.addFinest(" ExceptionIfCallingMandantConfiguredButNoCfgFound = "+ ExceptionIfCallingMandantConfiguredButNoCfgFound);
		
		if (CALLED_MANDANT.equalsIgnoreCase(usedMandantImplStr)){
			log.addFinest(" mandantenValues = "+mandantenValues);
		}else if (CALLING_MANDANT.equalsIgnoreCase(usedMandantImplStr)){
			log.addFinest(" mandantenValues = "+mandantenValues);
		}else{
			log.addFinest(" mandantenValues = null");
		}
		// The PIX settings are null when no PIX connection is configured, so that state is logged
		// as a plain line.
		if (pixDomainSettings != null){
			pixDomainSettings.logSettings(log);
		}else{
			log.addFine("pixDomainSettings = null");
		}
		log.addFinest("domainFindPacsPix = "+domainFindPacsPix+"\n");
		log.addFinest("usedPixConnect = "+usedPixConnect+"\n");
		log.addFinest("queryPixIF = "+queryPixIF+"\n");

		log.addFinest(" usedStoreForwardImpl = "+usedStoreForwardImpl);
		log.addFinest(" StoreForwardGroups size = "+mapStoreForwardGroupCfg.size());
		forwardGroupToString(mapStoreForwardGroupCfg, log);
		log.addFinest(" usedRetrieveForwardImpl = "+usedRetrieveForwardImpl);
		log.addFinest(" mappingGroups = "+ listMappingGroups);
		Iterator it = mapRetrieveForwardGroupCfg.keySet().iterator();
		while(it.hasNext()){
			((RetrieveForwardGroupCfg)mapRetrieveForwardGroupCfg.get(it.next())).logSettings(log);
		}
		storeSettings.logSettings(log);
		stgCmtSettings.logSettings(log);
		log.addFinest(" usedStgCmtAetForFlFind = "+usedStgCmtAetForFlFind+"\n");
		moveSettings.logSettings(log);
		it = mapServiceCfg.keySet().iterator();
		while(it.hasNext()){
			((DcmSrvServiceCfg)mapServiceCfg.get(it.next())).logSettings(log);
		}
	}
	
	private String storeContainersToString(){
		String s = "";
		Iterator it = mapStoreContainersCfg.keySet().iterator();
		while(it.hasNext()){
			String key = it.next().toString();
			StoreContainer[] containers = ((StoreContainerRunning)mapStoreContainersCfg.get(key)).getContainers() ;
			String str = "";
			for (int i = 0; i < containers.length; i++){
				str = containers[i].getSeriesContainer();
			}
			s += " key = "+key +"\n containers = "+str;
		}
		return s;
	}
	
	/**
	 * Walks a map whose values are StoreForwardGroupCfg arrays. With a null log it returns the
	 * groups' toString text. With a log it lets each group log itself and returns only "\n".
	 */
	private String forwardGroupToString(HashMap map, ArchiveLogMessage log){
		Iterator it = map.keySet().iterator();
		String s = "\n";
		while(it.hasNext()){
			String key = it.next().toString();
			StoreForwardGroupCfg[] obj = (StoreForwardGroupCfg[])map.get(key);
			for (int i = 0; i < obj.length; i++) {
				if (log == null){
					s+=obj[i].toString();
				}else{
					obj[i].logSettings(log);
				}
			}
		}
		return  s;
	}

	public String getCalledAet() {
		return calledAet;
	}

	public HashMap getMapServiceCfg() {
		return mapServiceCfg;
	}
	
	public DcmSrvServiceCfg getServiceCfgFor(String service){
		return (DcmSrvServiceCfg)mapServiceCfg.get(service);
	}

	/**
	 * Null when no preferred calling AET is configured.
	 */
	public ArrayList<String> getPrefCallingAet() {
		return prefCallingAet;
	}

	public ArrayList<DsMappingGroupCfg> getListMappingGroups() {
		return listMappingGroups;
	}

	/**
	 * In CALLED mode the calling AET is ignored. In CALLING mode an AET without a configured entry
	 * gets null, and NO_FORWARD always gives null.
	 */
	public StoreForwardGroupCfg[] getUsedStoreForwardGroups(String calling){
		if (USED_STORE_FORWARD_IMPL == CALLED_FORWARD_IMPL){
			return (StoreForwardGroupCfg[])mapStoreForwardGroupCfg.get(STORE_FORWARD_GROUP_NAME);
		}else if (USED_STORE_FORWARD_IMPL == CALLING_FORWARD_IMPL){
			return (StoreForwardGroupCfg[])mapStoreForwardGroupCfg.get(calling);
		}else{
			return null;
		}
	}

	/**
	 * Same selection as the store variant, but returns the single retrieve group for the key, or
	 * null.
	 */
	public RetrieveForwardGroupCfg getUsedRetrieveForwardGroups(String calling){
		if (USED_RETRIEVE_FORWARD_IMPL == CALLED_FORWARD_IMPL){
			return (RetrieveForwardGroupCfg)mapRetrieveForwardGroupCfg.get(RETRIEVE_FORWARD_GROUP_NAME);
		}else if (USED_RETRIEVE_FORWARD_IMPL == CALLING_FORWARD_IMPL){
			return (RetrieveForwardGroupCfg)mapRetrieveForwardGroupCfg.get(calling);
		}else{
			return null;
		}
	}

	public boolean isExceptionIfCallingMandantConfiguredButNoCfgFound() {
		return ExceptionIfCallingMandantConfiguredButNoCfgFound;
	}

	public StoreSettings getStoreSettings() {
		return storeSettings;
	}

	public MoveSettings getMoveSettings() {
		return moveSettings;
	}

	public StgCmtSettings getStgCmtSettings() {
		return stgCmtSettings;
	}

	public String getDomainFindPacsPix() {
		return domainFindPacsPix;
	}

	public PixDomainSettings getPixDomainSettings() {
		return pixDomainSettings;
	}

	public String getQueryPixIF() {
		return queryPixIF;
	}
	public boolean isSendEmailToCalled() {
		return sendEmailToCalled;
	}

	public boolean isSendEmailToCalling() {
		return sendEmailToCalling;
	}
	
	public boolean isSendUnifiedPatientXml() {
		return sendUnifiedXmlNotification;
	}
	
	public UnifiedPatientXmlSettings[] getUnifiedPatientXmlSettings(){
		return unifiedXmlSettings;
	}

	public CompressRole getUsedCompressRole() {
		return usedCompressRole;
	}

	public String getUsedStgCmtAetForFlFind() {
		return usedStgCmtAetForFlFind;
	}
	
	/**
	 * Builds a new list on every call. It keeps, in configuration order, the subset rules whose
	 * onlyIf condition accepts the calling AET.
	 */
	public ArrayList getOnlyIfKosToSubSetList(String calling){
		ArrayList list = new ArrayList();
		for (int i = 0; i < listKosToSubSet.size(); i++) {
			KosToSubSet obj = (KosToSubSet)listKosToSubSet.get(i);
			if (obj.getOnlyIf().shouldDo(calling)){
				list.add(obj);
			}
		}
		return list; 
	}
	public ArrayList getOnlyIfDcmToKosList(String calling){
		ArrayList list = new ArrayList();
		for (int i = 0; i < listDcmToKos.size(); i++) {
			DcmImgToKosToSubSetRunning obj = (DcmImgToKosToSubSetRunning)listDcmToKos.get(i);
			// The filter uses only the image-to-KOS rule's condition. The attached KosToSubSet,
			// which may be null, is not consulted here.
			if (obj.getDcmImgToKos().getOnlyIf().shouldDo(calling)){
				list.add(obj);
			}
		}
		return list; 
	}
	public ArrayList getOnlyIfDcmToIanList(String calling){
		ArrayList list = new ArrayList();
		for (int i = 0; i < listDcmToIan.size(); i++) {
			DcmImgToIan obj = (DcmImgToIan)listDcmToIan.get(i);
			if (obj.getOnlyIf().shouldDo(calling)){
				list.add(obj);
			}
		}
		return list; 
	}
	public ArrayList getOnlyIfWsWorklistList(String calling){
		ArrayList list = new ArrayList();
		for (int i = 0; i < listWsWorklist.size(); i++) {
			WsWorklist obj = (WsWorklist)listWsWorklist.get(i);
			if (obj.getOnlyIf().shouldDo(calling)){
				list.add(obj);
			}
		}
		return list; 
	}
	public String getDomainFindOrdering() {
		return domainFindOrdering;
	}

	public void setDomainFindOrdering(String domainFindOrdering) {
		this.domainFindOrdering = domainFindOrdering;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Stays false unless the public setter changes it. Construction never sets it.
	 */
	public boolean isWrklistStoreMatch() {
		return wrklistStoreMatch;
	}

	public void setWrklistStoreMatch(boolean wrklistStoreMatch) {
		this.wrklistStoreMatch = wrklistStoreMatch;
	}

	public StoreContainerGroup getContainerGroup() {
		return containerGroup;
	}

	public IOCMSettings getIOCMSettings() {
		return iocmSettings;
	}

	public IanSettings getIanSettings() {
		return ianSettings;
	}
	
}
