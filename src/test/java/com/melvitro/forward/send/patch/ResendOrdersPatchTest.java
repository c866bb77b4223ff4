/*
 * Checks the two re-send order builders against an archive started with its configuration only.
 * setUp loads the connection and adapter settings and seeds three patients. Each test runs a
 * builder's constructor and then reads the forward orders it wrote straight from the PFW table
 * with SQL. The constructors do all their work when called, so the assertions follow them with no
 * further call.
 */
package com.melvitro.forward.send.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.start.ArchiveTestDevice;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.log.base.Action;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The re-send patch tools on a small patient identifier database (tables PIXPAT, PIX,
 * PIX_DOMAIN) with the archive's configuration loaded as the tools load it (HL7 connection RIS,
 * XDS registry REG and repository REP, resend adapter RESEND): three patients, Anna (hospital ID,
 * XDS ID, link group ID, updated 2024), Bert (hospital ID, link group ID, updated 2023) and Carl
 * (other domain, XDS ID).
 */
public class ResendOrdersPatchTest {

	/**
	 * Configuration root that the adapter nodes hang under; the first add() creates its entry, so
	 * addNode has a parent.
	 */
	private static final String GEN = "cn=TMEDConfig,ou=configurations,o=spirit";
	private ArchiveTestDevice device;

	@Before
	public void setUp() throws Exception {
		device = new ArchiveTestDevice().codeMap("global", "RIS_HL7Connection", "host", "127.0.0.1", "port", "2575", "recApp", "PIX", "recFac", "HOSP")
				.codeMap("global", "REG_XdsConsumer", "url", "http://127.0.0.1:8090/registry")
				.codeMap("global", "REP_XdsSource", "url", "http://127.0.0.1:8090/repository", "sourceId", "1.2.3.4.7")
				.add("dn: " + GEN + "\nobjectClass: top\nobjectClass: cfgConfiguration\ncn: TMEDConfig\n")
				.addNode(GEN, "Spirit-EHR-Adapter").addNode("ou=Spirit-EHR-Adapter," + GEN, "Spirit-Resend-Adapter")
				.addEntry("ou=Spirit-Resend-Adapter,ou=Spirit-EHR-Adapter," + GEN, "0", "Spirit-EHR-AdapterNameResend=RESEND", "SndAppName=SPIRIT",
						"SndFacility=ARCHIVE", "PixFeedConnection=RIS", "XdsConsumer=REG", "XdsSource=REP", "FilterDomains=1.2.3.4.1",
						"LastUpdDateFilter=>20240101", "ThreadGrHl7=RESEND_HL7", "ThreadGrXDS=RESEND_XDS", "UsedRetryMarker=55555555");
		device.startConfigOnly();
		try (Connection c = device.connection(); Statement s = c.createStatement()) {
			// Rows are (key, name, OID, type). 1.2.3.4.1 is the domain both builders filter on,
			// and 1.2.3.4.99 gives the XDS ID form XA1^^^&1.2.3.4.99&ISO asserted later.
			s.executeUpdate("INSERT INTO PIX_DOMAIN VALUES ('d1', 'HOSP', '1.2.3.4.1', 'ISO'), ('d2', 'XDS', '1.2.3.4.99', 'ISO'), "
					+ "('d3', 'LG', '1.2.3.4.50', 'ISO'), ('d4', 'OTHER', '1.2.9', 'ISO')");
			// Last update dates are set against LastUpdDateFilter=>20240101: patients a and c pass
			// it, b (2023-02-01) does not.
			s.executeUpdate("INSERT INTO PIXPAT (PIXPAT_PK, PIXPAT_FAMILYNAME, PIXPAT_GIVENNAME, PIXPAT_LASTUPD, PIXPAT_BIRTHDATE, PIXPAT_SEX) VALUES "
					+ "('a', 'Alpha', 'Anna', '2024-02-01', '1970-01-01', 'F'), ('b', 'Beta', 'Bert', '2023-02-01', '1971-01-01', 'M'), "
					+ "('c', 'Gamma', 'Carl', '2024-02-01', '1972-01-01', 'M')");
			// Rows are (key, patient, domain, ID, type). Only a has both a d1 and a d2 ID. b has a
			// d1 ID but no XDS ID. c has an XDS ID but none in d1, so the domain filter drops it.
			s.executeUpdate("INSERT INTO PIX VALUES ('p1', 'a', 'd1', 'A1', 'PI'), ('p2', 'a', 'd2', 'XA1', 'RRI'), ('p3', 'a', 'd3', 'LG1', 'PNT'), "
					+ "('p4', 'b', 'd1', 'B1', 'PI'), ('p5', 'b', 'd3', 'LG2', 'PNT'), ('p6', 'c', 'd4', 'C1', 'PI'), ('p7', 'c', 'd2', 'XC1', 'RRI')");
		}
	}

