/*
 * Checks HL7Validator against sample messages. Each test asks getHL7Validator for the validator of
 * one profile (actor, transaction, message type). It feeds that validator either a v2 message
 * parsed from an ER7 resource or a v3 message read as a JDOM document, then asserts on the
 * report's result and error text. Negative cases are made from the good samples: by text
 * replacement before parsing for v2, or by removing or changing elements of the parsed tree for
 * v3. Each negative case therefore depends on the exact text of its resource. A profile with no
 * validator must make getHL7Validator throw NoHL7ValidatorFound.
 */
package com.lanbelor.ihe.hl7.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.lanbelor.ihe.tf.Actor;
import com.lanbelor.ihe.tf.MessageType;
import com.lanbelor.ihe.tf.Transaction;
import com.lanbelor.xml.validation.ValidationReport;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * HL7Validator picks the schema of the message profile (actor, transaction, message type) and
 * validates HL7 v2 messages (through their XML encoding) and HL7 v3 messages against it.
 */
public class HL7ValidatorTest {

	/**
	 * JDOM's getChild matches on namespace as well as name, so every lookup in the v3 samples must
	 * pass this namespace.
	 */
	private static final Namespace V3 = Namespace.getNamespace("urn:hl7-org:v3");

	/**
	 * Reads /messages/v2/<name>.er7 and applies replace as (search, replacement) pairs in order,
	 * each pair replacing every occurrence. The array must therefore hold an even number of
	 * strings. For example, v2("ADT_A01", "PV1||I\r", "") deletes that segment before parsing.
	 */
	private static Message v2(String name, String... replace) throws Exception {
		try (InputStream in = HL7ValidatorTest.class.getResourceAsStream("/messages/v2/" + name + ".er7")) {
			String er7 = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (int i = 0; i < replace.length; i += 2) er7 = er7.replace(replace[i], replace[i + 1]);
			PipeParser parser = new PipeParser();
			// Parser-level validation is off so that messages edited to break the profile still
			// parse and reach HL7Validator, which must report the faults itself.
			parser.getParserConfiguration().setValidating(false);
			return parser.parse(er7);
		}
	}

	/**
	 * testV3 names each file after the message type's toString, so the resource name and the enum
	 * must agree.
	 */
	private static Document v3(String name) throws Exception {
		return new SAXBuilder().build(HL7ValidatorTest.class.getResource("/messages/v3/" + name + ".xml"));
	}

	/**
	 * The error list as one string, used both as the assertion message and as the text searched
	 * for expected fragments.
	 */
	private static String errors(ValidationReport report) {
		return report.getErrors().toString();
	}

	@Test
	public void testV2PatientFeed() throws Exception {
		HL7Validator validator = HL7Validator.getHL7Validator(Actor.PAT_IDENTITY_SRC, Transaction.ITI_8, MessageType.ADT_A01);
		ValidationReport report = validator.validate(v2("ADT_A01"));
		// With the error text as the assertion message, a failure shows what the validator
		// complained about.
		assertTrue(errors(report), report.getResult());
		assertEquals(0, report.getErrors().size());

		// no patient identifier, no visit
		report = validator.validate(v2("ADT_A01", "PID|||15000^^^IHE&1.3.6.1.4.1.21367.13.20.4000&ISO|", "PID||||", "PV1||I\r", ""));
		assertFalse(report.getResult());
		// The first replacement blanks the PID-3 identifier list and the second removes the whole
		// PV1 segment, including its carriage-return terminator, so the errors must name both
		// PID.3 and PV1.
		assertTrue(errors(report), errors(report).contains("PID.3"));
		assertTrue(errors(report), errors(report).contains("PV1"));

		// an A01 is no A04 (register a patient)
		report = HL7Validator.getHL7Validator(Actor.PAT_IDENTITY_SRC, Transaction.ITI_8, MessageType.ADT_A04).validate(v2("ADT_A01"));
		// This is the same valid A01 checked against the A04 profile, so the error text must quote
		// the trigger event 'A04'.
		assertFalse(report.getResult());
		assertTrue(errors(report), errors(report).contains("'A04'"));
	}

