/*
 * Reads one named value from a SAML assertion through SAMLAssertionReader, with the path and the
 * mandatory flag fixed once at initialisation.
 */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;

/**
 * A value read from a SAML assertion (element "SAMLAttributeReadValue"): its key names the value,
 * attribute "path" (or the element's value) is the SAMLAssertionReader path, e.g.
 * "Attribute:urn:oasis:names:tc:xspa:1.0:subject:subject-id" or "Subject/NameID"; with
 * mandatory="true" a missing value is an error.
 */
public class SAMLAttributeReadValue extends CI
{
	private static final long serialVersionUID = 1L;

	private String path;
	private boolean mandatory;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		// The "path" attribute wins over the element's value; with neither, initialisation fails
		// instead of reading with a null path later.
		path = getAttrVal("path", getValue());
		if (path == null)
			throw new CodeSystemException("SAMLAttributeReadValue without path at " + buildCfgHierarchyInfo());
		mandatory = getAttrValBool("mandatory", false);
	}

	/** @return the value of the assertion at the path, null when it has none (and not mandatory) */
	public String read(WrappedSAMLAssertion assertion) throws SException
	{
		// mandatory is passed on unchanged; this class adds no check of its own on the value read.
		return SAMLAssertionReader.readString(path, assertion, mandatory);
	}
}
