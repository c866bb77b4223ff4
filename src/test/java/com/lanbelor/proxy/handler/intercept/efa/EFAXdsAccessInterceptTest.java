/*
 * Two tests post stored queries with a signed identity assertion to the proxy's efa endpoint.
 * query installs a handler on the peer's registry path that picks its reply from the request
 * content: a case-record query gets all, a submission gets a registry response, and anything else
 * gets the per-call answer. getAlls counts the case-record reads the peer has received. The first
 * test uses it to show caching by comparing the count before and after queries, a registration and
 * a policy feed. Each test must set the static field p before calling query or getAlls.
 */
package com.lanbelor.proxy.handler.intercept.efa;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.rewrite;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static com.lanbelor.proxy.server.XdsMessages.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.XuaTestKeys;
import com.lanbelor.proxy.handler.polrep.PolRepFeedQueueTest;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * EFA access (code maps Efa*): a stored query with a signed identity assertion to
 * /EldaZo/registry/efa keeps only the document of the patient's EFA case record whose consent
 * policy (from $PEER_URL/polrep) names the user; the case records are read from the registry once
 * and cached until a registration at /EldaZo/registry/efa-feed or a policy feed at /EldaZo/PolRep/efa
 * clears them.
 */
public class EFAXdsAccessInterceptTest
{
	private static final String RSQ = "urn:ihe:iti:2007:RegistryStoredQuery";
	private static final String GET_ALL = "urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3";
	private static final String FOLDER = "urn:uuid:efa00000-0000-4000-8000-000000000100";
	private static final String IN_ECR = "1.2.3.4.26.1", NOT_IN_ECR = "1.2.3.4.26.2";

	/**
	 * Builds a Classification with code as its nodeRepresentation plus a codingScheme slot. No
	 * value is escaped, so callers must pass XML-safe text.
	 */
	private static String code(String scheme, String obj, String id, String code, String codingScheme)
	{
		return "<rim:Classification classificationScheme='" + scheme + "' classifiedObject='" + obj + "' id='" + id + "' nodeRepresentation='" + code + "'>"
				+ "<rim:Slot name='codingScheme'><rim:ValueList><rim:Value>" + codingScheme + "</rim:Value></rim:ValueList></rim:Slot></rim:Classification>";
	}

	private static String member(int n, String target)
	{
		// Builds a HasMember association from FOLDER to target. n is appended after ...20 in the
		// id, so each member in one answer needs its own n.
		return "<rim:Association id='urn:uuid:efa00000-0000-4000-8000-00000000020" + n + "' associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember'"
				+ " sourceObject='" + FOLDER + "' targetObject='" + target + "'/>";
	}

	/** the patient's documents: one in the case record "TREATMENT" with its consent (policy ecr-policy-4711), one outside */
	public static final String ALL = stableEntry(1, PID, IN_ECR, null) + stableEntry(2, PID, NOT_IN_ECR, null)
			+ stableEntry(3, PID, "1.2.3.4.26.9", null).replace("nodeRepresentation='11490-0'", "nodeRepresentation='57016-8'").replace("</rim:ExtrinsicObject>",
					code("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000031", "urn:uuid:efa00000-0000-4000-8000-000000000301",
							"ecr-policy-4711", "1.3.6.1.4.1.85438.11.10.1.3.3.8.5") + "</rim:ExtrinsicObject>")
			+ "<rim:RegistryPackage id='" + FOLDER + "' status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>"
			+ code("urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5", FOLDER, FOLDER + "1", "ECR", "IHE-D-Cookbook-FolderClassCode")
			+ code("urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5", FOLDER, FOLDER + "2", "TREATMENT", "2.999.1.9")
			+ "<rim:ExternalIdentifier id='" + FOLDER + "3' identificationScheme='urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a' registryObject='" + FOLDER + "' value='" + xml(PID) + "'/>"
			+ "<rim:ExternalIdentifier id='" + FOLDER + "4' identificationScheme='urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a' registryObject='" + FOLDER + "' value='1.2.3.4.26.100'/>"
			+ "</rim:RegistryPackage><rim:Classification id='" + FOLDER + "5' classificationNode='urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2' classifiedObject='" + FOLDER + "'/>"
			+ member(1, "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000011") + member(2, "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000031");

