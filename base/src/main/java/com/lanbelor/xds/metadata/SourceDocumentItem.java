/*
 * Describes a document prepared for submission: the file holding its content, a way to open a new
 * stream over that content, the id it is sent under, and its DocumentMetadata.
 */
package com.lanbelor.xds.metadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A document to be submitted: its content, the id it is sent under (the entryUUID of its
 * document entry) and its metadata.
 */
public interface SourceDocumentItem
{
	/**
	 * @return the file of the document (where it is or is to be written)
	 */
	public File getDocument();

	/**
	 * @return a new stream over the content
	 */
	public InputStream getDocumentStream() throws IOException;

	/**
	 * @return the id the content is sent under, the entryUUID of its document entry
	 */
	public String getDocumentID();

	public void setDocumentID(String docUUID);

	public DocumentMetadata getMetadata();
}
