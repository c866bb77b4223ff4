/*
 * Groups the actor audit test classes into one JUnit 4 suite so a single run executes them all.
 */
package com.lanbelor.audit.actors;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * BeginTransferringDICOMInstancesTest and DICOMInstanceTransferredTest are not in this list, so
 * running the suite does not run them.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ ActorStartStopTest.class, DataExportTest.class, DataImportTest.class, DSUBTests.class,
		FormArchiverTest.class, FormFillerTest.class, FormManagerTest.class, FormReceiverTest.class,
		PatientQueryPDQConsumerTest.class, PatientQueryPDQConsumerV3Test.class, PDQQueryTest.class,
		PIXFeedAuditTest.class, PIXQueryTest.class, PIXV3FeedTest.class, PIXV3QueryTest.class, PUNTest.class,
		SecurityAlertTest.class,SVSTest.class, XCPDGatewayAuditTest.class, XDSTests.class, XPIDAuditTest.class})
public class AllTests {

}
