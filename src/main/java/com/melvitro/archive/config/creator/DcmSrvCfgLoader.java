/*
 * Reads the device's additional configuration, the general module configuration and the
 * directory's DICOM device entries into the singletons DcmDeviceCfg and ArchiveSharedDeviceCfg and
 * the static AeDataMap. loadShared clears these holders and then fills them in a fixed order,
 * because later sections look up names that earlier ones registered. Connect and SSL settings come
 * before forward groups, tag mappings before mapping groups, container groups before containers,
 * and HL7 and XDS connections before adapters. loadDcmServiceCfg then pairs accepting network AEs
 * with their installed connections to form DICOM servers. Both entry points are synchronized on
 * the class; where a reference is resolved and not found, the load aborts with an exception.
 */
package com.melvitro.archive.config.creator;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.dataobjects.ConfigNode;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;
import com.lanbelor.configuration.jboss.JBossConfigDir;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.archive.config.aesettings.MoveSettings;
import com.melvitro.archive.config.aesettings.StgCmtSettings;
import com.melvitro.archive.config.aesettings.StoreSettings;
import com.melvitro.archive.config.compress.CompressRole;
import com.melvitro.archive.config.container.StoreContainer;
import com.melvitro.archive.config.container.StoreContainerGroup;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.NonBlockingForwardError;
import com.melvitro.archive.config.forward.RetrieveForwardGroupCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.network.DcmConnectSettings;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.config.spacekeeper.SpaceKeeperSettings;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.convert.mapper.DsMappingFilter;
import com.melvitro.convert.mapper.DsMappingGroupCfg;
import com.melvitro.convert.mapper.DsMappingTagCfg;
import com.melvitro.dbguard.config.DbGuardCfg;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import config.AEData;
import config.AeDataMap;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Loads the configuration of the archive device from the configuration directory into
 * {@link DcmDeviceCfg}, {@link ArchiveSharedDeviceCfg} and {@link AeDataMap}, and builds one
 * {@link DcmSrvCfg} per network connection of the device (DcmDeviceCfg.getListDcmSrv(), by
 * connection name).
 * <p>
 * The device (system property spirit.archive.device, default "SpiritArchive") is read in two
 * parts:
 * <ul>
 * <li>its DICOM part, as in the DICOM configuration profile: below
 * "dicomDeviceName=&lt;device&gt;,cn=Devices,cn=DICOM Configuration" the network connections
 * (dicomNetworkConnection: cn, dicomHostname, dicomPort, dicomInstalled, dicomTLSCipherSuite), the
 * network AEs (dicomNetworkAE: dicomAETitle, dicomNetworkConnectionReference,
 * dicomAssociationAcceptor, dicomDescription, dicomPreferredCallingAETitle) and their transfer
 * capabilities (dicomTransferCapability: cn, dicomSOPClass, dicomTransferRole,
 * dicomTransferSyntax);</li>
 * <li>its additional configuration (ConfigurationManager.getConfigurationFor(device)): each
 * section below lists its entries, one named configuration per entry:
 * General/Device (setters of DcmDeviceCfg by key, plus ForwardManagerRetryCnt),
 * NetworkSettings/ConnectionConfig, NetworkSettings/SSLConfig, AeSettings/StoreConfig,
 * AeSettings/MoveConfig, AeSettings/StgCmtConfig, General/StoreContainerGroups,
 * General/StoreContainers, SpaceKeeper/SpaceKeeper, CompressRoles/&lt;any section&gt; (the editor's
 * CompressRole1 ... CompressRole3),
 * DsMapping/DsTagMapping, DsMapping/DsMappingGrroup, Forward/NonBlockingErrors,
 * Forward/StoreForwardGroups, Forward/RetrieveForwardGroups, WebServices/MwlWebServices,
 * WebServices/MppsWebServices, WebServices/ScnWebServices, WebServices/MoveWebServices (keys of the
 * *WebServiceConfig classes), Forward/WS-WorklistForward (WS-WorklistForwardName, SendWs: web
 * service config names, OnlyIf: IF or IF_NOT, OnlyIfCalling: calling AETs), Forward/DcmImg-to-IAN
 * (DcmImg-to-IanName, DstAets, ThreadGroup: forward group of the orders, default the name,
 * AddToFlusher, NotifyFwManag, OnlyIf, OnlyIfCalling), AeData/AeTitles, DbGuard/DbGuard (RunHost
 * empty: any host) and General/WrklistStoreMatching (CalledAetWrklist, CalledAetFindMove,
 * CallingAet, MoveDestinationAet, MainCodeMap: archive code map naming the matching maps,
 * DaemonSleepTimeSec, LogMapping, Active), Forward/DcmImg-to-KOS (DcmImg-to-KosName, DstAets,
 * ThreadGroup, AddToFlusher, NotifyFwManag, OnlyIf, OnlyIfCalling, AlternativeRetrieveAet) and
 * Forward/kos_to-XdsSubmissenSet (Kos-toXdsSubName, Adapter: an adapter of the general module
 * configuration, whose XDS consumer and source connections KosToSS uses, Hl7Validation,
 * MdmToXdsMapping, ThreadGroup: forward group of the KOS orders, default the name, AddToFlusher,
 * NotifyFwManag, OnlyIf, OnlyIfCalling); an AE names them in Notification/DcmImgToKos
 * (UsedDcmImgToKos, UsedKosToSubSet or no_kos_to_SubSet). A section that is not there is left
 * out.</li>
 * <li>the HL7 and XDS connections (global code maps), the HL7 forwards, file importers and the
 * adapters of the general module configuration (see loadHl7, loadAdapters).</li>
 * </ul>
 * The additional configurations of each connection and AE are read by DcmSrvCfg and
 * DcmSrvNetworkAeCfg themselves. A relative store container path is taken relative to the
 * configuration folder (jboss.server.config.dir).
 */
public class DcmSrvCfgLoader {

	public static final String DEVICE_PROPERTY = "spirit.archive.device";
	/** the general module configuration (HL7 forwards and file importers) */
	public static final String GENERAL_MODULE = "TMEDConfig";

