package com.lanbelor.proxy.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.Test;

/**
 * The XDS registry proxy of the running proxy (/EldaZo/registry, LDIF Proxy-Service-Registry): a
 * stored query is matched to its proxy service, runs its handler chain (QueryArgumentModify adds
 * the status argument) and is forwarded to the registry at $PEER_URL/registry; the registry's
 * answer reaches the caller, and the request writes its transaction log lines. An action the
 * service does not list gets a SOAP fault.
 */
public class SXRegProxyServiceTest
{
	public static final String RSQ = "urn:ihe:iti:2007:RegistryStoredQuery";

	public static String storedQuery(String action)
	{
		return "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
				+ "<env:Header><wsa:Action env:mustUnderstand='1'>" + action + "</wsa:Action>"
				+ "<wsa:MessageID>urn:uuid:5f0c7d5e-1b1a-4c1e-9a55-000000000001</wsa:MessageID>"
				+ "<wsa:ReplyTo><wsa:Address>http://www.w3.org/2005/08/addressing/anonymous</wsa:Address></wsa:ReplyTo>"
				+ "<wsa:To>http://127.0.0.1/EldaZo/registry</wsa:To></env:Header>"
				+ "<env:Body><query:AdhocQueryRequest xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'>"
				+ "<query:ResponseOption returnType='ObjectRef' returnComposedObjects='true'/>"
				+ "<rim:AdhocQuery id='urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d'>"
				+ "<rim:Slot name='$XDSDocumentEntryPatientId'><rim:ValueList><rim:Value>'4711^^^&amp;1.2.3.4&amp;ISO'</rim:Value></rim:ValueList></rim:Slot>"
				+ "</rim:AdhocQuery></query:AdhocQueryRequest></env:Body></env:Envelope>";
	}

	static final String REGISTRY_RSP = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
			+ "<env:Header><wsa:Action>urn:ihe:iti:2007:RegistryStoredQueryResponse</wsa:Action>"
			+ "<wsa:RelatesTo>urn:uuid:5f0c7d5e-1b1a-4c1e-9a55-000000000001</wsa:RelatesTo></env:Header>"
			+ "<env:Body><query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'"
			+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'><rim:RegistryObjectList>"
			+ "<rim:ObjectRef id='urn:uuid:0a1b2c3d-0000-4000-8000-000000000001'/>"
			+ "</rim:RegistryObjectList></query:AdhocQueryResponse></env:Body></env:Envelope>";

	@Test
	public void storedQueryForwardedAndAnswered() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/registry", "application/soap+xml; charset=UTF-8", REGISTRY_RSP);

		ProxyTestServer.Reply r = p.post("/EldaZo/registry", "application/soap+xml; charset=UTF-8; action=\"" + RSQ + "\"", storedQuery(RSQ));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("urn:uuid:0a1b2c3d-0000-4000-8000-000000000001"));
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		List<ProxyTestServer.Received> got = p.peer().received("/registry");
		assertEquals(1, got.size());
		String fw = got.get(0).text();
		assertTrue(fw, fw.contains("4711^^^&amp;1.2.3.4&amp;ISO"));
		// added by the handler QueryArgumentModify (code map QueryArgumentModify_Arguments)
		assertTrue(fw, fw.contains("$XDSDocumentEntryStatus"));
		assertTrue(fw, fw.contains("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"));
		// its transaction log (with timers) and STL lines (with parts)
		List<String> logged = p.logged();
		assertTrue(logged.stream().anyMatch(l -> l.startsWith("AL.EldaZo ") && l.contains("[RegistryStoredQuery]") && l.contains("ProxyCall TO")
				&& l.contains("---- TIMER ----")));
		assertTrue(logged.stream().anyMatch(l -> l.startsWith("STL.EldaZo ") && l.contains("action=RegistryStoredQuery") && l.contains("ProxyCall.sendSoap")));
	}

	@Test
	public void serviceWhoseContentFilterRejectsIsNoSecondMatch() throws Exception
	{
		// a second service on /EldaZo/registry (its name comes after Registry in the service map) whose content filter takes another action
		secondServiceIsNoMatch("urn:ihe:iti:2007:CrossGatewayQuery");
	}

	/** NOT:NOT_NULL: the request action is set, so the inverted filter rejects */
	@Test
	public void serviceWhoseInvertedNotNullFilterRejectsIsNoSecondMatch() throws Exception
	{
		secondServiceIsNoMatch("NOT:NOT_NULL");
	}

	private static void secondServiceIsNoMatch(String rqActionFilter) throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/registry", "application/soap+xml; charset=UTF-8", REGISTRY_RSP);
		p.writeCodeMap("proxy", "OtherAction_ContentFilter.xml", "<codeMap name=\"OtherAction_ContentFilter\" group=\"RQ\">"
				+ "<codeItem key=\"SERVICE.RQ_ACTION\" value=\"" + rqActionFilter + "\"/></codeMap>");
		String dn = "cn=99,ou=Proxy-Service-Registry,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit";
		p.ldap().add("dn: " + dn, "objectClass: top", "objectClass: cfgEntry", "cn: 99", "cfgElement: ProxyServiceName=RegistryUnused",
				"cfgElement: FilterRequestUri=/EldaZo/registry#", "cfgElement: SimpleDestination=$PEER_URL/registry", "cfgElement: ContentFilter=OtherAction");
		try
		{
			assertEquals(200, p.reload().status);
			ProxyTestServer.Reply r = p.post("/EldaZo/registry", "application/soap+xml; charset=UTF-8; action=\"" + RSQ + "\"", storedQuery(RSQ));
			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		} finally
		{
			p.ldap().delete(dn);
			p.reload();
			p.peer().clear(); // storedQueryForwardedAndAnswered counts what reaches /registry
		}
	}

	@Test
	public void unknownActionGetsFault() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		String action = "urn:ihe:iti:2007:NoSuchQuery";
		ProxyTestServer.Reply r = p.post("/EldaZo/registry", "application/soap+xml; charset=UTF-8; action=\"" + action + "\"", storedQuery(action));
		assertTrue(r.toString(), r.status >= 400);
		assertTrue(r.body, r.body.contains("Fault"));
		assertTrue(r.body, r.body.contains(action));
	}
}
