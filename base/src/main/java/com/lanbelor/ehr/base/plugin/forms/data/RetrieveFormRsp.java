/*
 * Describes the form to send back. XmlConverter.createRetrieveFormRsp reads it, and a set url
 * takes precedence over content.
 */
package com.lanbelor.ehr.base.plugin.forms.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
 * RFD Retrieve Form response: the form, either as content (with its content type; base64 encoded
 * or not) or as URL where the form is filled in, and the response code.
 */
public class RetrieveFormRsp extends EhrResponseBase
{
	private static final long serialVersionUID = 2109355116745066013L;

	private byte[] content;
	private String contentType;
	/**
	 * Tells the converter to send the content as base64 text instead of embedding it as XML.
	 */
	private boolean b64Encoded;
	private String url;
	private String responseCode;

	/**
	 * Leaves every field null, so the converter writes only an empty responseCode element.
	 */
	public RetrieveFormRsp()
	{
	}

	public RetrieveFormRsp(byte[] content, String contentType, boolean b64Encoded)
	{
		this.content = content;
		this.contentType = contentType;
		this.b64Encoded = b64Encoded;
		// Both convenience constructors set the response code 200; the no-argument constructor
		// does not.
		this.responseCode = "200";
	}

	/**
	 * Sets only the URL; content and content type stay null.
	 */
	public RetrieveFormRsp(String url)
	{
		this.url = url;
		this.responseCode = "200";
	}

	public byte[] getContent() { return content; }
	public void setContent(byte[] content) { this.content = content; }
	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public boolean isB64Encoded() { return b64Encoded; }
	public void setB64Encoded(boolean b64Encoded) { this.b64Encoded = b64Encoded; }
	public String getURL() { return url; }
	public void setURL(String url) { this.url = url; }
	public String getResponseCode() { return responseCode; }
	public void setResponseCode(String responseCode) { this.responseCode = responseCode; }

	@Override
	public String toString()
	{
		// Logs the content size only, with null counted as 0 bytes.
		return toStringBaseResponse(getClass()).append("responseCode= " + responseCode + "\nurl= " + url + "\ncontentType= " + contentType + "\ncontent= "
				+ (content == null ? 0 : content.length) + " bytes\n").toString();
	}
}