	private static final Category sysLog = Category.getInstance("spirit.archive.Cfg");
	/**
	 * Read from the system property once, when the class initializes. A later change of the
	 * property has no effect; only setDeviceName changes the device that every later load and
	 * directory search uses.
	 */
	private static String deviceName = System.getProperty(DEVICE_PROPERTY, "SpiritArchive");
	/**
	 * Set by each loadShared to the configuration it read, and null before the first load; a value
	 * given to setAdditionalDeviceConfig is replaced by the next load.
	 */
	private static Configuration additionalDeviceConfig = null;

	private DcmSrvCfgLoader() {
	}

	public static String getDeviceName() {
		return deviceName;
	}

	public static void setDeviceName(String name) {
		deviceName = name;
	}

	public static Configuration getAdditionalDeviceConfig() {
		return additionalDeviceConfig;
	}

	public static void setAdditionalDeviceConfig(Configuration cfg) {
		additionalDeviceConfig = cfg;
	}

	/**
	 * Loads the whole device configuration (read anew from the directory) and builds the DICOM
	 * servers' configurations.
	 *
	 * @return the server configurations by connection name
	 */
	@SuppressWarnings("unchecked")
	public static synchronized HashMap<String, DcmSrvCfg> loadDcmServiceCfg() throws Exception {
		loadShared(true);
		HashMap<String, DcmSrvCfg> servers = DcmDeviceCfg.getInstance().getListDcmSrv();
		servers.clear(); // DcmDeviceCfg.clear() keeps them: a reload builds them anew
		// Only AEs that accept associations serve. Each installed connection of such an AE
		// becomes, or joins, the server keyed by its cn, so two AEs on one connection share one
		// DcmSrvCfg: the first AE creates it and the second is added through addNetworkAE.
		for (DicomNetworkAE ae : readNetworkAEs()) {
			if (!ae.isDicomAssociationAcceptor())
				continue;
			for (DicomNetworkConnection nc : ae.getNetworkConnections()) {
				if (!nc.isDicomInstalled())
					continue;
				DcmSrvCfg srv = servers.get(nc.getCN());
				if (srv == null)
					servers.put(nc.getCN(), new DcmSrvCfg(nc, ae, deviceName, true, false));
				else
					srv.addNetworkAE(ae, deviceName, true);
			}
		}
		sysLog.info("DcmSrvCfgLoader loaded device " + deviceName + " with " + servers.size() + " DICOM server connections");
		return servers;
	}

	/**
	 * Loads only what the forward queue needs (device settings, connect and SSL settings, store
	 * containers, forward groups, forward errors, AE directory), without the DICOM servers.
	 */
	public static synchronized void loadDcmServiceCfgOnlyForward() throws Exception {
		// Runs the same shared load as loadDcmServiceCfg but does not touch the server map, so any
		// servers from an earlier full load stay there.
		loadShared(true);
	}

	// ------------------------------------------------------------------ shared part

