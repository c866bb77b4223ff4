/*
 * The BeforeClass method runs once before any suite member, so the output directory exists before
 * the first message is written; mkdirs leaves an existing directory as it is.
 */
package com.lanbelor.audit.actors;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the audit message tests of src/main (their suite AllTests and the two DICOM tests it
 * leaves out) in the build. They write their messages to test/testData/auditGenerated under the
 * working directory, which is made here.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ AllTests.class, BeginTransferringDICOMInstancesTest.class, DICOMInstanceTransferredTest.class })
public class AuditActorsSuiteTest {

	@BeforeClass
	public static void makeOutputDirectory() {
		new File("test/testData/auditGenerated").mkdirs();
	}
}
