/*
 * Holds the archive's device-wide configuration in one shared instance: tuning values with
 * built-in defaults, plus many named registries of sub-configurations such as forward groups,
 * connection, store, move and SSL settings, HL7 and XDS connections, adapters and mapping configs.
 * Loading code fills the registries through the addToList methods, and most of them throw an
 * Exception when a name is already present. Runtime code then fetches entries by name, and a
 * lookup of an unknown name returns null. clear() empties the registries while holding a lock on
 * the singleton, but it leaves the scalar settings, the WADO and query configs and the static
 * image-UID cache untouched. toString and logSettings dump the settings and then let each
 * registered config describe itself.
 */
package com.melvitro.archive.config.device;

import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.config.SpiritHl7ForwardDomain;
import com.lanbelor.adapter.config.SpiritXdsConsumerConnectionCfgBase;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsRepAdapterCfg;
import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.adapter.Hl7FsImporter;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.aesettings.IOCMSettings;
import com.melvitro.archive.config.aesettings.MoveSettings;
import com.melvitro.archive.config.aesettings.StgCmtSettings;
import com.melvitro.archive.config.aesettings.StoreSettings;
import com.melvitro.archive.config.aesettings.WrklistStoreMatchingCfg;
import com.melvitro.archive.config.compress.CompressRole;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;
import com.melvitro.archive.config.domain.PixDomainSettings;
import com.melvitro.archive.config.forward.DcmImgToIan;
import com.melvitro.archive.config.forward.DcmImgToKos;
import com.melvitro.archive.config.forward.KosToSubSet;
import com.melvitro.archive.config.forward.NonBlockingForwardError;
import com.melvitro.archive.config.forward.RetrieveForwardGroupCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.forward.WsWorklist;
import com.melvitro.archive.config.network.DcmConnectSettings;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.config.wado.WadoCfg;
import com.melvitro.archive.config.webservice.MoveWebServiceConfig;
import com.melvitro.archive.config.webservice.MppsWebServiceConfig;
import com.melvitro.archive.config.webservice.MwlWebServiceConfig;
import com.melvitro.archive.config.webservice.QueryConfig;
import com.melvitro.archive.config.webservice.ScnWebServiceConfig;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.convert.mapper.DsMappingGroupCfg;
import com.melvitro.convert.mapper.DsMappingTagCfg;
import com.melvitro.dbguard.config.DbGuardCfg;
import com.melvitro.dcm.codec.CodecCmd;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.melvitro.log.base.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.log4j.Category;
import org.dcm4che.dict.UIDs;

public class DcmDeviceCfg {
	/**
	 * Created eagerly when the class initializes, so getInstance never returns null. Static
	 * initializers run top to bottom, so this object exists before sysLog at the end of the class
	 * is assigned; instance field initializers must therefore not touch sysLog.
	 */
	private static DcmDeviceCfg instance = new DcmDeviceCfg();

	private boolean storeDBManagOverwriteWithNullValues = true;
	private boolean mergePatient = true;
	private int dbFlushThreadSleepTime = 30000;
	
	private int maxInstancesInOneStgCmtSelect = 200;
	private int UpdateDatabaseMaxRetries = 3;
	 
	
	private boolean sendAuditTrails = false;
	private boolean promptInsertUpdateDtos = false;

	private String deviceName = "";

	/**
	 * Raw map of server configs with no add method of its own; it is filled through the live map
	 * that getListDcmSrv returns. logSettings casts every value to DcmSrvCfg, so only DcmSrvCfg
	 * values may be stored here.
	 */
	private HashMap listDcmSrv = new HashMap();
	/**
	 * Keyed by forward group name. addToListStoreForwardGroups rejects a second entry with the
	 * same name, so the first registration stays in force.
	 */
	private HashMap<String, StoreForwardGroupCfg> listStoreForwardGroups = new HashMap<String, StoreForwardGroupCfg>();
	/**
	 * The NonBlockingErrors allow to enable and disable the NonBlocking behavior of the system in case of errors
	 * 
	 */
	private HashMap<String, NonBlockingForwardError> listNonBlockingForwardErrors = new HashMap<String, NonBlockingForwardError>();

	private HashMap<String, ScnWebServiceConfig> listScnWebServiceConfig = new HashMap<String, ScnWebServiceConfig>();
	
	private HashMap<String, MppsWebServiceConfig> listMppsWebServiceConfig = new HashMap<String, MppsWebServiceConfig>();
	
	private HashMap<String, MwlWebServiceConfig> listMwlWebServiceConfig = new HashMap<String, MwlWebServiceConfig>();
	
	
	private HashMap<String, MoveWebServiceConfig> listMoveWebServiceConfig = new HashMap<String, MoveWebServiceConfig>();
	
	private HashMap<String,DsMappingTagCfg> listMappingTagConfig = new HashMap<String,DsMappingTagCfg>();

	private HashMap<String,DsMappingGroupCfg> listMappingGrConfig = new HashMap<String,DsMappingGroupCfg>();

	/**
	 * The raw maps below are keyed by the name passed to their add method. Their lookup methods
	 * cast the stored value back to one type, so each map must hold only the type its add method
	 * accepts; any other type fails with ClassCastException at lookup or in logSettings.
	 */
	private HashMap listRetrieveForwardGroups = new HashMap();
	private HashMap listSSLConfig = new HashMap();
	private HashMap listStoreConfig = new HashMap();
	private HashMap listConnectionConfig = new HashMap();
	private HashMap listStgCmtConfig = new HashMap();
	private HashMap listMoveConfig = new HashMap();
	private HashMap listIOCMConfig = new HashMap();
	private HashMap listPixDomainSettings = new HashMap();
	private HashMap listCompressRolesCfg = new HashMap();
	private HashMap listDcmSrvNetAetCfgs = new HashMap();
	private HashMap listHl7Connections = new HashMap();
	private HashMap listXdsSourceConnections = new HashMap();
	/**
	 * A LinkedHashMap, unlike its HashMap neighbours, keeps insertion order, so logSettings and
	 * toString list consumer connections in the order they were registered.
	 */
	private Map listXdsConsumerConnections = new LinkedHashMap();
	private HashMap listAdapterCfg = new HashMap();
	private HashMap listXdsRepAdapter = new HashMap();
	/**
	 * Nothing in this class puts entries here. Callers reach the table through
	 * getCachedXdsRepAdapter, and clear() empties it in the same locked block as
	 * listXdsRepAdapter. Being a Hashtable, it refuses null keys and null values.
	 */
	private Hashtable cachedXdsRepAdapters = new Hashtable();

	/**
	 * Each value is an ArrayList of SpiritHl7Forward, and the key is the trimmed connection name
	 * joined directly to the trimmed message type; see addToListHl7ForwardMap.
	 */
	private HashMap listHl7ForwardMap = new HashMap();
	private HashMap listHl7ForwardDomain = new HashMap();
	private HashMap listHl7Forward = new HashMap();
	private HashMap listHl7FsImporter = new HashMap();
	
		
	private HashMap listDcmImgToKos = new HashMap();
	private HashMap listDcmImgToIan = new HashMap();
	private HashMap listWsWorklist = new HashMap();
	private HashMap listKosToSubSet = new HashMap();
	
	
	/**
	 * A list, not a map, so duplicate detection in addToListDbGuardCfg depends on
	 * DbGuardCfg.equals and scans the whole list.
	 */
	private ArrayList listDbGuardCfg = new ArrayList();
	
 	
	private int forwardManagerSleepTime = 30;	// in seconds
	/**
	 * Holds eight ascending values by default, from 20 to 3600. getForwardManagerErrorTimeLine
	 * returns this array itself, so a caller that writes into the returned array changes the
	 * configured values.
	 */
	private int[] forwardManagerErrorTimeLine = {20,60,120,300,600,1200,2400,3600};
	private boolean forwardManagerUseLocalHostName = true;
	private boolean updateStartedStatus = true;
	private boolean updatePreparedStatus = true;
	private boolean updateStoppedStatus = true;
	
