/*
 * Builds and holds the process-wide proxy device: one instance, created lazily by instance or
 * replaced by reNewInstance under a static read-write lock. Its constructor reloads code maps,
 * restarts the SMTP and HL7 Netty servers, bootstraps OpenSAML, restores the persistent
 * transaction counter and reads the device configuration. From that configuration it fills
 * mapProxyServices with one ProxyService per configured entry, each with a destination, content
 * filters and four handler lists (RQ, DISPATCH, RSP, ERROR), which are resolved with their
 * dependencies and sorted. Both creation paths call startMonitorThread and then the after-init
 * hook of the handler injections, and they do so only after construction finishes. The static
 * counter, host data and initError outlive each instance, and the cluster member is carried over
 * from one device to the next. Getters expose the settings to request handling, and statusXml and
 * statusXmlError report the device state as XML.
 */
package com.lanbelor.proxy.cfg;

import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.authentication.plugin.access.JalriRoPluginAccess;
import com.lanbelor.authentication.plugin.request.SpiritSimpleLoginRequest;
import com.lanbelor.cfg.reload.CfgReloadManager;
import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.dataobjects.ConfigNode;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrBaseMonitorThread;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.base.session.servlet.EhrPlainSession;
import com.lanbelor.ehr.ws.clientint.WelreVan;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.groups.cluster.group.BaseServiceMember;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.util.GroupCfgUtil;
import com.lanbelor.proxy.cache.ProxyCacheCleanerThreadTime;
import com.lanbelor.proxy.contentfilter.AssertionContentFilter;
import com.lanbelor.proxy.contentfilter.CdaContentFilter;
import com.lanbelor.proxy.contentfilter.ProxyContentFilter;
import com.lanbelor.proxy.contentfilter.SPathContentFilter;
import com.lanbelor.proxy.contentfilter.ServiceContentFilter;
import com.lanbelor.proxy.contentfilter.SoapContentFilter;
import com.lanbelor.proxy.contentfilter.XdsContentFilter;
import com.lanbelor.proxy.handler.base.DependencyHandler;
import com.lanbelor.proxy.handler.base.HandlerInjection;
import com.lanbelor.proxy.handler.base.HandlerInjectionSorter;
import com.lanbelor.proxy.handler.base.HandlerInjections;
import com.lanbelor.proxy.hispmail.HispSmtpNettyServer;
import com.lanbelor.proxy.hl7v2.Hl7V2NettyServer;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.util.ProxyServiceCache;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.codes.mapping.LogCodeMapper;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.ContentLevel;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.creator.DtoCreatorFacPROXY;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.opensaml.DefaultBootstrap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds one configured proxy device; mutable configuration lives in instance fields, while the
 * transaction counter, host data and initError are static so they survive a rebuild.
 */
public class ProxyDevice {

    /**
     * Key for the device configuration lookup, the first audit logger that gets a level, the
     * monitor thread and the DeviceName attribute of both status documents.
     */
    public static final String DeviceName = "EldaZo";

    // statische implemenetierung des singleton pattern
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Assigned inside the constructor before any configuration is read, so after a failed build it
     * already refers to the half-built device; initError is what marks that state.
     */
    private static ProxyDevice instance = null;
    /**
     * EHR application used by ehrBaseSession; it is created on first use there, and reNewInstance
     * destroys and clears it so the next device starts a fresh one.
     */
    private static EhrApplication ehrAppInstance = null;

    /**
     * Stays ALL only until the constructor reads LogLevel from the configuration; the same value
     * is then pushed to the audit loggers.
     */
    private Level logLevel = Level.ALL;
    /**
     * Filled by readProxyService across all service types; a name that is already present makes
     * construction fail, so names are unique over every type, not per type.
     */
    private HashMap<String/*ServiceName*/, ProxyService> mapProxyServices = new HashMap<String, ProxyService>();
    private CacheCleanSettings cacheCleanSettings = null;
    private Element interceptedDoc = null;
    private Element interceptedSubSet = null;
    /**
     * Cache cleaner that is added to the monitor thread as a listener only when the configured
     * clean sleep time is above zero.
     */
    private ProxyCacheCleanerThreadTime monithorThread = new ProxyCacheCleanerThreadTime();
    private ProxyClientSSLCfg deviceSslCfg = null;
    private boolean writeDebugSoapToFs = false;

    /**
     * Names of enforcement choices; usedEnforcementImpl starts at the sun value but is replaced by
     * whatever UsedEnforcementImpl holds in the configuration.
     */
    public static final String enforceWithHerasaf = "herasaf";
    public static final String enforceWithSun = "sun";
    public static final String enforceWithRemotePDP = "remotePDP";
    private String usedEnforcementImpl = enforceWithSun;
    private String usedPolicyCombiningAlgorithm = null;
    private boolean onlyWriteLastMsgToDisc = true;

    /**
     * Selects which of the two loaded policies getDefaultPolicy returns: permitAllPolicy when
     * true, denyAllPolicy when false.
     */
    private boolean defaultOutcomePermit = false;
    private boolean logAttachments = false;
    private Element denyAllPolicy = null;
    private Element permitAllPolicy = null;
    /**
     * Raw map of HL7 connection configurations by name, loaded on the first getHl7Connection call
     * and kept for the life of this device.
     */
    private HashMap Hl7V2ConnectionMap = null;
    private HandlerInjections handlerInjections = null;
    /**
     * Turns true as soon as any service lists a content filter and is never set back in this
     * class; each new device starts at false.
     */
    private boolean serviceContentFiltersUsed = false;
    private String usedGetCountryImpl = "NO_COUNTRY";
    /**
     * Open stream on the counter file, opened by the constructor and closed by stop; it is also
     * the monitor that serializes increaseTransactionCounter.
     */
    private static FileOutputStream transactionCounterBuffer = null;
    /**
     * Static and reloaded from the counter file on each constructor run; if the file cannot be
     * read or parsed, the value already in memory is kept.
     */
    private static long transactionCounter = 0;
    /**
     * Private and never changed in this class, so each increment is written to the file.
     */
    private static boolean persistentTransactionCounter = true;
    private boolean useStaticHttpsSocektSetup = false;
    private boolean writeDaemonLogs = false;
    /**
     * Local host name and address, taken at construction and reported by the status documents and
     * the alive and error messages.
     */
    private static String proxyHost = null;
    private static String proxyAddr = null;
    /**
     * Null after a successful build and holds the failure message after a constructor exception;
     * instance and instanceNullAble both throw while it is set.
     */
    private static String initError = null;
    /**
     * Cluster member; initClusterService creates it once, and each device hands it on to the next
     * one built.
     */
    private BaseServiceMember clusterService = null;

