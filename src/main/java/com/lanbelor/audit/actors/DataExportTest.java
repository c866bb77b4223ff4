/*
 * Builds one retrieve-document-set audit of a repository and checks its XML against the general
 * rules and the ITI-43 rules. The message has a source, a repository destination, a user, no
 * patient, one document object and a transaction report. The XML is printed before it is checked.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.AuditLib;
import com.melvitro.log.audittrail2.RetrieveDocumentSet_Receive;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.ParticipantObjectIDType;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * "Export" audit (DICOM 110106) of a document the proxy's repository service hands out on a
 * retrieve (ITI-43), built the way XdsAuditHandler.doXdsServerAudit builds it: one audit a
 * requested document, without patient.
 */
public class DataExportTest {

	@Test
	public void testRetrieve() throws Exception {
		// The destination is the repository endpoint, given with its loopback network address.
		ActiveParticipant destination = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/XdsRepository", null, null, "127.0.0.1", "2");
		// The patient argument is null, and one ParticipantObject holds the requested document's
		// unique ID.
		RetrieveDocumentSet_Receive audit = new RetrieveDocumentSet_Receive("0", "XdsRepositoryProxy/rep1", "Example-Enterprise",
				AuditSourceType.IHE_DOCUMENT_REPOSITORY, XDSTests.SOURCE, destination, XDSTests.USER, null,
				new ParticipantObject("1.2.40.0.34.99.4613.7.1", null, null, null, null),
				ParticipantObjectIDType.IHE_TRANSACTION_REPORT_REPOSITORY_RETRIEVE_REPORTS, XDSTests.transactionReport());
		Element el = audit.getXML().getDocumentElement();
		System.out.println(AuditLib.toString(el));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		// Two checks run in turn on the same element, first the general rule set and then the
		// ITI-43 one. A failure in either one fails the test.
		TestHelper.checkAgainstGazelle("IHE - ITI-43 Document Repository audit message [DICOM extension compatible]", el);
	}
}
