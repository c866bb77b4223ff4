/*
 * Starts two loopback HTTP servers, a policy repository and an XDS repository, writes their URLs
 * into global code maps and reloads the mapper before the EHR test environment starts. A logged-in
 * doctor user and one patient with a single id in domain 1.2.40.0.10.1.4.3.1 are shared by all
 * tests. Each test takes the plug-in registered under the PAP name, casts it to the access
 * interface it needs and drives it. It then checks what reached the loopback servers through their
 * stored policies, recorded tokens and recorded XDS requests.
 */
package com.lanbelor.ehr.base.plugin.pap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.ehr.base.EhrTestEnv;
import com.lanbelor.ehr.base.plugin.pap.access.EFAPluginAccess;
import com.lanbelor.ehr.base.plugin.pap.access.PapPluginAccess;
import com.lanbelor.ehr.base.plugin.pap.access.PolicyRepositoryPluginAccess;
import com.lanbelor.ehr.base.plugin.pap.data.EFACreateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFAPermission;
import com.lanbelor.ehr.base.plugin.pap.data.EFAQueryRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFAQueryRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EFAUpdateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapPrintRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapQRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapQRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapSubmitRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapSubmitRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapTemplateRq;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyGroup;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyPreset;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyDiscardRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyRetrieveRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyUpdateRq;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.base.session.EhrUser;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.AuthorMetadataClientDto;
import com.melvitro.cldtoehr.xds.FolderClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;
import com.melvitro.cldtoehr.xds.SubmissionSetClientDto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PAP plug-in as the EHR base runs it, against a loopback policy repository: consent query,
 * submit and print, policy template instances, policy repository operations and EFA permissions.
 */
public class PapPluginTest
{
	/**
	 * Store key expected for the shared patient's consent: patient id 4711 and the domain id
	 * joined by a caret.
	 */
	private static final String CONSENT_ID = "urn:patient:consent:4711^1.2.40.0.10.1.4.3.1";

	private static LoopbackPolicyRepository repo;
	private static EhrSessionBase session;
	private static EhrPatientClientDto patient;
	private static HttpServer xdsRepo;
	/**
	 * Status written into every XDS answer. It is volatile because the test thread sets it and the
	 * server's handler thread reads it.
	 */
	private static volatile String xdsRepoAnswer;
	/**
	 * Copy-on-write list, because the handler thread appends while the test thread reads the last
	 * entry.
	 */
	private static final List<String> xdsRequests = new java.util.concurrent.CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Both code maps are written before the code mapper is reloaded and the environment
		// started, and setup keeps that order.
		File cfg = EhrTestEnv.cfgDir();
		repo = new LoopbackPolicyRepository();
		FileSystemUtil.writeBytesToFile(new File(cfg, "codemaps/global/SPIRIT_POLICY_REPOSITORY.xml"), ("<codeMap name=\"SPIRIT_POLICY_REPOSITORY\">"
				+ "<codeItem key=\"url\" value=\"" + repo.url() + "\"/></codeMap>").getBytes(StandardCharsets.UTF_8));
		xdsRepo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		xdsRepo.createContext("/repository", PapPluginTest::_xdsRepository);
		xdsRepo.start();
		// The source id configured here must reappear later in the submitted XDS request.
		FileSystemUtil.writeBytesToFile(new File(cfg, "codemaps/global/XdsSrcPlugin_XdsSource.xml"), ("<codeMap name=\"XdsSrcPlugin_XdsSource\">"
				+ "<codeItem key=\"url\" value=\"http://127.0.0.1:" + xdsRepo.getAddress().getPort() + "/repository\"/>"
				+ "<codeItem key=\"sourceId\" value=\"1.2.40.0.34.99.4711.1\"/></codeMap>").getBytes(StandardCharsets.UTF_8));
		GlobalCodeMapper.reloadCodeMapper();
		EhrTestEnv.start();
		session = EhrTestEnv.session("papTest");
		// The user id bb must appear later in the security token sent to the policy repository.
		EhrUser usr = new EhrUser();
		usr.setUserID("bb");
		usr.setUserFullName("Bert Beispiel");
		usr.setLoginOrganisationOID("1.2.3.4.7");
		usr.setLoginOrganisationName("Example Hospital");
		usr.setLoginRole("doctor");
		usr.setLoggedIn(true);
		session.setUsr(usr);

