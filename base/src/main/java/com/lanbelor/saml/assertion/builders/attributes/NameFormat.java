/*
 * Wraps an attribute NameFormat as a java.net.URI and refuses, at construction, any string that
 * does not parse as an absolute URI.
 */
package com.lanbelor.saml.assertion.builders.attributes;

import java.net.URI;

/** The NameFormat of a SAML attribute: an absolute URI, e.g. urn:oasis:names:tc:SAML:2.0:attrname-format:uri. */
public class NameFormat
{
	private final URI nameFormat;

	public NameFormat(String nameFormat) throws SAMLGenerationException
	{
		try
		{
			// Whitespace around the string is dropped before parsing; a null argument also fails
			// here and is reported as a SAMLGenerationException.
			this.nameFormat = new URI(nameFormat.trim());
		}
		catch (Exception e)
		{
			throw new SAMLGenerationException("NameFormat '" + nameFormat + "' is not a URI", e);
		}
		if (!this.nameFormat.isAbsolute())
			throw new SAMLGenerationException("NameFormat '" + nameFormat + "' is not an absolute URI");
	}

	public URI getNameFormat()
	{
		return nameFormat;
	}

	@Override
	public String toString()
	{
		return nameFormat.toString();
	}
}
