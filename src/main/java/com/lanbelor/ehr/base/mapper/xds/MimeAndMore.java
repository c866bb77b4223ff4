/*
 * A mutable pair of two strings set by the constructor or the setters, neither of which checks for
 * null; toString prints both values, showing the word null for any that is unset.
 */
package com.lanbelor.ehr.base.mapper.xds;

/**
 * What the file sniffing of a document found (see EhrXdsSrcMapper.getFileInfo): its MIME type and
 * its XDS format code.
 */
public class MimeAndMore
{
	private String mimeType;
	private String formatCode;

	public MimeAndMore(String mimeType, String formatCode)
	{
		this.mimeType = mimeType;
		this.formatCode = formatCode;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getFormatCode()
	{
		return formatCode;
	}

	public void setFormatCode(String formatCode)
	{
		this.formatCode = formatCode;
	}

	@Override
	public String toString()
	{
		return "MimeAndMore[mimeType=" + mimeType + ", formatCode=" + formatCode + "]";
	}
}
