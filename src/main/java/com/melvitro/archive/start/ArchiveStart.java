/*
 * Brings the whole archive up in one JVM and shuts it down again. start prepares the configuration
 * folder, code maps, directory, DTO factories and database, then hands over to the running mode
 * and the two HL7 servers. The static fields keep what start created so that stop can shut it
 * down; both methods are synchronized on the class. main starts the archive, registers stop as a
 * shutdown hook and then blocks for good.
 */
package com.melvitro.archive.start;

import com.lanbelor.archive.hl7.v2.AdapterHL7ServerService;
import com.lanbelor.archive.hl7.v2.ArchiveHL7ServerService;
import com.lanbelor.adapter.util.Hl7AdapterHandler;
import com.lanbelor.cfg.reload.CfgReloadManager;
import com.lanbelor.configuration.jboss.JBossConfigDir;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.archive.config.runningmode.DcmSrvRunningMode;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.creator.DtoCreatorFacLOG;
import com.melvitro.dto.creator.DtoCreatorFacPIX;
import com.melvitro.dto.creator.DtoCreatorFacPROXY;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Starts the archive device SpiritArchive as a plain Java program: the way the platform's service
 * control starts the service "SpiritDcmServices" ({@link DcmSrvRunningMode}).
 * <ol>
 * <li>configuration folder (jboss.server.config.dir): spirit.archive.work, default target/archive;
 * the archive code maps shipped in archiveCfg/codemaps/archive are copied into it if missing, and
 * the archive and global code maps are read from it;</li>
 * <li>configuration directory: the LDAP server of spirit.ldap.url, or, without it, an in-memory
 * directory on loopback loaded with the shipped ldap/archive.ldif;</li>
 * <li>database: the data sources of configprops.properties (PostgreSQL on 127.0.0.1); the tables of
 * sql/schema.sql are created if missing;</li>
 * <li>DcmSrvRunningMode.start(device): configuration load, DICOM servers, DB flusher, forward
 * queue and the configured daemons;</li>
 * <li>the HL7 servers of the container (com.lanbelor.archive): ArchiveHL7ServerService (device
 * SpiritDcmServices) and AdapterHL7ServerService (SpiritAdapterSource, listener
 * Hl7AdapterHandler); stopped with the device.</li>
 * </ol>
 * The process XML is printed; the device stops when the JVM ends.
 */
public class ArchiveStart {

	private static final Logger log = Logger.getLogger(ArchiveStart.class);

	/** code maps shipped with the archive (class path archiveCfg/codemaps/archive/&lt;name&gt;.xml) */
	static final String[] CODEMAPS = { "IMAGE_CUIDS", "OTHER_CUIDS", "CFIND_CUIDS", "CMOVE_CUIDS", "NATIVE_LE_TS", "IMAGE_TSX_UIDS",
			"FQ_DEFAULT_CFG", "PropFiles" };

	/**
	 * Set only by startLdap, so stop can tell whether it owns the directory and the URL property.
	 */
	private static InMemoryDirectoryServer ldap;
	private static DcmSrvRunningMode runningMode;
	private static ArchiveHL7ServerService archiveHl7;
	private static AdapterHL7ServerService adapterHl7;