	private static void loadShared(boolean reload) throws Exception {
		ConfigurationManager manager = new ConfigurationManager();
		// Both public entry points pass true, so reloadConfigurationFor is the branch they use.
		Configuration cfg = reload ? manager.reloadConfigurationFor(deviceName) : manager.getConfigurationFor(deviceName);
		additionalDeviceConfig = cfg;
		DcmDeviceCfg dev = DcmDeviceCfg.getInstance();
		// All three holders are emptied before any section is read, so a section that was removed
		// from the configuration leaves nothing behind. A load that throws later leaves them
		// partly filled.
		dev.clear();
		ArchiveSharedDeviceCfg.getInstance().clear();
		AeDataMap.clear();
		dev.setDeviceName(deviceName);

		// Each key of each General/Device entry is applied by reflection through applySettings. If
		// several entries set the same key, the later entry's setter call comes last.
		for (ConfigEntry e : entries(cfg, "General", "Device"))
			applySettings(dev, e);

		// Connect and SSL settings are registered by name here because the forward groups below
		// read them back from the singleton through connect and ssl.
		for (ConfigEntry e : entries(cfg, "NetworkSettings", "ConnectionConfig")) {
			DcmConnectSettings s = new DcmConnectSettings();
			s.setConnectSettings(e);
			dev.addToListDcmConnectSettings(s.getConnectionConfigName(), s);
		}
		for (ConfigEntry e : entries(cfg, "NetworkSettings", "SSLConfig")) {
			DcmSSLSettings s = new DcmSSLSettings();
			s.setSSLSettings(e);
			dev.addToListDcmSSLSettings(s.getSSLConfigName(), s);
		}
		for (ConfigEntry e : entries(cfg, "AeSettings", "StoreConfig")) {
			StoreSettings s = new StoreSettings();
			s.setStoreSettings(e);
			dev.addToListStoreSettings(s.getStoreConfigName(), s);
		}
		for (ConfigEntry e : entries(cfg, "AeSettings", "MoveConfig")) {
			MoveSettings s = new MoveSettings();
			s.setMoveSettings(e);
			dev.addToListMoveSettings(s.getMoveConfigName(), s);
		}
		for (ConfigEntry e : entries(cfg, "AeSettings", "StgCmtConfig")) {
			StgCmtSettings s = new StgCmtSettings();
			s.setStgCmtSettings(e);
			dev.addToListStgCmtSettings(s.getStgCmtConfigName(), s);
		}
		loadContainers(cfg);
		// Every section under CompressRoles is read, whatever its name. A blank DefaultCompressTsx
		// falls back to CompressRole.No_Compress.
		for (ConfigEntry e : groupEntries(cfg, "CompressRoles")) {
			CompressRole r = new CompressRole(e.getStringValue("CompressRoleName"), value(e, "DefaultCompressTsx", CompressRole.No_Compress));
			for (String m : e.getMultiValue("SopClassCompressTsx")) {
				// Each value is split at its first '=' into SOP class and transfer syntax, both
				// trimmed, e.g. " cls = tsx " maps cls to tsx. A value with no '=' (-1) or one
				// that starts with '=' (0) is skipped without a message.
				int eq = m.indexOf('=');
				if (eq > 0)
					r.setCompressTsxFor(m.substring(0, eq).trim(), m.substring(eq + 1).trim());
			}
			dev.addToListCompressRoleCfg(r.getCompressRoleName(), r);
		}
		// Tag mappings are registered by name before the mapping groups, which resolve their
		// DsTagMappings names against them.
		for (ConfigEntry e : entries(cfg, "DsMapping", "DsTagMapping"))
			dev.addToListMappingTagCfg(e.getStringValue("DsTagMappingName"), new DsMappingTagCfg(e.getStringValue("DsTagMappingName"),
					e.getStringValue("Tag"), e.getStringValue("Value"), e.getStringValue("Action"), e.getBooleanValue("BeforeStore")));
		for (ConfigEntry e : entries(cfg, "DsMapping", "DsMappingGrroup")) {
			String f = e.getStringValue("DsFilter");
			DsMappingGroupCfg gr = new DsMappingGroupCfg(e.getStringValue("DsMappingGroupName"),
					f == null || f.trim().length() == 0 ? null : new DsMappingFilter(f));
			// Each listed tag mapping must already be registered, or the whole load aborts.
			for (String t : e.getMultiValue("DsTagMappings")) {
				DsMappingTagCfg tag = dev.getMappingTagCfg(t);
				if (tag == null)
					throw new Exception("DcmSrvCfgLoader: DsTagMapping '" + t + "' of group " + gr.getName() + " not found");
				gr.addDsTagMapping(tag);
			}
			dev.addToListMappingGroupCfg(gr.getName(), gr);
		}
		for (ConfigEntry e : entries(cfg, "Forward", "NonBlockingErrors"))
			dev.addToListNonBlockingForwardErrors(e.getStringValue("NonBlockingErrorName"), new NonBlockingForwardError(
					e.getStringValue("NonBlockingErrorName"), e.getStringValue("NonBlockingErrorTxt"), e.getStringValue("ErrorHandlingType")));
		for (ConfigEntry e : entries(cfg, "Forward", "StoreForwardGroups")) {
			StoreForwardGroupCfg g = new StoreForwardGroupCfg(e.getStringValue("forwardGroupName").trim(), false);
			// connect aborts the load if the named connect settings are not registered, while ssl
			// returns null for a blank name or no_ssl.
			g.setForwardGroupSettings(e, connect(e), ssl(e));
			dev.addToListStoreForwardGroups(g.getGroupName(), g);
		}
		for (ConfigEntry e : entries(cfg, "Forward", "RetrieveForwardGroups")) {
			RetrieveForwardGroupCfg g = new RetrieveForwardGroupCfg();
			g.setRetrieveForwardGroupSettings(e, connect(e), ssl(e));
			dev.addToListRetrieveForwardGroups(g.getGroupName(), g);
		}
		// hospital-system web services (by config name) and the worklist forwards naming them
		for (ConfigEntry e : entries(cfg, "WebServices", "MwlWebServices")) {
			com.melvitro.archive.config.webservice.MwlWebServiceConfig c = new com.melvitro.archive.config.webservice.MwlWebServiceConfig();
			c.setMwlWebServiceConfig(e);
			dev.addToListMwlWebServicesConfig(c.getConfigName(), c);
		}
		for (ConfigEntry e : entries(cfg, "WebServices", "MppsWebServices")) {
			com.melvitro.archive.config.webservice.MppsWebServiceConfig c = new com.melvitro.archive.config.webservice.MppsWebServiceConfig();
			c.setMppsWebServiceConfig(e);
			dev.addToListMppsWebServicesConfig(c.getConfigName(), c);
		}
		for (ConfigEntry e : entries(cfg, "WebServices", "ScnWebServices")) {
			com.melvitro.archive.config.webservice.ScnWebServiceConfig c = new com.melvitro.archive.config.webservice.ScnWebServiceConfig();
			c.setScnWebServiceConfig(e);
			dev.addToListScnWebServicesConfig(c.getConfigName(), c);
		}
		for (ConfigEntry e : entries(cfg, "WebServices", "MoveWebServices")) {
			com.melvitro.archive.config.webservice.MoveWebServiceConfig c = new com.melvitro.archive.config.webservice.MoveWebServiceConfig();
			c.setMoveWebServiceConfig(e);
			dev.addToListMoveWebServicesConfig(c.getConfigName(), c);
		}
		for (ConfigEntry e : entries(cfg, "Forward", "WS-WorklistForward")) {
			// A blank SendWs becomes the empty string, and OnlyIf defaults to IF with no calling
			// AETs.
			String n = e.getStringValue("WS-WorklistForwardName").trim();
			dev.addToListWsWorklist(n, new com.melvitro.archive.config.forward.WsWorklist(n, value(e, "SendWs", ""),
					new com.melvitro.archive.config.forward.OnlyIfNotForward(value(e, "OnlyIf", "IF"), value(e, "OnlyIfCalling", ""))));
		}
		for (ConfigEntry e : entries(cfg, "Forward", "DcmImg-to-IAN")) {
			String n = e.getStringValue("DcmImg-to-IanName").trim();
			// ThreadGroup defaults to the rule's own name, so each IAN rule runs in its own
			// forward group unless one is named; e.g. rule "ian1" without ThreadGroup uses group
			// "ian1".
			dev.addToListDcmImgToIan(n, new com.melvitro.archive.config.forward.DcmImgToIan(n, e.getBooleanValue("AddToFlusher"),
					e.getBooleanValue("NotifyFwManag"), value(e, "DstAets", ""), value(e, "ThreadGroup", n),
					new com.melvitro.archive.config.forward.OnlyIfNotForward(value(e, "OnlyIf", "IF"), value(e, "OnlyIfCalling", ""))));
		}
		// The AE directory, cleared above, is refilled here: first the AeTitles entries through
		// aeData, then the AeAliases pairs of Alias and AET.
		for (ConfigEntry e : entries(cfg, "AeData", "AeTitles"))
			AeDataMap.put(aeData(e));
		for (ConfigEntry e : entries(cfg, "AeData", "AeAliases"))
			AeDataMap.putAlias(e.getStringValue("Alias"), e.getStringValue("AET"));
		// A blank RunHost becomes the empty string. HighWater, LowWater and DayCnt are passed on
		// as unparsed strings; only OrdNr is read as an int.
		for (ConfigEntry e : entries(cfg, "DbGuard", "DbGuard"))
			dev.addToListDbGuardCfg(new DbGuardCfg(e.getStringValue("DbGuardName"), e.getStringValue("ExportDir"),
					value(e, "RunHost", ""), e.getIntValue("OrdNr"), e.getBooleanValue("Delete"), e.getBooleanValue("Export"),
					e.getBooleanValue("Simulate"), e.getStringValue("HighWater"), e.getStringValue("LowWater"), e.getStringValue("DayCnt"),
					e.getStringValue("Device"), e.getStringValue("Action"), e.getStringValue("Hostname"), e.getStringValue("Level")));
		dev.setWrklistStoreMatchingCfg(new com.melvitro.archive.config.aesettings.WrklistStoreMatchingCfg()); // not active without entry
		// Each entry calls setSettings on the object created just above. A blank
		// DaemonSleepTimeSec defaults to 20 seconds, and a value that is not a number throws
		// NumberFormatException and ends the load.
		for (ConfigEntry e : entries(cfg, "General", "WrklistStoreMatching"))
			dev.getWrklistStoreMatchingCfg().setSettings(e.getStringValue("CalledAetWrklist"), e.getStringValue("CalledAetFindMove"),
					e.getStringValue("CallingAet"), e.getStringValue("MoveDestinationAet"), e.getStringValue("MainCodeMap"),
					Integer.parseInt(value(e, "DaemonSleepTimeSec", "20")), e.getBooleanValue("LogMapping"), e.getBooleanValue("Active"));
		// Gets the same manager and reload flag, so the general module configuration is read the
		// same way as the device configuration.
		loadHl7(manager, dev, reload);
		// after the adapters, which the KOS-to-submission-set rules name
		for (ConfigEntry e : entries(cfg, "Forward", "DcmImg-to-KOS")) {
			String n = e.getStringValue("DcmImg-to-KosName").trim();
			// A blank AlternativeRetrieveAet becomes null; DstAets stays one comma-separated
			// string and is not split here.
			dev.addToListDcmImgToKos(n, new com.melvitro.archive.config.forward.DcmImgToKos(n, e.getBooleanValue("AddToFlusher"),
					e.getBooleanValue("NotifyFwManag"), value(e, "DstAets", ""), value(e, "ThreadGroup", n), onlyIf(e),
					blankToNull(e.getStringValue("AlternativeRetrieveAet"))));
		}
		for (ConfigEntry e : entries(cfg, "Forward", "kos_to-XdsSubmissenSet")) {
			String n = e.getStringValue("Kos-toXdsSubName").trim();
			// Blank Adapter, Hl7Validation and MdmToXdsMapping values become null; as with the IAN
			// and KOS rules, ThreadGroup defaults to the rule name.
			dev.addToListKosToSubSet(n, new com.melvitro.archive.config.forward.KosToSubSet(n, blankToNull(e.getStringValue("Adapter")),
					blankToNull(e.getStringValue("Hl7Validation")), blankToNull(e.getStringValue("MdmToXdsMapping")), value(e, "ThreadGroup", n),
					onlyIf(e), e.getBooleanValue("AddToFlusher"), e.getBooleanValue("NotifyFwManag")));
		}
		sysLog.info("DcmSrvCfgLoader loaded shared configuration of " + deviceName);
	}

