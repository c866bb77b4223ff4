/*
 * Starts the EHR test environment, takes the reporting plug-in from a session and creates reports
 * from a fixed two-patient XML document or from a freshly made PostgreSQL database. Each report is
 * fetched back by splitting its loader URI into request parameters and running the servlet
 * executer named by the Act parameter. That download also checks the content type and file name.
 * The XML reports are stored for ReportStoreFor.AT, so the listing and delete counts depend on
 * what this class created there.
 */
package com.lanbelor.ehr.base.plugin.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.ehr.base.EhrTestEnv;
import com.lanbelor.ehr.base.loader.LoaderData;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportDeleteRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportFormat;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportListRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportMetadata;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportRsp;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportSqlCreateRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportStoreFor;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportTemplateRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportXmlCreateRq;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.xds.codes.enums.TemplateGroup;
import com.lanbelor.xml.reader.XmlReader;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The reporting plug-in as the EHR base runs it: created for a session from its name, reports made
 * from an XML document and from SQL against PostgreSQL, stored, listed, downloaded through the
 * servlet executer ("loadReport") and deleted.
 */
public class ReportingPluginTest
{
	/**
	 * Two patients with distinct fields, so the HTML, XML and CSV checks can each look for one
	 * field or one full row.
	 */
	private static final String XML = "<Patients>"
			+ "<Patient><PatientId>P-1</PatientId><FamilyName>Muster</FamilyName><GivenName>Anna</GivenName><BirthDate>1970-01-02</BirthDate><Sex>F</Sex></Patient>"
			+ "<Patient><PatientId>P-2</PatientId><FamilyName>Beispiel</FamilyName><GivenName>Bert</GivenName><BirthDate>1980-03-04</BirthDate><Sex>M</Sex></Patient>"
			+ "</Patients>";

	private static EhrSessionBase session;
	private static ReportingPluginAccess plug;

	@BeforeClass
	public static void setUp() throws Exception
	{
		EhrTestEnv.start();
		session = EhrTestEnv.session("reportTest");
		plug = (ReportingPluginAccess) session.getPluginAccess(ReportingPluginCreator.PLUGIN_NAME);
	}

	@AfterClass
	public static void tearDown()
	{
		EhrTestEnv.stop();
	}

	/**
	 * Every XML report shares file name, template group, store and document; only template and
	 * format vary.
	 */
	private static ReportRsp xmlReport(String template, ReportFormat format) throws Exception
	{
		ReportXmlCreateRq rq = new ReportXmlCreateRq();
		rq.setTemplate(template);
		rq.setTemplateGroup(TemplateGroup.reporttemplates);
		rq.setFormat(format);
		rq.setFileName("PatientList");
		rq.setStoreFor(ReportStoreFor.AT);
		rq.setDocument(new XmlReader().read(XML.getBytes(StandardCharsets.UTF_8)));
		return plug.createXmlReport(rq);
	}