	public static void main(String[] args) throws Exception {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stop();
			} catch (Exception e) {
				log.error("ArchiveStart: stop failed", e);
			}
		}));
		// A thread joining itself never returns, so main stays alive until the JVM is ended and
		// the hook runs.
		Thread.currentThread().join();
	}

	/** Starts the device; returns its process XML. */
	public static synchronized Element start() throws Exception {
		File work = new File(System.getProperty("spirit.archive.work", "target/archive")).getAbsoluteFile();
		// The property is set to the work folder only when no configuration folder is known yet;
		// an existing one wins.
		if (JBossConfigDir.getJBossConfigDir() == null)
			System.setProperty(JBossConfigDir.PROPERTY, work.getPath());
		File cfgDir = JBossConfigDir.getJBossConfigDir();
		// The code maps must be in place before the reloads below read them.
		installCodeMaps(cfgDir);
		// the code maps of this configuration folder (read anew at each start)
		ArchiveCodeMapper.instance().reloadCM();
		GlobalCodeMapper.reloadCodeMapper();
		// An external directory is used when its URL property is already set; otherwise the
		// in-memory one is started, and that sets the property.
		if (System.getProperty(LdapConnectionClient.URL_PROPERTY) == null)
			startLdap();
		DtoGroupUtil.init(new DtoCreatorFacArchive());
		DtoGroupUtil.init(new DtoCreatorFacLOG());
		DtoGroupUtil.init(new DtoCreatorFacPIX());
		DtoGroupUtil.init(new DtoCreatorFacPROXY());
		createTables();
		// registers the KOS publishing handler, so that KOS orders queued by an earlier run are sent
		Class.forName("com.melvitro.archive.notification.xdsi.ebxml.XdsIebXMLNotification");
		runningMode = new DcmSrvRunningMode();
		CfgReloadManager.instance().addListener(runningMode);
		Element prozess = runningMode.start(DcmSrvCfgLoader.getDeviceName(), null, null, null, null);
		(archiveHl7 = new ArchiveHL7ServerService()).startService();
		(adapterHl7 = new AdapterHL7ServerService()).startService();
		// The adapter listener is set only after the service has started.
		adapterHl7.setListener(new Hl7AdapterHandler(TMEDDicomService.getInstance()));
		System.out.println("Archive device " + DcmSrvCfgLoader.getDeviceName() + " started (configuration folder " + cfgDir + ")");
		System.out.println(new XmlSerializer().serialize(prozess.getOwnerDocument()));
		return prozess;
	}

	/** Stops the device (and the in-memory directory, if this class started it). */
	public static synchronized void stop() throws Exception {
		// HL7 services stop first, then the running mode, then the directory; each is checked for
		// null, so stop does nothing harmful after a partial start or a second call.
		if (archiveHl7 != null)
			archiveHl7.stopService();
		if (adapterHl7 != null)
			adapterHl7.stopService();
		archiveHl7 = null;
		adapterHl7 = null;
		if (runningMode != null) {
			runningMode.stop(DcmSrvCfgLoader.getDeviceName(), null, null, null, null);
			runningMode = null;
		}
		if (ldap != null) {
			// The client connection is closed before the server shuts down, and the URL property
			// is cleared so a later start serves a fresh directory.
			LdapConnectionClient.getInstance().close();
			ldap.shutDown(true);
			ldap = null;
			System.clearProperty(LdapConnectionClient.URL_PROPERTY);
		}
	}

	/** Copies the shipped archive code maps into &lt;configdir&gt;/codemaps/archive (existing files stay). */
	static void installCodeMaps(File cfgDir) throws Exception {
		File dir = new File(cfgDir, "codemaps" + File.separator + "archive");
		dir.mkdirs();
		for (String name : CODEMAPS) {
			File f = new File(dir, name + ".xml");
			// Files already present are left alone, so local edits survive restarts.
			if (f.exists())
				continue;
			InputStream in = ArchiveStart.class.getClassLoader().getResourceAsStream("archiveCfg/codemaps/archive/" + name + ".xml");
			if (in == null)
				throw new Exception("ArchiveStart: code map " + name + " not on the class path");
			try {
				Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
		}
	}

	/** Serves ldap/archive.ldif on a free loopback port and points spirit.ldap.url at it. */
	static void startLdap() throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("o=spirit");
		// Schema checking is turned off, so the LDIF loads without a matching schema.
		c.setSchema(null);
		// Port 0 lets the system pick a free port, which is read back once listening starts.
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(c);
		InputStream in = ArchiveStart.class.getClassLoader().getResourceAsStream("ldap/archive.ldif");
		if (in == null)
			throw new Exception("ArchiveStart: ldap/archive.ldif not on the class path");
		// true clears the directory before the import.
		ldap.importFromLDIF(true, new LDIFReader(in));
		ldap.startListening();
		String url = "ldap://127.0.0.1:" + ldap.getListenPort() + "/o=spirit";
		System.setProperty(LdapConnectionClient.URL_PROPERTY, url);
		log.info("ArchiveStart: configuration directory served at " + url);
	}

	/** Runs sql/schema.sql (CREATE TABLE IF NOT EXISTS ...) on the default data source. */
	static void createTables() throws Exception {
		InputStream in = ArchiveStart.class.getClassLoader().getResourceAsStream("sql/schema.sql");
		if (in == null)
			throw new Exception("ArchiveStart: sql/schema.sql not on the class path");
		String sql;
		try {
			// The whole script is read as UTF-8 and run in a single execute call, so the driver
			// must accept several statements in one string.
			sql = new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
		// Connection and statement are closed by try-with-resources, even when the script fails.
		try (Connection c = DataSourceCfgs.instance().getDefaultDsCfg().getConnection(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}
}