    // Constructor
    private ProxyDevice (ArchiveLogMessage log, TransactionTimer tmMain) throws Throwable {
        if (log.stl() != null) log.stl().startPart(this.getClass(), "initDevice");
        try{
        	// initClusterService logs through the field l. Instance field initializers run before
        	// the constructor body, so l is already set here. A rebuild takes over the member of the
        	// previous device, so a member is created and started only when none exists yet.
        	clusterService = (instance != null && instance.clusterService != null) ? instance.clusterService : initClusterService();
            instance = this;
            initError = null;
            // Host data are static and refreshed on each build; if the local host cannot be
            // resolved, the exception ends construction through the catch below.
            proxyHost = InetAddress.getLocalHost().getHostName();
            proxyAddr = InetAddress.getLocalHost().getHostAddress();

            TransactionTimer tm = tmMain.addChild("ConfigProps.reload");
            if (log.stl() != null) log.stl().startPart(this.getClass(), "reloadCodeMaps");
            // Reloaded first because the prop files, content filter maps and FQ_DEFAULT_CFG used
            // further down are all looked up through these mappers.
            ConfigProps.reload();
            GlobalCodeMapper.reloadCodeMapper();
            ProxyCodeMapper.instance().reloadCM();
            LogCodeMapper.instance().reloadCM();
            tm.stopTimer();

            tm = tmMain.addChild("ProxyCodeMapper.load");
            // Drops cached web service ports, so ports are created again after the reload.
            WelreVan.clearWsPortCache();
            tm.stopTimer();

            if (log.stl() != null) log.stl().stopActPart();
            if (log.stl() != null) log.stl().startPart(this.getClass(), "startNettyServers");
            // Stopping before starting lets the same sequence serve both the first build and every
            // rebuild.
            HispSmtpNettyServer.instance().stopServers(true);
            HispSmtpNettyServer.instance().startServers();

            Hl7V2NettyServer.instance().stopServers(true);
            // The HL7 configuration is reloaded between stop and start so the restarted servers
            // use the new settings.
            Hl7V2NettyServer.instance().reload();
            Hl7V2NettyServer.instance().startServers();
            if (log.stl() != null) log.stl().stopActPart();

            tm = tmMain.addChild("org.opensaml.DefaultBootstrap.bootstrap");
            if (log.stl() != null) log.stl().startPart(this.getClass(), "bootstrapSAML");
            // A SAML bootstrap failure is only logged; the device still builds.
            try{
                DefaultBootstrap.bootstrap();
            }catch(Exception e){
                log.addError("Error org.opensaml.DefaultBootstrap.bootstrap", e);
            }
            tm.stopTimer();
            if (log.stl() != null) log.stl().stopActPart();

            tm = tmMain.addChild("init.transactionCounter.file");
            // The file path comes from the prop setting transCounterFile, defaulting to
            // transCounter.prox. Up to the first 30 bytes are read and trimmed, and a blank file
            // counts as 0. A read or parse error is logged, and the counter keeps its value in
            // memory.
            File transCnt = ProxyCodeMapper.instance().getPropFile("transCounterFile", "transCounter.prox");
            if(transCnt.exists()){
                try{
                    FileInputStream in = new FileInputStream(transCnt);
                    byte[] b = new byte[30];
                    in.read(b);
                    String s = new String(b).trim();
                    if(s.trim().length() == 0) s = "0";
                    transactionCounter = Long.parseLong(s);
                    log.addInfo("ProxyDevice.transactionCounter fromFile :" + transactionCounter);
                }catch(Exception e){
                    log.addError("Error reading transactionCounter file :" + e.getMessage(), e);
                }
            }
            // Opened only after the read, because opening a FileOutputStream truncates the file;
            // the counter is then written back through this stream.
            transactionCounterBuffer = new FileOutputStream(transCnt);
            // Decrementing and then incrementing writes the loaded value back into the emptied
            // file without using up a number: a file holding 42 gives 41 here and 42 again after
            // the call below.
            transactionCounter--;
            log.addInfo("ProxyDevice.decreaseTransactionCounter afterRead :" + transactionCounter + ", set java.protocol.handler.pkgs to ''");
            // The property is JVM-wide: it names the packages searched for URL protocol handlers,
            // so it affects every URL opened in this process.
            System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
            increaseTransactionCounter(log);

            tm.stopTimer();

            tm = tmMain.addChild("DtoGroupUtil.init.DtoCreatorFacPROXY");
            // Installs the proxy DTO creator factory for DtoGroupUtil before any service is
            // created.
            DtoGroupUtil.init(new DtoCreatorFacPROXY());
            tm.stopTimer();

            tm = tmMain.addChild("ProxyServices.load");
            // Cached proxy service data from a previous build are dropped before the services are
            // read again.
            ProxyServiceCache.clear(log);
            log.addInfo("start to create ProxyDevice, init ConfigurationManager, LdapConfigurationClient and get cfg for device :" + DeviceName);
            if (log.stl() != null) log.stl().startPart(this.getClass(), "initFilters");
            // the constructors init the content filter singletons
            ProxyContentFilter.clear();
            // The new objects are not kept; only the side effects of their constructors matter,
            // and the clear just above makes a rebuild register a fresh set.
            new XdsContentFilter();
            new AssertionContentFilter();
            new SoapContentFilter();
            new ServiceContentFilter();
            new SPathContentFilter();
            new CdaContentFilter();
            if (log.stl() != null) log.stl().stopActPart();

            if (log.stl() != null) log.stl().startPart(this.getClass(), "registerXdsTags");
            // Registers the XDS document and submission set tags on every build, logging through
            // log.
            XdsDoc.registerTags(log);
            XdsSubSet.registerTags(log);

            if (log.stl() != null) log.stl().stopActPart();

            if (log.stl() != null) log.stl().startPart(this.getClass(), "loadLDAPConfig");
            TransactionTimer tm1 = tm.addChild("ProxyServices.load.ldapCfg");
            ConfigurationManager manager = new ConfigurationManager();
            // All general settings and every service node below are read from this one
            // Configuration for DeviceName.
            Configuration additionalDeviceConfig = manager.getConfigurationFor(DeviceName);
            tm1.stopTimer();

            if (log.stl() != null) log.stl().stopActPart();
            tm1 = tm.addChild("ProxyServices.setGeneralProxyCfg");
            // If getStringValue returns null here, the equals call throws and the build ends
            // through the catch below.
            String level = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "LogLevel");
            if (level.equals("CONTENT")) {
                logLevel = ContentLevel.level;
            }
            // A name that Level.parse cannot resolve throws IllegalArgumentException, which also
            // ends the build and sets initError.
            logLevel = Level.parse(level);
            // Each value read below overwrites the field default; the defaults in the declarations
            // hold only until this point.
            writeDebugSoapToFs = additionalDeviceConfig.getBooleanValue("Spirit-Proxy", "General", "WriteDebugSoapToFs");
            writeDaemonLogs = additionalDeviceConfig.getBooleanValue("Spirit-Proxy", "General", "WriteDaemonLogs");
            onlyWriteLastMsgToDisc = additionalDeviceConfig.getBooleanValue("Spirit-Proxy", "General", "OnlyWriteLastMsgToFs");
            defaultOutcomePermit = additionalDeviceConfig.getBooleanValue("Spirit-Proxy", "General", "DefaultOutcomePermit");
            usedEnforcementImpl = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "UsedEnforcementImpl");
            usedPolicyCombiningAlgorithm = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "PolicyCombiningAlgorithm");
            usedGetCountryImpl = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "GetRqCountryImpl");
            logAttachments = additionalDeviceConfig.getBooleanValue("Spirit-Proxy", "General", "LogAttachments");
            useStaticHttpsSocektSetup = additionalDeviceConfig.getBooleanValue("Spirit-Proxy", "General", "UseStaticHttpsSocektSetup");

            log.addInfo("do also set logLevel '" + logLevel + "', to Identity Provider / STS, Policy Enforcement Point, Policy Repository, WSTrust13TokenIssuer, WSTrust13TokenValidator, ServerXUAHandler, WsTrustTokenIssuer");
            // The same level goes to each named audit logger and to the logger of the current log,
            // so all of them filter alike.
            LogFactory.getAuditLogger("EldaZo").setLevel(logLevel);
            LogFactory.getAuditLogger("Identity Provider / STS").setLevel(logLevel);
            LogFactory.getAuditLogger("Policy Enforcement Point").setLevel(logLevel);
            LogFactory.getAuditLogger("Policy Repository").setLevel(logLevel);
            LogFactory.getAuditLogger("WSTrust13TokenIssuer").setLevel(logLevel);
            LogFactory.getAuditLogger("WSTrust13TokenValidator").setLevel(logLevel);
            LogFactory.getAuditLogger("ServerXUAHandler").setLevel(logLevel);
            LogFactory.getAuditLogger("WsTrustTokenIssuer").setLevel(logLevel);
            LogFactory.getAuditLogger("OpenIAMProxyService").setLevel(logLevel);
            log.getLogger().setLevel(logLevel);

            log.addInfo("found logLevel '" + logLevel + "' for device :" + DeviceName);
            // Built from the same configuration; its sleep time later decides whether the cache
            // cleaner is attached to the monitor thread.
            cacheCleanSettings = new CacheCleanSettings(additionalDeviceConfig);

            if (log.stl() != null) log.stl().startPart(this.getClass(), "configureSSL");
            // A non-blank file system path wins over the binary store kept in the configuration,
            // and a null or blank path falls back to it. Example: with UseFileSystemTrustStore set
            // to a path, that file is read, while the key store still comes from the keystore
            // entry when UseFileSystemKeyStore is blank.
            String fsTrust = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "UseFileSystemTrustStore");
            String fsKey = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "UseFileSystemKeyStore");
            byte[] bTrustFs = null;
            if(fsTrust != null && fsTrust.trim().length() > 0){
                log.addInfo("using FS TrustStore :" + fsTrust);
                bTrustFs = FileSystemUtil.readFromFile(new File(fsTrust));
            }
            byte[] bKeyFs = null;
            if(fsKey != null && fsKey.trim().length() > 0){
                log.addInfo("using FS KeyStore :" + fsKey);
                bKeyFs = FileSystemUtil.readFromFile(new File(fsKey));
            }

            // Passwords, CRL path, cipher suites and TLS version always come from the
            // configuration; only the two store byte arrays can come from the file system.
            deviceSslCfg = new ProxyClientSSLCfg(
                    bTrustFs != null ?
                            bTrustFs : additionalDeviceConfig.getBinaryValue("Spirit-Proxy", "General", "truststore"),
                    additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "truststore_pass"),
                    bKeyFs != null ?
                            bKeyFs : additionalDeviceConfig.getBinaryValue("Spirit-Proxy", "General", "keystore"),
                    additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "keystore_pass"),
                    additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "crlPath"),
                    additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "ciphersuites"),
                    additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "tlsVersion"),
                    useStaticHttpsSocektSetup
            );
            tm1.stopTimer();
            log.addInfo(cacheCleanSettings + "");
            if (log.stl() != null) log.stl().stopActPart();

            if (log.stl() != null) log.stl().startPart(this.getClass(), "initProxyServices");
            tm1 = tm.addChild("ProxyServices.load.HandlerInjections");
            // Must exist before readProxyService runs, since buildDependencyHandler resolves every
            // handler name through it.
            handlerInjections = new HandlerInjections(log);
            tm1.stopTimer();

            tm1 = tm.addChild("ProxyServices.setProxyServices");
            // The boolean selects destination handling. True reads Destination, SimpleDestination,
            // ProxyPixQueryCfg and FilterSpecificAction; false leaves the last two null and builds
            // the destination from SimpleDestination or a PDQ V2 query setting. Each call passes a
            // service name, so FilterReceivingService becomes that name plus '#', and no call
            // passes a callback.
            readProxyService(additionalDeviceConfig, "Proxy-Service-Repository", "XdsRepositoryProxy", true, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-Registry", "XdsRegistryProxy", true, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-InitGW", "XcaInitGwProxy", true, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-RspGW", "XcaRspGwProxy", true, log, null);

            readProxyService(additionalDeviceConfig, "Proxy-Service-XCFRspGW", "XcfRspGwProxy", true, log, null);


            readProxyService(additionalDeviceConfig, "Proxy-Service-XCPD", "XcpdRspGwProxy", false, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-PDQV3", "PdqV3Proxy", false, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-PIXConsumerV3", "PixConsumerV3Proxy", false, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-PIXManagerV3", "PixManagerV3Proxy", false, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-FQ", "FQProxyService", false, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-PolRep", "PolRepProxy", false, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-ITK", "ITKProxy", false, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-FormManager", "FormManagerProxy", false, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-FormReceiver", "FormReceiverProxy", false, log, null);
            readProxyService(additionalDeviceConfig, "Proxy-Service-FormArchiver", "FormArchiverProxy", false, log, null);
            tm1.stopTimer();
            tm.stopTimer();

            tm = tmMain.addChild("loadInterceptedDocAndSubSetTemplate");
            if (log.stl() != null) log.stl().stopActPart();
            // Both templates are read from files named by prop settings, with InterceptedDoc.xml
            // and InterceptedSubSet.xml as defaults, and only their root elements are kept.
            interceptedDoc = new XmlReader().read(ProxyCodeMapper.instance().getPropFile("interceptedDoc", "InterceptedDoc.xml")).getDocumentElement();
            interceptedSubSet = new XmlReader().read(ProxyCodeMapper.instance().getPropFile("interceptedSubSet", "InterceptedSubSet.xml")).getDocumentElement();
            tm.stopTimer();

            tm = tmMain.addChild("loadDenyAllAndPermitAllPolicy");
            // Both policies are loaded on every build regardless of defaultOutcomePermit, so
            // switching the flag with its setter needs no reload.
            permitAllPolicy = new XmlReader().read(
                    ProxyCodeMapper.instance().getPropFile("permitAllPolicy", "policies" + File.separatorChar + "permitAllPolicy.xml")).getDocumentElement();
            denyAllPolicy = new XmlReader().read(
                    ProxyCodeMapper.instance().getPropFile("denyAllPolicy", "policies" + File.separatorChar + "denyAllPolicy.xml")).getDocumentElement();
            tm.stopTimer();
            
            // The reload listener is added only after all services, templates and policies are in
            // place.
            CfgReloadManager.instance().addListener(new ProxyCfgReloader());
            
            // start the fq within the proxy war
            CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
            // RunFQInProxy defaults to false when absent. The manager is stopped, its forward
            // configuration is loaded, and only then is it started, so a rebuild restarts it with
            // fresh settings.
            if(cm != null && cm.getCIValueBool("RunFQInProxy", false)) {
                log.info("RunFQInProxy is true - start the FQ manager in the proxy war");
                ForwardManag.getInstance().stop(log);
                DcmSrvCfgLoader.loadDcmServiceCfgOnlyForward(); // make sure to load the FQ config
                ForwardManag.getInstance().start(log);
            }
        }catch(Exception e){
            // Only Exception subclasses reach here. Because instance already refers to this
            // object, later instance calls throw with this message instead of building again.
            initError = "ProxyInitError :" + e.getMessage();
            throw e;
        }
        // Reached only on success; on failure the outer stl part stays open.
        if (log.stl() != null) log.stl().stopActPart();
    }

    /**
     * Closes the counter file, then stops the monitor thread and, when RunFQInProxy is set, the FQ
     * manager. A failure while reading the FQ code map or stopping the manager is logged and
     * rethrown as IOException.
     */
    public void stop(ArchiveLogMessage log) throws IOException{
        log.addInfo("ProxyDevice STOP");
        if(transactionCounterBuffer != null) transactionCounterBuffer.close();
        stopMonitorThread(log);
        
        // stop the fq manager
        try{
            CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
            if(cm != null && cm.getCIValueBool("RunFQInProxy", false)) {
                log.info("RunFQInProxy is true - stop the FQ manager in the proxy war");
                ForwardManag.getInstance().stop(log);
            }
        }catch(Exception e){
            log.addError("Error stopping FQ", e);
            throw new IOException(e);
        }         
    }

    /**
     * Reads the flag and both policies through instance(log) rather than this, so it answers for
     * the current device and throws if the last build failed.
     */
    public Element getDefaultPolicy(ArchiveLogMessage log) throws Exception{
        log.addInfo("ProxyDevice, getDefaultPolicy '" +
                (ProxyDevice.instance(log).isDefaultOutcomePermit() ? "permitAllPolicy.xml" : "denyAllPolicy.xml"));
        if(ProxyDevice.instance(log).isDefaultOutcomePermit()){
            return ProxyDevice.instance(log).getPermitAllPolicy();
        }
        return ProxyDevice.instance(log).getDenyAllPolicy();
    }

    /**
     * Stops any running monitor thread first, so only one runs. The cache cleaner is attached only
     * for a positive sleep time; with 0 the monitor runs without it.
     */
    public void startMonitorThread(ArchiveLogMessage log) {
        stopMonitorThread(log);
        TransactionTimer tm = log.addOrCreateTransactionTimer("Proxy-EhrBaseMonitorThread.start");
        log.addInfo("ProxyDevice, start EhrBaseMonitorThread for device :" + DeviceName);
        EhrBaseMonitorThread.getInstance(DeviceName, 600, isWriteDaemonLogs()).start();
        if(cacheCleanSettings.getCacheTimeCleanThreadSleepTime() > 0)
            EhrBaseMonitorThread.getNullAbleInstance().addListener(monithorThread);
        tm.stopTimer();
    }

    /**
     * Does nothing when no monitor thread exists. removeAllListener also detaches the cache
     * cleaner, so a later start has to attach it again, which startMonitorThread does.
     */
    public void stopMonitorThread(ArchiveLogMessage log) {
        if (EhrBaseMonitorThread.getNullAbleInstance() != null) {
            TransactionTimer tm = log.addOrCreateTransactionTimer("Proxy-EhrBaseMonitorThread.stop");
            log.addInfo("ProxyDevice, stop EhrBaseMonitorThread for device :" + DeviceName);
            EhrBaseMonitorThread.getNullAbleInstance().stop(log);
            EhrBaseMonitorThread.getNullAbleInstance().removeAllListener();
            tm.stopTimer();
        }
    }

    public Element getInterceptedDoc() {
        return interceptedDoc;
    }
    public Element getInterceptedSubSet() {
        return interceptedSubSet;
    }

    /**
     * Reads the entries under one service type node and adds one ProxyService per entry to
     * mapProxyServices. A missing node only logs a warning and adds nothing. A duplicate name, an
     * unknown handler or a missing content filter throws and ends the whole build. The stl part
     * opened here is closed in the finally even when an entry fails.
     */
    private void readProxyService(Configuration additionalDeviceConfig, String proxyServiceType, String serviceName,
                                  boolean loadPixQueryCfg, ArchiveLogMessage log, ProxyServiceInitCallBack callback) throws Exception {
        ConfigNode cfgNode = additionalDeviceConfig.getConfigNode(new String[]{"Spirit-Proxy", proxyServiceType});
        if (cfgNode == null) {
            log.warn("ConfigNode for Spirit-Proxy service NOT found - proxyServiceType :" + proxyServiceType);
            return;
        }
        if (log.stl() != null) log.stl().startPart(this.getClass(), "init:" + proxyServiceType);
        try{
            ConfigEntry[] cfgEntries = cfgNode.getConfigEntries();
            log.addInfo("\n\nreadProxyService, found '" + cfgEntries.length + "' configured proxy services for 'Spirit-Proxy/" + proxyServiceType + "'");

            for (int i = 0; i < cfgEntries.length; i++) {
                // Most string settings pass through CfgMapper.rplc before use; ProxyPixQueryCfg
                // and FilterReceivingService are taken as stored.
                ProxyService service = new ProxyService(serviceName,
                        CfgMapper.rplc(cfgEntries[i].getStringValue("ProxyServiceName")),
                        null,
                        !loadPixQueryCfg ? null : cfgEntries[i].getStringValue("ProxyPixQueryCfg"),
                        serviceName == null ? cfgEntries[i].getStringValue("FilterReceivingService") : serviceName + "#",
                        CfgMapper.rplc(cfgEntries[i].getStringValue("FilterRequestAction")),
                        CfgMapper.rplc(cfgEntries[i].getStringValue("FilterRspAction")),
                        CfgMapper.rplc(cfgEntries[i].getStringValue("FilterRemoteAddress")),
                        CfgMapper.rplc(cfgEntries[i].getStringValue("FilterRemoteHost")),
                        CfgMapper.rplc(cfgEntries[i].getStringValue("FilterServletPath")),
                        CfgMapper.rplc(cfgEntries[i].getStringValue("FilterRequestUri")),
                        !loadPixQueryCfg ? null : CfgMapper.rplc(cfgEntries[i].getStringValue("FilterSpecificAction")),
                        log
                );

                if (proxyServiceType.equals("Proxy-Service-STL")) {
                    service.setDestination(new ServiceDestination(
                            null,
                            "http://NO_URL_USED_FOR_STL_PROXY-please add one STL handler ",
                            log
                    ));
                }
                else if (!loadPixQueryCfg) {
                    String selectedPDQV2 = cfgEntries[i].getStringValue("PDQ_V2_QueryCfg");
                    String simpleDst = CfgMapper.rplc(cfgEntries[i].getStringValue("SimpleDestination"));
                    // When SimpleDestination is blank and a PDQ V2 query setting other than
                    // no_connection is chosen, the destination becomes that setting with a PDQ_V2:
                    // prefix, so pdqA gives PDQ_V2:pdqA. Otherwise the URL is kept, and the chosen
                    // setting, which may be null or no_connection, is handed to setPixQConnection.
                    if ((simpleDst == null || simpleDst.trim().length() == 0)
                            && selectedPDQV2 != null && !selectedPDQV2.equals("no_connection")) {
                        log.addInfo("readProxyService set 2 PDQ_V2_QueryCfg " + selectedPDQV2 + ", do NOT use URL simpleDst :" + simpleDst);
                        simpleDst = "PDQ_V2:" + selectedPDQV2;
                    }
                    else {
                        service.setPixQConnection(selectedPDQV2);
                    }
                    service.setDestination(new ServiceDestination(
                            "no_destination",
                            simpleDst,
                            log
                    ));
                }
                else {
                    // Services that load the PIX query settings take both destinations straight
                    // from the entry.
                    service.setDestination(new ServiceDestination(
                            CfgMapper.rplc(cfgEntries[i].getStringValue("Destination")),
                            CfgMapper.rplc(cfgEntries[i].getStringValue("SimpleDestination")),
                            log
                    ));
                }

                if (log.stl() != null) log.stl().startPart(this.getClass(), "addHandlersToService");
                try{
                    // The same name list is filtered once per phase; buildDependencyHandler keeps
                    // only the handlers whose injection place fits that phase.
                    String[] injectionHandlers = cfgEntries[i].getMultiValue("InjectionHandlers");
                    log.addInfo("start to add HandlerInjectionToService, size :" + injectionHandlers.length);
                    addHandlerInjectionToService(injectionHandlers, service, "RQ", log);
                    // A phase whose whole list is one DependencyHandler is emptied, so such a
                    // handler alone leaves the phase with no handlers; its name still stays in the
                    // phase string used for logging.
                    if (service.getListBeforeRqHandler().size() == 1 && service.getListBeforeRqHandler().get(0) instanceof DependencyHandler)
                        service.getListBeforeRqHandler().clear();
                    addHandlerInjectionToService(injectionHandlers, service, "DISPATCH", log);
                    if (service.getListDispatchHandler().size() == 1 && service.getListDispatchHandler().get(0) instanceof DependencyHandler)
                        service.getListDispatchHandler().clear();
                    addHandlerInjectionToService(injectionHandlers, service, "RSP", log);
                    if (service.getListAfterRqHandler().size() == 1 && service.getListAfterRqHandler().get(0) instanceof DependencyHandler)
                        service.getListAfterRqHandler().clear();
                    addHandlerInjectionToService(injectionHandlers, service, "ERROR", log);
                    if (service.getListErrorHandler().size() == 1 && service.getListErrorHandler().get(0) instanceof DependencyHandler)
                        service.getListErrorHandler().clear();
                    log.addInfo("found HandlerInjection for service, RQ :" + service.getListBeforeRqHandlerStr());
                    log.addInfo("found HandlerInjection for service, DISPATCH :" + service.getListDispatchHandlerStr());
                    log.addInfo("found HandlerInjection for service, RSP :" + service.getListAfterRqHandlerStr());
                    log.addInfo("found HandlerInjection for service, ERROR :" + service.getListErrorHandlerStr());
                }finally{
                    if (log.stl() != null) log.stl().stopActPart();
                }


                // The check runs after the handlers are built and compares against names from
                // every service type read so far.
                if (mapProxyServices.containsKey(service.getProxyServiceName())){
                    throw new Exception("multiple times same proxyServiceName found ! :" + service.getProxyServiceName());
                }

                String notFound = null;
                // Each listed name is looked up as the code map name plus _ContentFilter, so Xds
                // looks up Xds_ContentFilter. Missing maps are collected and reported together in
                // one exception after the loop.
                String[] contentFilters = cfgEntries[i].getMultiValue("ContentFilter");
                log.addInfo("start to add ContentFiltersToService size :" + contentFilters.length);
                for (int j = 0;  contentFilters != null && j < contentFilters.length; j++) {
                    CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMap(contentFilters[j] + "_ContentFilter");
                    if (cm == null) {
                        if (notFound == null) notFound = "ContentFilter for service NOT found !" + service + "\n";
                        notFound += "'" + contentFilters[j] + "_ContentFilter' NOT FOUND !!!\n";
                    }
                    // Set for any listed filter, whether or not its code map was found.
                    serviceContentFiltersUsed = true;
                    service.getContentFilter().add(cm);
                }
                if(notFound != null) throw new Exception(notFound);

                log.addFine("ADD " + service);
                // The service is stored only after its handlers and filters pass all checks; the
                // callback, when given, sees the stored service.
                mapProxyServices.put(service.getProxyServiceName(), service);
                if (callback != null) callback.afterInitService(service);
            }
        }finally{
            if (log.stl() != null) log.stl().stopActPart();
        }
    }

    /**
     * Collects the handlers for one place together with their dependencies and orders them with
     * HandlerInjectionSorter. Each one is appended to the matching list of the service, and its
     * name plus a comma to the logging string, so handlers a and b add 'a,b,' to whatever the
     * string held before.
     */
    private void addHandlerInjectionToService(String[] injectionHandlers, ProxyService service, String what, ArchiveLogMessage log) throws Exception {
        log.addFine("add injectionHandlers for injectionPlace :" + what + ", start to build dependency and sort, handler size :" + injectionHandlers.length);
        ArrayList<HandlerInjection> listHandlersOrdered = new ArrayList<HandlerInjection>();
        buildDependencyHandler(injectionHandlers, what, listHandlersOrdered);
        // The sort, not the configured order, decides the call order; dependencies join the list
        // before sorting, so they are ordered along with the rest.
        Collections.sort(listHandlersOrdered, new HandlerInjectionSorter());
        for (int i = 0; i < listHandlersOrdered.size(); i++) {
            HandlerInjection in = listHandlersOrdered.get(i);
            log.addInfo("addHandlerInjection name :" + in.getHandler().getCmName()
                    + ", injectionPlace :" + in.getHandler().getInjectionPlace()
                    + ", index :" + in.getIndex()
                    + ", dependencies :" + in.getHandler().getDependencyHandler()
            );
            // what is compared exactly; a value other than the four phase names adds nothing.
            if (what.equals("RQ")) {
                service.getListBeforeRqHandler().add(in.getHandler());
                service.setListBeforeRqHandlerStr(service.getListBeforeRqHandlerStr() + in.getHandler().getCmName() + ",");
            }
            if (what.equals("DISPATCH")) {
                service.getListDispatchHandler().add(in.getHandler());
                service.setListDispatchHandlerStr(service.getListDispatchHandlerStr() + in.getHandler().getCmName() + ",");
            }
            if (what.equals("RSP")) {
                service.getListAfterRqHandler().add(in.getHandler());
                service.setListAfterRqHandlerStr(service.getListAfterRqHandlerStr() + in.getHandler().getCmName() + ",");
            }
            if (what.equals("ERROR")) {
                service.getListErrorHandler().add(in.getHandler());
                service.setListErrorHandlerStr(service.getListErrorHandlerStr() + in.getHandler().getCmName() + ",");
            }
        }
    }

    /**
     * Adds each named handler whose injection place fits what, then recurses into its
     * comma-separated dependencies. An unknown name or a null handler throws. A handler whose
     * place is set and does not contain what is skipped together with its dependencies. The place
     * test is a substring match, so a place of RQ,RSP fits both RQ and RSP, and an empty or null
     * place fits every phase.
     */
    private void buildDependencyHandler(String[] injectionHandlers, String what, ArrayList<HandlerInjection> listSort) throws Exception {
        for(int i = 0; i < injectionHandlers.length; i++){
            String matchKey = injectionHandlers[i];
            HandlerInjection in = handlerInjections.getHandlerInjection(matchKey);
            if(in == null) throw new Exception("InjectionHandler with name '"+matchKey+"' is NULL, available :" + handlerInjections);
            if(in.getHandler() == null) throw new Exception("InjectionHandler instance is NULL with name '"+matchKey+"', available :" + handlerInjections);
            if(!(in.getNotNullHandler().getInjectionPlace() == null ||
                 in.getNotNullHandler().getInjectionPlace().length() <= 0 ||
                 in.getNotNullHandler().getInjectionPlace().indexOf(what) != -1)) continue;
            // contains keeps a handler that is named twice, directly or as a dependency, to a
            // single entry in the list.
            if(!listSort.contains(in)) listSort.add(in);
            String depHandlerStr = in.getHandler().getDependencyHandler();
            if(depHandlerStr != null){
                // Dependency names are split on commas with no trimming, so each must match a
                // registered name exactly.
                String[] depHandler = depHandlerStr.split(",");
                buildDependencyHandler(depHandler, what, listSort);
            }
        }
    }

    /**
     * Replaces the device under the write lock, so instance callers wait until the new one is
     * built. Before construction, the old map is cleared, the FQ manager is stopped when
     * configured, and the EHR application is destroyed. The new device then starts its monitor
     * thread and the after-init hook. A failed build leaves the old services cleared and initError
     * set.
     */
    public static void reNewInstance(ArchiveLogMessage log) throws Throwable{
        lock.writeLock().lock();
        try{
            if (instance != null) {
                instance.mapProxyServices.clear();
                // stop the fq manager
                try{
                    CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
                    if(cm != null && cm.getCIValueBool("RunFQInProxy", false)) {
                        log.info("RunFQInProxy is true - stop the FQ manager in the proxy war");
                        ForwardManag.getInstance().stop(log);
                    }
                }catch(Exception e){
                    log.addError("Error stopping FQ", e);
                    throw new IOException(e);
                }     
                if(ehrAppInstance != null) {
                    ehrAppInstance.destroy();
                    ehrAppInstance = null;
                }
            }
            TransactionTimer tmMain = log.addOrCreateTransactionTimer("create ProxyDevice");
            instance = new ProxyDevice(log, tmMain);
            instance.startMonitorThread(log);
            instance.handlerInjections.callAfterProxyInit(log);
            tmMain.stopTimer();
        }finally{
            lock.writeLock().unlock();
        }
    }

    /**
     * Takes no lock and returns null before the first build; it throws while the last build has
     * failed.
     */
    public static ProxyDevice instanceNullAble(){
        if(initError != null) throw new IllegalArgumentException("ProxyDevice NOT initialized, errMsg :" + initError);
        return instance;
    }

    /**
     * The fast path runs under the read lock. A ReentrantReadWriteLock cannot upgrade a read lock
     * to a write lock, so the read lock is released before the write lock is taken. instance is
     * then checked again, because another thread may have built it in between. Construction errors
     * are wrapped in Exception, and since a failed build leaves instance set, later calls throw
     * IllegalArgumentException instead of retrying.
     */
    public static ProxyDevice instance(ArchiveLogMessage log) throws Exception {
        lock.readLock().lock();
        try {
            if (instance != null){
                if(initError != null) throw new IllegalArgumentException("ProxyDevice NOT initialized, errMsg :" + initError);
                return instance;
            }
        }finally{
            lock.readLock().unlock();
        }
        lock.writeLock().lock();
        try {
            if (instance == null) {
                TransactionTimer tmMain = log.addOrCreateTransactionTimer("create ProxyDevice");
                try {
                    instance = new ProxyDevice(log, tmMain);
                    instance.startMonitorThread(log);
                    instance.handlerInjections.callAfterProxyInit(log);
                    tmMain.stopTimer();
                }catch (Throwable e){
                    throw new Exception(e);
                }
            }
        }finally {
            lock.writeLock().unlock();
        }
        // Covers both a device built just now and one built by another thread between the two
        // locks.
        if(initError != null) throw new IllegalArgumentException("ProxyDevice NOT initialized, errMsg :" + initError);
        return instance;
    }

    public boolean isWriteDebugSoapToFs() {
        return writeDebugSoapToFs;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public boolean isDefaultOutcomePermit() {
        return defaultOutcomePermit;
    }
    public void setDefaultOutcomePermit(
            boolean defaultOutcomePermit) {
        this.defaultOutcomePermit = defaultOutcomePermit;
    }

    public HashMap<String, ProxyService> getMapProxyServices() {
        return mapProxyServices;
    }
    /**
     * A missing name throws, and the message lists every available service.
     */
    public ProxyService getProxyServices(String name) throws Exception{
        ProxyService service = mapProxyServices.get(name);
        if(service == null) throw new Exception("NO proxyService found with name :" + name +", available services :\n" + mapProxyServices);
        return service;
    }

    public CacheCleanSettings getCacheCleanSettings() {
        return cacheCleanSettings;
    }

    public ProxyClientSSLCfg getDeviceSslCfg() {
        return deviceSslCfg;
    }

    public String getUsedEnforcementImpl() {
        return usedEnforcementImpl;
    }

    public void setUsedEnforcementImpl(String usedEnforcementImpl) {
        this.usedEnforcementImpl = usedEnforcementImpl;
    }

    public boolean isOnlyWriteLastMsgToDisc() {
        return onlyWriteLastMsgToDisc;
    }

    public void setOnlyWriteLastMsgToDisc(boolean onlyWriteLastMsgToDisc) {
        this.onlyWriteLastMsgToDisc = onlyWriteLastMsgToDisc;
    }

    public Element getDenyAllPolicy() {
        return denyAllPolicy;
    }

    public void setDenyAllPolicy(Element denyAllPolicy) {
        this.denyAllPolicy = denyAllPolicy;
    }

    public Element getPermitAllPolicy() {
        return permitAllPolicy;
    }

    public void setPermitAllPolicy(Element permitAllPolicy) {
        this.permitAllPolicy = permitAllPolicy;
    }

    /**
     * The first call loads the whole map; a name that is not in it returns null.
     */
    public SpiritHL7ConnectionCfg getHl7Connection(String cfg) throws Exception {
        if(Hl7V2ConnectionMap == null){
            Hl7V2ConnectionMap = AdapterValuesLoaderFac.getMapHl7Connections(true);
        }
        return (SpiritHL7ConnectionCfg)Hl7V2ConnectionMap.get(cfg);
    }
    public HashMap getHl7V2ConnectionMap(){
        return Hl7V2ConnectionMap;
    }

    public HandlerInjections getHandlernjections() {
        return handlerInjections;
    }

    public String getUsedPolicyCombiningAlgorithm() {
        return usedPolicyCombiningAlgorithm;
    }

    public boolean isServiceContentFiltersUsed() {
        return serviceContentFiltersUsed;
    }

    public String getUsedGetCountryImpl() {
        return usedGetCountryImpl;
    }

    /**
     * Wraps from Long.MAX_VALUE to 0 by setting -1 before the increment. The new value is written
     * as decimal text at position 0 and flushed; a write error is only logged, and the increased
     * value is still returned. Example: 41 becomes 42, and the file then starts with 42. The
     * monitor is the static stream, so calls from every device share one order.
     */
    public long increaseTransactionCounter(ArchiveLogMessage log){
        synchronized(transactionCounterBuffer){
            if(transactionCounter == Long.MAX_VALUE){
                log.addWarn("ProxyDevice.increaseTransactionCounter Long.MAX_VALUE reached -> reset from '" + Long.MAX_VALUE + "' TO '0'");
                transactionCounter = -1;
            }
            transactionCounter++;
            if(persistentTransactionCounter){
                try{
                    transactionCounterBuffer.getChannel().position(0);
                    log.addFine("ProxyDevice.increaseTransactionCounter write :" + transactionCounter);
                    transactionCounterBuffer.write((transactionCounter +"").getBytes());
                    transactionCounterBuffer.flush();
                }catch(IOException e){
                    log.addError("Error increaseTransactionCounter :" + e.getMessage(), e);
                }
            }
            return transactionCounter;
        }
    }

    /**
     * Reads the static counter without taking the stream's monitor.
     */
    public static long getTransactionCounter() {
        return transactionCounter;
    }

    public String getProxyHost() {
        return proxyHost;
    }
    public String getProxyAddr() {
        return proxyAddr;
    }

    public boolean isWriteDaemonLogs() {
        return writeDaemonLogs;
    }
    /**
     * Both messages read only static fields, so they work without a device; before any build the
     * host reads null, and errorMsg shows null as the error when none was recorded.
     */
    public static String aliveMsg() throws Exception{
        return "EldaZo on host '" + proxyHost + "' is STILL ALIVE\n";
    }
    public static String errorMsg() throws Exception{
        return "EldaZo on host '" + proxyHost + "' has ERROR:" + initError + "\n";
    }
    /**
     * Builds a Status document and fills NCP_Identifier from the code map named after the home
     * country plus _Identifiers, for example AT_Identifiers. NCP_Configuration comes from the home
     * country plus _CFG; getHomeValue yields null for a missing map or key. A Service element with
     * name and type follows for each entry of mapProxyServices, in the map's iteration order.
     */
    public byte[] statusXml() throws Exception{
        DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
        Document infoDoc = document_factory.newDocumentBuilder().getDOMImplementation().createDocument("com:spirit:EldaZo", "Status", null);
        Element element = infoDoc.getDocumentElement();
        element.setAttribute("Status", "SUCCESS");
        element.setAttribute("DeviceName", DeviceName);
        element.setAttribute("HomeHost", proxyHost);
        element.setAttribute("HomeAddress", proxyAddr);
        String country = CmCountryAccess.getHomeCountry();
        element.setAttribute("HomeCountry", country);
        element.setAttribute("LogLevel", logLevel + "");
        element.setAttribute("TransactionCounter", transactionCounter + "");

        Element cfg = (Element)infoDoc.getDocumentElement().appendChild(infoDoc.createElement("NCP_Identifier"));
        cfg.setAttribute("XDS_DOMAIN", getHomeValue("XDS_DOMAIN", country, "_Identifiers"));
        cfg.setAttribute("PI_DOMAIN", getHomeValue("PI_DOMAIN", country, "_Identifiers"));
        cfg.setAttribute("HCID", getHomeValue("HCID", country, "_Identifiers"));
        cfg.setAttribute("REPID", getHomeValue("REPID", country, "_Identifiers"));
        cfg.setAttribute("NCP_IP", getHomeValue("NCP_IP", country, "_Identifiers"));

        Element url = (Element)infoDoc.getDocumentElement().appendChild(infoDoc.createElement("NCP_Configuration"));
        url.setAttribute("XcpdRspGw", getHomeValue("XcpdRspGw", country, "_CFG"));
        url.setAttribute("XcaRspGw", getHomeValue("XcaRspGw", country, "_CFG"));
        url.setAttribute("XcaInitGw", getHomeValue("XcaInitGw", country, "_CFG"));
        url.setAttribute("XdsRegistry", getHomeValue("XdsRegistry", country, "_CFG"));
        url.setAttribute("XdsRepository", getHomeValue("XdsRepository", country, "_CFG"));
        url.setAttribute("LANG", getHomeValue("LANG", country, "_CFG"));

        Element services = (Element)infoDoc.getDocumentElement().appendChild(infoDoc.createElement("Services"));
        Iterator<String> it = mapProxyServices.keySet().iterator();
        while(it.hasNext()){
            String key = it.next() + "";
            String type = mapProxyServices.get(key).getProxyServiceType();
            Element service = (Element)services.appendChild(infoDoc.createElement("Service"));
            service.setAttribute("Name", key);
            service.setAttribute("Type", type);
        }
        return ProxyUtil.xmlToByteA(infoDoc);
    }

    /**
     * Static, so it works when construction failed and no usable device exists; it carries only
     * the error, the device name and the host data.
     */
    public static byte[] statusXmlError() throws Exception{
        DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
        Document infoDoc = document_factory.newDocumentBuilder().getDOMImplementation().createDocument("com:spirit:EldaZo", "Status", null);
        Element element = infoDoc.getDocumentElement();
        element.setAttribute("Status", "ERROR:" + initError);
        element.setAttribute("DeviceName", DeviceName);
        element.setAttribute("HomeHost", proxyHost);
        element.setAttribute("HomeAddress", proxyAddr);
        return ProxyUtil.xmlToByteA(infoDoc);
    }

    /**
     * Looks up the code map named countryIsoCode plus what and returns the display text of key; it
     * returns null when either the map or the key is missing.
     */
    private static String getHomeValue(String key, String countryIsoCode, String what) throws Exception{
        CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap(countryIsoCode + what);
        if (cm == null) return null;
        CodeItem ci = (CodeItem)cm.get(key);
        if(ci != null) return ci.getDisplay();
        return null;
    }

    public boolean isLogAttachments() {
        return logAttachments;
    }
    public void setLogAttachments(boolean logAttachments) {
        this.logAttachments = logAttachments;
    }

    public boolean isUseStaticHttpsSocektSetup() {
        return useStaticHttpsSocektSetup;
    }

    /**
     * Synchronized on this device, so concurrent calls for the same id cannot both create a
     * session. The EHR application is created on first use. A session that exists and has not
     * expired is returned as is. Otherwise a new plain session is added under the id, fetched back
     * and logged in with usr, pwd, org and role through the authentication plugin.
     */
    public synchronized EhrSessionBase ehrBaseSession(String sessionId, String usr, String pwd, String org, String role) throws Exception {
        if (ehrAppInstance == null) {
            ehrAppInstance = EhrApplication.getInstance("SpiritEhrPortal", "", "EHR_PORTAL");
        }
        EhrSessionBase baseSession = ehrAppInstance.getEhrSession(sessionId);
        if (baseSession != null && !baseSession.isExpired()) {
            return baseSession;
        }
        ehrAppInstance.addEhrSession(new EhrPlainSession(sessionId));
        baseSession = ehrAppInstance.getEhrSession(sessionId);
        Transaction objEhrTrans = new Transaction(new Action("EldaZo"), "init EhrBase session", "EldaZo");
        JalriRoPluginAccess authenticationPlugin = (JalriRoPluginAccess) baseSession.getPluginAccess("JalriRoPlugin", objEhrTrans);
        authenticationPlugin.loginUserOrgRole(new SpiritSimpleLoginRequest(usr, pwd, org, role));
        return baseSession;
    }
    /** default logger */
    private final Logger l = Logger.getLogger(ProxyDevice.class.getName());

	public static String DefaultGroupCfg_PROXY = "Proxy_SpiritGroup";

	public BaseServiceMember clusterService() {
		return clusterService;
	}

    /**
     * Creates the member only when none exists, joining the FQ and backend group configurations,
     * and starts it right after creation so that events reach the callbacks below. Later calls
     * return the same member without starting it again.
     */
    public BaseServiceMember initClusterService() throws Exception {
        if (clusterService == null) {
		    clusterService = new BaseServiceMember(
		            new String[] {GroupCfgUtil.DefaultGroupCfg_FQ, GroupCfgUtil.DefaultGroupCfg_Backend}, "ARCHIVE/DBFlush", "DbFlusher") {

			// Each callback here only logs the event through l; none of them changes any device
			// state.
			@Override
			public void groupViewChanged(Group group) {
				l.info("received groupViewChanged: for group= "+ group.getGroupName());
			}

			@Override
			public void newMemeber(Group group, Address addr) {
				l.info("received newMemeber: for group= "+ group.getGroupName() + " with addr= "
						+ addr);
			}

			@Override
			public void lostMemeber(Group group, Address addr, PhysicalAddress phAddr) {
				l.info("received lostMemeber: for group= "+ group.getGroupName() + " with addr= "
						+ addr + " and phAdrr= " + phAddr);
			}

			@Override
			public void coordinatorChange(Group group, Address oldCoordinator, Address newCoordinator) {
				l.info("received coordinatorChange: for group= "+ group.getGroupName() + " oldCoordinator= "
						+ oldCoordinator + " newCoordinator= " + newCoordinator);
			}
			
			@Override
            public void serviceStart(Group group, Address addr, String serviceType,
                    String serviceInstance, MessageHeader header, Message msg) {
                l.info("received serviceStart for service serviceType :" + serviceType + ", serviceInstance :" + serviceInstance
                     + ", from member :" + addr);
            }

            @Override
            public void serviceStop(Group group, Address addr, PhysicalAddress phAddr, String serviceType, String serviceInstance,
                    MessageHeader header, Message msg) {
                l.info("received serviceStop for service serviceType :" + serviceType + ", serviceInstance :" + serviceInstance
                     + ", from member :" + addr);
            }

            @Override
            public void serviceNotification(Group group, Address addr, PhysicalAddress phAddr,
                    String serviceType, String serviceInstance, MessageHeader header,
                    Message msg) throws Exception {
                l.info("received serviceNotification from :" + addr + "/" + phAddr);
            }
		};
		// Runs only for a newly created member; a member taken over from a previous device is not
		// started again.
		clusterService.serviceStart();
		l.info("clusterService serviceStart done finished");
        }
		return clusterService;
	}
    
}
