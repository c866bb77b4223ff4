/*
 * Builds a throw-away archive instance for tests. The constructor reads the configuration LDIF and
 * moves each known port to a free loopback port. The builder methods then edit that text and the
 * list of code maps, and start turns it all into a new database, a temporary folder, an in-memory
 * directory and system properties before starting the archive. Those system properties are state
 * shared by the whole JVM, so one device should run at a time and stop must be called to clear
 * them and drop the database. The helpers after start query the database and send DICOM, polling
 * where the archive works asynchronously.
 */
package com.melvitro.archive.start;

import com.lanbelor.archive.hl7.v2.AdapterHL7ServerService;
import com.lanbelor.archive.hl7.v2.ArchiveHL7ServerService;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.creator.DtoCreatorFacLOG;
import com.melvitro.dto.creator.DtoCreatorFacPIX;
import com.melvitro.dto.creator.DtoCreatorFacPROXY;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.PDU;

/**
 * Test set-up of the archive: the shipped configuration directory (ldap/archive.ldif) with every
 * port of it (archive 11112, FORWARD_PEER 11113, MOVE_DEST 11114, STORESCU 11115, hospital system
 * 18090; HL7 devices SpiritDcmServices and SpiritAdapterSource) moved to a free loopback port and
 * the changes a test asks for, served by an in-memory directory; a new PostgreSQL database on 127.0.0.1:5432 and a temporary configuration folder.
 * {@link #start()} then starts the archive with {@link ArchiveStart}, {@link #stop()} stops it and
 * drops what was made.
 */
public class ArchiveTestDevice {

	/**
	 * Base JDBC URL; start and stop connect to the postgres database on it to create and drop the
	 * test database.
	 */
	public static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
	/**
	 * Each name with the port it has in archive.ldif; the constructor replaces each of these ports
	 * with a free one.
	 */
	private static final String[][] PORTS = { { "SPIRIT_ARCHIVE", "11112" }, { "FORWARD_PEER", "11113" }, { "MOVE_DEST", "11114" },
			{ "STORESCU", "11115" }, { "HIS", "18090" } };

	/**
	 * Maps a name to its port: the configured AEs, the two HL7 devices and AEs from addAe; port()
	 * unboxes, so an unknown name throws NullPointerException.
	 */
	private final Map<String, Integer> ports = new LinkedHashMap<String, Integer>();
	/**
	 * Maps a path relative to the configuration folder to XML text, written at start; a second
	 * codeMap with the same folder and name replaces the first.
	 */
	private final Map<String, String> codeMaps = new LinkedHashMap<String, String>();
	private boolean configOnly = false;
	/**
	 * Built only from letters, digits and underscores, so it can stand unquoted in CREATE and DROP
	 * DATABASE.
	 */
	private final String db = "archive_test_" + System.nanoTime();
	/**
	 * Configuration text changed by replace, add and the add helpers; it is read only when start
	 * imports it, so changes after start reach nothing.
	 */
	private String ldif;
	private InMemoryDirectoryServer ldap;
	private File work;

