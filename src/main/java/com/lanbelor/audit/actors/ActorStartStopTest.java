/*
 * Builds audit messages for an application starting or stopping, using both the older positional
 * constructors and the ActorStartStop.Builder. Each test follows the same path: it builds the
 * message, prints its XML, writes that XML to a file under test/testData/auditGenerated, and
 * passes it to TestHelper.checkAgainstGazelle. The check runs against the general message format
 * validator and against the Start or Stop validator that matches the first boolean argument.
 * setUpBeforeClass runs once before every test, so AuditLib.init has already been called when any
 * test builds or serializes a message.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.ActorStartStop;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActorStartStopTest {

	/**
	 * JUnit 4 runs this once, before the first test of the class, so every test's getXML and
	 * AuditLib.toString calls happen after AuditLib.init.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		AuditLib.init();
	}

	@Test
	public void testOldConstructor() throws Exception {
		
		// The first argument true makes this a start event, so it is checked against the
		// Application Entity Start validator. testOldConstructorStop passes false with otherwise
		// identical arguments.
		ActorStartStop ass = new ActorStartStop(true, EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, "auditSourceID", "Sample Vendor Corp", 
				new CodedValueType("PAT_IDENTITY_CONSUMER",null, "IHE Actors", "IHE PIX Consumer"), 
				new ActiveParticipant("Sample PIX Consumer", null, System.getProperty("os.name"), "127.0.0.1", "2"), 
				new ActiveParticipant(System.getProperty("user.name"), null), null, null);
		
		// getXML is called again for the file and for each validation rather than held in a
		// variable, so every step works on a separately requested element.
		System.out.println(AuditLib.toString(ass.getXML()));

		// The path is relative to the working directory, and FileOutputStream throws
		// FileNotFoundException if the folder is absent. testConstructor writes to this same file
		// name, so whichever test runs later leaves its output there.
		File f = new File("test/testData/auditGenerated/ActorStartStopConstructor.xml");
		// getBytes with no argument encodes in the platform default charset, so the file's bytes
		// can differ between machines.
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		// Closing the channel also closes the stream it came from, so the fos.close() that follows
		// has nothing left to release.
		chan.close();
		fos.close();
		
		// Every message gets two checks: the shared format conventions and the event-specific
		// rules.
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",ass.getXML());
		TestHelper.checkAgainstGazelle("IHE - DICOM - Application Entity Start [DICOM extension compatible]",ass.getXML());
	}

	@Test
	public void testOldConstructorStop() throws Exception {
		
		// Same inputs as testOldConstructor except false, which selects the stop event validated
		// below.
		ActorStartStop ass = new ActorStartStop(false, EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, "auditSourceID", "Sample Vendor Corp", 
				new CodedValueType("PAT_IDENTITY_CONSUMER",null, "IHE Actors", "IHE PIX Consumer"), 
				new ActiveParticipant("Sample PIX Consumer", null, System.getProperty("os.name"), "127.0.0.1", "2"), 
				new ActiveParticipant(System.getProperty("user.name"), null), null, null);
		
		System.out.println(AuditLib.toString(ass.getXML()));

		File f = new File("test/testData/auditGenerated/ActorStartStopConstructorStop.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();
		
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",ass.getXML());
		// The stop message is checked against the Stop validator rather than the Start one.
		TestHelper.checkAgainstGazelle("IHE - DICOM - Application Entity Stop [DICOM extension compatible]",ass.getXML());
	}

	/**
	 * Uses the longer positional constructor that ends in a boolean, passing null for several of
	 * its fields, and still expects both Start validations to pass.
	 */
	@Test
	public void testConstructor() throws Exception {
		

		// IHE PIX Manager Example
		ActorStartStop ass = new ActorStartStop(true, EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, "Sample PIX Manager", null,
				null, "Sample Vendor Corp", null, System.getProperty("user.name"), null, "127.0.0.1", true);

	
		 
		System.out.println(AuditLib.toString(ass.getXML()));

		// Same output path as testOldConstructor, which overwrites one test's result with the
		// other's.
		File f = new File("test/testData/auditGenerated/ActorStartStopConstructor.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",ass.getXML());
		TestHelper.checkAgainstGazelle("IHE - DICOM - Application Entity Start [DICOM extension compatible]",ass.getXML());
	}

	@Test
	public void test() throws Exception {
		// The Builder takes the start flag, the outcome and two strings up front. The optional
		// setters chain before build(), here adding the starting user, an audit source id "4" and
		// a network access point with a false flag.
		ActorStartStop ass = new ActorStartStop.Builder(true, EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, "PIX_MANAGER",
				"PIX_MANAGER").setUserOrProcessStarting(System.getProperty("user.name")).setAuditSourceId("4")
				.setNetworkAccessPoint("localhost", false).build();

		System.out.println(AuditLib.toString(ass.getXML()));

		File f = new File("test/testData/auditGenerated/ActorStartStop.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",
				ass.getXML());
		TestHelper.checkAgainstGazelle("IHE - DICOM - Application Entity Start [DICOM extension compatible]",
				ass.getXML());
	}

	@Test
	public void testMinum() throws Exception {
		// Minimal case: only the starting user is set beyond the required Builder arguments, with
		// no audit source id or network access point. The test expects the result to still pass
		// both validators.
		ActorStartStop ass = new ActorStartStop.Builder(true, EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, "PIX_MANAGER",
				"PIX_MANAGER").setUserOrProcessStarting(System.getProperty("user.name")).build();

		System.out.println(AuditLib.toString(ass.getXML()));

		File f = new File("test/testData/auditGenerated/ActorStartStopMinimum.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",
				ass.getXML());
		TestHelper.checkAgainstGazelle("IHE - DICOM - Application Entity Start [DICOM extension compatible]",
				ass.getXML());
	}

}