	/**
	 * The HL7 part: the HL7 client connections (global code maps &lt;name&gt;_HL7Connection), and from
	 * the general module configuration {@value #GENERAL_MODULE} the HL7 forwards
	 * (SpiritHL7-Forward/SpiritHL7-Forward: Hl7_Fw_Name, Hl7_Fw_Connection: the connection or file
	 * importer the messages come in on, Hl7_Fw_MsgTypes: e.g. ADT_A08,ADT_A31, Hl7_Fw_Destinations:
	 * HL7 client connections, Hl7_Fw_ThreadGroup: forward group of the orders, default the name) and
	 * the HL7 file importers (SpiritHL7-FS-Import/SpiritHL7-FS-Import: Hl7FsImportName,
	 * Hl7FsImportDir, Hl7FsImportScanTimeSec, AcDirSuccess, AcDirFailed, BackUpDir (none: the
	 * messages are deleted), CheckForOldMsgTime, WarnIfFileOlderTime (&lt;n&gt;.&lt;d|h|m|s&gt;),
	 * DeleteMsgsIfOlder, SortFilesBy (name, size, date or no_sort), SortFilesAsc; relative folders
	 * lie in the configuration folder).
	 */
	private static void loadHl7(ConfigurationManager manager, DcmDeviceCfg dev, boolean reload) throws Exception {
		// The HL7 and XDS connection maps are set before the general module is read, because the
		// adapters and HL7 forwards resolve names against them.
		dev.setListHl7Connections(com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac.getMapHl7Connections(false));
		// Only XDS consumer connections of the registry type are kept. An adapter that names a
		// consumer of another type therefore fails with "not found".
		for (Map.Entry<String, com.lanbelor.adapter.config.SpiritXdsConsumerConnectionCfgBase> c : com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac
				.getMapXdsConsumerConnections(false).entrySet())
			if (c.getValue() instanceof com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg)
				dev.addToListXdsConsumerConnections(c.getKey(), (com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg) c.getValue());
		for (Map.Entry<String, com.lanbelor.adapter.config.BrineZaConnectionCfg> c : com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac
				.getMapXdsSourceConnections(false).entrySet())
			dev.addToListXdsSourceConnections(c.getKey(), c.getValue());
		Configuration gen;
		// Only a ConfigurationException is tolerated. The connections set above stay in place, and
		// any other failure propagates out of the load.
		try {
			gen = reload ? manager.reloadConfigurationFor(GENERAL_MODULE) : manager.getConfigurationFor(GENERAL_MODULE);
		} catch (com.lanbelor.configuration.exception.ConfigurationException e) {
			sysLog.info("DcmSrvCfgLoader: no configuration " + GENERAL_MODULE + ", no HL7 forwards, importers and adapters (" + e.getMessage() + ")");
			return;
		}
		loadAdapters(gen, dev);
		for (ConfigEntry e : entries(gen, "SpiritHL7-Forward", "SpiritHL7-Forward")) {
			String n = e.getStringValue("Hl7_Fw_Name").trim();
			String con = e.getStringValue("Hl7_Fw_Connection").trim();
			// Every destination is checked against the known HL7 connections before anything of
			// this forward is registered, so a bad destination leaves no partial forward behind.
			String[] dst = list(e.getStringValue("Hl7_Fw_Destinations"));
			for (String d : dst)
				if (dev.getHl7ConnectCfg(d) == null)
					throw new Exception("DcmSrvCfgLoader: HL7 connection '" + d + "' of HL7 forward " + n + " not found");
			String gr = value(e, "Hl7_Fw_ThreadGroup", n);
			String types = e.getStringValue("Hl7_Fw_MsgTypes");
			// The forward is registered once per message type, keyed by incoming connection and
			// type. E.g. "ADT_A08,ADT_A31" on connection c gives two map entries, plus one entry
			// under the forward name with the whole type string; a blank type list registers it
			// only by name.
			for (String t : list(types))
				dev.addToListHl7ForwardMap(con, t, new com.lanbelor.adapter.config.SpiritHl7Forward(n, con, t, dst, gr));
			dev.addToListHL7Forward(n, new com.lanbelor.adapter.config.SpiritHl7Forward(n, con, types, dst, gr));
		}
		for (ConfigEntry e : entries(gen, "SpiritHL7-FS-Import", "SpiritHL7-FS-Import")) {
			String n = e.getStringValue("Hl7FsImportName").trim();
			String backUp = blankToNull(e.getStringValue("BackUpDir"));
			// Folders go through containerPath, so relative ones lie in the configuration folder,
			// and a blank BackUpDir gives null. The scan time defaults to 10 seconds and both age
			// limits to "5.h". Sorting is ascending by date unless SortFilesAsc is "false" in any
			// case.
			dev.addToListHl7FsImporter(n, new com.melvitro.adapter.Hl7FsImporter(n, Integer.parseInt(value(e, "Hl7FsImportScanTimeSec", "10")),
					new File(containerPath(e.getStringValue("Hl7FsImportDir"))), new File(containerPath(e.getStringValue("AcDirSuccess"))),
					new File(containerPath(e.getStringValue("AcDirFailed"))), backUp == null ? null : new File(containerPath(backUp)),
					value(e, "CheckForOldMsgTime", "5.h"), value(e, "WarnIfFileOlderTime", "5.h"), e.getBooleanValue("DeleteMsgsIfOlder"),
					!"false".equalsIgnoreCase(value(e, "SortFilesAsc", "true")), value(e, "SortFilesBy", "date")));
		}
	}