	public ArchiveTestDevice() throws Exception {
		// The LDIF is read from the class path; a missing resource leaves in null and readAllBytes
		// throws NullPointerException.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("ldap/archive.ldif")) {
			ldif = new String(in.readAllBytes(), "UTF-8");
		}
		Map<String, String> byOld = new LinkedHashMap<String, String>();
		for (String[] p : PORTS) {
			// A free port is found by binding port 0 and closing again, so another process could
			// take it before the archive binds it.
			int port = freePort();
			ports.put(p[0], port);
			byOld.put(p[1], String.valueOf(port));
		}
		// The HL7 devices have no port in the LDIF; start writes their network connections with
		// these ports.
		ports.put("SpiritDcmServices", freePort());
		ports.put("SpiritAdapterSource", freePort());
		// one pass, so a new port never gets replaced again
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b(11112|11113|11114|11115|18090)\\b").matcher(ldif);
		StringBuffer b = new StringBuffer();
		while (m.find())
			m.appendReplacement(b, byOld.get(m.group(1)));
		ldif = m.appendTail(b).toString();
	}

	/** Replaces text of the configuration (e.g. a cfgElement line) before the start. */
	public ArchiveTestDevice replace(String text, String by) {
		// Text that is not found throws, so a mistyped text can't silently keep the shipped value;
		// String.replace changes every occurrence, not just the first.
		if (ldif.indexOf(text) < 0)
			throw new IllegalArgumentException("not in archive.ldif: " + text);
		ldif = ldif.replace(text, by);
		return this;
	}

	/** Adds LDIF entries to the configuration before the start. */
	public ArchiveTestDevice add(String entries) {
		// The added newlines keep the entries apart from the records before and after them.
		ldif = ldif + "\n" + entries + "\n";
		return this;
	}

	/** Adds an AE title on a free loopback port to the archive's AE directory (AeData/AeTitles). */
	public ArchiveTestDevice addAe(String aet) throws Exception {
		// The port is also recorded, so port(aet) gives it back.
		return addAe(aet, "127.0.0.1", freePort());
	}

	/** Adds an AE title with this host name (e.g. an http URL) and port to the archive's AE directory. */
	public ArchiveTestDevice addAe(String aet, String host, int port) {
		// The cn is 100 plus the map size after the put, e.g. 7 names at first give cn=108 for the
		// first added AE; an AE title already in the map doesn't grow it and reuses the last cn.
		ports.put(aet, port);
		return add("dn: cn=" + (100 + ports.size()) + ",ou=AeTitles,ou=AeData,cn=SpiritArchive,ou=configurations,o=spirit\nobjectClass: top\n"
				+ "objectClass: cfgEntry\ncn: " + (100 + ports.size()) + "\ncfgElement: AET=" + aet + "\ncfgElement: HostName=" + host
				+ "\ncfgElement: Port=" + port + "\ncfgElement: CipherSuites=\ncfgElement: SslSettingsReference=\ncfgElement: Domain=\n"
				+ "cfgElement: DisplayName=" + aet + "\ncfgElement: Emails=\ncfgElement: TxtEmails=\n");
	}

	/** Adds a configuration entry (cn=&lt;cn&gt;, cfgElement key=value lines) below the node of this DN. */
	public ArchiveTestDevice addEntry(String nodeDn, String cn, String... elements) {
		// Element lines go in as given; no LDIF escaping is done.
		StringBuilder b = new StringBuilder("dn: cn=" + cn + "," + nodeDn + "\nobjectClass: top\nobjectClass: cfgEntry\ncn: " + cn + "\n");
		for (String e : elements)
			b.append("cfgElement: ").append(e).append("\n");
		return add(b.toString());
	}

	/** Adds a configuration node (ou=&lt;ou&gt;) below this DN. */
	public ArchiveTestDevice addNode(String parentDn, String ou) {
		return add("dn: ou=" + ou + "," + parentDn + "\nobjectClass: top\nobjectClass: cfgNode\nou: " + ou + "\n");
	}

	/**
	 * Puts a code map &lt;name&gt;.xml with these code items (key, value pairs) into
	 * codemaps/&lt;folder&gt; of the configuration folder at the start.
	 */
	public ArchiveTestDevice codeMap(String folder, String name, String... keyValues) {
		// Keys and values are read in pairs; an odd count makes keyValues[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<codeMap name=\"" + name + "\">\n");
		for (int i = 0; i < keyValues.length; i += 2)
			b.append("  <codeItem key=\"").append(xml(keyValues[i])).append("\" value=\"").append(xml(keyValues[i + 1])).append("\"/>\n");
		codeMaps.put("codemaps/" + folder + "/" + name + ".xml", b.append("</codeMap>\n").toString());
		return this;
	}

	private static String xml(String s) {
		// Ampersand is escaped first so the entities added after it aren't escaped twice; '>' and
		// apostrophes stay, which is enough inside the double-quoted attributes codeMap writes.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	public int port(String name) {
		return ports.get(name);
	}

	/** The in-memory configuration directory (after the start). */
	public InMemoryDirectoryServer directory() {
		// Null before start.
		return ldap;
	}

	public File work() {
		return work;
	}

	public String dbName() {
		return db;
	}

	public void start() throws Exception {
		// CREATE DATABASE runs on the postgres database, because the new database does not exist
		// yet.
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE " + db);
		}
		// The archive's data source URL is set as a system property and ConfigProps reloaded to
		// pick it up.
		System.setProperty("configprops.ds.local_default_ds.url", SERVER + db);
		ConfigProps.reload();
		// The temporary folder becomes the configuration folder through jboss.server.config.dir;
		// code maps are written into it before the archive starts.
		work = Files.createTempDirectory("archive-test").toFile();
		System.setProperty("jboss.server.config.dir", work.getPath());
		for (Map.Entry<String, String> m : codeMaps.entrySet()) {
			File f = new File(work, m.getKey());
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), m.getValue().getBytes("UTF-8"));
		}
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("o=spirit");
		// With no schema, the LDIF entries are imported without checking object classes or
		// attributes.
		c.setSchema(null);
		// Port 0 on loopback lets the directory pick a free port, read back below for the URL
		// property.
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(c);
		// The first argument clears existing entries before the import.
		ldap.importFromLDIF(true, new LDIFReader(new ByteArrayInputStream(ldif.getBytes("UTF-8"))));
		ldap.startListening();
		System.setProperty(LdapConnectionClient.URL_PROPERTY, "ldap://127.0.0.1:" + ldap.getListenPort() + "/o=spirit");
		// the HL7 servers' devices as their defaults would be stored, on free loopback ports
		for (HL7Device d : new HL7Device[] { new ArchiveHL7ServerService().getDefaults(), new AdapterHL7ServerService().getDefaults() }) {
			HL7Device l = new HL7Device(d.getName(), d.getDescription());
			l.addNetworkConnection(new HL7NetworkConnection(d.getNetworkConnectionList()[0].getCN(), "127.0.0.1", port(d.getName())));
			l.setHL7Version(d.getHL7Version());
			l.setHL7MessageTypes(d.getHL7MessageTypes());
			new HL7DeviceManager().addDevice(l, true);
		}
		// configOnly is set only by startConfigOnly.
		if (configOnly) {
			// what the archive's tools do (e.g. AddReSendAllDocsOrders.main): DTO groups, tables,
			// configuration; no DICOM servers, no forward queue
			ArchiveStart.installCodeMaps(work);
			com.lanbelor.xds.codes.mapping.ArchiveCodeMapper.instance().reloadCM();
			com.lanbelor.xds.codes.mapping.GlobalCodeMapper.reloadCodeMapper();
			DtoGroupUtil.init(new DtoCreatorFacArchive());
			DtoGroupUtil.init(new DtoCreatorFacLOG());
			DtoGroupUtil.init(new DtoCreatorFacPIX());
			DtoGroupUtil.init(new DtoCreatorFacPROXY());
			ArchiveStart.createTables();
			DcmSrvCfgLoader.loadDcmServiceCfg();
		} else
			ArchiveStart.start();
	}

	/** Like start(), but only the configuration is loaded and the tables made; the device is not started. */
	public void startConfigOnly() throws Exception {
		// The flag stays set, so a later start on this object also takes the configuration-only
		// path.
		configOnly = true;
		start();
	}

	public void stop() throws Exception {
		try {
			// Everything in finally runs even when ArchiveStart.stop throws, so properties are
			// cleared and the database dropped anyway.
			ArchiveStart.stop();
		} finally {
			LdapConnectionClient.getInstance().close();
			// ldap is null when start failed before creating it.
			if (ldap != null)
				ldap.shutDown(true);
			System.clearProperty(LdapConnectionClient.URL_PROPERTY);
			System.clearProperty("configprops.ds.local_default_ds.url");
			System.clearProperty("jboss.server.config.dir");
			if (work != null) {
				// removed when the JVM ends: the archive keeps some folders of the first
				// configuration folder of the JVM for its lifetime (SpaceKeeper, RunningMode)
				final File w = work;
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					try {
						delete(w.toPath());
					} catch (Exception e) {
						// leave it
					}
				}));
			}
			// Reloaded after the URL property is cleared, so ConfigProps no longer points at the
			// dropped database.
			ConfigProps.reload();
			try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
				// WITH (FORCE) ends sessions still open on the test database so the drop doesn't
				// fail on them.
				s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
			}
		}
	}

	/** A connection to the test database. */
	public Connection connection() throws Exception {
		// Each call opens a new connection that the caller must close.
		return DriverManager.getConnection(SERVER + db, "postgres", "");
	}

	/** The first column of the first row of a query, or null. */
	public String one(String sql) throws Exception {
		// Every query uses its own connection, closed afterwards, so it sees what the archive has
		// committed.
		try (Connection c = connection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public int update(String sql) throws Exception {
		try (Connection c = connection(); Statement s = c.createStatement()) {
			// Returns the number of rows changed; JDBC connections start in auto-commit, so the
			// change is committed when it returns.
			return s.executeUpdate(sql);
		}
	}

	/** Waits up to 20 s until the query gives the value. */
	public String await(String sql, String value) throws Exception {
		// 100 tries 200 ms apart give the 20 s; when time runs out the last value read is
		// returned, so callers must compare the result themselves.
		String v = null;
		for (int i = 0; i < 100; i++) {
			v = one(sql);
			// A null expected value waits for no row or a NULL first column.
			if (value == null ? v == null : value.equals(v))
				return v;
			Thread.sleep(200);
		}
		return v;
	}

	/** Opens an association to the archive with one presentation context per SOP class (pcid 1, 3, ...). */
	public ActiveAssociation open(String calling, String[] tsuids, String... cuids) throws Exception {
		AssociationFactory af = AssociationFactory.getInstance();
		Association a = af.newRequestor(new Socket("127.0.0.1", port("SPIRIT_ARCHIVE")));
		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET("SPIRIT_ARCHIVE");
		rq.setCallingAET(calling);
		// Context ids run 1, 3, 5, as DICOM needs odd ids; every context offers all the given
		// transfer syntaxes.
		for (int i = 0; i < cuids.length; i++)
			rq.addPresContext(af.newPresContext(2 * i + 1, cuids[i], tsuids));
		PDU pdu = a.connect(rq);
		if (!(pdu instanceof AAssociateAC))
			throw new Exception("archive refused the association: " + pdu);
		ActiveAssociation aa = af.newActiveAssociation(a, null);
		aa.start();
		return aa;
	}

	/** A small secondary capture image (4 x 4, 8 bit) of the patient, study and series. */
	public static Dataset image(String patId, String patName, String styUid, String serUid, String iuid) {
		// 16 zero bytes of pixel data match 4 rows by 4 columns, 1 sample of 8 bits each.
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		ds.putUI(Tags.SOPClassUID, UIDs.SecondaryCaptureImageStorage);
		ds.putUI(Tags.SOPInstanceUID, iuid);
		ds.putUI(Tags.StudyInstanceUID, styUid);
		ds.putUI(Tags.SeriesInstanceUID, serUid);
		ds.putPN(Tags.PatientName, patName);
		ds.putLO(Tags.PatientID, patId);
		ds.putDA(Tags.StudyDate, "20240102");
		ds.putCS(Tags.Modality, "OT");
		ds.putUS(Tags.Rows, 4);
		ds.putUS(Tags.Columns, 4);
		ds.putUS(Tags.SamplesPerPixel, 1);
		ds.putCS(Tags.PhotometricInterpretation, "MONOCHROME2");
		ds.putUS(Tags.BitsAllocated, 8);
		ds.putUS(Tags.BitsStored, 8);
		ds.putUS(Tags.HighBit, 7);
		ds.putUS(Tags.PixelRepresentation, 0);
		ds.putOB(Tags.PixelData, new byte[16]);
		return ds;
	}

	/** C-STOREs the images to the archive and waits until their instance rows are written. */
	public void store(String calling, Dataset... images) throws Exception {
		AssociationFactory af = AssociationFactory.getInstance();
		// One presentation context with id 1 in Explicit VR Little Endian, which is why each DIMSE
		// below uses id 1.
		ActiveAssociation aa = open(calling, new String[] { UIDs.ExplicitVRLittleEndian }, UIDs.SecondaryCaptureImageStorage);
		try {
			for (Dataset ds : images) {
				// Message IDs come from the association, so every request gets a new one; priority
				// is MEDIUM.
				Command c = DcmObjectFactory.getInstance().newCommand().initCStoreRQ(aa.getAssociation().nextMsgID(),
						ds.getString(Tags.SOPClassUID), ds.getString(Tags.SOPInstanceUID), Command.MEDIUM);
				int status = aa.invoke(af.newDimse(1, c, ds)).get().getCommand().getStatus();
				// Any non-zero status, warnings included, counts as failure; it is printed in hex,
				// e.g. 0xB000 as b000.
				if (status != 0)
					throw new Exception("C-STORE status " + Integer.toHexString(status));
			}
		} finally {
			// The association is released even when a store fails.
			aa.release(true);
		}
		// The rows are written after the C-STORE response, so each instance is polled for, up to
		// 20 s.
		for (Dataset ds : images)
			if (await("SELECT INS_UID FROM INS WHERE INS_UID = '" + ds.getString(Tags.SOPInstanceUID) + "'", ds.getString(Tags.SOPInstanceUID)) == null)
				throw new Exception("instance " + ds.getString(Tags.SOPInstanceUID) + " not in the database");
		// the flusher renames the stored ".flush" files after writing the rows
		for (int i = 0; i < 100 && flushFiles(); i++)
			Thread.sleep(100);
	}

	private boolean flushFiles() throws Exception {
		try (Stream<Path> w = Files.walk(work.toPath())) {
			// The whole configuration folder is walked, and the stream is closed to free its
			// directory handles.
			return w.anyMatch(p -> p.toString().endsWith(".flush"));
		}
	}

	public static int freePort() throws Exception {
		// Backlog 1 and bound to loopback only, like the ports the archive is given.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	public static void delete(Path p) throws Exception {
		try (Stream<Path> w = Files.walk(p)) {
			// Reverse order puts children before their parents, so each folder is empty when it is
			// deleted; failed deletes are ignored.
			w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
