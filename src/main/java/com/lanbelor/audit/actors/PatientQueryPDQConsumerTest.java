/*
 * Builds the HL7 v2 Patient Demographics Query audits of the consumer and the supplier from the
 * same fixed participants and query. Each test asserts that the builder returned an audit and
 * prints its XML. It then validates the message with TestHelper's general check and the ITI-21
 * rule set of that side. The query is an HL7 v2 QPD segment ending in a carriage return, carried
 * Base64-encoded.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.dicomsupp95.pdq.PatientDemographicsConsumerAudit;
import com.lanbelor.audit.dicomsupp95.pdq.PatientDemographicsSupplierAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedList;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * ITI-21 Patient Demographics Query audits of the consumer (the node that asks) and the supplier.
 */
public class PatientQueryPDQConsumerTest {

	/**
	 * The IDs are application|facility pairs, as HL7 v2 nodes are named; both tests pass SUPPLIER
	 * as destination and CONSUMER as source.
	 */
	private static final ActiveParticipant CONSUMER = new ActiveParticipant("PDQConsumerApp|Facility", "4711", null, "127.0.0.1", "2");
	private static final ActiveParticipant SUPPLIER = new ActiveParticipant("PDQSupplierApp|Facility", "4712", null, "127.0.0.1", "2");
	/**
	 * The segment is encoded to UTF-8 before Base64, so the trailing carriage return survives
	 * inside the encoded value.
	 */
	private static final String QUERY = Base64.getEncoder().encodeToString("QPD|IHE PDQ Query^IHE PDQ Query^IHE|Q-1|@PID.5.1.1^MOORE~@PID.8^F\r".getBytes(StandardCharsets.UTF_8));

	private static LinkedList<String> patients() {
		LinkedList<String> li = new LinkedList<String>();
		li.add("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO");
		return li;
	}

	@Test
	public void testConsumer() throws Exception {
		// The query object's ID "Q-1" matches the query tag in QPD-2 of the encoded segment.
		PatientDemographicsConsumerAudit audit = new PatientDemographicsConsumerAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, SUPPLIER, CONSUMER)
				.setAuditSourceID("TestAuditSourceID")
				.setAuditSourceType("4")
				.setHumanRequestor(new ActiveParticipant("jdoe", null, "John Doe", "127.0.0.1", "2"))
				.setMessageIdObject("MSG-0001".getBytes())
				.setPatients(patients())
				.setQuery(new ParticipantObject("Q-1", null, QUERY, null, null))
				.build();
		Assert.assertNotNull(audit);
		Element el = audit.getXML();
		System.out.println(AuditLib.toString(el));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-21 Patient Demographics Consumer audit message [DICOM extension compatible]", el);
	}

	@Test
	public void testSupplier() throws Exception {
		// Unlike the consumer test, this message has no human requestor, since only the consumer
		// side adds one.
		PatientDemographicsSupplierAudit audit = new PatientDemographicsSupplierAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, SUPPLIER, CONSUMER)
				.setAuditSourceID("TestAuditSourceID")
				.setAuditSourceType("4")
				.setMessageIdObject("MSG-0001".getBytes())
				.setPatients(patients())
				.setQuery(new ParticipantObject("Q-1", null, QUERY, null, null))
				.build();
		Assert.assertNotNull(audit);
		Element el = audit.getXML();
		System.out.println(AuditLib.toString(el));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-21 Patient Demographics Supplier audit message [DICOM extension compatible]", el);
	}
}
