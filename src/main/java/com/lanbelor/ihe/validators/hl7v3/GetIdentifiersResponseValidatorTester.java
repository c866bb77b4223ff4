/*
 * Drives GetIdentifiersResponseValidator over each .xml file in a response-message folder, one
 * test instance per file. Parameterized calls data() for the paths, and each constructor reads and
 * validates its file. testReport then looks up the expected errors and warnings for that path in a
 * shared results file and asserts that the report matches them. Because the fields are filled
 * during construction, testReport relies on that order.
 */
package com.lanbelor.ihe.validators.hl7v3;

import com.lanbelor.ihe.validators.utils.TestUtils;
import com.lanbelor.xml.validation.ValidationReport;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class GetIdentifiersResponseValidatorTester {

	private static final String GET_IDENTIFIERS_RESPONSE_MESSAGES_PATH = "../MileZo/messages/v3/PIXQueryResponse";

	private static final String VALIDATION_RESULT_PATH = "messages/GetIdentifiersResponse/validationResult.xml";

	private String hl7V3FilePath;

	private Document v3Document;

	private ValidationReport validationReport;

	@Parameterized.Parameters
	public static Collection<Object[]> data() {
		// Each returned Object[] becomes the constructor's argument list, so it must hold exactly
		// one String path.
		return TestUtils.getTestFilesFromFolder(
				GET_IDENTIFIERS_RESPONSE_MESSAGES_PATH,
				new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						// Only names ending in lower-case ".xml" pass; "r2.XML" would not be
						// tested.
						if (name.endsWith(".xml")) {
							return true;
						} else
							return false;
					}
				});

	}

	public GetIdentifiersResponseValidatorTester(String hl7V3FilePath) {

		this.hl7V3FilePath = hl7V3FilePath;

		try {
			// Any exception from reading or validating is printed and swallowed. The instance is
			// still built with a null report, which the assertNotNull in testReport then catches.
			this.setUp();
		} catch (Exception ex) {

			ex.printStackTrace();

		}
	}

	public void setUp() throws Exception {

		this.v3Document = TestUtils.readDocument(hl7V3FilePath);

		this.validationReport = GetIdentifiersResponseValidator
				.validate(this.v3Document);

	}

	@Test
	public void testReport() {

		System.out.println(hl7V3FilePath);
		System.out.println(validationReport);

		// For a path beginning with "../", substring(3) removes that prefix. For example,
		// "../MileZo/messages/v3/PIXQueryResponse/b.xml" becomes
		// "MileZo/messages/v3/PIXQueryResponse/b.xml".
		List<Element> errorList = TestUtils.getErrorElementsByXMLFile(TestUtils
				.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath
				.substring(3));
		List<Element> warningList = TestUtils
				.getWarningElementsByXMLFile(TestUtils
						.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath
						.substring(3));

		Assert.assertNotNull(this.validationReport);
		// When validation succeeds, the expected error list may be null or empty, and expected
		// warnings are not checked at all. On failure, both lists must match the report through
		// TestUtils.equals.
		if (this.validationReport.getResult()) {
			Assert.assertTrue(errorList == null || errorList.size() == 0);
		} else {
			Assert
					.assertTrue(TestUtils.equals(this.validationReport
							.getErrors(), errorList));
			Assert.assertTrue(TestUtils.equals(this.validationReport
					.getWarnings(), warningList));
		}

	}
}
