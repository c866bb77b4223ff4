/*
 * Both tests use the one shared ProxyTestServer and follow the same pattern. Each changes the
 * running proxy's configuration, reloads it, posts one request that the peer answers with a canned
 * registry message, and then looks for the expected lines among the logged output. The first test
 * only switches the LogLevel in LDAP. The second adds a service entry and moves XdsAttributeSTL
 * into the response phase. Each finally block undoes its own changes and clears the peer, so later
 * tests see the original configuration.
 */
package com.lanbelor.proxy.handler.xds;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.rewrite;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static com.lanbelor.proxy.server.XdsMessages.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.List;

import org.junit.Test;

/**
 * The registry proxy service RegistryContentLog (/EldaZo/registry/contentlog, handlers XdsContentLog
 * and XdsAttributeSTL): with the LogLevel CONTENT a registered document set gets a content log of
 * its document (uniqueID, class code with its display, creation time) in AL.EldaZo, and its
 * transaction log (STL) the author institution, author and class code (display).
 */
public class XdsContentLogHandlersTest
{
	/**
	 * The peer's registry answer uses this action with "Response" appended.
	 */
	private static final String REGISTER = "urn:ihe:iti:2007:RegisterDocumentSet-b";
	/**
	 * The LDAP entry whose multi-valued cfgElement attribute holds the LogLevel value that
	 * logLevel swaps.
	 */
	private static final String GENERAL = "cn=0,ou=General,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit";
	/**
	 * Id of the registry package; the ExternalIdentifier and the Classification in SUBMISSION_SET
	 * point at it through registryObject and classifiedObject.
	 */
	private static final String SS = "urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000011";
	/** a submission set (author institution and author) with a discharge summary */
	private static final String SUBMISSION_SET = stableEntry(9, PID, "2.999.1.7.9", null).replace("</rim:Slot></rim:Classification>",
			"</rim:Slot><rim:Name><rim:LocalizedString value='Discharge summary'/></rim:Name></rim:Classification>")
			+ "<rim:RegistryPackage id='" + SS + "'>"
			+ "<rim:Slot name='authorInstitution'><rim:ValueList><rim:Value>Klinikum Test^^^^^^^^^2.999.7</rim:Value></rim:ValueList></rim:Slot>"
			+ "<rim:Slot name='authorPerson'><rim:ValueList><rim:Value>^Arzt^Eva</rim:Value></rim:ValueList></rim:Slot>"
			+ "<rim:ExternalIdentifier id='urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000012' identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' registryObject='"
			+ SS + "' value='" + xml(PID) + "'/></rim:RegistryPackage>"
			+ "<rim:Classification classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd' classifiedObject='" + SS + "' id='urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000013'/>";

	/**
	 * The delete removes exactly the value "LogLevel=" + from, so from must be the level currently
	 * stored. This is why cleanup passes CONTENT, INFO after a switch from INFO to CONTENT.
	 */
	private static void logLevel(ProxyTestServer p, String from, String to) throws Exception
	{
		p.ldap().modify(GENERAL, new Modification(ModificationType.DELETE, "cfgElement", "LogLevel=" + from),
				new Modification(ModificationType.ADD, "cfgElement", "LogLevel=" + to));
		// Changing the directory alone does not affect the running proxy; reload makes it read the
		// new level.
		p.reload();
	}

	@Test
	public void submissionContentLoggedAndStlValuesSet() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/registry", SOAP12, registryAnswer(REGISTER + "Response"));
		String submission = "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><rim:RegistryObjectList>"
				+ SUBMISSION_SET + "</rim:RegistryObjectList></lcm:SubmitObjectsRequest>";
		// The level must be CONTENT before the post, because the content log line is checked
		// afterwards.
		logLevel(p, "INFO", "CONTENT");
		try
		{
			// This URI selects the RegistryContentLog service, which has XdsContentLog and
			// XdsAttributeSTL in its chain.
			ProxyTestServer.Reply r = p.post("/EldaZo/registry/contentlog", contentType(REGISTER), request(REGISTER, null, submission));

			assertEquals(r.toString(), 200, r.status);
			List<String> logged = p.logged();
			// 2.999.1.7.9 is the uniqueID given to stableEntry, and the display text is the
			// LocalizedString that SUBMISSION_SET inserts into its classification.
			assertTrue(logged.stream().anyMatch(l -> l.startsWith("AL.EldaZo ") && l.contains("Type=\"XdsSubmit\"") && l.contains("SpecificType=\"NewDocument\"")
					&& l.contains(">2.999.1.7.9<") && l.contains("Display=\"Discharge summary\"") && l.contains("<ServiceName>RegistryContentLog</ServiceName>")));
			// ORG takes only the name before the ^ separators, e.g. "Klinikum
			// Test^^^^^^^^^2.999.7" gives "Klinikum Test". USR keeps "^Arzt^Eva" unchanged.
			assertTrue(logged.stream().anyMatch(l -> l.startsWith("STL.EldaZo ") && l.contains("ORG=Klinikum Test USR=^Arzt^Eva XCC=Discharge summary")));
		} finally
		{
			logLevel(p, "CONTENT", "INFO");
			p.peer().clear();
		}
	}

	/** XdsAttributeSTL in the response phase (a registry proxy for queries) takes the values of the answer */
	@Test
	public void stlValuesOfQueryAnswer() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// The answer renames the institution, so "Klinikum Query" in the STL line shows that the
		// values came from the answer and not from the FindDocuments request.
		p.peer().answer("/registry", SOAP12, queryAnswer(SUBMISSION_SET.replace("Klinikum Test", "Klinikum Query")));
		String rsq = "urn:ihe:iti:2007:RegistryStoredQuery";
		String dn = "cn=98,ou=Proxy-Service-Registry,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit";
		// Switches the handler's phase from RQ to RSP in its injection code map; cleanup switches
		// it back.
		rewrite(p, "proxy", "XdsAttributeSTL_HandlerInjection.xml", "value=\"RQ\"", "value=\"RSP\"");
		// Service cn=98 routes /EldaZo/registry/querystl to the peer registry with only
		// XdsAttributeSTL injected.
		p.ldap().add("dn: " + dn, "objectClass: top", "objectClass: cfgEntry", "cn: 98", "cfgElement: ProxyServiceName=RegistryQueryStl",
				"cfgElement: FilterRequestUri=/EldaZo/registry/querystl#", "cfgElement: SimpleDestination=$PEER_URL/registry", "cfgElement: InjectionHandlers=XdsAttributeSTL");
		try
		{
			p.reload();
			ProxyTestServer.Reply r = p.post("/EldaZo/registry/querystl", contentType(rsq),
					request(rsq, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", PID, null)));

			assertEquals(r.toString(), 200, r.status);
			assertTrue(p.logged().stream().anyMatch(l -> l.startsWith("STL.EldaZo ") && l.contains("ORG=Klinikum Query USR=^Arzt^Eva XCC=Discharge summary")));
		} finally
		{
			// Cleanup runs in reverse order: delete the entry, restore the code map, then reload
			// so both are in effect before the peer is cleared.
			p.ldap().delete(dn);
			rewrite(p, "proxy", "XdsAttributeSTL_HandlerInjection.xml", "value=\"RSP\"", "value=\"RQ\"");
			p.reload();
			p.peer().clear();
		}
	}
}
