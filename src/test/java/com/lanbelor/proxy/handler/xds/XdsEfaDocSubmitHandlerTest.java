/*
 * Runs a first eFA submission through the shipped proxy and then checks each effect it should
 * have. These are the folder query to the registry, the two submissions to the repository path,
 * the permission stored in the policy repository, and the access decision that later queries get.
 * The test peer answers as registry and repository, while /polrep is relayed to a
 * LoopbackPolicyRepository so the permissions are really written and can be read back. The peer is
 * cleared first and again in finally, and the loopback repository is stopped there, so neither
 * leaks into other tests.
 */
package com.lanbelor.proxy.handler.xds;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static com.lanbelor.proxy.server.XdsMessages.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.ehr.base.plugin.pap.LoopbackPolicyRepository;
import com.lanbelor.ehr.base.plugin.pap.access.EFAPluginAccess;
import com.lanbelor.ehr.base.plugin.pap.data.EFAQueryRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFAQueryRsp;
import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.XuaTestKeys;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.handler.intercept.efa.EFAXdsAccessInterceptTest;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The eFA submission of the running proxy with the shipped configuration: a
 * ProvideAndRegisterDocumentSet-b to /EldaZo/repository/efa (service RepositoryEfaSubmit, handler
 * EfaDocSubmit) whose document has an eFA purpose (event code of scheme
 * IHE-D-Cookbook-FolderClassCode) and no eFA folder in the registry yet. XdsEfaDocSubmitHandler
 * asks the registry for the folder, logs into the proxy's EHR session as the directory user of its
 * code map, has the PAP plug-in create the folder (XDS source plug-in, to $PEER_URL/repository)
 * and the permissions of the document's author institution (policy repository $PEER_URL/polrep),
 * and forwards the submission with the document put into the new folder. The EFA access check
 * reads those permissions.
 */
public class XdsEfaDocSubmitHandlerTest
{
	private static final String RSQ = "urn:ihe:iti:2007:RegistryStoredQuery";
	private static final String DOC = "urn:uuid:8e3f1c2a-0000-4000-8000-0000000000d1";
	private static final String SUBSET = "urn:uuid:8e3f1c2a-0000-4000-8000-0000000000s1";

	/**
	 * Canned repository reply; both the folder submission and the forwarded document submission
	 * receive it.
	 */
	private static final String SUCCESS = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Header>"
			+ "<wsa:Action xmlns:wsa='http://www.w3.org/2005/08/addressing'>urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse</wsa:Action></env:Header><env:Body>"
			+ "<rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/></env:Body></env:Envelope>";

	/**
	 * An empty RegistryObjectList with status Success: the folder query finds no eFA folder, so
	 * the handler must create one.
	 */
	private static final String NO_FOLDER = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Header>"
			+ "<wsa:Action xmlns:wsa='http://www.w3.org/2005/08/addressing'>urn:ihe:iti:2007:RegistryStoredQueryResponse</wsa:Action></env:Header><env:Body>"
			+ "<query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'"
			+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'><rim:RegistryObjectList/></query:AdhocQueryResponse></env:Body></env:Envelope>";

	/** the attributes of the rim:Association elements of a message */
	private static List<Map<String, String>> associations(String text)
	{
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		// Matches a start tag with any or no namespace prefix; group 1 is everything up to the
		// first '>', including a trailing '/' of a self-closing tag.
		Matcher m = Pattern.compile("<(?:\\w+:)?Association\\s([^>]*)>").matcher(text);
		while (m.find())
		{
			Map<String, String> a = new HashMap<String, String>();
			// Each name=value pair in single or double quotes goes into the map; a repeated
			// attribute name keeps its last value.
			Matcher v = Pattern.compile("(\\w+)=[\"']([^\"']*)[\"']").matcher(m.group(1));
			while (v.find())
				a.put(v.group(1), v.group(2));
			l.add(a);
		}
		return l;
	}

