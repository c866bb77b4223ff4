/*
 * Describes one attachment for message building. It holds the data, the MIME type, the content id
 * and the optional XOP placement fields. The shorter constructors chain to the full one and leave
 * the XOP fields null and embedded false, which makes a plain attachment. Only contentID can be
 * changed after construction.
 */
package com.lanbelor.soap.parameter;

import javax.activation.DataHandler;

/**
 * One attachment of a SOAP message.
 * <p>
 * Without XOP information it is a plain MIME attachment (SwA). With xopTagName set, SoapMessageCreator
 * also places an element {xopNamespace}xopTagName into the body, below the n-th element named
 * xopParentnode (namespace xopParentNS, or any namespace if that is null) for the n-th attachment
 * naming that parent, and the message is sent as MTOM/XOP: the element holds an xop:Include
 * pointing at this attachment, or, with embedded true, the content as base64 text and no MIME
 * part is added.
 */
public class SoapAttachment
{
	private DataHandler dataHandler;
	private String mimeType;
	/**
	 * Mutable, so a content id that is generated for a null value can be stored back and read
	 * later through getContentID.
	 */
	private String contentID;
	private String xopNamespace;
	private String xopTagName;
	/**
	 * Has no effect unless xopTagName is set, because isXop depends only on the tag name.
	 */
	private boolean embedded;
	private String xopParentnode;
	/**
	 * Null means the parent element is matched by local name in any namespace.
	 */
	private String xopParentNS;

	/**
	 * @param contentID the MIME Content-ID, with or without angle brackets; null gets a new one
	 */
	public SoapAttachment(DataHandler dataHandler, String mimeType, String contentID)
	{
		this(dataHandler, mimeType, contentID, null, null, false, null, null);
	}

	public SoapAttachment(DataHandler dataHandler, String mimeType, String contentID, String xopNamespace, String xopTagName, boolean embedded, String xopParentnode)
	{
		this(dataHandler, mimeType, contentID, xopNamespace, xopTagName, embedded, xopParentnode, null);
	}

	public SoapAttachment(DataHandler dataHandler, String mimeType, String contentID, String xopNamespace, String xopTagName, boolean embedded, String xopParentnode, String xopParentNS)
	{
		this.dataHandler = dataHandler;
		this.mimeType = mimeType;
		this.contentID = contentID;
		this.xopNamespace = xopNamespace;
		this.xopTagName = xopTagName;
		this.embedded = embedded;
		this.xopParentnode = xopParentnode;
		this.xopParentNS = xopParentNS;
	}

	public DataHandler getDataHandler()
	{
		return dataHandler;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public String getContentID()
	{
		return contentID;
	}

	public void setContentID(String contentID)
	{
		this.contentID = contentID;
	}

	public String getXopNamespace()
	{
		return xopNamespace;
	}

	public String getXopTagName()
	{
		return xopTagName;
	}

	/**
	 * @return true if the content goes base64 into the body element instead of a MIME part
	 */
	public boolean isEmbedded()
	{
		return embedded;
	}

	public String getXopParentnode()
	{
		return xopParentnode;
	}

	public String getXopParentNS()
	{
		return xopParentNS;
	}

	/**
	 * @return true if the attachment is referenced from the body (xopTagName set)
	 */
	public boolean isXop()
	{
		// A tag name without a namespace still counts as XOP here; the namespace is not checked.
		return xopTagName != null;
	}
}
