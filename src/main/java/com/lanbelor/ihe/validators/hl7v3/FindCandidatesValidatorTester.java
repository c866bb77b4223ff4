/*
 * Runs FindCandidatesValidator over each .xml message in one folder and checks each report against
 * expected errors and warnings kept in a single results file. JUnit's Parameterized runner calls
 * data() for the list of paths and builds one instance per path. The constructor validates
 * straight away, so testReport only compares the stored report with the expected entries found for
 * that path.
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
public class FindCandidatesValidatorTester {

	private static final String FIND_CANDIDATES_MESSAGES_PATH = "../MileZo/messages/v3/PDQQuery";

	private static final String VALIDATION_RESULT_PATH = "messages/FindCandidates/validationResult.xml";

	private String hl7V3FilePath;

	private Document v3Document;

	private ValidationReport validationReport;

	@Parameterized.Parameters
	public static Collection<Object[]> data() {
		// JUnit passes each Object[] from this collection to the constructor, which takes one
		// String, so each entry must carry exactly one message path.
		return TestUtils.getTestFilesFromFolder(FIND_CANDIDATES_MESSAGES_PATH,
				new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						// The suffix test is case-sensitive: "q1.xml" is kept, while "q1.XML" and
						// "q1.xml.bak" are skipped.
						if (name.endsWith(".xml")) {
							return true;
						} else
							return false;
					}
				});

	}

	public FindCandidatesValidatorTester(String hl7V3FilePath) {

		this.hl7V3FilePath = hl7V3FilePath;

		try {
			// Validation happens here, not in a JUnit setup hook. If it throws, the trace is
			// printed and validationReport stays null, so testReport then fails at assertNotNull.
			this.setUp();
		} catch (Exception ex) {

			ex.printStackTrace();

		}
	}

	public void setUp() throws Exception {

		this.v3Document = TestUtils.readDocument(hl7V3FilePath);

		this.validationReport = FindCandidatesValidator
				.validate(this.v3Document);

	}

	@Test
	public void testReport() {

		System.out.println(hl7V3FilePath);
		System.out.println(validationReport);

		// substring(3) drops the first three characters, so
		// "../MileZo/messages/v3/PDQQuery/a.xml" becomes
		// "MileZo/messages/v3/PDQQuery/a.xml" before the expected entries are looked up.
		List<Element> errorList = TestUtils.getErrorElementsByXMLFile(TestUtils
				.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath
				.substring(3));
		List<Element> warningList = TestUtils
				.getWarningElementsByXMLFile(TestUtils
						.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath
						.substring(3));

		Assert.assertNotNull(this.validationReport);
		// A passing report only needs the results file to list no errors for this path. Warnings
		// are compared only when validation fails.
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
