/*
 * Carries one block of non-XML content as three strings: the encoded content, its media type and
 * its representation. All three are stored exactly as given.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;

/**
 * Non-XML content (HL7 ED): the encoded content, its media type and representation (B64 or TXT).
 */
public class Multimedia implements Serializable
{
	private static final long serialVersionUID = 94313787321360776L;

	protected String strEncodedContent;
	protected String strMediaType;
	protected String strRepresentation;

	public Multimedia()
	{
	}

	/**
	 * Nothing here encodes, decodes or checks the content. strEncodedContent must already be in
	 * the form that strRepresentation names, for example Base64 text when the representation is
	 * B64.
	 */
	public Multimedia(String strEncodedContent, String strMediaType, String strRepresentation)
	{
		this.strEncodedContent = strEncodedContent;
		this.strMediaType = strMediaType;
		this.strRepresentation = strRepresentation;
	}

	public String getEncodedContent()
	{
		return this.strEncodedContent;
	}

	public void setEncodedContent(String strEncodedContent)
	{
		this.strEncodedContent = strEncodedContent;
	}

	public String getMediaType()
	{
		return this.strMediaType;
	}

	public void setMediaType(String strMediaType)
	{
		this.strMediaType = strMediaType;
	}

	public String getRepresentation()
	{
		return this.strRepresentation;
	}

	public void setRepresentation(String strRepresentation)
	{
		this.strRepresentation = strRepresentation;
	}

	@Override
	public String toString()
	{
		// Prints the whole encoded content, so the string can be as long as the content itself.
		return "Multimedia [EncodedContent=" + strEncodedContent + ", MediaType=" + strMediaType + ", Representation=" + strRepresentation + "]";
	}
}
