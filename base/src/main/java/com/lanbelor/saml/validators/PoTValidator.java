/*
 * Validates a dependent assertion against an identity assertion in a fixed order: null checks, the
 * signatures and times of both through AssertionValidator (each with its own trust list), the
 * Advice reference, the subject NameID match, and then a log entry. name() supplies the label used
 * in every message. Subclasses such as TRCValidator override it so that the same steps report
 * under their own name.
 */
package com.lanbelor.saml.validators;

import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AssertionIDRef;

/**
 * Validates an assertion that depends on the identity assertion it was issued for (a proof of
 * treatment): both are signed by trusted certificates and valid now, and the dependent one refers
 * to the identity assertion (Advice/AssertionIDRef) and names the same subject.
 */
public class PoTValidator
{
	protected final ArchiveLogMessage l;

	public PoTValidator(ArchiveLogMessage log)
	{
		this.l = log;
	}

	/**
	 * Overridden by subclasses; every message in validate is built from this label.
	 */
	protected String name()
	{
		return "PoT";
	}

	public void validate(Assertion identityAssertion, Assertion assertion, X509Certificate[] identityTrusted, X509Certificate[] trusted)
			throws GeneralSAMLException
	{
		if (identityAssertion == null)
			throw new GeneralSAMLException(name() + " validation: no identity assertion");
		if (assertion == null)
			throw new GeneralSAMLException(name() + " validation: no " + name() + " assertion");
		AssertionValidator.validate(identityAssertion, identityTrusted);
		AssertionValidator.validate(assertion, trusted);

		// The reference check runs only when the Advice holds at least one AssertionIDRef; an
		// assertion without Advice, or with no references, passes this step.
		if (assertion.getAdvice() != null && !assertion.getAdvice().getAssertionIDReferences().isEmpty())
		{
			boolean found = false;
			for (AssertionIDRef ref : assertion.getAdvice().getAssertionIDReferences())
				found |= identityAssertion.getID().equals(ref.getAssertionID());
			if (!found)
				throw new GeneralSAMLException(name() + " assertion " + assertion.getID() + " does not refer to identity assertion " + identityAssertion.getID());
		}
		// The subjects are compared only when both NameIDs are present; for example, an identity
		// NameID "a" with no NameID on the dependent assertion passes.
		String s1 = (identityAssertion.getSubject() == null || identityAssertion.getSubject().getNameID() == null) ? null
				: identityAssertion.getSubject().getNameID().getValue();
		String s2 = (assertion.getSubject() == null || assertion.getSubject().getNameID() == null) ? null : assertion.getSubject().getNameID().getValue();
		if (s2 != null && s1 != null && !s1.equals(s2))
			throw new GeneralSAMLException(name() + " assertion subject '" + s2 + "' differs from identity assertion subject '" + s1 + "'");
		if (l != null)
			l.addInfo(name() + " assertion " + assertion.getID() + " valid for identity assertion " + identityAssertion.getID());
	}
}