	/**
	 * Builds the container groups, then links each group to its child in a second pass, so a child
	 * may come after its parent in the configuration. Containers follow and must name an existing
	 * group; space keepers come last and must name an existing container.
	 */
	private static void loadContainers(Configuration cfg) throws Exception {
		ArchiveSharedDeviceCfg shared = ArchiveSharedDeviceCfg.getInstance();
		for (ConfigEntry e : entries(cfg, "General", "StoreContainerGroups"))
			shared.addToListStoreContainerGroupCfg(new StoreContainerGroup(e.getStringValue("StoreContainerGroupName"),
					e.getStringValue("ChildContainerGroup"), e.getStringValue("ThreadGr")));
		// Child names are resolved only after all groups exist; an unknown child name aborts the
		// load.
		for (StoreContainerGroup g : shared.getListStoreContainerGroupCfg().values())
			if (g.getChildContainerGroupName() != null) {
				StoreContainerGroup child = shared.getStoreContainerGroupCfg(g.getChildContainerGroupName());
				if (child == null)
					throw new Exception("DcmSrvCfgLoader: child container group '" + g.getChildContainerGroupName() + "' of "
							+ g.getStoreContainerGroupName() + " not found");
				g.setChildContainerGroup(child);
			}
		for (ConfigEntry e : entries(cfg, "General", "StoreContainers")) {
			String grName = e.getStringValue("StoreContainerGroup");
			StoreContainerGroup gr = null;
			// Blank and NO_CONTAINER_GROUP both mean no group, matching StoreContainerGroup's
			// constructor; the name is trimmed before the lookup.
			if (grName != null && grName.trim().length() > 0 && !"NO_CONTAINER_GROUP".equals(grName)) {
				gr = shared.getStoreContainerGroupCfg(grName.trim());
				if (gr == null)
					throw new Exception("DcmSrvCfgLoader: container group '" + grName + "' not found");
			}
			String reserved = e.getStringValue("ReservedDiskSpace");
			// StorageContainer is true unless it reads "false" in any case, and UsedFlType
			// defaults to LTS. A blank ReservedDiskSpace gives 0 MB and " 500 " gives 500.0; a
			// value that is not a number aborts with NumberFormatException.
			StoreContainer sc = new StoreContainer(containerPath(e.getStringValue("SeriesContainer")), e.getStringValue("SeriesContainerName"),
					value(e, "SeriesContainerDsc", ""), !"false".equalsIgnoreCase(value(e, "StorageContainer", "true")),
					value(e, "UsedFlType", "LTS"), reserved == null || reserved.trim().length() == 0 ? 0f : Float.parseFloat(reserved.trim()), gr);
			// mkdirs returns false both when the folder already exists and when it cannot be
			// created. Its result is ignored, so neither case stops the load.
			new File(sc.getSeriesContainer()).mkdirs();
			// The container goes to the shared list and, when it has a group, into that group's
			// list as well, so the link is set on both sides.
			shared.addToListStoreContainerCfg(sc);
			if (gr != null)
				gr.addContainer(sc);
		}
		for (ConfigEntry e : entries(cfg, "SpaceKeeper", "SpaceKeeper")) {
			// A space keeper must name a container registered above, or the load aborts.
			StoreContainer sc = shared.getStoreContainerCfg(e.getStringValue("UsedStoreContainer"));
			if (sc == null)
				throw new Exception("DcmSrvCfgLoader: SpaceKeeper container '" + e.getStringValue("UsedStoreContainer") + "' not found");
			SpaceKeeperSettings s = new SpaceKeeperSettings(sc);
			// A blank LowWater or HighWater becomes 0. The e-mail values are comma lists and
			// become empty arrays when blank.
			s.setLowWater(Float.parseFloat(value(e, "LowWater", "0")));
			s.setHighWater(Float.parseFloat(value(e, "HighWater", "0")));
			s.setLowWaterEMails(list(e.getStringValue("LowWaterEMails")));
			s.setHighWaterEMails(list(e.getStringValue("HighWaterEMails")));
			s.setCleanReportEMails(list(e.getStringValue("CleanReportEMails")));
			s.setUseNightlyCheck(e.getBooleanValue("UseNightlyCheck"));
			s.setNightlyCheck(e.getStringValue("NightlyCheckStart"), e.getStringValue("NightlyCheckEnd"));
			s.setNoDelete(e.getBooleanValue("NoDelete"));
			shared.addToListSpaceKeeperConfig(s);
		}
	}

