/*
 * Pairs a MIME type string with a separate display or match value; both are mutable and may
 * differ.
 */
package com.lanbelor.configuration.xds.metadata;

/**
 * The MIME type of an XDS document entry, with the value it is shown or matched under (usually
 * the same string).
 */
public class MimeType
{
	private String mimeType;
	private String value;

	/**
	 * @param mimeType the MIME type written into the metadata (ExtrinsicObject mimeType)
	 * @param value the value it is shown or matched under
	 */
	public MimeType(String mimeType, String value)
	{
		this.mimeType = mimeType;
		this.value = value;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		// Prints only the MIME type, not the value, e.g. text/xml.
		return mimeType;
	}
}
