/*
 * Builds the user authentication login and logout audits with the audittrail2 UserLogin and
 * UserLogout classes and takes their document root. It checks each with TestHelper's general
 * validator and the matching authentication rule set. Both share one device participant whose ID
 * is also passed as the second constructor argument.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.AuditLib;
import com.melvitro.log.audittrail2.UserLogin;
import com.melvitro.log.audittrail2.UserLogout;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.tables.AuditSourceType;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The security audits the program sends: user authentication (DICOM 110114) login and logout,
 * built the way com.lanbelor.authentication.audit.LoginAudit builds them.
 */
public class SecurityAlertTest {

	/**
	 * Only getId() of this participant is passed on its own; the object is also passed whole as a
	 * constructor argument.
	 */
	private static final ActiveParticipant DEVICE = new ActiveParticipant("SpiritLogin", null, null, "127.0.0.1", "2");

	@Test
	public void testLogin() throws Exception {
		// getXML returns a Document here, unlike the dicomsupp95 audits, so getDocumentElement is
		// needed to pass an Element to TestHelper.
		Element el = new UserLogin("0", DEVICE.getId(), "Acme Health Systems", AuditSourceType.SPIRIT_AUTHENTICATION,
				"jdoe", null, DEVICE, null, null).getXML().getDocumentElement();
		System.out.println(AuditLib.toString(el));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - DICOM - User Authentication Login [DICOM extension compatible]", el);
	}

	@Test
	public void testFailedLogout() throws Exception {
		// Same arguments as the login apart from the first one, so only the class and that value
		// differ between the two messages.
		Element el = new UserLogout("4", DEVICE.getId(), "Acme Health Systems", AuditSourceType.SPIRIT_AUTHENTICATION,
				"jdoe", null, DEVICE, null, null).getXML().getDocumentElement();
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - DICOM - User Authentication Logout [DICOM extension compatible]", el);
	}
}