	/**
	 * PolicySetId equals the policy code classified on the third entry of ALL, which ties this
	 * consent to the case record. Its target matches a single user id by string-equal.
	 */
	static final String POLICY = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body><samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol'"
			+ " xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'><samlp:Status><samlp:StatusCode Value='urn:oasis:names:tc:SAML:2.0:status:Success'/></samlp:Status>"
			+ "<saml:Assertion><saml:Statement xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='xacml-saml:XACMLPolicyStatementType'"
			+ " xmlns:xacml-saml='urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:assertion'>"
			+ "<PolicySet xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' PolicySetId='ecr-policy-4711' PolicyCombiningAlgId='urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:deny-overrides'>"
			+ "<Target><Subjects><Subject><SubjectMatch MatchId='urn:oasis:names:tc:xacml:1.0:function:string-equal'>"
			+ "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#string'>dr.who</AttributeValue>"
			+ "<SubjectAttributeDesignator AttributeId='urn:oasis:names:tc:xacml:2.0:subject:user-id' DataType='http://www.w3.org/2001/XMLSchema#string'/>"
			+ "</SubjectMatch></Subject></Subjects></Target></PolicySet></saml:Statement></saml:Assertion></samlp:Response></env:Body></env:Envelope>";

	/**
	 * Shared by the static helpers; each test assigns it from ProxyTestServer.get() before any
	 * helper runs.
	 */
	private static ProxyTestServer p;

	private static String query(String answer) throws Exception
	{
		return query(ALL, answer);
	}