	/**
	 * The adapters of the general module configuration, one per entry of the sections of group
	 * Spirit-EHR-Adapter (Spirit-MDM-Adapter, Spirit-ADT-Adapter, ... as the editor lists them; its
	 * name under the key beginning with Spirit-EHR-AdapterName): SndAppName, SndFacility,
	 * InstitutionRplcStr (text,replacement), SyncAdapter, PixQueryConnection, PixFeedConnection (HL7
	 * connections), XdsConsumer, XdsSource (XDS connections), ThreadCnt, FilterDomains,
	 * SetNewHl7LastUpdTime, DummyTokenUsr, DummyTokenOrg, DummyTokenOrgID, DummyTokenRole,
	 * DummyTokenLiveTime (minutes), DummyTokenAudiences (the identity assertion the adapter's XDS
	 * requests carry; none without DummyTokenUsr). The section Spirit-Resend-Adapter holds SpiritResendAdapters with in
	 * addition RemoteRepUrl, LastUpdDateFilter ([&gt;|&lt;]yyyyMMdd...), PixLgUpdConnection,
	 * ThreadGrHl7, ThreadGrXDS and UsedRetryMarker.
	 */
	private static void loadAdapters(Configuration gen, DcmDeviceCfg dev) throws Exception {
		// Without a Spirit-EHR-Adapter group there are no adapters. Every child section is read
		// the same way, and only the section name Spirit-Resend-Adapter selects the resend kind.
		ConfigNode g = gen.getConfigNode(new String[] { "Spirit-EHR-Adapter" });
		if (g == null)
			return;
		for (ConfigNode section : g.getChildNodes())
			for (ConfigEntry e : section.getConfigEntries()) {
				String name = null;
				// The name comes from any key that starts with Spirit-EHR-AdapterName. If several
				// keys match, the last one read wins; if none matches, the load aborts.
				for (com.lanbelor.configuration.dataobjects.ConfigElement el : e.getConfigElements())
					if (el.getKey().startsWith("Spirit-EHR-AdapterName"))
						name = el.getValue().trim();
				if (name == null)
					throw new Exception("DcmSrvCfgLoader: adapter without Spirit-EHR-AdapterName* in " + section.getName());
				com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg pixQuery = hl7Con(dev, e, "PixQueryConnection");
				com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg pixFeed = hl7Con(dev, e, "PixFeedConnection");
				com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg cons = null;
				String c = blankToNull(e.getStringValue("XdsConsumer"));
				// The assignment inside the condition stores the looked-up consumer in cons, cast
				// to the registry type. A blank name leaves cons null, and an unknown name aborts.
				if (c != null && (cons = (com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg) dev.getListXdsConsumerConnections().get(c)) == null)
					throw new Exception("DcmSrvCfgLoader: XDS consumer connection '" + c + "' of adapter " + name + " not found");
				com.lanbelor.adapter.config.BrineZaConnectionCfg src = null;
				c = blankToNull(e.getStringValue("XdsSource"));
				if (c != null && (src = dev.getXdsSrcConnectionCfg(c)) == null)
					throw new Exception("DcmSrvCfgLoader: XDS source connection '" + c + "' of adapter " + name + " not found");
				com.lanbelor.adapter.xua.MXUADummyTokenCfg token = null;
				// The token configuration is built only when DummyTokenUsr is set. The other token
				// values default to empty and the lifetime to 60 minutes.
				if (blankToNull(e.getStringValue("DummyTokenUsr")) != null)
					token = new com.lanbelor.adapter.xua.MXUADummyTokenCfg(true, e.getStringValue("DummyTokenUsr").trim(), value(e, "DummyTokenOrg", ""),
							value(e, "DummyTokenOrgID", ""), value(e, "DummyTokenRole", ""), Integer.parseInt(value(e, "DummyTokenLiveTime", "60")),
							value(e, "DummyTokenAudiences", ""));
				// The resend kind gets its own HL7 and XDS thread groups, which default to the
				// adapter name plus _HL7 and _XDS; e.g. adapter A uses A_HL7 and A_XDS. The other
				// kind takes SyncAdapter and ThreadCnt (default 1) instead, and its last argument
				// is true exactly when a PIX feed connection is set.
				if ("Spirit-Resend-Adapter".equals(section.getName()))
					dev.addToListAdapters(name, new com.lanbelor.adapter.config.SpiritResendAdapter(name, e.getStringValue("SndAppName"),
							e.getStringValue("SndFacility"), blankToNull(e.getStringValue("InstitutionRplcStr")), pixQuery, pixFeed, cons, src, token,
							blankToNull(e.getStringValue("FilterDomains")), e.getBooleanValue("SetNewHl7LastUpdTime"), null,
							blankToNull(e.getStringValue("RemoteRepUrl")), blankToNull(e.getStringValue("LastUpdDateFilter")),
							hl7Con(dev, e, "PixLgUpdConnection"), value(e, "ThreadGrHl7", name + "_HL7"), value(e, "ThreadGrXDS", name + "_XDS"),
							Integer.parseInt(value(e, "UsedRetryMarker", "77777777"))));
				else
					dev.addToListAdapters(name, new com.lanbelor.adapter.config.SpiritAdapter(name, e.getStringValue("SndAppName"),
							e.getStringValue("SndFacility"), blankToNull(e.getStringValue("InstitutionRplcStr")), e.getBooleanValue("SyncAdapter"),
							pixQuery, pixFeed, cons, src, token, Integer.parseInt(value(e, "ThreadCnt", "1")),
							blankToNull(e.getStringValue("FilterDomains")), e.getBooleanValue("SetNewHl7LastUpdTime"), pixFeed != null));
			}
	}

