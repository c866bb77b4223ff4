/*
 * Checks that a policy submission passing through the proxy's content-log service is written to
 * the audit log at content level. The peer is primed with a repository answer carrying a Permit
 * status. The audit logger is raised to content level only around the post. Only entries appended
 * after the recorded count are searched, so log output from other tests sharing the running proxy
 * is ignored.
 */
package com.lanbelor.proxy.handler.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.util.logging.Level;

import org.junit.Test;

/**
 * The content log of the policy repository proxy service PolRepContentLog (/EldaZo/PolRep/contentlog,
 * handler PolRepContentLog): a policy submission forwarded to $PEER_URL/polrep is logged, with its
 * policy set, targets and the repository's status, at level CONTENT (log4j logger AL.EldaZo).
 */
public class PolRepContentLogHandlerTest
{
	private static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

	/**
	 * A WS-Trust Issue request whose OnBehalfOf assertion carries a XACML policy set. Its
	 * PolicySetId holds the patient number and authority that reappear in the expected workflowID,
	 * and its role subject match gives the expected TagID.
	 */
	static final String SUBMIT = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'><env:Header>"
			+ "<wsa:Action>" + WST + "/RST/Issue</wsa:Action><wsa:MessageID>urn:uuid:1b9d2c44-3f6e-4a51-9d0e-000000000031</wsa:MessageID></env:Header><env:Body>"
			+ "<wst:RequestSecurityToken xmlns:wst='" + WST + "'><wst:RequestType>" + WST + "/Issue</wst:RequestType>"
			+ "<wst:TokenType>urn:epsos:acs:acs:2010:submitpolicy</wst:TokenType><wst:OnBehalfOf>"
			+ "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' xmlns:xacml-saml='urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:assertion'"
			+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' ID='_f1' Version='2.0' IssueInstant='2016-07-24T10:00:00Z'><saml:Issuer>pap</saml:Issuer>"
			+ "<saml:Statement xsi:type='xacml-saml:XACMLPolicyStatementType'>"
			+ "<PolicySet xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' PolicySetId='4711-1.2.3.4'"
			+ " PolicyCombiningAlgId='urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:deny-overrides'><Target><Subjects><Subject>"
			+ "<SubjectMatch MatchId='urn:oasis:names:tc:xacml:1.0:function:string-equal'><AttributeValue DataType='http://www.w3.org/2001/XMLSchema#string'>46255001</AttributeValue>"
			+ "<SubjectAttributeDesignator AttributeId='urn:oasis:names:tc:xacml:2.0:subject:role' DataType='http://www.w3.org/2001/XMLSchema#string'/></SubjectMatch>"
			+ "</Subject></Subjects></Target></PolicySet></saml:Statement></saml:Assertion></wst:OnBehalfOf></wst:RequestSecurityToken></env:Body></env:Envelope>";

	@Test
	public void submittedPolicyIsContentLogged() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().clear();
		// The Permit status in this answer is what the log must contain at the end, showing that
		// the repository's reply is logged as well as the request.
		p.peer().answer("/polrep", "application/soap+xml; charset=UTF-8", "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
				+ "<wst:RequestSecurityTokenResponseCollection xmlns:wst='" + WST + "'><wst:RequestSecurityTokenResponse><Status StatusCode='urn:epsos:status:Permit'/>"
				+ "</wst:RequestSecurityTokenResponse></wst:RequestSecurityTokenResponseCollection></env:Body></env:Envelope>");
		AuditLogger al = LogFactory.getAuditLogger("EldaZo");
		// The current level is saved and restored in finally, so a failed post cannot leave
		// content logging on for later tests.
		Level level = al.getLevel();
		al.setLevel(ArchiveLogMessage.LEVEL_CONTENT);
		// The number of entries already logged marks where this test's output starts.
		int before = p.logged().size();
		try
		{
			ProxyTestServer.Reply r = p.post("/EldaZo/PolRep/contentlog", "application/soap+xml; charset=UTF-8; action=\"" + WST + "/RST/Issue\"", SUBMIT);
			assertEquals(r.toString(), 200, r.status);
		}
		finally
		{
			al.setLevel(level);
		}
		// Only entries added during the post are joined, one per line, so each contains check sees
		// just this submission.
		String log = String.join("\n", p.logged().subList(before, p.logged().size()));
		assertTrue(log, log.contains("[ContentLogSubmitPolicy] storeContentLog (device=EldaZo, workflowID=4711^^^&1.2.3.4&ISO)"));
		assertTrue(log, log.contains("<Data Type=\"SubmitPolicy\">"));
		assertTrue(log, log.contains("TagID=\"urn:oasis:names:tc:xacml:2.0:subject:role\""));
		assertTrue(log, log.contains("urn:epsos:status:Permit"));
		// Exactly one forward, counted from the clear at the start of the test.
		assertEquals(1, p.peer().received("/polrep").size());
	}
}