	/** a stored query answered with answer, the patient's case records read from all */
	private static String query(String all, String answer) throws Exception
	{
		// The handler reads the whole request body to choose its reply, because case-record
		// queries, submissions and the forwarded stored query all arrive on the same path and each
		// needs a different answer.
		p.peer().answer("/registry", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The order of the checks matters. A request containing GET_ALL is always answered
			// with all, never with answer. A SubmitObjectsRequest gets a registry response with
			// RSQ as its action text.
			byte[] b = (rq.contains(GET_ALL) ? queryAnswer(all) : rq.contains("SubmitObjectsRequest") ? registryAnswer(RSQ) : answer).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml");
			// Giving the length before writing sends the body with a fixed Content-Length, and
			// close ends the exchange.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		String assertion = XuaTestKeys.toXml(XuaTestKeys.get().identityAssertion("Dr. Who", "physician", "TREATMENT"));
		String rq = request(RSQ, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", PID, null)).replace("</soap:Header>",
				"<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>" + assertion + "</wsse:Security></soap:Header>");
		ProxyTestServer.Reply r = p.post("/EldaZo/registry/efa", contentType(RSQ), rq);
		// A status other than 200 fails here with the whole reply in the message, so callers only
		// ever receive the body of a successful answer.
		assertEquals(r.toString(), 200, r.status);
		return r.body;
	}

	private static long getAlls()
	{
		// Counts every recorded registry request that carries the GET_ALL query id, which is every
		// case-record read the proxy made.
		return p.peer().received("/registry").stream().filter(r -> r.text().contains(GET_ALL)).count();
	}

	@Test
	public void onlyDocumentsOfPermittedCaseRecords() throws Exception
	{
		p = ProxyTestServer.get();
		// Points the configured registry at the proxy test server's own base URL and reloads, so
		// the proxy's case-record reads are routed there.
		rewrite(p, "global", "AT_CFG.xml", "\"XdsRegistry\" value=\"http://127.0.0.1:8081", "\"XdsRegistry\" value=\"" + p.baseUrl());
		p.reload();
		p.peer().clear();
		p.peer().answer("/polrep", "application/soap+xml", POLICY);

		// The answer holds both documents, but only IN_ECR is a member of the case record through
		// member(1, ...), which targets entry 1. NOT_IN_ECR must be filtered out.
		String body = query(queryAnswer(stableEntry(1, PID, IN_ECR, null) + stableEntry(2, PID, NOT_IN_ECR, null)));
		assertTrue(body, body.contains(IN_ECR));
		assertFalse(body, body.contains(NOT_IN_ECR));
		// The peer was cleared, so entry 0 is this query's policy request, and it must name the
		// case record's policy code.
		assertTrue(p.peer().received("/polrep").get(0).text().contains("ecr-policy-4711"));

		String onlyEcr = queryAnswer(stableEntry(1, PID, IN_ECR, null));
		// This baseline is taken after the first query has loaded the case records, so the next
		// query must not add a read.
		long loaded = getAlls();
		assertTrue(query(onlyEcr).contains(IN_ECR));
		assertEquals("case records from the cache", loaded, getAlls());

		// The response of this registration is not checked; only its effect on the read count
		// matters.
		p.post("/EldaZo/registry/efa-feed", contentType("urn:ihe:iti:2007:RegisterDocumentSet-b"), request("urn:ihe:iti:2007:RegisterDocumentSet-b", null,
				"<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><rim:RegistryObjectList>"
						+ stableEntry(4, PID, "1.2.3.4.26.4", null) + "</rim:RegistryObjectList></lcm:SubmitObjectsRequest>"));
		query(onlyEcr);
		assertEquals("read again after a registration", loaded + 1, getAlls());

		// Replaces the FEED placeholder 4711-feed so that the feed names ecr-policy-4711, the
		// policy of the cached case record.
		p.post("/EldaZo/PolRep/efa", "application/soap+xml; action=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue\"",
				PolRepFeedQueueTest.FEED.replace("4711-feed", "ecr-policy-4711"));
		query(onlyEcr);
		// Each clearing costs exactly one extra read: loaded+1 after the registration and loaded+2
		// after the policy feed.
		assertEquals("read again after a policy feed", loaded + 2, getAlls());
	}

	@Test
	public void folderInCaseRecordKept() throws Exception
	{
		// The peer is not cleared here; the test only checks the body, so requests left over from
		// other tests do not affect it.
		p = ProxyTestServer.get();
		rewrite(p, "global", "AT_CFG.xml", "\"XdsRegistry\" value=\"http://127.0.0.1:8081", "\"XdsRegistry\" value=\"" + p.baseUrl());
		p.reload();
		p.peer().answer("/polrep", "application/soap+xml", POLICY);
		// an approved folder of the case record "TREATMENT" (a member of it, after it in the answer)
		String sub = "urn:uuid:efa00000-0000-4000-8000-000000000400";
		// The sub-folder carries a LAB code, the patient id and its own unique id 1.2.3.4.26.400.
		// In the case-record answer, member(3, sub) places it into FOLDER.
		String folder = "<rim:RegistryPackage id='" + sub + "' status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>"
				+ code("urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5", sub, sub + "1", "LAB", "2.999.1.9")
				+ "<rim:ExternalIdentifier id='" + sub + "3' identificationScheme='urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a' registryObject='" + sub + "' value='" + xml(PID) + "'/>"
				+ "<rim:ExternalIdentifier id='" + sub + "4' identificationScheme='urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a' registryObject='" + sub + "' value='1.2.3.4.26.400'/>"
				+ "</rim:RegistryPackage><rim:Classification id='" + sub + "5' classificationNode='urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2' classifiedObject='" + sub + "'/>";

		// The case records include the sub-folder, and the query answer carries the in-record
		// document and the folder. Both must survive, and the folder is recognised by its unique
		// id.
		String body = query(ALL + folder + member(3, sub), queryAnswer(stableEntry(1, PID, IN_ECR, null) + folder));
		assertTrue(body, body.contains(IN_ECR));
		assertTrue(body, body.contains("1.2.3.4.26.400"));
	}
}