	/**
	 * Resolves an optional HL7 connection reference: a blank value gives null, and any other name
	 * must be a known HL7 connection or the load aborts with the key named in the message.
	 */
	private static com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg hl7Con(DcmDeviceCfg dev, ConfigEntry e, String key) throws Exception {
		String n = blankToNull(e.getStringValue(key));
		if (n == null)
			return null;
		com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg c = dev.getHl7ConnectCfg(n);
		if (c == null)
			throw new Exception("DcmSrvCfgLoader: HL7 connection '" + n + "' (" + key + ") not found");
		return c;
	}

	/** a relative container folder lies in the configuration folder */
	private static String containerPath(String path) {
		// An absolute path is kept. A relative one is resolved against the configuration folder
		// when that folder is known, otherwise against the working directory by getAbsolutePath;
		// e.g. "data/c1" becomes <configdir>/data/c1.
		File f = new File(path);
		if (!f.isAbsolute() && JBossConfigDir.getJBossConfigDir() != null)
			f = new File(JBossConfigDir.getJBossConfigDir(), path);
		return f.getAbsolutePath();
	}

	private static AEData aeData(ConfigEntry e) throws Exception {
		// Port is read as an int. Blank Emails and TxtEmails give null rather than an empty array,
		// while a blank CipherSuites stays an empty array.
		AEData d = new AEData(e.getStringValue("AET"), e.getStringValue("HostName"), e.getIntValue("Port"));
		d.setCipherSuites(list(e.getStringValue("CipherSuites")));
		d.setSslSettingsReference(blankToNull(e.getStringValue("SslSettingsReference")));
		d.setDomain(blankToNull(e.getStringValue("Domain")));
		d.setDisplayname(blankToNull(e.getStringValue("DisplayName")));
		String[] m = list(e.getStringValue("Emails"));
		d.setEmails(m.length == 0 ? null : m);
		m = list(e.getStringValue("TxtEmails"));
		d.setTxtEmails(m.length == 0 ? null : m);
		return d;
	}

	private static DcmConnectSettings connect(ConfigEntry e) throws Exception {
		// Unlike ssl, a connect setting is required: a name that is not registered aborts the
		// load.
		String name = e.getStringValue("UsedConnectConfig");
		DcmConnectSettings s = DcmDeviceCfg.getInstance().getConnectCfg(name);
		if (s == null)
			throw new Exception("DcmSrvCfgLoader: UsedConnectConfig '" + name + "' of " + e + " not found");
		return s;
	}

	private static DcmSSLSettings ssl(ConfigEntry e) throws Exception {
		String name = e.getStringValue("UsedSSLConfig");
		// A blank name or no_ssl means no TLS for the group (null); any other name must be
		// registered.
		if (name == null || name.trim().length() == 0 || "no_ssl".equals(name))
			return null;
		DcmSSLSettings s = DcmDeviceCfg.getInstance().getSSLCfg(name);
		if (s == null)
			throw new Exception("DcmSrvCfgLoader: UsedSSLConfig '" + name + "' of " + e + " not found");
		return s;
	}

	/**
	 * Calls for each key of the entry the setter set&lt;key&gt; of the device configuration (with a
	 * String, int, long, float or boolean parameter); ForwardManagerRetryCnt goes to the shared
	 * configuration.
	 */
	private static void applySettings(DcmDeviceCfg dev, ConfigEntry e) throws Exception {
		for (com.lanbelor.configuration.dataobjects.ConfigElement el : e.getConfigElements()) {
			String key = el.getKey();
			String v = el.getValue();
			// Checked before the setter lookup because this value belongs to the shared
			// configuration, not to DcmDeviceCfg.
			if ("ForwardManagerRetryCnt".equals(key)) {
				ArchiveSharedDeviceCfg.getInstance().setForwardManagerRetryCnt(Integer.parseInt(v.trim()));
				continue;
			}
			// The setter name is "set" plus the key exactly as written, e.g. key MaxThreads calls
			// setMaxThreads. A key with no such setter is only logged.
			Method m = setter(DcmDeviceCfg.class, "set" + key);
			if (m == null) {
				sysLog.warn("DcmSrvCfgLoader: General/Device key without setter ignored: " + key);
				continue;
			}
			// The trimmed value is converted to the setter's parameter type, and a value that does
			// not parse, e.g. "abc" for an int, aborts the load. Boolean.valueOf gives false for
			// anything but "true" in any case, and int[] takes a comma list, e.g. "1, 2,3" gives
			// {1,2,3}. Any other type receives the untrimmed string.
			Class<?> t = m.getParameterTypes()[0];
			Object arg;
			if (t == int.class)
				arg = Integer.valueOf(v.trim());
			else if (t == long.class)
				arg = Long.valueOf(v.trim());
			else if (t == float.class)
				arg = Float.valueOf(v.trim());
			else if (t == boolean.class)
				arg = Boolean.valueOf(v.trim());
			else if (t == java.util.logging.Level.class)
				arg = java.util.logging.Level.parse(v.trim());
			else if (t == File.class)
				arg = new File(v.trim());
			else if (t == int[].class) {
				String[] p = v.split(",");
				int[] a = new int[p.length];
				for (int i = 0; i < p.length; i++)
					a[i] = Integer.parseInt(p[i].trim());
				arg = a;
			} else
				arg = v;
			// Static setters are invoked without a target, so a key can also set class-wide values
			// of DcmDeviceCfg.
			if (java.lang.reflect.Modifier.isStatic(m.getModifiers()))
				m.invoke(null, arg);
			else
				m.invoke(dev, arg);
		}
	}

	/**
	 * Returns the first public one-parameter method of that name, inherited ones included.
	 * getMethods returns methods in no particular order, so with overloads the choice is not
	 * fixed.
	 */
	private static Method setter(Class<?> c, String name) {
		for (Method m : c.getMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == 1)
				return m;
		return null;
	}