	@Test
	public void testV2PixQuery() throws Exception {
		ValidationReport report = HL7Validator.getHL7Validator(Actor.PAT_IDENTITY_CONSUMER, Transaction.ITI_9, MessageType.QBP_Q23)
				.validate(v2("QBP_Q23"));
		assertTrue(errors(report), report.getResult());

		HL7Validator response = HL7Validator.getHL7Validator(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_9, MessageType.RSP_K23);
		// Each call parses the resource again, so the message and the assertion text come from two
		// separate validations of identical input.
		assertTrue(errors(response.validate(v2("RSP_K23"))), response.validate(v2("RSP_K23")).getResult());
		// Changing MSA-1 from AA to XX gives an acknowledgement code outside the allowed set, and
		// the report must quote the bad value.
		report = response.validate(v2("RSP_K23", "MSA|AA|", "MSA|XX|"));
		assertFalse(report.getResult());
		assertTrue(errors(report), errors(report).contains("XX"));
	}

	@Test
	public void testV3() throws Exception {
		Object[][] profiles = {
				{ Actor.PAT_IDENTITY_SRC, Transaction.ITI_44, MessageType.PRPA_IN201301UV02 },
				{ Actor.PAT_IDENTITY_SRC, Transaction.ITI_44, MessageType.PRPA_IN201302UV02 },
				{ Actor.PAT_IDENTITY_SRC, Transaction.ITI_44, MessageType.PRPA_IN201304UV02 },
				{ Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_44, MessageType.MCCI_IN000002UV01 },
				{ Actor.PAT_IDENTITY_CONSUMER, Transaction.ITI_45, MessageType.PRPA_IN201309UV02 },
				{ Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_45, MessageType.PRPA_IN201310UV02 },
				{ Actor.PDC, Transaction.ITI_47, MessageType.PRPA_IN201305UV02 },
				{ Actor.PDC, Transaction.ITI_47, MessageType.QUQI_IN000003UV01 },
				{ Actor.PDS, Transaction.ITI_47, MessageType.PRPA_IN201306UV02 } };
		for (Object[] p : profiles) {
			ValidationReport report = HL7Validator.getHL7Validator((Actor) p[0], (Transaction) p[1], (MessageType) p[2])
					.validate(v3(p[2].toString()));
			// Prefixing the message type identifies which row failed.
			assertTrue(p[2] + ": " + errors(report), report.getResult());
		}
	}

	@Test
	public void testV3Invalid() throws Exception {
		HL7Validator recordAdded = HL7Validator.getHL7Validator(Actor.PAT_IDENTITY_SRC, Transaction.ITI_44, MessageType.PRPA_IN201301UV02);
		// a patient without ID
		Document doc = v3("PRPA_IN201301UV02");
		// Walks root, controlActProcess, subject, registrationEvent, subject1, patient. If any
		// step is absent, getChild returns null and the next call throws NullPointerException, so
		// the test errors before the validator is reached.
		Element patient = doc.getRootElement().getChild("controlActProcess", V3).getChild("subject", V3)
				.getChild("registrationEvent", V3).getChild("subject1", V3).getChild("patient", V3);
		patient.removeChildren("id", V3);
		ValidationReport report = recordAdded.validate(doc);
		assertFalse(report.getResult());
		assertTrue(errors(report), errors(report).contains("statusCode"));

		// another interaction
		report = recordAdded.validate(v3("PRPA_IN201309UV02"));
		// The same record-added validator must reject a message of another interaction, here the
		// ITI-45 query sample.
		assertFalse(report.getResult());

		// an acknowledgement of an unknown type
		doc = v3("MCCI_IN000002UV01");
		// Sets acknowledgement/typeCode/@code to a code outside the acknowledgement code set; the
		// report must then quote ZZ.
		doc.getRootElement().getChild("acknowledgement", V3).getChild("typeCode", V3).setAttribute("code", "ZZ");
		report = HL7Validator.getHL7Validator(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_44, MessageType.MCCI_IN000002UV01).validate(doc);
		assertFalse(report.getResult());
		assertTrue(errors(report), errors(report).contains("ZZ"));
	}

	/**
	 * Passes only if getHL7Validator itself throws for this combination, before any message is
	 * validated.
	 */
	@Test(expected = NoHL7ValidatorFound.class)
	public void testNoProfile() throws Exception {
		HL7Validator.getHL7Validator(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_10, MessageType.ACK_A31);
	}
}