	@Test
	public void efaFolderAndPermissionsAreCreatedForAFirstDocument() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		LoopbackPolicyRepository polrep = new LoopbackPolicyRepository();
		p.peer().clear();
		// Relays the proxy's call to the loopback repository with the same Content-Type and body.
		// It sends back the loopback's status, content type and body, reading the error stream for
		// statuses of 400 and above because HttpURLConnection throws from getInputStream for them.
		p.peer().answer("/polrep", ex -> {
			HttpURLConnection c = (HttpURLConnection) new URL(polrep.url()).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
			c.getOutputStream().write(ex.getRequestBody().readAllBytes());
			int status = c.getResponseCode();
			byte[] b = (status >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes();
			ex.getResponseHeaders().set("Content-Type", c.getContentType());
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		p.peer().answer("/repository", "application/soap+xml; charset=UTF-8", SUCCESS);
		// The folder query goes to /XDS3/registry, not /registry. This answer is replaced later
		// for the access check.
		p.peer().answer("/XDS3/registry", "application/soap+xml; charset=UTF-8", NO_FOLDER);
		try
		{
			// The submission comes from a fixture file read relative to the working directory, so
			// the test must run from the project root.
			String pnr = new String(Files.readAllBytes(Paths.get("src/test/resources/xds/EfaProvideAndRegister.xml")), StandardCharsets.UTF_8);
			ProxyTestServer.Reply r = p.post("/EldaZo/repository/efa", "application/soap+xml; charset=UTF-8; action=\"urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b\"", pnr);
			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));

			String query = p.peer().received("/XDS3/registry").get(0).text();
			// The handler's query must be a folder query by code list and carry the folder code
			// and the patient 4713 taken from the submitted document.
			assertTrue(query, query.contains("$XDSFolderCodeList") && query.contains("T14^^") && query.contains("1.2.276.0.76.5.311") && query.contains("4713^^^"));
			List<ProxyTestServer.Received> repository = p.peer().received("/repository");
			// Index 0 is the folder, submitted first, and index 1 the forwarded document; a change
			// in that order breaks the checks below.
			assertEquals(2, repository.size());
			// the folder, submitted by the XDS source plug-in
			String folder = repository.get(0).text();
			assertTrue(folder, folder.contains("urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2") && folder.contains("ECR") && folder.contains("Fraktur links"));
			// the submission, with the document put into that folder
			String forwarded = repository.get(1).text();
			String folderId = null;
			// The folder's id is the source of an association that targets DOC and does not come
			// from the submission set SUBSET. It must appear in the folder message, which shows
			// the document was put into the folder just created.
			for (Map<String, String> a : associations(forwarded))
				if (DOC.equals(a.get("targetObject")) && !SUBSET.equals(a.get("sourceObject")))
					folderId = a.get("sourceObject");
			assertTrue(forwarded, folderId != null && folder.contains(folderId));

			// the permission of the author's institution, read back through the handler's EHR session
			EFAPluginAccess efa = (EFAPluginAccess) ProxyDevice.instanceNullAble().ehrBaseSession("EldaZoEfa", "efa", "secret", "1.2.3.4.7", "doctor").getPluginAccess("PapPlugin");
			EhrPatientClientDto pat = new EhrPatientClientDto();
			EhrPIDClientDto pid = new EhrPIDClientDto();
			pid.setPatientID("4713");
			EhrDomainClientDto dom = new EhrDomainClientDto();
			dom.setAuthUniversalID("1.2.40.0.10.1.4.3.1");
			pid.setDomain(dom);
			pid.setFlagLocalPI();
			pid.setFlagXDS();
			pid.setFlagLocalXDS();
			pat.addPid(pid);
			EFAQueryRsp q = efa.queryEFAFolderPermission(new EFAQueryRq(pat, null));
			// One stakeholder, whose institution carries the author institution 1.2.3.4.9.
			assertEquals(1, q.getStakeholderList().size());
			assertTrue(q.getStakeholderList().get(0).getPerson().getInstitution().toString(),
					q.getStakeholderList().get(0).getPerson().getInstitution().get(0).contains("1.2.3.4.9"));

			// the EFA access check (/EldaZo/registry/efa) reads that permission: the consent of the eFA
			// case record names the written policy set; the author's institution sees its document, another does not
			String efaPid = "4713^^^&1.2.40.0.10.1.4.3.1&ISO";
			// The fixture's patient is swapped for efaPid and its policy reference is pointed at
			// the consent of patient 4713 in that domain, which is the policy set the handler
			// wrote.
			p.peer().answer("/XDS3/registry", SOAP12, queryAnswer(EFAXdsAccessInterceptTest.ALL.replace(xml(PID), xml(efaPid))
					.replace("ecr-policy-4711", "urn:efa:urn:patient:consent:4713^1.2.40.0.10.1.4.3.1")));
			// The regular registry holds one document, 1.2.3.4.26.1, of that patient; the access
			// check decides whether the caller sees it.
			p.peer().answer("/registry", SOAP12, queryAnswer(stableEntry(1, efaPid, "1.2.3.4.26.1", null)));
			// Adds a wsse:Security header with a %s slot, so each call below can format in its own
			// identity assertion.
			String rq = request(RSQ, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", efaPid, null)).replace("</soap:Header>",
					"<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>%s</wsse:Security></soap:Header>");
			String permitted = p.post("/EldaZo/registry/efa", contentType(RSQ), String.format(rq, XuaTestKeys.toXml(XuaTestKeys.get().identityAssertion("Dr. Who", "physician", "TREATMENT", "1.2.3.4.9")))).body;
			// Identical queries whose assertions differ only in organization: 1.2.3.4.9 sees
			// 1.2.3.4.26.1, while 1.2.3.4.8 gets Success without it.
			assertTrue(permitted, permitted.contains("1.2.3.4.26.1"));
			String other = p.post("/EldaZo/registry/efa", contentType(RSQ), String.format(rq, XuaTestKeys.toXml(XuaTestKeys.get().identityAssertion("Dr. Who", "physician", "TREATMENT", "1.2.3.4.8")))).body;
			assertTrue(other, other.contains("ResponseStatusType:Success") && !other.contains("1.2.3.4.26.1"));
		} finally
		{
			p.peer().clear();
			// Stopped in finally so a failed assertion does not leave the loopback repository
			// running.
			polrep.stop();
		}
	}
}
