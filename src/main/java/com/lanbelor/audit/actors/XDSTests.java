/*
 * Builds a registry stored-query audit and a document-set update audit directly with the melvitro
 * audit-trail constructors, sharing the source, user, patient, document and transaction-report
 * objects. It then takes each audit's document root, prints it and validates it against the
 * general Gazelle check and the transaction-specific one.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.AuditLib;
import com.melvitro.log.audittrail2.QueryRegistry_StoredQuery;
import com.melvitro.log.audittrail2.UpdateDocumentSet_Receive;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.ParticipantObjectIDType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * XDS audits of the proxy's registry service, built the way XdsAuditHandler.doXdsServerAudit
 * builds them: a registry stored query (ITI-18) and a document set update (ITI-42, action "U").
 */
public class XDSTests {

	static final ActiveParticipant SOURCE = new ActiveParticipant("http://www.w3.org/2005/08/addressing/anonymous", null, null, "127.0.0.1", "2");
	static final ActiveParticipant USER = new ActiveParticipant("jdoe", null);
	static final String PATIENT = "15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO";

	/**
	 * A new object per call; it carries the value 1500 as UTF-8 bytes under the type DURATION,
	 * next to the transaction ID.
	 */
	static ParticipantObject transactionReport() {
		return new ParticipantObject("urn:uuid:6e2d0b6c-5f0a-4f3b-9d39-5c1f3f0e2a11", "Transaction ID", null, "DURATION",
				"1500".getBytes(StandardCharsets.UTF_8));
	}

	static ParticipantObject[] documents() {
		return new ParticipantObject[] { new ParticipantObject("1.2.40.0.34.99.4613.7.1", null, null, "Metadata",
				"uniqueId=1.2.40.0.34.99.4613.7.1".getBytes(StandardCharsets.UTF_8)) };
	}

	@Test
	public void testStoredQuery() throws Exception {
		ActiveParticipant destination = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/XdsRegistry", null, null, "127.0.0.1", "2");
		// The MIME encoder breaks lines every 76 characters with CRLF: the request is 175 UTF-8
		// bytes, giving 236 Base64 characters in four lines (76, 76, 76, 8), so the audit holds a
		// wrapped value.
		String request = Base64.getMimeEncoder().encodeToString(("<query:AdhocQueryRequest xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\">"
				+ "<AdhocQuery id=\"urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d\"/></query:AdhocQueryRequest>").getBytes(StandardCharsets.UTF_8));
		// The query participant's ID equals the AdhocQuery id inside the encoded request, so both
		// places name the same stored query.
		QueryRegistry_StoredQuery audit = new QueryRegistry_StoredQuery("0", "XdsRegistryProxy/reg1", "Example-Enterprise",
				AuditSourceType.IHE_DOCUMENT_REGISTRY, SOURCE, destination, USER,
				new ParticipantObject(PATIENT, null, null, null, null),
				new ParticipantObject("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, request, null, null),
				documents(), ParticipantObjectIDType.IHE_TRANSACTION_REGISTRY_STORED_QUERY, transactionReport());
		// Here getXML returns a whole DOM document, unlike the XCPD audits, so its root element is
		// the one printed and validated.
		Element el = audit.getXML().getDocumentElement();
		System.out.println(AuditLib.toString(el));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-18 Document Registry audit message [DICOM extension compatible]", el);
	}

	@Test
	public void testUpdateDocumentSet() throws Exception {
		ActiveParticipant destination = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/XdsRegistry", null, null, "127.0.0.1", "2");
		// The destination carries the user's ID as its alternative ID, unlike the stored-query
		// test, where the destination has none.
		destination.setAlternativeId("jdoe");
		// The patient is passed as two separate participant objects with the same ID.
		UpdateDocumentSet_Receive audit = new UpdateDocumentSet_Receive("0", "XdsRegistryProxy/reg1", "Example-Enterprise",
				AuditSourceType.IHE_DOCUMENT_REGISTRY, SOURCE, destination, USER,
				new ParticipantObject(PATIENT, null, null, null, null), new ParticipantObject(PATIENT, null, null, null, null),
				documents(), ParticipantObjectIDType.IHE_TRANSACTION_REGISTER_DOCUMENT_SET_B, transactionReport(), false);
		Element el = audit.getXML().getDocumentElement();
		System.out.println(AuditLib.toString(el));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-42 Document Registry audit message (Update) [DICOM extension compatible]", el);
	}
}