	/**
	 * downloads a report as the loader servlet does (parameters URL-decoded), through the executer
	 * registered for "loadReport"
	 */
	private static byte[] download(ReportRsp rsp) throws Exception
	{
		// Takes everything after the first ? and splits it at &. Each pair splits at its first =,
		// and the value is URL-decoded as the servlet would. For example,
		// LoaderServlet?Act=loadReport&reportId=x gives Act mapped to loadReport and reportId
		// mapped to x.
		String query = rsp.getLoaderUri().substring(rsp.getLoaderUri().indexOf('?') + 1);
		Map<String, String[]> params = new HashMap<String, String[]>();
		for (String p : query.split("&"))
			params.put(p.substring(0, p.indexOf('=')), new String[] { URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8") });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LoaderData ld = new LoaderData(params, out);
		// The executer registered under the Act value writes the report into out and sets the
		// content type and file name on the loader data, and both must match the create response.
		session.getServletExecuter(params.get("Act")[0]).executeServletRequest(ld, session, EhrApplication.createTransaction("download"));
		assertEquals(rsp.getMimeType(), ld.getContentType());
		assertEquals(rsp.getFileName(), ld.getFileName());
		return out.toByteArray();
	}

	@Test
	public void xmlReportsInAllFormatsAreStoredListedDownloadedAndDeleted() throws Exception
	{
		ReportRsp pdf = xmlReport("PatientList.jrxml", ReportFormat.PDF);
		assertTrue(pdf.getLoaderUri(), pdf.getLoaderUri().startsWith("LoaderServlet?Act=loadReport&reportId="));
		assertEquals("application/pdf", pdf.getMimeType());
		// The file name is the given base, an underscore, 17 digits and the format's extension.
		assertTrue(pdf.getFileName(), pdf.getFileName().matches("PatientList_\\d{17}\\.pdf"));
		assertTrue(new String(download(pdf), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

		byte[] xls = download(xmlReport("PatientList.jrxml", ReportFormat.XLS));
		// Only the first byte is checked: 0xD0 starts the binary XLS container and P starts the
		// zip signature of XLSX.
		assertEquals((byte) 0xD0, xls[0]);
		byte[] xlsx = download(xmlReport("PatientList.jrxml", ReportFormat.XLSX));
		assertEquals('P', xlsx[0]);
		assertTrue(new String(download(xmlReport("PatientList.jrxml", ReportFormat.XML)), StandardCharsets.UTF_8).contains("<FamilyName>Beispiel</FamilyName>"));
		String html = new String(download(xmlReport("PatientList.xslt", ReportFormat.XHTML)), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<td>Muster</td>"));
		String csv = new String(download(xmlReport("PatientListCsv.xslt", ReportFormat.XSLT_CSV)), StandardCharsets.UTF_8);
		assertTrue(csv, csv.contains("P-2;Beispiel;Bert;1980-03-04;M"));
		assertTrue(new String(download(xmlReport("PatientList.xslt", ReportFormat.XHTML_PDF)), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

		ReportListRq listRq = new ReportListRq();
		listRq.setStoreFor(ReportStoreFor.AT);
		ArrayList<ReportMetadata> list = plug.listReport(listRq).getListReportMetadata();
		// Seven reports were made above (PDF, XLS, XLSX, XML, XHTML, CSV, XHTML_PDF), so the count
		// assumes the store held none before. Deleting one must return a list of six.
		assertEquals(7, list.size());
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(pdf.getReportId());
		assertEquals(6, plug.deleteReport(new ReportDeleteRq(ReportStoreFor.AT, ids)).getListReportMetadata().size());
	}

	@Test
	public void sqlReportFromPostgres() throws Exception
	{
		// The database name is unique per run and the database is dropped in finally with FORCE,
		// so sessions still open on it do not block the drop.
		String db = "ehr_report_test_" + System.nanoTime();
		Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
		Statement st = c.createStatement();
		st.execute("CREATE DATABASE " + db);
		try
		{
			String url = "jdbc:postgresql://127.0.0.1:5432/" + db;
			Connection dc = DriverManager.getConnection(url, "postgres", "");
			Statement ds = dc.createStatement();
			ds.execute("CREATE TABLE PAT (PAT_PK VARCHAR(64) PRIMARY KEY, PAT_FAMILYNAME VARCHAR(255), PAT_GIVENNAME VARCHAR(255), PAT_PATID VARCHAR(255), PAT_BIRTHDATE TIMESTAMP, PAT_SEX VARCHAR(255))");
			// Two rows matching the XML patients, so the SQL report can be checked for the same
			// names and dates.
			ds.execute("INSERT INTO PAT VALUES ('1', 'Muster', 'Anna', 'P-1', '1970-01-02', 'F'), ('2', 'Beispiel', 'Bert', 'P-2', '1980-03-04', 'M')");
			dc.close();

			ReportSqlCreateRq rq = new ReportSqlCreateRq(url, "postgres", "postgres");
			rq.setTemplate("PatientListSql.jrxml");
			rq.setFormat(ReportFormat.XLS);
			rq.setFileName("PatientListSql");
			ReportRsp rsp = plug.createSqlReport(rq);
			assertNotNull(rsp.getReportId());
			byte[] xls = download(rsp);
			String text = new String(xls, StandardCharsets.ISO_8859_1);
			// The birth date must appear in day.month.year form in the raw XLS bytes.
			assertTrue(text.contains("Beispiel") && text.contains("02.01.1970"));
			// the report's connection is closed once the report is made
			assertEquals(0, connections(c, db));
		}
		finally
		{
			st.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
			c.close();
		}
	}

	/**
	 * Polls pg_stat_activity up to 50 times, 100 ms apart (about 5 s), until no session on the
	 * database remains. It returns the last count, so a non-zero result means connections stayed
	 * open that long. n starts at -1 so at least one query always runs.
	 */
	private static int connections(Connection c, String db) throws Exception
	{
		PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM pg_stat_activity WHERE datname = ?");
		ps.setString(1, db);
		int n = -1;
		for (int i = 0; i < 50 && n != 0; i++)
		{
			if (i > 0)
				Thread.sleep(100);
			ResultSet rs = ps.executeQuery();
			rs.next();
			n = rs.getInt(1);
		}
		ps.close();
		return n;
	}

	@Test
	public void templatesAreListed() throws Exception
	{
		ReportTemplateRq rq = new ReportTemplateRq();
		rq.setTemplateGroup(TemplateGroup.reporttemplates);
		String[][] t = plug.getReportTemplates(rq).getReportTemplates();
		// The first template entry pairs the name without extension with the file name.
		assertEquals("PatientList", t[0][0]);
		assertEquals("PatientList.jrxml", t[0][1]);
	}
}
