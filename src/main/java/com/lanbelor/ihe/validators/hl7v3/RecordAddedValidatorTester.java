/*
 * Validates each .xml message in the record-added folder with RecordAddedValidator, one
 * Parameterized instance per file. data() lists the paths, the constructor reads and validates its
 * file, and testReport checks the report against the expected errors and warnings that a shared
 * results file lists for that path. Reading the Document directly means the validator's JAXB path
 * and its console printing are not used here.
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
public class RecordAddedValidatorTester {

	private static final String RECORD_ADDED_MESSAGES_PATH = "../MileZo/messages/v3/RecordAdded";

	private static final String VALIDATION_RESULT_PATH = "messages/RecordAdded/validationResult.xml";

	private String hl7V3FilePath;

	private Document v3Document;

	private ValidationReport validationReport;

	@Parameterized.Parameters
	public static Collection<Object[]> data() {
		// Each Object[] returned here becomes the argument list for the one-String constructor.
		return TestUtils.getTestFilesFromFolder(RECORD_ADDED_MESSAGES_PATH,
				new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						// The ".xml" check is case-sensitive, so "m.XML" is left out of the run.
						if (name.endsWith(".xml")) {
							return true;
						} else
							return false;
					}
				});

	}

	public RecordAddedValidatorTester(String hl7V3FilePath) {

		this.hl7V3FilePath = hl7V3FilePath;

		try {
			// A read or validation failure is printed and swallowed, leaving validationReport
			// null, so testReport fails at assertNotNull.
			this.setUp();
		} catch (Exception ex) {

			ex.printStackTrace();

		}
	}

	public void setUp() throws Exception {

		this.v3Document = TestUtils.readDocument(hl7V3FilePath);

		this.validationReport = RecordAddedValidator.validate(this.v3Document);

	}

	@Test
	public void testReport() {

		System.out.println(hl7V3FilePath);
		System.out.println(validationReport);

		// For a path that starts with "../", substring(3) drops that prefix. For example,
		// "../MileZo/messages/v3/RecordAdded/d.xml" becomes
		// "MileZo/messages/v3/RecordAdded/d.xml".
		List<Element> errorList = TestUtils.getErrorElementsByXMLFile(TestUtils
				.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath
				.substring(3));
		List<Element> warningList = TestUtils
				.getWarningElementsByXMLFile(TestUtils
						.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath
						.substring(3));

		Assert.assertNotNull(this.validationReport);
		// A successful report requires the results file to list no errors for this path. Warnings
		// are compared only on failure, and then with errors, using TestUtils.equals.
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