	@After
	public void tearDown() throws Exception {
		device.stop();
	}

	/** Patients of domain 1.2.3.4.1: an ADT^A28 order each to RIS, a document re-send order for the one with an XDS ID. */
	@Test
	public void addReSendAllDocsOrders() throws Exception {
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TEST"), "AddReSendAllDocsOrders");
		// With the domain filter 1.2.3.4.1, a and b each get an ADT_A28 feed, b despite its 2023
		// date, and only a gets a document order: 2 + 1 = 3 rows in group RESEND_FQ.
		new AddReSendAllDocsOrders(log, "RESEND_FQ", "REG", "REP", null, "1.2.3.4.1", "RIS,false");
		assertEquals("3", device.one("SELECT COUNT(*) FROM PFW WHERE PFW_GROUP = 'RESEND_FQ' AND PFW_RET = 0 AND PFW_ACT = 1"));
		assertEquals("2", device.one("SELECT COUNT(*) FROM PFW WHERE PFW_TYPE = 'HANDLER:ProxyHl7V2' AND PFW_CALLED = 'ADT_A28'"));
		assertEquals("127.0.0.1:2575", device.one("SELECT DISTINCT PFW_DST FROM PFW WHERE PFW_TYPE = 'HANDLER:ProxyHl7V2'"));
		// The XDS order carries the patient's XDS ID, the registry and repository names and, in
		// PFW_SERUID, the domain filter.
		assertEquals("XA1^^^&1.2.3.4.99&ISO|REG|REP|1.2.3.4.1", device.one("SELECT PFW_PATUID || '|' || PFW_SRVCFG || '|' || PFW_DST || '|' || PFW_SERUID "
				+ "FROM PFW WHERE PFW_TYPE = 'PATCH_RESEND_XDS_DOCS'"));
		// encode(..., 'escape') turns the bytea payload into text, so LIKE can pick patient a's
		// message by family name.
		String hl7 = device.one("SELECT encode(PFW_DATA, 'escape') FROM PFW WHERE PFW_TYPE = 'HANDLER:ProxyHl7V2' AND encode(PFW_DATA, 'escape') LIKE '%Alpha%'");
		// The feed must not carry the link group ID LG1, although patient a has one.
		assertEquals("no link group ID in the feed", false, hl7.contains("LG1"));

		// fail() throws AssertionError, which catch (Exception) does not catch, so a constructor
		// that returns normally for an unknown registry fails the test. When it throws, no order
		// of its group may be left behind.
		try {
			new AddReSendAllDocsOrders(log, "RESEND_FQ2", "NO_SUCH_REGISTRY", "REP", null, null, null);
			fail();
		} catch (Exception e) {
			assertEquals("0", device.one("SELECT COUNT(*) FROM PFW WHERE PFW_GROUP = 'RESEND_FQ2'"));
		}
	}

	/** The adapter RESEND: patients of its domain updated since 2024 get an HL7 feed and, with an XDS ID, a re-send order. */
	@Test
	public void createResendOrdersPatch() throws Exception {
		ForwardDto dto = ForwardDto.createFreshInstance();
		dto.setServiceCfgName("RESEND");
		// Only the service configuration name is set; group names, filters and connections come
		// from the RESEND adapter entry.
		new CreateResendOrdersPatch(new ArchiveLogMessage(new Action("TEST"), "CreateResendOrdersPatch"), dto);
		// Worked through the filters: b falls to the date (2023-02-01 is before 2024-01-01) and c
		// to the domain. Only a remains, and it gets one feed and one document order.
		assertEquals("2", device.one("SELECT COUNT(*) FROM PFW WHERE PFW_RET = 0"));
		// The feed's group is the adapter's ThreadGrHl7, not one given by the caller.
		assertEquals("ADT_A28|RESEND_HL7", device.one("SELECT PFW_CALLED || '|' || PFW_GROUP FROM PFW WHERE PFW_TYPE = 'HANDLER:ProxyHl7V2'"));
		String hl7 = device.one("SELECT encode(PFW_DATA, 'escape') FROM PFW WHERE PFW_TYPE = 'HANDLER:ProxyHl7V2'");
		assertEquals(true, hl7.contains("Alpha"));
		// Here PFW_SRVCFG holds the adapter name RESEND rather than the registry name, as in the
		// other builder, and the group is ThreadGrXDS.
		assertEquals("XA1^^^&1.2.3.4.99&ISO|RESEND|RESEND_XDS", device.one("SELECT PFW_PATUID || '|' || PFW_SRVCFG || '|' || PFW_GROUP "
				+ "FROM PFW WHERE PFW_TYPE = 'PATCH_RESEND_XDS_DOCS'"));
	}
}
