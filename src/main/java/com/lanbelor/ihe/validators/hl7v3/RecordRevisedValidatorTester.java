/*
 * Runs the RecordRevisedValidator once for each XML message file in a folder and compares its
 * report with the expected errors and warnings kept in one result file. JUnit's Parameterized
 * runner calls data() for the file paths and builds one instance per path. The constructor reads
 * the document and validates it before testReport compares the outcome.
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

@RunWith(value=Parameterized.class)
public class RecordRevisedValidatorTester {
    private static final String RECORD_REVISED_MESSAGES_PATH = "../MileZo/messages/v3/RecordRevised";
    private static final String VALIDATION_RESULT_PATH = "messages/RecordRevised/validationResult.xml";

    private String hl7V3FilePath;
    private Document v3Document;
    private ValidationReport validationReport;

    /**
     * Each Object[] becomes one constructor call, so each array must hold exactly one String path.
     */
    @Parameterized.Parameters
    public static Collection<Object[]> data(){
        return TestUtils.getTestFilesFromFolder(RECORD_REVISED_MESSAGES_PATH, new FilenameFilter(){
            @Override
            public boolean accept(File dir, String name) {
                // endsWith is case-sensitive, so a file named "A.XML" is not tested.
                if (name.endsWith(".xml"))return true;
                return false;
            }
        });
    }

    public RecordRevisedValidatorTester(String hl7V3FilePath){
        this.hl7V3FilePath = hl7V3FilePath;
        // setUp has no @Before annotation and runs here instead. If reading or validating throws,
        // the trace is printed, the report stays null and testReport fails at assertNotNull.
        try {
            setUp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUp() throws Exception {
        v3Document = TestUtils.readDocument(hl7V3FilePath);
        validationReport = RecordRevisedValidator.validate(this.v3Document);
    }

    @Test
    public void testReport(){
        System.out.println(hl7V3FilePath);
        System.out.println(validationReport);
        //read expected error and warning lists from validationResult.xml
        List<Element> errorList = TestUtils.getErrorElementsByXMLFile(TestUtils.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath.substring(3));
        List<Element> warningList = TestUtils.getWarningElementsByXMLFile(TestUtils.readDocument(VALIDATION_RESULT_PATH), hl7V3FilePath.substring(3));
        Assert.assertNotNull(validationReport);
        // A passing report only requires that no errors are expected; warnings are compared only
        // when the report fails.
        if(validationReport.getResult()){
            Assert.assertTrue(errorList==null||errorList.size()==0);
        }else{
            Assert.assertTrue(TestUtils.equals(validationReport.getErrors(), errorList));
            Assert.assertTrue(TestUtils.equals(validationReport.getWarnings(), warningList));
        }
    }

}
