/*
 * Drives the proxy cache through the running proxy: registry stored queries are posted while the
 * peer registry's answer changes, and table PCA is counted to see whether the answer was cached.
 * Expiry is tested without waiting. The cached row's PCA_UPD is moved back two days, the cleaner's
 * interval is cut from 300 s to 1 s in the directory, and the proxy is reloaded; after that, a
 * lifetime of 0 must keep the same old row. Each directory change is undone in finally with
 * another reload, because the proxy and its directory are shared with other tests.
 */
package com.lanbelor.proxy.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanbelor.proxy.ProxyTestServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The proxy cache of the running proxy: the registry service's handler XdsAttributeCache (shipped
 * map XdsAttributeCache_HandlerInjection) is chosen by its SPath content filter only for answers
 * with document entries and writes them to table PCA; the cache cleaner thread of the monitor
 * (ProxyCacheCleanerThreadTime) removes the rows older than MaxCacheLifeTime.
 */
public class ProxyCacheCleanerThreadTimeTest
{
	/**
	 * Directory entry of the General settings; each cfgElement value is one key=value pair, so a
	 * setting is changed by deleting the old pair and adding the new one in a single modify.
	 */
	private static final String DN_GENERAL = "cn=0,ou=General,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit";
	private static final String DOC_ID = "urn:uuid:7c1e5f2a-0000-4000-8000-00000000c0de";

	/**
	 * Wraps objects in a successful SOAP 1.2 AdhocQueryResponse, the form in which the peer
	 * registry returns it.
	 */
	private static String answer(String objects)
	{
		return "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
				+ "<query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'"
				+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'><rim:RegistryObjectList>" + objects
				+ "</rim:RegistryObjectList></query:AdhocQueryResponse></env:Body></env:Envelope>";
	}

	/**
	 * A document entry whose id, DOC_ID, is the key under which the cache stores it in PCA_ID.
	 */
	private static final String DOC_ENTRY = "<rim:ExtrinsicObject id='" + DOC_ID + "' mimeType='text/xml' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'"
			+ " status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>"
			+ "<rim:Slot name='creationTime'><rim:ValueList><rim:Value>20240115103000</rim:Value></rim:ValueList></rim:Slot>"
			+ "<rim:Classification classificationScheme='urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a' classifiedObject='" + DOC_ID + "'"
			+ " id='urn:uuid:7c1e5f2a-0000-4000-8000-000000000002' nodeRepresentation='11490-0'>"
			+ "<rim:Slot name='codingScheme'><rim:ValueList><rim:Value>2.16.840.1.113883.6.1</rim:Value></rim:ValueList></rim:Slot></rim:Classification>"
			+ "<rim:ExternalIdentifier id='urn:uuid:7c1e5f2a-0000-4000-8000-000000000003' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427'"
			+ " registryObject='" + DOC_ID + "' value='4711^^^&amp;1.2.3.4&amp;ISO'/>"
			+ "<rim:ExternalIdentifier id='urn:uuid:7c1e5f2a-0000-4000-8000-000000000004' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab'"
			+ " registryObject='" + DOC_ID + "' value='1.2.3.4.77.1'/>"
			+ "</rim:ExtrinsicObject>";

