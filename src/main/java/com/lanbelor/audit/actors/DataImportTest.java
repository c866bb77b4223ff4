/*
 * Builds the receive-side audits of an XDS repository and an XDS registry. Each test fills the
 * message with the shared source, user, patient, documents and transaction report from XDSTests,
 * and then checks it against the general rules and against the rules of its own transaction,
 * ITI-41 or ITI-42.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.AuditLib;
import com.melvitro.log.audittrail2.DocumentInsert_Receive;
import com.melvitro.log.audittrail2.RegisterDocumentSet_Receive;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.ParticipantObjectIDType;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * "Import" audits (DICOM 110107) of document sets the proxy's XDS services receive, built the way
 * XdsAuditHandler.doXdsServerAudit builds them: provide and register (ITI-41, repository) and
 * register (ITI-42, registry).
 */
public class DataImportTest {

	@Test
	public void testProvideAndRegister() throws Exception {
		// The alternative user ID is set only on the repository's destination, so the ITI-41
		// message is checked with it and the ITI-42 message is checked without it.
		ActiveParticipant destination = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/XdsRepository", null, null, "127.0.0.1", "2");
		destination.setAlternativeId("jdoe");
		// The same patient is given twice as two separate ParticipantObject values, and the last
		// argument is false.
		DocumentInsert_Receive audit = new DocumentInsert_Receive("0", "XdsRepositoryProxy/rep1", "Example-Enterprise",
				AuditSourceType.IHE_DOCUMENT_REPOSITORY, XDSTests.SOURCE, destination, XDSTests.USER,
				new ParticipantObject(XDSTests.PATIENT, null, null, null, null), new ParticipantObject(XDSTests.PATIENT, null, null, null, null),
				XDSTests.documents(), ParticipantObjectIDType.IHE_TRANSACTION_PROVIDE_AND_REGISTER_DOCUMENT_SET_B,
				XDSTests.transactionReport(), false);
		Element el = audit.getXML().getDocumentElement();
		System.out.println(AuditLib.toString(el));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-41 Document Repository audit message [DICOM extension compatible]", el);
	}

	@Test
	public void testRegister() throws Exception {
		ActiveParticipant destination = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/XdsRegistry", null, null, "127.0.0.1", "2");
		// The arguments follow the same pattern as the provide and register test, with the
		// registry's endpoint, source type and transaction type.
		RegisterDocumentSet_Receive audit = new RegisterDocumentSet_Receive("0", "XdsRegistryProxy/reg1", "Example-Enterprise",
				AuditSourceType.IHE_DOCUMENT_REGISTRY, XDSTests.SOURCE, destination, XDSTests.USER,
				new ParticipantObject(XDSTests.PATIENT, null, null, null, null), new ParticipantObject(XDSTests.PATIENT, null, null, null, null),
				XDSTests.documents(), ParticipantObjectIDType.IHE_TRANSACTION_REGISTER_DOCUMENT_SET_B, XDSTests.transactionReport(), false);
		Element el = audit.getXML().getDocumentElement();
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-42 Document Registry audit message [DICOM extension compatible]", el);
	}
}
