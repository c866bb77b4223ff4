/*
 * Parameterized test that validates every .xml file under the query-message folder with
 * GetIdentifiersValidator. data() supplies one path per instance. The constructor reads and
 * validates that file, and testReport compares the resulting report with the errors and warnings
 * that the results file records for the same path. Both the message folder and the results file
 * are resolved against the working directory.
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
public class GetIdentifiersValidatorTester {

	private static final String GET_IDENTIFIERS_MESSAGES_PATH = "../MileZo/messages/v3/PIXQuery";

	private static final String VALIDATION_RESULT_PATH = "messages/GetIdentifiers/validationResult.xml";

	private String hl7V3FilePath;

	private Document v3Document;

	private ValidationReport validationReport;

	@Parameterized.Parameters
	public static Collection<Object[]> data() {

		// JUnit hands each Object[] to the one-String constructor, so every entry must be a single
		// path.
		return TestUtils.getTestFilesFromFolder(GET_IDENTIFIERS_MESSAGES_PATH,
				new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						// Matching is case-sensitive on the suffix: "p.xml" is tested, "p.XML" is
						// not.
						if (name.endsWith(".xml")) {
							return true;
						} else
							return false;
					}
				});

	}

	public GetIdentifiersValidatorTester(String hl7V3FilePath) {

		this.hl7V3FilePath = hl7V3FilePath;

		try {
			// Errors are printed rather than rethrown. The test instance therefore exists even
			// when setUp failed, with a null report that testReport rejects.
			this.setUp();
		} catch (Exception ex) {

			ex.printStackTrace();

		}
	}

	public void setUp() throws Exception {

		this.v3Document = TestUtils.readDocument(hl7V3FilePath);

		this.validationReport = GetIdentifiersValidator.validate(this.v3Document);

	}

	@Test
	public void testReport() {

		System.out.println(hl7V3FilePath);
		System.out.println(validationReport);

		// substring(3) strips the first three characters, for example turning
		// "../MileZo/messages/v3/PIXQuery/c.xml" into
		// "MileZo/messages/v3/PIXQuery/c.xml" for the lookup in validationResult.xml.
		List<Element> errorList = TestUtils.getErrorElementsByXMLFile(TestUtils
				.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath
				.substring(3));
		List<Element> warningList = TestUtils
				.getWarningElementsByXMLFile(TestUtils
						.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath
						.substring(3));

		Assert.assertNotNull(this.validationReport);
		// The expected warnings are only checked when the report fails. A successful report just
		// needs no expected errors.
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