	private static int rows(ProxyTestServer p, String id) throws Exception
	{
		try (Connection c = p.db(); PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM PCA WHERE PCA_ID = ? AND PCA_STA = 'XDS'"))
		{
			st.setString(1, id);
			ResultSet rs = st.executeQuery();
			// COUNT(*) yields exactly one row, so next() is not checked.
			rs.next();
			return rs.getInt(1);
		}
	}

	private static void query(ProxyTestServer p) throws Exception
	{
		// Posts the stored query that SXRegProxyServiceTest builds; only the peer's answer differs
		// between calls.
		String rq = com.lanbelor.proxy.server.SXRegProxyServiceTest.storedQuery(com.lanbelor.proxy.server.SXRegProxyServiceTest.RSQ);
		ProxyTestServer.Reply r = p.post("/EldaZo/registry", "application/soap+xml; charset=UTF-8; action=\"urn:ihe:iti:2007:RegistryStoredQuery\"", rq);
		assertEquals(r.toString(), 200, r.status);
	}

	@Test
	public void cachedDocumentEntriesExpire() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();

		// an answer without document entries: the SPath filter keeps the handler out
		p.peer().answer("/registry", "application/soap+xml", answer("<rim:ObjectRef id='" + DOC_ID + "'/>"));
		query(p);
		assertEquals(0, rows(p, DOC_ID));

		// with a document entry the handler caches it
		p.peer().answer("/registry", "application/soap+xml", answer(DOC_ENTRY));
		query(p);
		assertEquals(1, rows(p, DOC_ID));

		// two days later (MaxCacheLifeTime 1.d), with the cleaner running every second
		try (Connection c = p.db(); PreparedStatement st = c.prepareStatement("UPDATE PCA SET PCA_UPD = PCA_UPD - INTERVAL '2 days' WHERE PCA_ID = ?"))
		{
			st.setString(1, DOC_ID);
			// Exactly one cached row must be backdated, or the expiry check below would pass on an
			// empty table.
			assertEquals(1, st.executeUpdate());
		}
		p.ldap().modify(DN_GENERAL, new Modification(ModificationType.DELETE, "cfgElement", "CacheTimeCleanThreadSleepInSec=300"),
				new Modification(ModificationType.ADD, "cfgElement", "CacheTimeCleanThreadSleepInSec=1"));
		try
		{
			assertEquals(200, p.reload().status);
			// Polls every 200 ms for up to 20 s until the cleaner has removed the row.
			long end = System.currentTimeMillis() + 20000;
			while (rows(p, DOC_ID) > 0 && System.currentTimeMillis() < end)
				Thread.sleep(200);
			assertEquals(0, rows(p, DOC_ID));
		} finally
		{
			p.ldap().modify(DN_GENERAL, new Modification(ModificationType.DELETE, "cfgElement", "CacheTimeCleanThreadSleepInSec=1"),
					new Modification(ModificationType.ADD, "cfgElement", "CacheTimeCleanThreadSleepInSec=300"));
			// Restores the shipped 300 s interval even if an assertion failed.
			p.reload();
		}
		// no run failed (a failed run is always logged), also not its HISP MDN step (remotehisp.properties)
		assertFalse(p.logged().toString(), p.logged().stream().anyMatch(l -> l.contains("ProxyCacheCleanerThreadTime failed")));

		// a lifetime of 0 is unlimited: the cleaner keeps an entry of two days
		query(p);
		// The row was removed above, so the query just before cached it again; it is now backdated
		// the same way.
		try (Connection c = p.db(); PreparedStatement st = c.prepareStatement("UPDATE PCA SET PCA_UPD = PCA_UPD - INTERVAL '2 days' WHERE PCA_ID = ?"))
		{
			st.setString(1, DOC_ID);
			assertEquals(1, st.executeUpdate());
		}
		// Log lines up to here are skipped, so only runs under the new settings count.
		int from = p.logged().size();
		p.ldap().modify(DN_GENERAL, new Modification(ModificationType.DELETE, "cfgElement", "CacheTimeCleanThreadSleepInSec=300"),
				new Modification(ModificationType.ADD, "cfgElement", "CacheTimeCleanThreadSleepInSec=1"),
				new Modification(ModificationType.DELETE, "cfgElement", "MaxCacheLifeTime=1.d"), new Modification(ModificationType.ADD, "cfgElement", "MaxCacheLifeTime=0"));
		try
		{
			assertEquals(200, p.reload().status);
			// Three seconds give the 1 s cleaner about three runs.
			Thread.sleep(3000);
			assertEquals(1, rows(p, DOC_ID));
			assertFalse(p.logged().toString(), p.logged().stream().skip(from).anyMatch(l -> l.contains("ProxyCacheCleanerThreadTime failed")));
		} finally
		{
			p.ldap().modify(DN_GENERAL, new Modification(ModificationType.DELETE, "cfgElement", "CacheTimeCleanThreadSleepInSec=1"),
					new Modification(ModificationType.ADD, "cfgElement", "CacheTimeCleanThreadSleepInSec=300"),
					new Modification(ModificationType.DELETE, "cfgElement", "MaxCacheLifeTime=0"), new Modification(ModificationType.ADD, "cfgElement", "MaxCacheLifeTime=1.d"));
			p.reload();
		}
	}
}
