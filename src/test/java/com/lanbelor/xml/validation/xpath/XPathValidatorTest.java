/*
 * Builds validator configurations as temp files, parses them with parseConfigFile and validates
 * JDOM documents built from a one-patient message template. The ValidationResult sorts its units
 * into success, warning and error lists. The first test registers a custom XPath function class
 * under a namespace and compares its boolean result, as a string, with possibleValues. The second
 * compares the string value of plain paths instead.
 */
package com.lanbelor.xml.validation.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * XPathValidator with the SVNR function (Austrian social security number check digit): rules from
 * a configuration file, run on every patient of an HL7 v3 message.
 */
public class XPathValidatorTest {

	/**
	 * The expression's spirit prefix is bound to the same namespace the Function is registered
	 * under. possibleValues='true' makes a true result a success; any other result becomes an
	 * ERROR unit carrying errorCode SVNR-1.
	 */
	private static final String CONFIG = "<XPathValidation><Configuration>"
			+ "<NamespaceMapping><Namespace prefix='hl7' uri='urn:hl7-org:v3'/>"
			+ "<Namespace prefix='spirit' uri='http://www.tiani-spirit.com/xpath'/></NamespaceMapping>"
			+ "<CustomFunctions><Function name='valid-ssn' namespace='http://www.tiani-spirit.com/xpath'"
			+ " class='com.lanbelor.xml.validation.xpath.extension.SSNChecker'/></CustomFunctions></Configuration>"
			+ "<validationContext xPathRoot='//hl7:patient' description='SVNR of the patient'>"
			+ "<validationUnit expression=\"spirit:valid-ssn(hl7:id[@root='1.2.40.0.10.1.4.3.1']/@extension)\""
			+ " possibleValues='true' level='ERROR' message='invalid SVNR' errorCode='SVNR-1'/>"
			+ "</validationContext></XPathValidation>";

	/**
	 * Puts a single patient with an id under the root the unit filters on, so //hl7:patient
	 * matches once and the function receives the given number as the extension.
	 */
	private static String message(String svnr) {
		return "<PRPA_IN201301UV02 xmlns='urn:hl7-org:v3'><controlActProcess><subject><registrationEvent><subject1>"
				+ "<patient><id root='1.2.40.0.10.1.4.3.1' extension='" + svnr + "'/></patient>"
				+ "</subject1></registrationEvent></subject></controlActProcess></PRPA_IN201301UV02>";
	}

	@Test
	public void testSvnr() throws Exception {
		File cfg = File.createTempFile("xpathValidator", ".xml");
		cfg.deleteOnExit();
		Files.write(cfg.toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
		XPathValidator validator = new XPathValidator();
		validator.parseConfigFile(cfg, false);
		assertEquals(1, validator.getValidationContextList().size());

		// 1237010180: 1*3 + 2*7 + 3*9 + 0*5 + 1*8 + 0*4 + 1*2 + 8*1 + 0*6 = 62, 62 mod 11 = 7
		ValidationResult good = validator.validate(new SAXBuilder().build(new StringReader(message("1237010180"))));
		assertTrue(good.toString(), good.getResult());
		assertEquals(1, good.getSuccessUnits().size());

		// Only the fourth digit differs. The weighted sum of the other nine digits is still 62,
		// giving 7, which no longer matches the 8 in that position, so the function yields false.
		ValidationResult bad = validator.validate(new SAXBuilder().build(new StringReader(message("1238010180"))));
		assertFalse(bad.getResult());
		assertEquals(1, bad.getErrorUnits().size());
		ValidationResultUnit unit = bad.getErrorUnits().get(0);
		// The unit value is the string form of the expression result. The unit's xPath names the
		// context node, here ending in patient.
		assertEquals("false", unit.getValue());
		assertEquals("SVNR-1", unit.getValidationUnit().getErrorCode());
		assertTrue(unit.getxPath(), unit.getxPath().endsWith("patient"));
	}

	@Test
	public void unitsSelectingANodeOrNothingAreComparedByTheirStringValue() throws Exception {
		File cfg = File.createTempFile("xpathValidator", ".xml");
		cfg.deleteOnExit();
		// Two units in one context: an attribute path whose value is allowed, at ERROR level, and
		// a path to an element the message lacks, at WARNING level.
		Files.write(cfg.toPath(), ("<XPathValidation><Configuration><NamespaceMapping>"
				+ "<Namespace prefix='hl7' uri='urn:hl7-org:v3'/></NamespaceMapping></Configuration>"
				+ "<validationContext xPathRoot='//hl7:patient' description='patient id'>"
				+ "<validationUnit expression='hl7:id/@root' possibleValues='1.2.40.0.10.1.4.3.1' level='ERROR'/>"
				+ "<validationUnit expression='hl7:patientPerson/hl7:name' possibleValues='x' level='WARNING'/>"
				+ "</validationContext></XPathValidation>").getBytes(StandardCharsets.UTF_8));
		XPathValidator validator = new XPathValidator();
		validator.parseConfigFile(cfg, false);

		// the id's root attribute is an allowed value; the absent name is an empty string
		ValidationResult result = validator.validate(new SAXBuilder().build(new StringReader(message("1237010180"))));
		// A WARNING unit whose value is not in possibleValues is listed among the warning units
		// without making getResult false.
		assertTrue(result.toString(), result.getResult());
		assertEquals("1.2.40.0.10.1.4.3.1", result.getSuccessUnits().get(0).getValue());
		// An absent node has the empty string as its XPath string value, and that empty string is
		// what gets compared with 'x'.
		assertEquals("", result.getWarningUnits().get(0).getValue());
	}
}
