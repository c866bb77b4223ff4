/*
 * Builds one log line from the values its SAMLAttributeReadValue children read from an assertion,
 * in child order. It writes the line to the transaction log when one is given and returns it.
 */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;

/**
 * Logs the user of an assertion (element "SAMLAssertionUserLogger", once per configuration): the
 * values its SAMLAttributeReadValue children read from the assertion, as "key=value" pairs, to the
 * transaction log.
 */
public class SAMLAssertionUserLogger extends CI
{
	private static final long serialVersionUID = 1L;

	/** @return the logged text, e.g. "SAML user: subject=Dr. Who, role=physician" */
	public String log(WrappedSAMLAssertion assertion, STL stl) throws SException
	{
		StringBuilder sb = new StringBuilder("SAML user:");
		// The first pair follows "SAML user:" after a space and later ones follow ", "; with no
		// reader children the text is just "SAML user:".
		String sep = " ";
		for (CodeObject c : getChilds())
			if (c instanceof SAMLAttributeReadValue)
			{
				sb.append(sep).append(c.getKey()).append('=').append(((SAMLAttributeReadValue) c).read(assertion));
				sep = ", ";
			}
		String text = sb.toString();
		if (stl != null)
			stl.info(text);
		return text;
	}
}
