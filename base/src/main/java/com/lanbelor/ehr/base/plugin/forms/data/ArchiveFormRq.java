/*
 * Holds the form content of an archive request as raw bytes, set by the constructor or by
 * setDocument; toString logs only the byte count.
 */
package com.lanbelor.ehr.base.plugin.forms.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * RFD Archive Form (ITI-36): the form content to archive (XML, e.g. a CDA document).
 */
public class ArchiveFormRq extends EhrRequestBase
{
	private static final long serialVersionUID = -1273318859712651340L;

	private byte[] document;

	public ArchiveFormRq()
	{
	}

	public ArchiveFormRq(byte[] document)
	{
		this.document = document;
	}

	public byte[] getDocument() { return document; }
	public void setDocument(byte[] document) { this.document = document; }

	@Override
	public String toString()
	{
		// Null counts as 0 bytes, and the content itself never appears in the logged text.
		return toStringBaseRequest(getClass()).append("document= " + (document == null ? 0 : document.length) + " bytes\n").toString();
	}
}
