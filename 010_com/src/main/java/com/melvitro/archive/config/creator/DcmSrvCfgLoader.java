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
 * General/StoreContainers, SpaceKeeper/SpaceKeeper, CompressRoles/CompressRoles,
 * DsMapping/DsTagMapping, DsMapping/DsMappingGrroup, Forward/NonBlockingErrors,
 * Forward/StoreForwardGroups, Forward/RetrieveForwardGroups, WebServices/MwlWebServices,
 * WebServices/MppsWebServices, WebServices/ScnWebServices, WebServices/MoveWebServices (keys of the
 * *WebServiceConfig classes), WebServices/MwlForward (MwlForwardName, SendWs: web service config
 * names, OnlyIf: IF or IF_NOT, OnlyIfCalling: calling AETs), AeData/AeTitles and DbGuard/DbGuard. A section that is not there is left out.</li>
 * </ul>
 * The additional configurations of each connection and AE are read by DcmSrvCfg and
 * DcmSrvNetworkAeCfg themselves. A relative store container path is taken relative to the
 * configuration folder (jboss.server.config.dir).
 */
public class DcmSrvCfgLoader {

	public static final String DEVICE_PROPERTY = "spirit.archive.device";

	private static final Category sysLog = Category.getInstance("spirit.archive.Cfg");
	private static String deviceName = System.getProperty(DEVICE_PROPERTY, "SpiritArchive");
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
		loadShared(true);
	}

	// ------------------------------------------------------------------ shared part

	private static void loadShared(boolean reload) throws Exception {
		ConfigurationManager manager = new ConfigurationManager();
		Configuration cfg = reload ? manager.reloadConfigurationFor(deviceName) : manager.getConfigurationFor(deviceName);
		additionalDeviceConfig = cfg;
		DcmDeviceCfg dev = DcmDeviceCfg.getInstance();
		dev.clear();
		ArchiveSharedDeviceCfg.getInstance().clear();
		AeDataMap.clear();
		dev.setDeviceName(deviceName);

		for (ConfigEntry e : entries(cfg, "General", "Device"))
			applySettings(dev, e);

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
		for (ConfigEntry e : entries(cfg, "CompressRoles", "CompressRoles")) {
			CompressRole r = new CompressRole(e.getStringValue("CompressRoleName"), value(e, "DefaultCompressTsx", CompressRole.No_Compress));
			for (String m : e.getMultiValue("SopClassCompressTsx")) {
				int eq = m.indexOf('=');
				if (eq > 0)
					r.setCompressTsxFor(m.substring(0, eq).trim(), m.substring(eq + 1).trim());
			}
			dev.addToListCompressRoleCfg(r.getCompressRoleName(), r);
		}
		for (ConfigEntry e : entries(cfg, "DsMapping", "DsTagMapping"))
			dev.addToListMappingTagCfg(e.getStringValue("DsTagMappingName"), new DsMappingTagCfg(e.getStringValue("DsTagMappingName"),
					e.getStringValue("Tag"), e.getStringValue("Value"), e.getStringValue("Action"), e.getBooleanValue("BeforeStore")));
		for (ConfigEntry e : entries(cfg, "DsMapping", "DsMappingGrroup")) {
			String f = e.getStringValue("DsFilter");
			DsMappingGroupCfg gr = new DsMappingGroupCfg(e.getStringValue("DsMappingGroupName"),
					f == null || f.trim().length() == 0 ? null : new DsMappingFilter(f));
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
		for (ConfigEntry e : entries(cfg, "WebServices", "MwlForward")) {
			String n = e.getStringValue("MwlForwardName").trim();
			dev.addToListWsWorklist(n, new com.melvitro.archive.config.forward.WsWorklist(n, value(e, "SendWs", ""),
					new com.melvitro.archive.config.forward.OnlyIfNotForward(value(e, "OnlyIf", "IF"), value(e, "OnlyIfCalling", ""))));
		}
		for (ConfigEntry e : entries(cfg, "AeData", "AeTitles"))
			AeDataMap.put(aeData(e));
		for (ConfigEntry e : entries(cfg, "AeData", "AeAliases"))
			AeDataMap.putAlias(e.getStringValue("Alias"), e.getStringValue("AET"));
		for (ConfigEntry e : entries(cfg, "DbGuard", "DbGuard"))
			dev.addToListDbGuardCfg(new DbGuardCfg(e.getStringValue("DbGuardName"), e.getStringValue("ExportDir"),
					value(e, "RunHost", "*"), e.getIntValue("OrdNr"), e.getBooleanValue("Delete"), e.getBooleanValue("Export"),
					e.getBooleanValue("Simulate"), e.getStringValue("HighWater"), e.getStringValue("LowWater"), e.getStringValue("DayCnt"),
					e.getStringValue("Device"), e.getStringValue("Action"), e.getStringValue("Hostname"), e.getStringValue("Level")));
		sysLog.info("DcmSrvCfgLoader loaded shared configuration of " + deviceName);
	}

	private static void loadContainers(Configuration cfg) throws Exception {
		ArchiveSharedDeviceCfg shared = ArchiveSharedDeviceCfg.getInstance();
		for (ConfigEntry e : entries(cfg, "General", "StoreContainerGroups"))
			shared.addToListStoreContainerGroupCfg(new StoreContainerGroup(e.getStringValue("StoreContainerGroupName"),
					e.getStringValue("ChildContainerGroup"), e.getStringValue("ThreadGr")));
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
			if (grName != null && grName.trim().length() > 0 && !"NO_CONTAINER_GROUP".equals(grName)) {
				gr = shared.getStoreContainerGroupCfg(grName.trim());
				if (gr == null)
					throw new Exception("DcmSrvCfgLoader: container group '" + grName + "' not found");
			}
			String reserved = e.getStringValue("ReservedDiskSpace");
			StoreContainer sc = new StoreContainer(containerPath(e.getStringValue("SeriesContainer")), e.getStringValue("SeriesContainerName"),
					value(e, "SeriesContainerDsc", ""), !"false".equalsIgnoreCase(value(e, "StorageContainer", "true")),
					value(e, "UsedFlType", "LTS"), reserved == null || reserved.trim().length() == 0 ? 0f : Float.parseFloat(reserved.trim()), gr);
			new File(sc.getSeriesContainer()).mkdirs();
			shared.addToListStoreContainerCfg(sc);
			if (gr != null)
				gr.addContainer(sc);
		}
		for (ConfigEntry e : entries(cfg, "SpaceKeeper", "SpaceKeeper")) {
			StoreContainer sc = shared.getStoreContainerCfg(e.getStringValue("UsedStoreContainer"));
			if (sc == null)
				throw new Exception("DcmSrvCfgLoader: SpaceKeeper container '" + e.getStringValue("UsedStoreContainer") + "' not found");
			SpaceKeeperSettings s = new SpaceKeeperSettings(sc);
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

	/** a relative container folder lies in the configuration folder */
	private static String containerPath(String path) {
		File f = new File(path);
		if (!f.isAbsolute() && JBossConfigDir.getJBossConfigDir() != null)
			f = new File(JBossConfigDir.getJBossConfigDir(), path);
		return f.getAbsolutePath();
	}

	private static AEData aeData(ConfigEntry e) throws Exception {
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
		String name = e.getStringValue("UsedConnectConfig");
		DcmConnectSettings s = DcmDeviceCfg.getInstance().getConnectCfg(name);
		if (s == null)
			throw new Exception("DcmSrvCfgLoader: UsedConnectConfig '" + name + "' of " + e + " not found");
		return s;
	}

	private static DcmSSLSettings ssl(ConfigEntry e) throws Exception {
		String name = e.getStringValue("UsedSSLConfig");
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
			if ("ForwardManagerRetryCnt".equals(key)) {
				ArchiveSharedDeviceCfg.getInstance().setForwardManagerRetryCnt(Integer.parseInt(v.trim()));
				continue;
			}
			Method m = setter(DcmDeviceCfg.class, "set" + key);
			if (m == null) {
				sysLog.warn("DcmSrvCfgLoader: General/Device key without setter ignored: " + key);
				continue;
			}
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
			if (java.lang.reflect.Modifier.isStatic(m.getModifiers()))
				m.invoke(null, arg);
			else
				m.invoke(dev, arg);
		}
	}

	private static Method setter(Class<?> c, String name) {
		for (Method m : c.getMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == 1)
				return m;
		return null;
	}

	private static ConfigEntry[] entries(Configuration cfg, String group, String section) {
		ConfigNode n = cfg.getConfigNode(new String[] { group, section });
		return n == null ? new ConfigEntry[0] : n.getConfigEntries();
	}

	private static String value(ConfigEntry e, String key, String def) {
		String v = e.getStringValue(key);
		return v == null || v.trim().length() == 0 ? def : v.trim();
	}

	private static String blankToNull(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	private static String[] list(String s) {
		if (s == null || s.trim().length() == 0)
			return new String[0];
		String[] p = s.split(",");
		for (int i = 0; i < p.length; i++)
			p[i] = p[i].trim();
		return p;
	}

	// ------------------------------------------------------------------ DICOM part

	/** The network AEs of the device, with their connections and transfer capabilities. */
	static List<DicomNetworkAE> readNetworkAEs() throws Exception {
		LdapConnection con = LdapConnectionClient.getInstance().getLdapConnection();
		String devDN = "dicomDeviceName=" + deviceName + ",cn=Devices,cn=DICOM Configuration," + con.getActualBaseDN();
		Map<String, DicomNetworkConnection> conns = new LinkedHashMap<String, DicomNetworkConnection>();
		List<SearchResultEntry> list = con.search(devDN, SearchScope.ONE, Filter.createEqualityFilter("objectClass", "dicomNetworkConnection"));
		for (SearchResultEntry e : list) {
			DicomNetworkConnection nc = new DicomNetworkConnection(e.getAttributeValue("cn"), e.getAttributeValue("dicomHostname"));
			nc.setDicomPort(Integer.parseInt(e.getAttributeValue("dicomPort")));
			nc.setDicomInstalled(!"FALSE".equalsIgnoreCase(e.getAttributeValue("dicomInstalled")));
			String[] cs = e.getAttributeValues("dicomTLSCipherSuite");
			if (cs != null)
				for (String c : cs)
					nc.addDicomTLSCipherSuite(c);
			conns.put(e.getParsedDN().toNormalizedString(), nc);
		}
		List<DicomNetworkAE> aes = new ArrayList<DicomNetworkAE>();
		for (SearchResultEntry e : con.search(devDN, SearchScope.ONE, Filter.createEqualityFilter("objectClass", "dicomNetworkAE"))) {
			List<DicomNetworkConnection> ncs = new ArrayList<DicomNetworkConnection>();
			String[] refs = e.getAttributeValues("dicomNetworkConnectionReference");
			if (refs != null)
				for (String r : refs) {
					DicomNetworkConnection nc = conns.get(new com.unboundid.ldap.sdk.DN(r).toNormalizedString());
					if (nc == null)
						throw new Exception("DcmSrvCfgLoader: network connection " + r + " of AE " + e.getAttributeValue("dicomAETitle") + " not found");
					ncs.add(nc);
				}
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
		if (aes.isEmpty())
			throw new Exception("DcmSrvCfgLoader: no network AE of device " + deviceName + " in the directory (" + devDN + ")");
		return aes;
	}
}