	private int forwardManagStartWait = 10000;
	
	private int SpaceKeeperSleepTime = 60; // in minutes
	/**
	 * Null by default. toString and logSettings pass it through stringAtoString, which prints
	 * "null" for it.
	 */
	private String[] SpaceKeeperUsedHostName = null;
	private boolean SpaceKeeperDeletePatient = false;
	private boolean isNightlyCheck = true; // check for remove and high data at night
	
	private int StoreNotifierDelay = 10; // time in minutes before report without new patient is sent
	private int ForwardNotifierDelay = 10; // time in minutes before report even when already done is sent
	private int MailIconSize = 128;
	private boolean ForwardSendQueryCheck = true;
	
	private Level logLevel = Level.ALL;
	// limits log msg length
	private int MaxMsgLen = 32000;
	private boolean dumpLogs = true;

	/**
	 * Static, so they are shared by the whole process rather than tied to the instance. They read
	 * "noHost" and "noIp" until setHostname and setIp are called, and clear() does not reset them.
	 */
	private static String hostname = "noHost";
	private static String ip = "noIp";

	private String spaceKeeperlowSub = "";
	private String spaceKeeperHighSub = "";
	private String spaceKeeperCleanSub = "";
	private String forwardSub = "";
	private int ForwardFetchDTORows = 100;
	private int ForwardMaxDTORowsInOneConnection = 1000;
	private String storeSub = "";
	
	private String portalLink = "";
	
    /**
     * The default 0 lives only in this field. CodecCmd receives a value only when
     * setMaxConcurrentCodec is called, so leaving the default here does not push 0 to the codec.
     */
    private int maxConcurrentCodec = 0;

	/**
	 * Stays null until setWadoCfg is called. logSettings dereferences it at the end, so it must be
	 * set before logging. toString merely concatenates it and prints "null" while it is unset.
	 */
	private WadoCfg wadoCfg = null;
	private QueryConfig queryCfg = null;
	private MwlWebServiceConfig mwlWebServiceCfg = null;
	
	
	private int maxInstancesInFluser = 10000;
	private int waitIfFlusherOverflow = 300;
	//how long to sleep between the periods of DBGuard
	private int dbGuardSleep=3600; //one hour
	
	private boolean dbGuardOverwrite=false;
	
    private boolean dbGuardCreateLogs=false;

	private int dbGuardLogAmount=1000; 
    
	
    /**
     * Defaults to /tmp. The path is fixed when the instance is created and changes only through
     * setFQXdmExportDir.
     */
    private File  FQXdmExportDir = new File("/tmp"); 
    
    
	/**
	 * Filled lazily by getVersion on its first successful load.
	 */
	private ReleaseInfo releaseInfo = null ;
	/**
	 * Starts as a fresh object, so the getter returns a non-null value unless a caller explicitly
	 * sets null.
	 */
	private WrklistStoreMatchingCfg wrklistStoreMatchingCfg = new WrklistStoreMatchingCfg();
	
	private boolean writeCStoreTransportLog = false;
	private boolean writeCStoreForwardTransportLog = false;
	
	
	
