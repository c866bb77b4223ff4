/*
 * Starts one archive device for the whole class and talks to its HL7 port over MLLP. A stored
 * image gives the patient that an ADT^A08 then renames. Each reply is checked for its MSA segment,
 * and the patient row is read back from the database. The device lives in a static field shared by
 * the test methods, so start runs before any send and stop runs after the last.
 */
package com.melvitro.archive.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HL7 servers of the archive start: ArchiveHL7ServerService (com.lanbelor.archive, device SpiritDcmServices)
 * answers an ADT^A08 over MLLP with AA after updating the stored patient of an image, and a
 * message without PID with AE.
 */
public class ArchiveHl7ServersTest {

	private static ArchiveTestDevice device;

	@BeforeClass
	public static void start() throws Exception {
		// HAPI keeps its message ID counter (id_file) in hapi.home, else in the working directory
		System.setProperty("hapi.home", System.getProperty("java.io.tmpdir"));
		device = new ArchiveTestDevice();
		device.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		device.stop();
	}

	@Test
	public void adtUpdatesStoredPatient() throws Exception {
		String sty = "1.2.826.0.1.3680043.2.1125.48";
		device.store("STORESCU", ArchiveTestDevice.image("PAT-48", "Before^Bert", sty, sty + ".1", sty + ".1.1"));
		String msh = "MSH|^~\\&|HIS|HOSP|ARCHIVE|HOSP|20240102120000||ADT^A08^ADT_A01|";
		// The message control ID M48 closes the MSH text and must come back after AA in the MSA
		// segment; segments are ended with carriage returns.
		String ack = send(msh + "M48|P|2.5\rEVN|A08|20240102120000\rPID|||PAT-48||After^Bert\rPV1||I\r");
		assertTrue(ack, ack.contains("\rMSA|AA|M48"));
		assertEquals("After|Bert", device.one("SELECT PAT_FAMILYNAME || '|' || PAT_GIVENNAME FROM PAT WHERE PAT_PATID = 'PAT-48'"));
		// Same header but only MSH and EVN: with no PID segment the answer must be AE for M49.
		ack = send(msh + "M49|P|2.5\rEVN|A08|20240102120000\r");
		assertTrue(ack, ack.contains("\rMSA|AE|M49"));
	}

	/** sends one MLLP framed message to the archive's HL7 port and returns the answer's text */
	private static String send(String msg) throws Exception {
		try (Socket s = new Socket("127.0.0.1", device.port("SpiritDcmServices"))) {
			// A reply that never comes makes read throw a SocketTimeoutException after 30 s
			// instead of hanging the test.
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			// The MLLP frame is start byte 0x0B, the message, then 0x1C and 0x0D.
			out.write(0x0B);
			out.write(msg.getBytes("UTF-8"));
			out.write(new byte[] { 0x1C, 0x0D });
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			// Reading stops at end of stream or at the 0x1C end byte, and the leading 0x0B is
			// dropped, so the returned text starts at MSH.
			while ((c = in.read()) != -1 && c != 0x1C)
				if (c != 0x0B)
					b.write(c);
			return new String(b.toByteArray(), "UTF-8");
		}
	}
}
