/*
 * Runs one parameterized JUnit case for each XML file in the acknowledgment message folder. Each
 * file is validated through the document overload of AcknowledgmentValidator, and the report is
 * compared with the expected errors and warnings read from a shared result file. data() supplies
 * the paths, and the constructor reads and validates the file before testReport checks the stored
 * report.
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
public class AcknowledgmentValidatorTester {

	private static final String ACKNOWLEDGEMENT_MESSAGES_PATH = "../MileZo/messages/v3/Acknowledgment";
	private static final String VALIDATION_RESULT_PATH	  	  = "messages/Acknowledgment/validationResult.xml";
	
	private String hl7V3FilePath;
	private Document v3Document;
	private ValidationReport validationReport;

	@Parameterized.Parameters
	public static Collection<Object[]> data() {
		return TestUtils.getTestFilesFromFolder(ACKNOWLEDGEMENT_MESSAGES_PATH, new FilenameFilter() {
			// String.endsWith is case-sensitive, so a name such as "a.XML" is filtered out.
			public boolean accept(File file, String name) {
				if(name.endsWith(".xml"))
					return true;
				else
					return false;
			}
		});
	}

	/**
	 * JUnit passes each array from data() to this constructor, so each array holds one path. setUp
	 * exceptions are only printed, which leaves validationReport null, and assertNotNull then
	 * fails that case.
	 */
	public AcknowledgmentValidatorTester(String hl7V3FilePath) {
		this.hl7V3FilePath = hl7V3FilePath;
		try {
			setUp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setUp() throws Exception {		
		v3Document = TestUtils.readDocument(hl7V3FilePath);	
		validationReport = AcknowledgmentValidator.validate(v3Document);
	}

	@Test
	public void testReport() {
		System.out.println(hl7V3FilePath);
		System.out.println(validationReport);
		// For a path such as ../MileZo/messages/v3/Acknowledgment/a.xml, substring(3) drops "../"
		// and gives the lookup key MileZo/messages/v3/Acknowledgment/a.xml.
		List<Element> errorList = TestUtils.getErrorElementsByXMLFile(TestUtils.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath.substring(3));
		List<Element> warningList = TestUtils.getWarningElementsByXMLFile(TestUtils.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath.substring(3));
		Assert.assertNotNull(validationReport);
		// A passing report requires that no errors are expected, and its warnings go unchecked. A
		// failing report must match both the expected errors and warnings under TestUtils.equals.
		if(validationReport.getResult())
		{
			Assert.assertTrue(errorList==null || errorList.size()==0);
		}
		else
		{
			Assert.assertTrue(TestUtils.equals(validationReport.getErrors(), errorList));
			Assert.assertTrue(TestUtils.equals(validationReport.getWarnings(), warningList));
		}
	}

}