	private static ConfigEntry[] entries(Configuration cfg, String group, String section) {
		ConfigNode n = cfg.getConfigNode(new String[] { group, section });
		// A missing group or section yields no entries, so every loop over entries simply skips an
		// absent section.
		return n == null ? new ConfigEntry[0] : n.getConfigEntries();
	}

	/** the entries of all sections of the group (e.g. CompressRoles/CompressRole1, /CompressRole2 ...) */
	private static List<ConfigEntry> groupEntries(Configuration cfg, String group) {
		List<ConfigEntry> l = new ArrayList<ConfigEntry>();
		ConfigNode g = cfg.getConfigNode(new String[] { group });
		if (g != null)
			for (ConfigNode n : g.getChildNodes())
				l.addAll(java.util.Arrays.asList(n.getConfigEntries()));
		return l;
	}

	private static com.melvitro.archive.config.forward.OnlyIfNotForward onlyIf(ConfigEntry e) {
		return new com.melvitro.archive.config.forward.OnlyIfNotForward(value(e, "OnlyIf", "IF"), value(e, "OnlyIfCalling", ""));
	}

	private static String value(ConfigEntry e, String key, String def) {
		String v = e.getStringValue(key);
		// Trims the value and falls back to def when it is null or blank; e.g. "  IF " gives "IF",
		// and "" gives def.
		return v == null || v.trim().length() == 0 ? def : v.trim();
	}

	private static String blankToNull(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	private static String[] list(String s) {
		if (s == null || s.trim().length() == 0)
			return new String[0];
		// Splits at commas and trims each part. Inner empty items stay and trailing ones are
		// dropped by split, e.g. "a,,b" gives a, "", b and "a,b," gives a, b; a blank string gives
		// an empty array.
		String[] p = s.split(",");
		for (int i = 0; i < p.length; i++)
			p[i] = p[i].trim();
		return p;
	}

	// ------------------------------------------------------------------ DICOM part

	/** The network AEs of the device, with their connections and transfer capabilities. */
	static List<DicomNetworkAE> readNetworkAEs() throws Exception {
		// Reads the device with three one-level searches: the connections below the device, the
		// AEs below the device, then each AE's transfer capabilities below that AE.
		LdapConnection con = LdapConnectionClient.getInstance().getLdapConnection();
		String devDN = "dicomDeviceName=" + deviceName + ",cn=Devices,cn=DICOM Configuration," + con.getActualBaseDN();
		Map<String, DicomNetworkConnection> conns = new LinkedHashMap<String, DicomNetworkConnection>();
		List<SearchResultEntry> list = con.search(devDN, SearchScope.ONE, Filter.createEqualityFilter("objectClass", "dicomNetworkConnection"));
		for (SearchResultEntry e : list) {
			DicomNetworkConnection nc = new DicomNetworkConnection(e.getAttributeValue("cn"), e.getAttributeValue("dicomHostname"));
			String port = e.getAttributeValue("dicomPort");
			if (port != null)
				nc.setDicomPort(Integer.parseInt(port));
			// dicomInstalled counts as true unless it reads FALSE, so an absent attribute means
			// installed; a missing dicomPort leaves the port unset.
			nc.setDicomInstalled(!"FALSE".equalsIgnoreCase(e.getAttributeValue("dicomInstalled")));
			String[] cs = e.getAttributeValues("dicomTLSCipherSuite");
			if (cs != null)
				for (String c : cs)
					nc.addDicomTLSCipherSuite(c);
			// Connections are keyed by normalized DN, so an AE's reference matches even when its
			// DN text differs in case or spacing.
			conns.put(e.getParsedDN().toNormalizedString(), nc);
		}
		List<DicomNetworkAE> aes = new ArrayList<DicomNetworkAE>();
		for (SearchResultEntry e : con.search(devDN, SearchScope.ONE, Filter.createEqualityFilter("objectClass", "dicomNetworkAE"))) {
			List<DicomNetworkConnection> ncs = new ArrayList<DicomNetworkConnection>();
			String[] refs = e.getAttributeValues("dicomNetworkConnectionReference");
			if (refs != null)
				for (String r : refs) {
					// Each reference must point to a connection of this same device, since only
					// those were collected above; any other reference aborts the load.
					DicomNetworkConnection nc = conns.get(new com.unboundid.ldap.sdk.DN(r).toNormalizedString());
					if (nc == null)
						throw new Exception("DcmSrvCfgLoader: network connection " + r + " of AE " + e.getAttributeValue("dicomAETitle") + " not found");
					ncs.add(nc);
				}
			// Acceptor defaults to true, so only FALSE turns it off; initiator defaults to false,
			// so only TRUE turns it on. E.g. an AE with neither attribute accepts but does not
			// initiate.
			DicomNetworkAE ae = new DicomNetworkAE(e.getAttributeValue("dicomAETitle"),
					!"FALSE".equalsIgnoreCase(e.getAttributeValue("dicomAssociationAcceptor")),
					"TRUE".equalsIgnoreCase(e.getAttributeValue("dicomAssociationInitiator")),
					ncs.toArray(new DicomNetworkConnection[ncs.size()]));
			ae.setDicomDescription(e.getAttributeValue("dicomDescription"));
			ae.setDicomPreferredCallingAETitle(e.getAttributeValues("dicomPreferredCallingAETitle"));
			for (SearchResultEntry t : con.search(e.getDN(), SearchScope.ONE, Filter.createEqualityFilter("objectClass", "dicomTransferCapability")))
				ae.addTransferCapabilities(new DicomTransferCapabilities(t.getAttributeValue("cn"), t.getAttributeValue("dicomSOPClass"),
						t.getAttributeValue("dicomTransferRole"), t.getAttributeValues("dicomTransferSyntax")));
			aes.add(ae);
		}
		// A device with no AE at all is an error. A device whose AEs do not accept associations
		// just yields no servers in loadDcmServiceCfg.
		if (aes.isEmpty())
			throw new Exception("DcmSrvCfgLoader: no network AE of device " + deviceName + " in the directory (" + devDN + ")");
		return aes;
	}
}