	/**
	 * Loads the release-info class by name on first use and caches the instance. If loading fails,
	 * the stack trace is printed and the field stays null, so every later call tries the load
	 * again. When the info is available, version V with build B yields "SpiritArchive:V.build:B";
	 * otherwise the result is "SpiritArchive:null".
	 */
	public String getVersion()
	{
		if (releaseInfo == null)
		{
			try {
				Class clazz = Class.forName("melvorio.AppReleaseInfo");
				// Reflective creation needs an accessible no-argument constructor, and the cast
				// needs the class to implement ReleaseInfo. Any failure here, including a
				// ClassCastException, is caught by the catch below.
				releaseInfo = (ReleaseInfo) clazz.newInstance();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		if (releaseInfo != null)
			return "SpiritArchive:"+releaseInfo.getVersion()+".build:"+releaseInfo.getBuildNumber()+"";
		else
			return "SpiritArchive:null";
		
	}
	
	public int getWaitIfFlusherOverflow() {
		return waitIfFlusherOverflow;
	}

	public void setWaitIfFlusherOverflow(int waitIfFlusherOverflow) {
		this.waitIfFlusherOverflow = waitIfFlusherOverflow;
	}
	public Level getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}
	/**
	 * Every caller shares this one object, so registries and settings changed through it are
	 * visible to all.
	 */
	public static DcmDeviceCfg getInstance() {
		return instance;
	}

	public void setSpaceKeeperSleepTime(int spaceKeeperSleepTime) {
		this.SpaceKeeperSleepTime = spaceKeeperSleepTime;
	}

	public int getSpaceKeeperSleepTime() {
		return SpaceKeeperSleepTime;
	}

	public boolean isSpaceKeeperDeletePatient() {
		return SpaceKeeperDeletePatient;
	}

	public void setSpaceKeeperDeletePatient(boolean deletePatient) {
		this.SpaceKeeperDeletePatient = deletePatient;
	}


	public void setPromptInsertUpdateDtos(boolean promptInsertUpdateDtos) {
		this.promptInsertUpdateDtos = promptInsertUpdateDtos;
	}

	public boolean isPromptInsertUpdateDtos() {
		return promptInsertUpdateDtos;
	}

	/**
	* How long to sleep between two loops<br>
	* Norm: > 30000(wait every 30 seconds)
	* @return int
	*/
	public int getDbFlushThreadSleepTime() {
		return dbFlushThreadSleepTime;
	}

	/**
	* How long to sleep between two loops<br>
	* Norm: > 30000(wait every 30 seconds)
	* @param setDbFlushThreadSleepTime
	*/

	public void setDbFlushThreadSleepTime(int setDbFlushThreadSleepTime) {
		this.dbFlushThreadSleepTime = setDbFlushThreadSleepTime;
	}

	public HashMap getListDcmSrv() {
		return listDcmSrv;
	}


	public int getMaxInstancesInOneStgCmtSelect() {
		return maxInstancesInOneStgCmtSelect;
	}

	public void setMaxInstancesInOneStgCmtSelect(int maxInstancesInOneStgCmtSelect) {
		this.maxInstancesInOneStgCmtSelect = maxInstancesInOneStgCmtSelect;
	}


	/**
	 * Returns null for an unknown group name. Callers must check for null before using the result.
	 */
	public StoreForwardGroupCfg getStoreForwardGroupCfg(String group) {
		return listStoreForwardGroups.get(group);
	}
	
	public DsMappingTagCfg getMappingTagCfg(String mapTagName) {
		return listMappingTagConfig.get(mapTagName);
	}
	
	
	public DsMappingGroupCfg getMappingGroupCfg(String mapGrName) {
		return listMappingGrConfig.get(mapGrName);
	}

	public RetrieveForwardGroupCfg getRetrieveForwardGroupCfg(String group) {
		return (RetrieveForwardGroupCfg)listRetrieveForwardGroups.get(group);
	}

	public ScnWebServiceConfig getScnWebServiceConfig(String group) {
		return listScnWebServiceConfig.get(group);
	}
	
	public MppsWebServiceConfig getMppsWebServiceConfig(String group) {
		return listMppsWebServiceConfig.get(group);
	}
	
	
	/**
	 * Throws when the name is already registered; the existing entry is kept and the new one is
	 * dropped. The same reject-on-duplicate rule holds for most of the add methods below.
	 */
	public void addToListStoreForwardGroups(String groupName, StoreForwardGroupCfg fGrCfg)	throws Exception
	{
		if (listStoreForwardGroups.containsKey(groupName))
			throw new Exception("DcmSrvCfgLoader.addToListStoreForwardGroups forwardGroupName does already exist >" + groupName);

		listStoreForwardGroups.put(groupName, fGrCfg);
	}
	
	public void addToListMappingTagCfg(String tagName, DsMappingTagCfg dsMapTagCfg)	throws Exception
	{
		if (listMappingTagConfig.containsKey(tagName))
			throw new Exception("addToListMappingTagCfg tagName does already exist >" + tagName);

		listMappingTagConfig.put(tagName, dsMapTagCfg);
	}
	
	
	public void addToListMappingGroupCfg(String dsMapGrName, DsMappingGroupCfg dsMapGrCfg)	throws Exception
	{
		if (listMappingGrConfig.containsKey(dsMapGrName))
			throw new Exception("DcmSrvCfgLoader.addToListMappingGroupCfg forwardGroupName '" + dsMapGrName + "' does already exist >" + dsMapGrCfg);

		listMappingGrConfig.put(dsMapGrName, dsMapGrCfg);
	}
	

	/**
	 * Unlike the other add methods, a duplicate name only logs a warning and returns. The first
	 * entry stays, and no exception is raised despite the throws clause.
	 */
	public void addToListNonBlockingForwardErrors(String errorName, NonBlockingForwardError nonBlockError) throws Exception {
		if (listNonBlockingForwardErrors.containsKey(errorName)) {
			sysLog.warn("Duplicate NonBlocking_ERROR '"+errorName+"' ignore second entry");			
			return;
		}

		listNonBlockingForwardErrors.put(errorName, nonBlockError);
	}
	public HashMap<String, NonBlockingForwardError> getListNonBlockingForwardErrors() {
		return listNonBlockingForwardErrors;
	}
	
	public void addToListScnWebServicesConfig(String groupName, ScnWebServiceConfig config) throws Exception {
		if (listScnWebServiceConfig.containsKey(groupName)) {
			throw new Exception("DcmSrvCfgLoader.addToListScnWebServicesConfig config does already exist >" + groupName);
		}

		listScnWebServiceConfig.put(groupName, config);
	}
	
	public void addToListMppsWebServicesConfig(String groupName, MppsWebServiceConfig config) throws Exception {
		if (listMppsWebServiceConfig.containsKey(groupName)) {
			throw new Exception("DcmSrvCfgLoader.addToListMppsWebServicesConfig config does already exist >" + groupName);
		}

		listMppsWebServiceConfig.put(groupName, config);
	}
	
	
	
	public void addToListCompressRoleCfg(String compressRoleName,CompressRole compressRole ) throws  Exception
	{
	  if (listCompressRolesCfg.containsKey(compressRoleName))
		   	throw new Exception("DcmSrvCfgLoader.addCompressRoleCfg CompressRole does already exist >" + compressRoleName);
	  listCompressRolesCfg.put(compressRoleName,compressRole) ;
	
	}
	
	/**
	 * No duplicate check: registering the same AE title again silently replaces the earlier
	 * config.
	 */
	public void addToListDcmSrvNetAetCfgs(String aet,DcmSrvNetworkAeCfg dcmSrvNetworkAeCfg ) throws  Exception
	{
	  listDcmSrvNetAetCfgs.put(aet,dcmSrvNetworkAeCfg) ;
	}
	
	
	/**
	 * contains() compares with DbGuardCfg.equals. If that class does not override equals, only the
	 * very same object counts as a duplicate.
	 */
	public void addToListDbGuardCfg(DbGuardCfg dbg_cfg) throws  Exception
	{
	  if (listDbGuardCfg.contains(dbg_cfg))
		   	throw new Exception("DcmSrvCfgLoader.addToListDbGuardCfg: DbGuardCfg already exists: "+ dbg_cfg);
	  
	  listDbGuardCfg.add(dbg_cfg) ;
	}
	
	public ArrayList getListDbGuardCfg() {
		return listDbGuardCfg;
	}
	
	public void addToListDcmImgToKos(String name,DcmImgToKos cfg ) throws  Exception
	{
	  if (listDcmImgToKos.containsKey(name))
		   	throw new Exception("DcmSrvCfgLoader.addToListDcmImgToKos DcmImgToKos does already exist >" + name);
	
	  listDcmImgToKos.put(name,cfg) ;
	}
	
	public DcmImgToKos getDcmImgToKos(String name) throws  Exception
	{
		return (DcmImgToKos) listDcmImgToKos.get(name);
	}
	
	public void addToListDcmImgToIan(String name,DcmImgToIan cfg ) throws  Exception
	{
	  if (listDcmImgToIan.containsKey(name))
		   	throw new Exception("DcmSrvCfgLoader.addToListDcmImgToIan DcmImgToIan does already exist >" + name);
	
	  listDcmImgToIan.put(name,cfg) ;
	}
	
	
	public void addToListWsWorklist(String name,WsWorklist cfg ) throws  Exception
	{
	  if (listWsWorklist.containsKey(name))
		   	throw new Exception("DcmSrvCfgLoader.addToListWsWorklist WsWorklist already exists >" + name);
	
	  listWsWorklist.put(name,cfg) ;
	}
	
	
	public DcmImgToIan getDcmImgToIan(String name) throws  Exception
	{
		return (DcmImgToIan) listDcmImgToIan.get(name);
	}
	public WsWorklist getWsWorklist(String name) throws  Exception
	{
		return (WsWorklist) listWsWorklist.get(name);
	}
	
	
	public void addToListXdsRepAdapter(String name,SpiritXdsRepAdapterCfg cfg ) throws  Exception
	{
	  if (listXdsRepAdapter.containsKey(name))
		   	throw new Exception("DcmSrvCfgLoader.addToListXdsRepAdapter SpiritXdsRepAdapter does already exist >" + name);
	
	  listXdsRepAdapter.put(name,cfg) ;
	}
	
	public HashMap getXdsRepAdapters() {
		return listXdsRepAdapter;
	}
	public Hashtable getCachedXdsRepAdapter() {
		return cachedXdsRepAdapters;
	}
	public SpiritXdsRepAdapterCfg getXdsRepAdapter(String name) {
		return (SpiritXdsRepAdapterCfg)listXdsRepAdapter.get(name);
	}
	
	public void addToListKosToSubSet(String name,KosToSubSet cfg ) throws  Exception
	{
	  if (listKosToSubSet.containsKey(name))
		   	throw new Exception("DcmSrvCfgLoader.addToListKosToSubSet KosToSubSet does already exist >" + name);
	
	  listKosToSubSet.put(name,cfg) ;
	}
	
	public KosToSubSet getKosToSubSet(String name) throws  Exception
	{
	  return (KosToSubSet) listKosToSubSet.get(name);
	}
	public void addToListHl7FsImporter(String name,Hl7FsImporter cfg ) throws  Exception
	{
	  if (listHl7FsImporter.containsKey(name))
		   	throw new Exception("DcmSrvCfgLoader.addToListHl7FsImporter Hl7FsImporter does already exist >" + name);
	
	  listHl7FsImporter.put(name,cfg) ;
	}
	
	public HashMap getListHl7FsImporter() {
		return listHl7FsImporter;
	}
	
	
	/**
	 * Trims the name before the lookup, so stray spaces around it still match. A null name throws
	 * NullPointerException from trim().
	 */
	public SpiritHL7ConnectionCfg getHl7ConnectCfg(String hl7ConName)
	{
		return (SpiritHL7ConnectionCfg) listHl7Connections.get(hl7ConName.trim());
	}
	
	
	public void addToListXdsSourceConnections(String name,BrineZaConnectionCfg cfg ) throws  Exception
	{
	  if (listXdsSourceConnections.containsKey(name))
		   	throw new Exception("DcmSrvCfgLoader.addToListXdsSourceConnections BrineZaConnectionCfg does already exist >" + name);
	
	  listXdsSourceConnections.put(name,cfg) ;
	}
	
	
	
	public void addToListXdsConsumerConnections(String name,SpiritXdsConsumerRegistryConnectionCfg cfg ) throws  Exception
	{
	  if (listXdsConsumerConnections.containsKey(name))
		   	throw new Exception("DcmSrvCfgLoader.addToListXdsConsumerConnections SpiritXdsConsumerConnectionCfg does already exist >" + name);
	
	  listXdsConsumerConnections.put(name,cfg) ;
	}
	
	
	
	
	/**
	 * Appends rather than replaces, so several forwards may share one key. For example, connection
	 * " CONA " with message type "ADT " gives the key "CONAADT", and a second forward for the same
	 * pair is added to that key's list. A null name or type throws NullPointerException from
	 * trim().
	 */
	public void addToListHl7ForwardMap(String hl7ConName,String hl7MsgType, SpiritHl7Forward hl7Forward)
	{
		String key = hl7ConName.trim()+hl7MsgType.trim();
		ArrayList listFw = (ArrayList) listHl7ForwardMap.get(key);
		if (listFw == null)
		{
			listFw = new ArrayList();
			listHl7ForwardMap.put(key,listFw);
		}
		listFw.add(hl7Forward);
	}
	
	/**
	 * Builds the key by the same trim-and-join rule as addToListHl7ForwardMap, so lookups match
	 * additions. Returns null, not an empty list, when nothing was registered for the pair.
	 */
	public ArrayList getHl7ForwardMapFor(String hl7ConName, String hl7MsgType) {
		return (ArrayList) listHl7ForwardMap.get(hl7ConName.trim()+hl7MsgType.trim());
	}
		
	
	public void addToListHl7ForwardDomains(String name,SpiritHl7ForwardDomain cfg ) throws  Exception
	{
	  // The info line is written before the duplicate check, so a rejected duplicate still appears
	  // in the log.
	  DcmSrvCfgCreator.getSysLog().info("DcmSrvCfgLoader.addToListHl7ForwardDomains SpiritHl7ForwardDomain >"+name);
	  if (listHl7ForwardDomain.containsKey(name))
		   	throw new Exception("DcmSrvCfgLoader.addToListHl7ForwardDomains SpiritHl7ForwardDomain does already exist >" + name);
	
	  listHl7ForwardDomain.put(name,cfg) ;
	}
	
	public SpiritHl7ForwardDomain getHl7ForwardDomain(String name) {
		return (SpiritHl7ForwardDomain) listHl7ForwardDomain.get(name);
	}
	
	
	
	public void addToListAdapters(String name,SpiritAdapter cfg ) throws  Exception
	{
	  if (listAdapterCfg.containsKey(name))
		   	throw new Exception("DcmSrvCfgLoader.addToListAdapters SpiritAdapter does already exist >" + name);
	
	  listAdapterCfg.put(name,cfg) ;
	}
	
	public SpiritAdapter getAdapter(String name) throws  Exception
	{
	  return (SpiritAdapter) listAdapterCfg.get(name);
	}
	
	public void addToListHL7Forward(String name,SpiritHl7Forward cfg ) throws  Exception
	{
	  if (listHl7Forward.containsKey(name))
		   	throw new Exception("DcmSrvCfgLoader.addToListHL7Forward SpiritHl7Forward does already exist >" + name);
	
	  listHl7Forward.put(name,cfg) ;
	}
	
	public void addToListRetrieveForwardGroups(String groupName, RetrieveForwardGroupCfg fGrCfg)	throws Exception
	{
		if (listRetrieveForwardGroups.containsKey(groupName))
			throw new Exception("DcmSrvCfgLoader.addToListRetrieveForwardGroups forwardGroupName does already exist >" + groupName);

		listRetrieveForwardGroups.put(groupName, fGrCfg);
	}

	public void addToListDcmConnectSettings(String connectCfgName, DcmConnectSettings connectSettings)	throws Exception
	{
		DcmSrvCfgCreator.getSysLog().info("############################################ addToListDcmConnectSettings "+connectCfgName);
		if (listConnectionConfig.containsKey(connectCfgName))
			throw new Exception("DcmSrvCfgLoader.addToListDcmConnectSettings connectCfgName does already exist >" + connectCfgName);

		listConnectionConfig.put(connectCfgName, connectSettings);
	}

	public void addToListDcmSSLSettings(String sslCfgName, DcmSSLSettings sslSettings)	throws Exception
	{
		if (listSSLConfig.containsKey(sslCfgName))
			throw new Exception("DcmSrvCfgLoader.addToListDcmSSLSettings sslCfgName does already exist >" + sslCfgName);

		listSSLConfig.put(sslCfgName, sslSettings);
	}
	
	
	public void addToListIOCMSettings(String iocmCfgName, IOCMSettings settings)	throws Exception
	{
		if (listIOCMConfig.containsKey(iocmCfgName))
			throw new Exception("DcmSrvCfgLoader.addToListMoveSettings MoveConfig does already exist >" + iocmCfgName);

		listIOCMConfig.put(iocmCfgName, settings);
	}
	
	public void addToListMoveSettings(String moveCfgName, MoveSettings settings)	throws Exception
	{
		if (listMoveConfig.containsKey(moveCfgName))
			throw new Exception("DcmSrvCfgLoader.addToListMoveSettings MoveConfig does already exist >" + moveCfgName);

		listMoveConfig.put(moveCfgName, settings);
	}

	public void addToListStoreSettings(String cfgName, StoreSettings settings)	throws Exception
	{
		if (listStoreConfig.containsKey(cfgName))
			throw new Exception("DcmSrvCfgLoader.addToListStoreSettings StoreConfig does already exist >" + cfgName);

		listStoreConfig.put(cfgName, settings);
	}

	public void addToListStgCmtSettings(String cfgName, StgCmtSettings settings)	throws Exception
	{
		if (listStgCmtConfig.containsKey(cfgName))
			throw new Exception("DcmSrvCfgLoader.addToListStgCmtSettings StgCmtConfig does already exist >" + cfgName);

		listStgCmtConfig.put(cfgName, settings);
	}


	public void addToListPixDomainSettings(String cfgName, PixDomainSettings settings) throws Exception
	{
		if (listPixDomainSettings.containsKey(cfgName))
			throw new Exception("DcmSrvCfgLoader.addToListPixDomainSettings PixDomainSettings does already exist >" + cfgName);

		listPixDomainSettings.put(cfgName, settings);
	}


	public boolean isMergePatient() {
		return mergePatient;
	}

	public void setMergePatient(boolean mergePatient) {
		this.mergePatient = mergePatient;
	}

	public boolean isSendAuditTrails() {
		return sendAuditTrails;
	}

	public void setSendAuditTrails(boolean sendAuditTrails) {
		this.sendAuditTrails = sendAuditTrails;
	}

	public int getUpdateDatabaseMaxRetries() {
		return UpdateDatabaseMaxRetries;
	}

	public void setUpdateDatabaseMaxRetries(int updateDatabaseMaxRetries) {
		UpdateDatabaseMaxRetries = updateDatabaseMaxRetries;
	}

	/**
	 * The header part reads ForwardManagerRetryCnt from the ArchiveSharedDeviceCfg singleton
	 * rather than from this object. The registries are then appended through their own map
	 * toString.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("\r\n------------------------ DcmDeviceCfg Store " +
										   "DcmDeviceName = " + deviceName + "\r\n");
		sb.append("------------------------ Device store settings ------------------------\r\n");
		sb.append("UpdateDatabaseMaxRetries = " + UpdateDatabaseMaxRetries +"\r\n");
		sb.append("DbFlushThreadSleepTime = " + dbFlushThreadSleepTime +"\r\n");
		sb.append("MergePatient = " + mergePatient +"\r\n");
		sb.append("StoreDBManagOverwriteWithNull = " + storeDBManagOverwriteWithNullValues +"\r\n");

		sb.append("------------------------ Device log settings ------------------------\r\n");
		sb.append("PromptInsertUpdateDtos = " + promptInsertUpdateDtos +"\r\n");
		sb.append("SendAuditTrails = " + sendAuditTrails +"\r\n");

		sb.append("------------------------ Device StgCmt settings ------------------------\r\n");
		sb.append("MaxInstancesInOneStgCmtSelect = " + maxInstancesInOneStgCmtSelect +"\r\n");

		sb.append("------------------------ ForwardManager ------------------------\r\n");
		sb.append("ForwardManagerSleepTime = " + forwardManagerSleepTime +"\r\n");
		sb.append("ForwardManagerRetryCnt = " + ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt() +"\r\n");
		sb.append("updatePreparedStatus = " + updatePreparedStatus +"\r\n");
		sb.append("updateStartedStatus = " + updateStartedStatus +"\r\n");

		sb.append("------------------------ SpaceKeeper ------------------------\r\n");
		sb.append("SpaceKeeperSleepTime = " + SpaceKeeperSleepTime +"\r\n");
		sb.append("SpaceKeeperUsedHostName = " + stringAtoString(SpaceKeeperUsedHostName) +"\r\n");
		sb.append("SpaceKeeperDeletePatient = " + SpaceKeeperDeletePatient +"\r\n");

		sb.append("------------------------ StoreInfoNotifier ------------------------\r\n");
		sb.append("ForwardSendQueryCheck = " + ForwardSendQueryCheck + "\r\n");
		sb.append("ForwardNotifierDelay = " + ForwardNotifierDelay + "\r\n");
		sb.append("StoreNotifierDelay = " + StoreNotifierDelay + "\r\n");
		sb.append("MailIconSize = " + MailIconSize + "\r\n");

		// Each registry prints through HashMap.toString and so calls toString on every stored
		// config. The listing order within a HashMap is not defined.
		return sb.toString() + listDcmSrv +
			"\n ------------------------ StoreContainers ------------------------\n"
			+ listStoreForwardGroups  +
			listRetrieveForwardGroups +
			listStoreConfig + listConnectionConfig + listStgCmtConfig  +
			listMoveConfig + listSSLConfig + listIOCMConfig + listPixDomainSettings + listCompressRolesCfg + listDcmSrvNetAetCfgs+wadoCfg+
			listHl7Connections+listXdsSourceConnections+listXdsConsumerConnections+listAdapterCfg+
			listHl7Forward+listHl7ForwardMap+listHl7ForwardDomain+
			"\n"+listMappingTagConfig+"\n"+listMappingGrConfig;
	}

	/**
	 * Device-level values are written at FINEST under a FINE header. After that, each config in
	 * the registries logs itself through its own logSettings, so how much detail appears depends
	 * on those classes and on the logger level.
	 */
	public void logSettings(ArchiveLogMessage log)
	{
		DcmSrvCfgCreator.getSysLog().info("logSettings DcmDeviceCfg ..... >"+log.getLogger().getLevel());
		log.addFine("--------------- DcmDeviceCfg --------------- DcmDeviceName = " + deviceName);
		log.addFinest("------------------------ Device store settings ------------------------");
		log.addFinest("UpdateDatabaseMaxRetries = " + UpdateDatabaseMaxRetries);
		log.addFinest("DbFlushThreadSleepTime = " + dbFlushThreadSleepTime);
		log.addFinest("MergePatient = " + mergePatient);
		log.addFinest("StoreDBManagOverwriteWithNullValues = " + storeDBManagOverwriteWithNullValues);
		log.addFinest("MaxConcurrentCodec = " + maxConcurrentCodec);

		log.addFinest("------------------------ Device log settings ------------------------");
		log.addFinest("PromptInsertUpdateDtos = " + promptInsertUpdateDtos);
		log.addFinest("SendAuditTrails = " + sendAuditTrails);

		log.addFinest("------------------------ Device StgCmt settings ------------------------");
		log.addFinest("MaxInstancesInOneStgCmtSelect = " + maxInstancesInOneStgCmtSelect);

		log.addFinest("------------------------ ForwardManager ------------------------");
		log.addFinest("ForwardManagerSleepTime = " + forwardManagerSleepTime);
		log.addFinest("ForwardManagerRetryCnt = " + ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt());
		log.addFinest("updatePreparedStatus = " + updatePreparedStatus);
		log.addFinest("updateStartedStatus = " + updateStartedStatus);

		log.addFinest("------------------------ SpaceKeeper ------------------------");
		log.addFinest("SpaceKeeperSleepTime = " + SpaceKeeperSleepTime);
		log.addFinest("SpaceKeeperUsedHostName = " + stringAtoString(SpaceKeeperUsedHostName));
		log.addFinest("SpaceKeeperDeletePatient = " + SpaceKeeperDeletePatient);

		log.addFinest("------------------------ StoreInfoNotifier ------------------------");
		log.addFinest("ForwardSendQueryCheck = " + ForwardSendQueryCheck);
		log.addFinest("ForwardNotifierDelay = " + ForwardNotifierDelay);
		log.addFinest("StoreNotifierDelay = " + StoreNotifierDelay);
		log.addFinest("MailIconSize = " + MailIconSize);

		log.addFine("--------------- listDcmSrv.size = " + listDcmSrv.size());
		// HashMap key order is unspecified, so the order of server sections in the log can differ
		// between runs with the same configuration.
		for (Iterator it = listDcmSrv.keySet().iterator(); it.hasNext();)
		{
			((DcmSrvCfg)listDcmSrv.get(it.next())).logSettings(log);
		}
		for (Iterator it = listStoreForwardGroups.keySet().iterator(); it.hasNext();)
		{
			listStoreForwardGroups.get(it.next()).logSettings(log);
		}
		for (Iterator it = listRetrieveForwardGroups.keySet().iterator(); it.hasNext();)
		{
			((RetrieveForwardGroupCfg)listRetrieveForwardGroups.get(it.next())).logSettings(log);
		}
		for (Iterator it = listStoreConfig.keySet().iterator(); it.hasNext();)
		{
			((StoreSettings)listStoreConfig.get(it.next())).logSettings(log);
		}
		for (Iterator it = listConnectionConfig.keySet().iterator(); it.hasNext();)
		{
			((DcmConnectSettings)listConnectionConfig.get(it.next())).logSettings(log);
		}
		for (Iterator it = listStgCmtConfig.keySet().iterator(); it.hasNext();)
		{
			((StgCmtSettings)listStgCmtConfig.get(it.next())).logSettings(log);
		}
		for (Iterator it = listMoveConfig.keySet().iterator(); it.hasNext();)
		{
			((MoveSettings)listMoveConfig.get(it.next())).logSettings(log);
		}
		for (Iterator it = listIOCMConfig.keySet().iterator(); it.hasNext();)
		{
			((MoveSettings)listIOCMConfig.get(it.next())).logSettings(log);
		}
		for (Iterator it = listSSLConfig.keySet().iterator(); it.hasNext();)
		{
			((DcmSSLSettings)listSSLConfig.get(it.next())).logSettings(log);
		}
		for (Iterator it = listPixDomainSettings.keySet().iterator(); it.hasNext();)
		{
			((PixDomainSettings)listPixDomainSettings.get(it.next())).logSettings(log);
		}
		for (Iterator it = listCompressRolesCfg.keySet().iterator(); it.hasNext();)
		{
			((CompressRole)listCompressRolesCfg.get(it.next())).logSettings(log);
		}
		for (Iterator it = listDcmSrvNetAetCfgs.keySet().iterator(); it.hasNext();)
		{
			((DcmSrvNetworkAeCfg)listDcmSrvNetAetCfgs.get(it.next())).logSettings(log);
		}

		for (Iterator it = listHl7Connections.keySet().iterator(); it.hasNext();)
		{
			((SpiritHL7ConnectionCfg)listHl7Connections.get(it.next())).logSettings(log);
		}
		for (Iterator it = listXdsSourceConnections.keySet().iterator(); it.hasNext();)
		{
			((BrineZaConnectionCfg)listXdsSourceConnections.get(it.next())).logSettings(log);
		}
		// Values are cast to the base class, so any subtype stored through
		// setListXdsConsumerConnections can be logged.
		for (Iterator it = listXdsConsumerConnections.keySet().iterator(); it.hasNext();)
		{
			((SpiritXdsConsumerConnectionCfgBase)listXdsConsumerConnections.get(it.next())).logSettings(log);
		}
		
		for (Iterator it = listAdapterCfg.keySet().iterator(); it.hasNext();)
		{
			((SpiritAdapter)listAdapterCfg.get(it.next())).logSettings(log);
		}
		for (Iterator it = listHl7Forward.keySet().iterator(); it.hasNext();)
		{
			((SpiritHl7Forward)listHl7Forward.get(it.next())).logSettings(log);
		}
		for (Iterator it = listAdapterCfg.keySet().iterator(); it.hasNext();)
		{
			((SpiritAdapter)listAdapterCfg.get(it.next())).logSettings(log);
		}
		for (Iterator it = listMappingGrConfig.keySet().iterator(); it.hasNext();)
		{
			listMappingGrConfig.get(it.next()).logSettings(log);
		}
		for (Iterator it = listMappingTagConfig.keySet().iterator(); it.hasNext();)
		{
			listMappingTagConfig.get(it.next()).logSettings(log);
		}
		// Dereferenced without a null check, so setWadoCfg must have run before logSettings is
		// called.
		wadoCfg.logSettings(log);

	}


	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Joins the entries with a comma after each one. For example, {"a","b"} gives "a,b,", an empty
	 * array gives "", and a null array gives "null".
	 */
	public String stringAtoString(String[] args)
	{
		if (args == null)
			return "null";

		String s = "";
		for (int i=0; i<args.length; i++)
		{
			s += args[i] + ",";
		}
		return s;
	}

	public int getForwardManagerSleepTime() {
		return forwardManagerSleepTime;
	}

	public void setForwardManagerSleepTime(int forwardManagerSleepTime) {
		this.forwardManagerSleepTime = forwardManagerSleepTime;
	}

	public HashMap getListHl7Connections() {
		return listHl7Connections;
	}

	/**
	 * Replaces the whole map, and callers keep a reference to the map they pass in. The HL7
	 * connection registry has no add method in this class; it is filled either through this setter
	 * or through the map that getListHl7Connections returns.
	 */
	public void setListHl7Connections(HashMap map) {
		this.listHl7Connections = map;
	}
	public HashMap getListXdsSourceConnections() {
		return listXdsSourceConnections;
	}
	
	public BrineZaConnectionCfg getXdsSrcConnectionCfg(String cfgName)
	{
		return (BrineZaConnectionCfg) listXdsSourceConnections.get(cfgName);
	}

	
	public void setListXdsSourceConnections(HashMap map) {
		this.listXdsSourceConnections = map;
	}
	public Map getListXdsConsumerConnections() {
		return listXdsConsumerConnections;
	}
	
	
	/**
	 * The cast to the registry type holds for entries added through
	 * addToListXdsConsumerConnections. A different subtype put in through
	 * setListXdsConsumerConnections would throw ClassCastException here.
	 */
	public SpiritXdsConsumerRegistryConnectionCfg getXdsConsumerRegConnectionCfg(String cfgName)
	{
		return (SpiritXdsConsumerRegistryConnectionCfg) listXdsConsumerConnections.get(cfgName);
	}

	
	public void setListXdsConsumerConnections(Map map) {
		this.listXdsConsumerConnections = map;
	}
	
	public HashMap getListAdapterCfgs() {
		return listAdapterCfg;
	}
	
	
	public HashMap getListStoreForwardGroups() {
		return listStoreForwardGroups;
	}
	
	public HashMap<String, ScnWebServiceConfig> getScnWebServiceConfigs() {
		return listScnWebServiceConfig;
	}
	
	public HashMap<String, MppsWebServiceConfig> getMppsWebServiceConfigs() {
		return listMppsWebServiceConfig;
	}

	
	public HashMap getListRetrieveForwardGroups() {
		return listRetrieveForwardGroups;
	}
	
	public HashMap getListConnectionConfig() {
		return listConnectionConfig;
	}

	public DcmConnectSettings getConnectCfg(String connectCfgName) {
		return (DcmConnectSettings) listConnectionConfig.get(connectCfgName);
	}

	public HashMap getListMoveConfig() {
		return listMoveConfig;
	}

	public HashMap getListMappingGrConfig() {
		return listMappingGrConfig;
	}
	public MoveSettings getMoveCfg(String moveCfgName)
	{
		return (MoveSettings) listMoveConfig.get(moveCfgName);
	}

	public IOCMSettings getIOCMCfg(String iocmCfgName)
	{
		return (IOCMSettings) listIOCMConfig.get(iocmCfgName);
	}
	public HashMap getListPixDomainSettings() {
		return listPixDomainSettings;
	}
	
	public HashMap getListCompressRoles() {
		return listCompressRolesCfg;
	}

	public HashMap getListDcmSrvNetAetCfgs() {
		return listDcmSrvNetAetCfgs;
	}
	
	public CompressRole getCompressRole(String compressRoleName)
	{
		return (CompressRole) listCompressRolesCfg.get(compressRoleName);
	}

	public DcmSrvNetworkAeCfg getDcmSrvNetAetCfg(String aet)
	{
		return (DcmSrvNetworkAeCfg) listDcmSrvNetAetCfgs.get(aet);
	}
	
	public HashMap getListSSLConfig() {
		return listSSLConfig;
	}


	public DcmSSLSettings getSSLCfg(String sslCfgName)
	{
		return (DcmSSLSettings) listSSLConfig.get(sslCfgName);
	}

	public HashMap getListStgCmtConfig() {
		return listStgCmtConfig;
	}
	
	public PixDomainSettings getPixDomainSetting(String pixConnectionName)
	{
		return (PixDomainSettings) listPixDomainSettings.get(pixConnectionName);
	}


	public StgCmtSettings getStgCmtCfg(String stgCmtSettings)
	{
		return (StgCmtSettings) listStgCmtConfig.get(stgCmtSettings);
	}

	public HashMap getListStoreConfig() {
		return listStoreConfig;
	}

	public StoreSettings getStoreCfg(String storeCfgName)
	{
		return (StoreSettings) listStoreConfig.get(storeCfgName);
	}

	/**
	 * Empties the registries so that a configuration can be loaded again from scratch. Scalar
	 * settings, wadoCfg, queryCfg and the static image-UID map keep their values.
	 */
	public void clear()
	{
		// Locks the singleton itself. Only code that also synchronizes on this object is kept from
		// seeing the registries half emptied; the add and lookup methods here take no lock.
		synchronized (DcmDeviceCfg.getInstance())
		{
			// Most registries are cleared through their getters, which return the live maps, so
			// clearing the returned map empties the registry itself.
			getListDcmSrv().clear();
			getListStoreForwardGroups().clear();
			getListRetrieveForwardGroups().clear();
			getListConnectionConfig().clear();
			getListMoveConfig().clear();
			getListSSLConfig().clear();
			getListStgCmtConfig().clear();
			getListStoreConfig().clear();
			getListPixDomainSettings().clear();
			getListCompressRoles().clear();
			getListDcmSrvNetAetCfgs().clear();
			getListHl7Connections().clear();
			getListXdsSourceConnections().clear();
			listXdsConsumerConnections.clear();
			listIOCMConfig.clear();
			getListAdapterCfgs().clear();
			getListHl7ForwardMap().clear();
			listHl7ForwardDomain.clear();
			getListHl7Forward().clear();
			getListHl7FsImporter().clear();
			getListDbGuardCfg().clear();
			listXdsRepAdapter.clear();
			cachedXdsRepAdapters.clear();
			getScnWebServiceConfigs().clear();
			getMppsWebServiceConfigs().clear();
			getMwlWebServiceConfigs().clear();
			getMoveWebServiceConfigs().clear();
			listNonBlockingForwardErrors.clear();
			getListDcmImgToIan().clear();
			getListWsWorklist().clear();
			getListDcmImgToKos().clear();
			getListKosToSubSet().clear();
			listMappingTagConfig.clear();
			listMappingGrConfig.clear();

			// Printing the adapter and HL7 maps right after clearing records in the log that they
			// are now empty.
			DcmSrvCfgCreator.getSysLog().info("DcmDeviceCfg -> cleared all lists !!!!" +
					" getListAdapterCfgs > "+getListAdapterCfgs()+", getListHl7ForwardMap >"+getListHl7ForwardMap()+", listHl7ForwardDomain >"+listHl7ForwardDomain+", getListHl7Forward >"+getListHl7Forward());
			

		}
	}

	public boolean isForwardManagUpdatePreparedStatus() {
		return updatePreparedStatus;
	}

	public void setForwardManagUpdatePreparedStatus(boolean updatePrepareStatus) {
		this.updatePreparedStatus = updatePrepareStatus;
	}

	public boolean isForwardManagUpdateStartedStatus() {
		return updateStartedStatus;
	}

	public void setForwardManagUpdateStartedStatus(boolean updateStartStatus) {
		this.updateStartedStatus = updateStartStatus;
	}

	public boolean isNightlyCheck() {
		return isNightlyCheck;
	}

	public void setNightlyCheck(boolean isNightlyCheck) {
		this.isNightlyCheck = isNightlyCheck;
	}

	public int getForwardNotifierDelay() {
		return ForwardNotifierDelay;
	}

	public void setForwardNotifierDelay(int forwardNotifierDelay) {
		this.ForwardNotifierDelay = forwardNotifierDelay;
	}

	public boolean isForwardSendQueryCheck() {
		return ForwardSendQueryCheck;
	}

	public void setForwardSendQueryCheck(boolean forwardSendQueryCheck) {
		this.ForwardSendQueryCheck = forwardSendQueryCheck;
	}

	public int getStoreNotifierDelay() {
		return StoreNotifierDelay;
	}

	public void setStoreNotifierDelay(int storeNotifierDelay) {
		this.StoreNotifierDelay = storeNotifierDelay;
	}

	public int getMailIconSize() {
		return MailIconSize;
	}

	public void setMailIconSize(int mailIconSize) {
		this.MailIconSize = mailIconSize;
	}

	public int getLogMaxMsgLen() {
		return MaxMsgLen;
	}

	public void setLogMaxMsgLen(int logMaxMsgLen) {
		this.MaxMsgLen = logMaxMsgLen;
	}

	public boolean isDumpLogs() {
		return dumpLogs;
	}

	public void setDumpLogs(boolean dumpLogs) {
		this.dumpLogs = dumpLogs;
	}

	public static String getHostname() {
		return hostname;
	}

	public static void setHostname(String hostname) {
		DcmDeviceCfg.hostname = hostname;
	}

	public static String getIp() {
		return ip;
	}

	public static void setIp(String ip) {
		DcmDeviceCfg.ip = ip;
	}

	public String getSpaceKeeperCleanSub() {
		return spaceKeeperCleanSub;
	}

	public void setSpaceKeeperCleanSub(String spaceKeeperCleanSub) {
		this.spaceKeeperCleanSub = spaceKeeperCleanSub;
	}

	public String getSpaceKeeperHighSub() {
		return spaceKeeperHighSub;
	}

	public void setSpaceKeeperHighSub(String spaceKeeperHighSub) {
		this.spaceKeeperHighSub = spaceKeeperHighSub;
	}

	public String getSpaceKeeperlowSub() {
		return spaceKeeperlowSub;
	}

	public void setSpaceKeeperlowSub(String spaceKeeperlowSub) {
		this.spaceKeeperlowSub = spaceKeeperlowSub;
	}

	public String getForwardSub() {
		return forwardSub;
	}

	public void setForwardSub(String forwardSub) {
		this.forwardSub = forwardSub;
	}

	public String getStoreSub() {
		return storeSub;
	}

	public void setStoreSub(String storeSub) {
		this.storeSub = storeSub;
	}

	public String getPortalLink() {
		return portalLink;
	}

	public void setPortalLink(String portalLink) {
		this.portalLink = portalLink;
	}
	public int getMaxConcurrentCodec() {
		return maxConcurrentCodec;
	}

	/**
	 * Stores the value and also passes it straight to CodecCmd, so the codec limit takes effect
	 * when this setter runs. Setting the field any other way would not reach CodecCmd.
	 */
	public void setMaxConcurrentCodec(int maxConcurrentCodec) {
		this.maxConcurrentCodec = maxConcurrentCodec;
	    CodecCmd.setMaxConcurrentCodec(maxConcurrentCodec);
		
	}
	public WadoCfg getWadoCfg() {
		return wadoCfg;
	}

	public void setWadoCfg(WadoCfg wadoCfg) {
		this.wadoCfg = wadoCfg;
	}
	public int getMaxInstancesInFluser() {
		return maxInstancesInFluser;
	}

	public void setMaxInstancesInFluser(int maxInstancesInFluser) {
		this.maxInstancesInFluser = maxInstancesInFluser;
	}
	
	public HashMap getListHl7ForwardMap() {
		return listHl7ForwardMap;
	}
	
	/**
	 * Returns null when no HL7 forward is registered under that name.
	 */
	public SpiritHl7Forward getHl7Forward(String fwName) {
		return (SpiritHl7Forward) listHl7Forward.get(fwName);
	}
	public HashMap getListHl7Forward() {
		return listHl7Forward;
	}
	public HashMap getListHl7ForwardDomains() {
		return listHl7ForwardDomain;
	}
	public int getForwardFetchDTORows() {
		return ForwardFetchDTORows;
	}
	public void setForwardFetchDTORows(int forwardForwardFetchDTORows) {
		this.ForwardFetchDTORows = forwardForwardFetchDTORows;
	}
	public boolean isDbGuardOverwrite() {
		return dbGuardOverwrite;
	}

	public void setDbGuardOverwrite(boolean dbGuardOverwrite) {
		this.dbGuardOverwrite = dbGuardOverwrite;
	}
	public int getDbGuardSleep() {
		return dbGuardSleep;
	}

	public void setDbGuardSleep(int dbGuardSleep) {
		this.dbGuardSleep = dbGuardSleep;
	}
	
	
	public boolean isDbGuardCreateLogs() {
		return dbGuardCreateLogs;
	}

	public void setDbGuardCreateLogs(boolean dbGuardCreateLogs) {
		this.dbGuardCreateLogs = dbGuardCreateLogs;
	}
	
	public int getDbGuardLogAmount() {
		return dbGuardLogAmount;
	}

	public void setDbGuardLogAmount(int dbGuardLogAmount) {
		this.dbGuardLogAmount = dbGuardLogAmount;
	}

	public void setQueryCfg(QueryConfig queryCfg) {
		this.queryCfg = queryCfg;
	}

	public QueryConfig getQueryCfg() {
		return queryCfg;
	}
	
	public HashMap<String, MwlWebServiceConfig> getMwlWebServiceConfigs() {
		return listMwlWebServiceConfig;
	}
	
	public void addToListMwlWebServicesConfig(String groupName, MwlWebServiceConfig config) throws Exception {
		if (listMwlWebServiceConfig.containsKey(groupName)) {
			throw new Exception("DcmSrvCfgLoader.addToListMwlWebServicesConfig config does already exist >" + groupName);
		}

		listMwlWebServiceConfig.put(groupName, config);
	}
	
	
	
	public HashMap<String, MoveWebServiceConfig> getMoveWebServiceConfigs() {
		return listMoveWebServiceConfig;
	}
	
	public void addToListMoveWebServicesConfig(String groupName, MoveWebServiceConfig config) throws Exception {
		if (listMoveWebServiceConfig.containsKey(groupName)) {
			throw new Exception("DcmSrvCfgLoader.addToListMoveWebServicesConfig config does already exist >" + groupName);
		}

		listMoveWebServiceConfig.put(groupName, config);
	}
	

	public HashMap getListDcmImgToKos() {
		return listDcmImgToKos;
	}

	public HashMap getListDcmImgToIan() {
		return listDcmImgToIan;
	}
	public HashMap getListWsWorklist() {
		return listWsWorklist;
	}
	/**
	 * Replaces the registry with the caller's map. Later additions and clear() then act on that
	 * map.
	 */
	public void setListDcmImgToKos(HashMap listDcmImgToKos) {
		this.listDcmImgToKos = listDcmImgToKos;
	}

	public HashMap getListKosToSubSet() {
		return listKosToSubSet;
	}


	public void setListKosToSubSet(HashMap listKosToSubSet) {
		this.listKosToSubSet = listKosToSubSet;
	}

	public File getFQXdmExportDir() {
		return FQXdmExportDir;
	}

	public void setFQXdmExportDir(File xdmExportDir) {
		this.FQXdmExportDir = xdmExportDir;
	}
	public boolean isUpdateStoppedStatus() {
		return updateStoppedStatus;
	}

	public void setUpdateStoppedStatus(boolean updateStoppedStatus) {
		this.updateStoppedStatus = updateStoppedStatus;
	}

	public int getForwardManagStartWait() {
		return forwardManagStartWait;
	}

	public void setForwardManagStartWait(int forwardManagStartWait) {
		this.forwardManagStartWait = forwardManagStartWait;
	}

	public int getForwardMaxDTORowsInOneConnection() {
		return ForwardMaxDTORowsInOneConnection;
	}

	public void setForwardMaxDTORowsInOneConnection(
			int forwardMaxDTORowsInOneConnection) {
		ForwardMaxDTORowsInOneConnection = forwardMaxDTORowsInOneConnection;
	}

	/**
	 * Returns the stored array, not a copy.
	 */
	public int[] getForwardManagerErrorTimeLine() {
		return forwardManagerErrorTimeLine;
	}

	public void setForwardManagerErrorTimeLine(int[] forwardManagerErrorTimeLine) {
		this.forwardManagerErrorTimeLine = forwardManagerErrorTimeLine;
	}

	public boolean isStoreDBManagOverwriteWithNullValues() {
		return storeDBManagOverwriteWithNullValues;
	}

	public void setStoreDBManagOverwriteWithNullValues(
			boolean storeDBManagWithNullValues) {
		this.storeDBManagOverwriteWithNullValues = storeDBManagWithNullValues;
	}

	public boolean isForwardManagerUseLocalHostName() {
		return forwardManagerUseLocalHostName;
	}

	public void setForwardManagerUseLocalHostName(
			boolean forwardManagerUseLocalHostName) {
		this.forwardManagerUseLocalHostName = forwardManagerUseLocalHostName;
	}
	
	
	/**
	 * Stand-alone query run: it sets up the DTO factory and a database connection, builds a
	 * patient filter with a study relation, and prints every fetched patient. It uses none of the
	 * configuration held by this class.
	 */
	public static void main(String[] args) throws  Exception {
		DtoGroupUtil.init(new DtoCreatorFacArchive());
		System.out.println("start query test ........");
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "subject");

		DtoConnect c = new DtoConnect();
		c.create(2);

		Filter f = new Filter();

		f.setOutPutListener(log);
		f.setStopJdbcRow(10000000);
		log.addWarn("AddReSendAllDocsOrders createFilter setStopJdbcRow to :" + f.getStopJdbcRow());

		PatientDtoHandle patHandle = new PatientDtoHandle();

		patHandle.setOutPutListener(log);
		// Makes patients the result set of the fetch; the study handle added further down fetches
		// the related studies with them.
		FilterElement fePat = f.createFetchResultAndRelation(patHandle);

		fePat.createANDFilterGroup(new FilterValue(1, "likeE", "h*"));

		f.createFetchResultAndRelation(new StudyDtoHandle());
		DtoSqlFetcher fetcher = new DtoSqlFetcher(c,f);
		PatientDto dto;
		// fetcher.next() returns null once the rows are exhausted, which ends the loop.
		while ( (dto = (PatientDto) fetcher.next()) != null) {
			System.out.println(dto.toStringDto(true, false));
		}

	}

