/*
 * Builds a configuration in memory, asks PatientUtils for the merge message of one CPID and reads
 * the result back with the hl7v3 extractors. No server or peer is involved. The assertions tie the
 * setters to where their values land: the CPID as the replaced id, the merge-known id and domain
 * as the surviving patient, and the device OIDs as receiver and sender.
 */
package com.lanbelor.proxy.handler.zpi;

import static org.junit.Assert.assertEquals;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.DuplicatesResolvedExtractor;
import com.lanbelor.hl7v3.extractor.MessageExtractor;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;

import org.junit.Test;

/**
 * The ZPI helper that builds the message deleting a patient's CPID at the ZPI (a merge of the CPID
 * into the configured "merge known" patient), schema validation included, as ZPIFQUtils queues it.
 */
public class PatientUtilsTest {

	@Test
	public void mergeForDeleteMessage() throws Exception {
		ZPIIntegrationConfiguration cfg = new ZPIIntegrationConfiguration();
		cfg.setSenderDeviceOID("1.2.40.0.34.99.4.1");
		cfg.setSenderOrgOID("1.2.40.0.34.99.4");
		cfg.setReceiverDeviceOID("1.2.40.0.34.3.1.1");
		cfg.setReceiverOrgOID("1.2.40.0.34.3.1");
		cfg.setCommunityDomain("1.2.40.0.34.99.4.9");
		cfg.setOrganizationName("Klinikum Nord");
		cfg.setMergeKnownPatientId("KNOWN-1");
		cfg.setMergeKnownPatientDomain("1.2.40.0.34.3.1.2");
		// Turns on outgoing validation, so building the message below also runs it and any failure
		// there fails the test.
		cfg.setOutgoingZPIXmlValidationEnabled(true);

		// The CPID's root is the same value as the configured community domain.
		PRPAIN201304UV02 msg = PatientUtils.createMergeForDeleteMessage(IdentifierCreator.createIdentifier("1.2.40.0.34.99.4.9", "CPID-4711"), cfg);

		// Only the first replacement id is checked, because the message is built from a single
		// identifier.
		assertEquals("CPID-4711", DuplicatesResolvedExtractor.extractReplacementIDs(msg).get(0).getExtension());
		PRPAMT201303UV02Patient survivor = DuplicatesResolvedExtractor.extractPatient(msg);
		assertEquals("KNOWN-1", survivor.getId().get(0).getExtension());
		assertEquals("1.2.40.0.34.3.1.2", survivor.getId().get(0).getRoot());
		assertEquals("1.2.40.0.34.3.1.1", MessageExtractor.extractReceiverID(msg).getRoot());
		assertEquals("1.2.40.0.34.99.4.1", MessageExtractor.extractSenderID(msg).getRoot());
	}
}
