/*
 * Builds the user string that the audit and MPI handlers put in place of placeholder user names.
 * It takes the first SAML 2 assertion that the WSSE11 validator finds in a SOAP message and joins
 * the SPProvidedID, the NameID, the configured issuer URI and the XSPA subject.
 */
package com.lanbelor.proxy.handler.hl7;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.security.soap.wsse11.SoapToDocument;
import com.lanbelor.security.soap.wsse11.WSSE11SoapSecurityValidator;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;

import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Subject;
import org.w3c.dom.Element;

public class AuditUserUtils {
	/**
	 * Retrouve l'utilisateur de l'assertion de la SoapMessage
	 * SPProvidedID<userName@sts>xspaSubject
	 * @param rq
	 * @return l'utilisateur, ou null s'il n'y a pas d'assertion
	 */
	public static String getAssertionAuditUser(SOAPMessage rq) throws Exception
	{
		String ret = null;
		// The assertion list is read without header validation, and a null or empty list makes the
		// method return null.
		WSSE11SoapSecurityValidator validator = new WSSE11SoapSecurityValidator(new SoapToDocument().toDocument(rq));
		if (validator.getSAML2AssertionsBypassingHeaderValidation() != null
			&& validator.getSAML2AssertionsBypassingHeaderValidation().size() > 0)
		{
			Assertion assertion = (Assertion) SAML2Utils.fromElement(
					(Element) validator.getSAML2AssertionsBypassingHeaderValidation().get(0));
			Subject subject = assertion.getSubject();
			String spProvidedID = SAML2Utils.getSPProvidedIDValue(subject);
			String xspaSubject = SAML2Utils.getXSPASubject(assertion);
			String userName = subject.getNameID().getValue();
			String sts = ServerXUAConfiguration.getInstance().getIssue_uri();
			// A missing or empty SPProvidedID is replaced by a fixed marker. For example, no
			// SPProvidedID, NameID u1, issuer URI S and XSPA subject X give NOSPProvidedID<u1@S>X.
			if (spProvidedID == null || spProvidedID.isEmpty()) spProvidedID = "NOSPProvidedID";
			ret = spProvidedID+"<"+userName+"@"+sts+">"+xspaSubject;
		}
		return ret;
	}
}