	public WrklistStoreMatchingCfg getWrklistStoreMatchingCfg() {
		return wrklistStoreMatchingCfg;
	}

	public void setWrklistStoreMatchingCfg(WrklistStoreMatchingCfg wrklistStoreMatchingCfg) {
		this.wrklistStoreMatchingCfg = wrklistStoreMatchingCfg;
	}

	/**
	 * @return the writeCStoreTransportLog
	 */
	public boolean isWriteCStoreTransportLog() {
		return writeCStoreTransportLog;
	}
	/**
	 * @param writeCStoreTransportLog the writeCStoreTransportLog to set
	 */
	public void setWriteCStoreTransportLog(boolean writeCStoreTransportLog) {
		this.writeCStoreTransportLog = writeCStoreTransportLog;
	}
	/**
	 * @return the writeCStoreForwardTransportLog
	 */
	public boolean isWriteCStoreForwardTransportLog() {
		return writeCStoreForwardTransportLog;
	}
	/**
	 * @param writeCStoreForwardTransportLog the writeCStoreForwardTransportLog to set
	 */
	public void setWriteCStoreForwardTransportLog(
			boolean writeCStoreForwardTransportLog) {
		this.writeCStoreForwardTransportLog = writeCStoreForwardTransportLog;
	}
	
	
	
	
	/**
	 * Built on first use by imageCUIDs and never cleared, including by clear(), so changes to the
	 * code map after the first call are not seen.
	 */
	private static Map<String,String> IMAGE_CUIDS_TSX_NAME = null;
	// maps the image class UIDs of the IMAGE_CUIDS code map to their names
	public static Map<String,String> imageCUIDs() throws Exception
	{
		// Only the first call builds the map; every later call returns the same map object.
		if (IMAGE_CUIDS_TSX_NAME == null)
		{
			IMAGE_CUIDS_TSX_NAME = new HashMap<String, String>();
		   // Throws out of imageCUIDs if the code mapper cannot supply the map.
		   CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("IMAGE_CUIDS");
		   for (Iterator<String> it = cm.keySet().iterator(); it.hasNext();)
		   {
			  String name= it.next();
			  // A blank or missing configured value falls back to the dcm4che dictionary UID
			  // looked up by the entry name.
			  String value = cm.getCIValue(name, null);
			  if (value == null || value.trim().length() == 0)
				 value = UIDs.forName(name); 
			  // The UID becomes the key. If two names resolve to the same UID, the name processed
			  // later replaces the earlier one, and iteration order decides which name wins.
			  IMAGE_CUIDS_TSX_NAME.put(value, name);
		   }
		}
		return IMAGE_CUIDS_TSX_NAME;
	}
	
	
	/**
	 * Assigned after the instance at the top of the class has been created.
	 * addToListNonBlockingForwardErrors uses it only when called, by which time class
	 * initialization is complete.
	 */
	private static Category sysLog = Category.getInstance("spirit.archive.Cfg");
	
}