		patient = new EhrPatientClientDto();
		patient.setFamilyName("Muster");
		patient.setGivenName("Anna");
		patient.setSex("F");
		EhrPIDClientDto pid = new EhrPIDClientDto();
		pid.setPatientID("4711");
		EhrDomainClientDto dom = new EhrDomainClientDto();
		dom.setAuthUniversalID("1.2.40.0.10.1.4.3.1");
		pid.setDomain(dom);
		pid.setFlagPI();
		pid.setFlagLocalPI();
		pid.setFlagXDS();
		pid.setFlagLocalXDS();
		patient.addPid(pid);
	}

	@AfterClass
	public static void tearDown()
	{
		EhrTestEnv.stop();
		repo.stop();
		xdsRepo.stop(0);
	}

	/** a loopback XDS repository: keeps each request, answers a RegistryResponse of status xdsRepoAnswer */
	private static void _xdsRepository(HttpExchange ex) throws java.io.IOException
	{
		// The whole body is kept as text so tests can search the raw SOAP request.
		xdsRequests.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		byte[] rsp = ("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>"
				+ "<rs:RegistryResponse xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\" status=\"" + xdsRepoAnswer + "\"/></env:Body></env:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		ex.sendResponseHeaders(200, rsp.length);
		ex.getResponseBody().write(rsp);
		ex.close();
	}

	/**
	 * Finds the preset with the given policy set id across all groups, or null if none. A caller
	 * that goes on to call isSelected on a missing id then fails with a NullPointerException.
	 */
	private static PolicyPreset preset(List<PolicyGroup> groups, String id)
	{
		for (PolicyGroup g : groups)
			for (PolicyPreset p : g.getPolicyPresetList())
				if (p.getPolicySetId().equals(id))
					return p;
		return null;
	}

	@Test
	public void consentIsQueriedSubmittedPrintedAndKeptInTheRepository() throws Exception
	{
		PapPluginAccess pap = (PapPluginAccess) session.getPluginAccess(PapPluginCreator.PLUGIN_NAME);

		EhrPapQRsp q = pap.queryConsent(new EhrPapQRq(patient));
		// The first query shows optin unselected. Selecting it on the returned groups and handing
		// those same groups back is how the consent is changed.
		assertFalse(preset(q.getGroupList(), "urn:policy:optin").isSelected());
		assertTrue(q.isEnableValidityPeriod());
		preset(q.getGroupList(), "urn:policy:optin").setSelected(true);

		EhrPapSubmitRsp s = pap.submitConsent(new EhrPapSubmitRq(patient, q.getGroupList(), "en"));
		// submitConsent must have stored a policy set under CONSENT_ID that references the
		// selected preset, and the last token sent must name the user.
		assertNotNull(repo.store.get(CONSENT_ID));
		assertTrue(LoopbackPolicyRepository.xml(repo.store.get(CONSENT_ID)).contains("PolicySetId=\"urn:policy:optin\""));
		assertTrue(repo.tokens.get(repo.tokens.size() - 1).contains("bb"));
		// The first consent document must name the preset and the patient id.
		String consent = new String(s.getConsentList().get(0), StandardCharsets.UTF_8);
		assertTrue(consent, consent.contains("urn:policy:optin") && consent.contains("4711"));

		// A fresh query must reflect the submission.
		assertTrue(preset(pap.queryConsent(new EhrPapQRq(patient)).getGroupList(), "urn:policy:optin").isSelected());

		// Printing reuses the changed groups and must give a PDF, recognised by its %PDF header.
		byte[] pdf = pap.printConsent(new EhrPapPrintRq(patient, "en", q.getGroupList())).getPdf();
		assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).startsWith("%PDF"));

		// Instantiating the first template of the first group yields a policy set id that starts
		// with the TimeLimitedAccess template prefix and continues with further text.
		String inst = pap.createTemplateInstance(new EhrPapTemplateRq(q.getGroupList().get(0).getPolicyTemplateList().get(0))).getTemplateInstance().getPolicySetId();
		assertTrue(inst, inst.startsWith("urn:pap:template:TimeLimitedAccess:"));
	}

	@Test
	public void repositoryOperations() throws Exception
	{
		// The plug-in under the PAP name is cast here to the policy repository interface.
		PolicyRepositoryPluginAccess pr = (PolicyRepositoryPluginAccess) session.getPluginAccess(PapPluginCreator.PLUGIN_NAME);
		String ps = "<PolicySet xmlns=\"urn:oasis:names:tc:xacml:2.0:policy:schema:os\" PolicySetId=\"urn:test:ps\" PolicyCombiningAlgId=\"urn:x\"><Description>v1</Description><Target/></PolicySet>";
		ArrayList<byte[]> l = new ArrayList<byte[]>();
		l.add(ps.getBytes(StandardCharsets.UTF_8));
		// Submit stores v1, and update sends the same id with v2. Retrieve must return v2, which
		// shows the update overwrote the entry; the discard must then remove the key from the
		// loopback store.
		pr.submitPolicies(new com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitRq(l));
		l.set(0, ps.replace("v1", "v2").getBytes(StandardCharsets.UTF_8));
		pr.updatePolicies(new EhrPolicyUpdateRq(l));
		String got = new String(pr.retrievePolicies(new EhrPolicyRetrieveRq(new String[] { "urn:test:ps" }, null)).getPolicyList().get(0), StandardCharsets.UTF_8);
		assertTrue(got, got.contains("v2"));
		pr.discardPolicies(new EhrPolicyDiscardRq(new String[] { "urn:test:ps" }, null));
		assertFalse(repo.store.containsKey("urn:test:ps"));
	}

	@Test
	public void efaPermissions() throws Exception
	{
		// The same plug-in name serves the EFA interface.
		EFAPluginAccess efa = (EFAPluginAccess) session.getPluginAccess(PapPluginCreator.PLUGIN_NAME);
		AuthorMetadataClientDto org = new AuthorMetadataClientDto();
		ArrayList<String> inst = new ArrayList<String>();
		inst.add("Example Clinic^^^^^^^^^1.2.3.4.9");
		org.setInstitution(inst);
		Calendar c = Calendar.getInstance();
		// Milliseconds are zeroed so the validity end, ten days ahead, can equal the date read
		// back after the round trip.
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, 10);
		List<EFAPermission> perms = new ArrayList<EFAPermission>();
		perms.add(new EFAPermission(org, c.getTime(), false));
		// The consent text given here is the one the query must return.
		efa.updateEFAFolderPermission(new EFAUpdateRq(patient, null, null, perms, null, "treatment of fracture"));

		EFAQueryRsp q = efa.queryEFAFolderPermission(new EFAQueryRq(patient, null));
		assertEquals("treatment of fracture", q.getConsent());
		// Exactly one stakeholder must come back, with the same institution list and validity end
		// as were written.
		assertEquals(1, q.getStakeholderList().size());
		assertEquals(inst, q.getStakeholderList().get(0).getPerson().getInstitution());
		assertEquals(c.getTime(), q.getStakeholderList().get(0).getValidityTo());

	}

	/**
	 * EFA create: the XDS source plug-in submits the eFA folder to the (loopback) repository, then
	 * the permissions are written; a refused submission writes no permissions.
	 */
	@Test
	public void efaFolderIsSubmittedAndPermissionsWritten() throws Exception
	{
		EFAPluginAccess efa = (EFAPluginAccess) session.getPluginAccess(PapPluginCreator.PLUGIN_NAME);
		EhrPatientClientDto pat = new EhrPatientClientDto();
		pat.setFamilyName("Huber");
		pat.setGivenName("Karl");
		EhrPIDClientDto pid = new EhrPIDClientDto();
		pid.setPatientID("4712");
		EhrDomainClientDto dom = new EhrDomainClientDto();
		dom.setAuthUniversalID("1.2.40.0.10.1.4.3.1");
		pid.setDomain(dom);
		pid.setFlagPI();
		pid.setFlagLocalPI();
		pid.setFlagXDS();
		pid.setFlagLocalXDS();
		pat.addPid(pid);
		AuthorMetadataClientDto org = new AuthorMetadataClientDto();
		ArrayList<String> inst = new ArrayList<String>();
		inst.add("Example Clinic^^^^^^^^^1.2.3.4.9");
		org.setInstitution(inst);
		List<EFAPermission> perms = new ArrayList<EFAPermission>();
		// This permission has no validity end.
		perms.add(new EFAPermission(org, null, false));

		// The XDS repository first answers Failure. Creation must throw with the XDS_SOURCE code
		// and no eFA policy may exist for patient 4712, so permissions are written only after an
		// accepted submission.
		xdsRepoAnswer = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";
		try
		{
			efa.createEFAFolderWithPermission(new EFACreateRq(pat, _efaSubmission(), perms));
			fail("EFA created although the repository refused the folder");
		}
		catch (EhrException e)
		{
			assertEquals(EhrExceptionCode.XDS_SOURCE, e.getCode());
		}
		// The eFA policy key is the patient's consent key prefixed with urn:efa:.
		assertFalse(repo.store.containsKey("urn:efa:urn:patient:consent:4712^1.2.40.0.10.1.4.3.1"));

		// With Success the same call goes through. A fresh submission object is built so the ids
		// this call assigns can be checked on it.
		xdsRepoAnswer = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
		SourceSubmissionClientDto src = _efaSubmission();
		efa.createEFAFolderWithPermission(new EFACreateRq(pat, src, perms));
		// The last recorded request must be a provide-and-register request with the fixed UUID,
		// the folder's UUID, the patient id in CX form with each & escaped as &amp;, and the
		// configured source id.
		String rq = xdsRequests.get(xdsRequests.size() - 1);
		assertTrue(rq, rq.contains("ProvideAndRegisterDocumentSetRequest") && rq.contains("urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2"));
		assertTrue(rq, rq.contains(src.getFolder().getUUID()) && rq.contains("4712^^^&amp;1.2.40.0.10.1.4.3.1&amp;ISO") && rq.contains("1.2.40.0.34.99.4711.1"));
		// Unique ids are set on the folder and submission set objects passed in, so the call
		// writes them back into its argument.
		assertTrue(src.getFolder().getUniqueId() != null && src.getSubmissionSet().getUniqueId() != null);
		assertNotNull(repo.store.get("urn:efa:urn:patient:consent:4712^1.2.40.0.10.1.4.3.1"));
	}

	/**
	 * Builds a submission that asks for a new folder named eFA, classified as ECR under the folder
	 * class code scheme. A new one is built per call because the plug-in fills ids into it.
	 */
	private static SourceSubmissionClientDto _efaSubmission()
	{
		SourceSubmissionClientDto src = new SourceSubmissionClientDto();
		SubmissionSetClientDto ss = new SubmissionSetClientDto();
		ss.setName("eFA folder creation");
		src.setSubmissionSet(ss);
		FolderClientDto folder = new FolderClientDto();
		folder.setCreateFolder(true);
		folder.setName("eFA");
		IHEClassificationClientDto ecr = new IHEClassificationClientDto();
		ecr.setNodeRepresentation("ECR");
		ecr.setValue("Electronic Case Record");
		ecr.setSchema(new String[] { "IHE-D-Cookbook-FolderClassCode" });
		folder.addCodeList(ecr);
		src.setFolder(folder);
		return src;
	}
}
