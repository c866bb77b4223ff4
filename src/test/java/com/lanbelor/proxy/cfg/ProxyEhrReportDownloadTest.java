/*
 * Seeds the shared directory and database, points the reporting plug-in's SQL database at the
 * proxy's own database and reloads. It then opens a session of the proxy's EHR application and
 * creates two reports through the plug-in. Each report's loader URI is fetched over HTTP with the
 * session id appended. The test checks the content type, the file name header and the content, and
 * that a fetch without the session is refused with 401. The finally block deletes the patient row,
 * puts the shipped dbUrl back and reloads.
 */
package com.lanbelor.proxy.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.ehr.base.plugin.reporting.ReportingPluginAccess;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportFormat;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportRsp;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportSqlCreateRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportStoreFor;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportXmlCreateRq;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.xds.codes.enums.TemplateGroup;
import com.lanbelor.xml.reader.XmlReader;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.Test;

/**
 * The EHR base inside the running proxy: a session of the proxy's EHR application
 * (ProxyDevice.ehrBaseSession, which logs a directory user in), its reporting plug-in with the
 * shipped configuration (ldap/eldazo.ldif), and the download of the stored reports over HTTP
 * through the proxy's loader servlet (web.xml, Act=loadReport). One report is made from an XML
 * document (its id encodes with '+' in base64), one by SQL from the PostgreSQL database the
 * configuration names.
 */
public class ProxyEhrReportDownloadTest
{
	/**
	 * Directory entry of the reporting plug-in's SQL settings; its cfgElement values include the
	 * dbUrl=... pair.
	 */
	private static final String DN_SQL = "cn=0,ou=Sql,ou=REPORT,cn=ReportingPlugin,ou=configurations,o=spirit";

	/**
	 * Adds one LDIF entry, given line by line. An entry that already exists is kept, so tests and
	 * repeated runs can share the directory; any other LDAP error is thrown.
	 */
	static void addIfMissing(ProxyTestServer p, String... ldif) throws Exception
	{
		try
		{
			p.ldap().add(ldif);
		} catch (LDAPException e)
		{
			if (e.getResultCode() != ResultCode.ENTRY_ALREADY_EXISTS)
				throw e;
		}
	}

	/** adds the organization and a user of the tests to the proxy's directory */
	public static void addUser(ProxyTestServer p, String uid) throws Exception
	{
		// The organizationOID 1.2.3.4.7 is the organization the session is opened for below.
		addIfMissing(p, "dn: o=Example Hospital,o=spirit", "objectClass: top", "objectClass: organization", "o: Example Hospital", "organizationOID: 1.2.3.4.7");
		addIfMissing(p, "dn: uid=" + uid + ",o=Example Hospital,o=spirit", "objectClass: top", "objectClass: inetOrgPerson", "uid: " + uid, "cn: EHR " + uid,
				"sn: " + uid, "userPassword: secret");
	}

	@Test
	public void reportsOfAProxySessionAreDownloadedThroughTheLoaderServlet() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		addUser(p, "reporter");
		try (Connection c = p.db())
		{
			// The patient row the SQL report must list; the assertion below expects its birth date
			// in day.month.year form.
			c.createStatement().execute("INSERT INTO PAT (PAT_PK, PAT_FAMILYNAME, PAT_GIVENNAME, PAT_PATID, PAT_BIRTHDATE, PAT_SEX)"
					+ " VALUES ('rep-1', 'Muster', 'Anna', 'P-1', '1970-01-02', 'F')");
		}
		// the SQL reports' database of the configuration: the proxy's (test) database; read after the reload
		String shippedUrl = null;
		// The last dbUrl value found is the one replaced and later restored.
		for (String v : p.ldap().getEntry(DN_SQL).getAttributeValues("cfgElement"))
			if (v.startsWith("dbUrl="))
				shippedUrl = v;
		p.ldap().modify(DN_SQL, new Modification(ModificationType.DELETE, "cfgElement", shippedUrl),
				new Modification(ModificationType.ADD, "cfgElement", "dbUrl=" + p.dbUrl()));
		try
		{
			assertEquals(200, p.reload().status);
			EhrSessionBase s = ProxyDevice.instanceNullAble().ehrBaseSession("reportDownload", "reporter", "secret", "1.2.3.4.7", "doctor");
			ReportingPluginAccess rep = (ReportingPluginAccess) s.getPluginAccess("ReportingPlugin");

			ReportXmlCreateRq rq = new ReportXmlCreateRq();
			rq.setTemplate("PatientList.xslt");
			rq.setTemplateGroup(TemplateGroup.reporttemplates);
			rq.setFormat(ReportFormat.XHTML);
			// A '>' in the file name; the header must carry the name the response reports.
			rq.setFileName("Werte>Labor");
			rq.setStoreFor(ReportStoreFor.AT);
			rq.setDocument(new XmlReader().read(("<Patients><Patient><PatientId>P-9</PatientId><FamilyName>Huber</FamilyName><GivenName>Karl</GivenName>"
					+ "<BirthDate>1960-05-06</BirthDate><Sex>M</Sex></Patient></Patients>").getBytes(StandardCharsets.UTF_8)));
			ReportRsp xml = rep.createXmlReport(rq);
			// The appended session id names the EHR session opened above.
			ProxyTestServer.Reply r = p.get("/EldaZo/" + xml.getLoaderUri() + "&sessionId=reportDownload");
			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.contentType, r.contentType.startsWith("text/html"));
			assertEquals("attachment; filename=\"" + xml.getFileName() + "\"", r.headers.get("Content-Disposition").get(0));
			// The patient of the XML document appears as a table cell.
			assertTrue(r.body, r.body.contains("<td>Huber</td>"));

			ReportSqlCreateRq sq = new ReportSqlCreateRq();
			sq.setTemplate("PatientListSql.jrxml");
			sq.setFormat(ReportFormat.XLS);
			sq.setFileName("PatientListSql");
			sq.setStoreFor(ReportStoreFor.AT);
			ReportRsp sql = rep.createSqlReport(sq);
			r = p.get("/" + sql.getLoaderUri() + "&sessionId=reportDownload");
			assertEquals(r.toString(), 200, r.status);
			assertEquals("application/vnd.ms-excel", r.contentType);
			assertTrue(r.body.contains("Muster") && r.body.contains("02.01.1970"));

			// the download needs the EHR session
			assertEquals(401, p.get("/" + sql.getLoaderUri()).status);
		} finally
		{
			try (Connection c = p.db())
			{
				c.createStatement().execute("DELETE FROM PAT WHERE PAT_PK = 'rep-1'");
			}
			p.ldap().modify(DN_SQL, new Modification(ModificationType.DELETE, "cfgElement", "dbUrl=" + p.dbUrl()),
					new Modification(ModificationType.ADD, "cfgElement", shippedUrl));
			// Reloads so that the proxy runs with the shipped dbUrl again.
			p.reload();
		}
	}
}
