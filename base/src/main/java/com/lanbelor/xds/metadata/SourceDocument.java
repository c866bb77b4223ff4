/*
 * Pairs a document's content with its DocumentMetadata for submission. The content comes from a
 * byte array or from a file. The stream and content getters always prefer the byte array and fall
 * back to the file, throwing IOException when neither is set. The file constructor can fill MIME
 * type, size and hash by reading the whole file, and guessMimeType tries the file name, then a few
 * leading byte signatures, then the JDK's stream sniffing. The document id is the metadata's
 * entryUUID until one is set explicitly.
 */
package com.lanbelor.xds.metadata;

import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.util.DocumentHashCreator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * A document to be submitted, held in memory or in a file, with its metadata. Content given as
 * bytes stays the content when a file is set later (setDocument only names the file the document
 * is written to, e.g. in an XDM export). The id defaults to the entryUUID of the metadata.
 */
public class SourceDocument implements SourceDocumentItem
{
	private static final Logger logger = Logger.getLogger(SourceDocument.class);

	private File document;
	private byte[] content;
	private DocumentMetadata metadata;
	private String documentID;

	/**
	 * @param document the file with the content
	 * @param metadata its metadata; null for new metadata
	 * @param readFileInfo true: the MIME type (when the metadata has none), size and hash are taken
	 *            from the file
	 */
	public SourceDocument(File document, DocumentMetadata metadata, boolean readFileInfo)
	{
		this.document = document;
		// This constructor makes new metadata for null. The byte-array constructor instead stores
		// its metadata exactly as given.
		this.metadata = metadata != null ? metadata : new DocumentMetadata();
		// Reads the file immediately, loading it whole into memory here and again in each
		// getContent.
		if (readFileInfo)
			readFileInfo();
	}

	/**
	 * @param content the document
	 * @param metadata its metadata
	 */
	public SourceDocument(byte[] content, DocumentMetadata metadata)
	{
		this.content = content;
		this.metadata = metadata;
	}

	private void readFileInfo()
	{
		try
		{
			// Length and hash describe exactly these bytes, so if the file changes afterwards it
			// no longer matches the metadata.
			byte[] b = Files.readAllBytes(document.toPath());
			// A MIME type already in the metadata wins over the guess, but size and hash are
			// always overwritten.
			if (metadata.getMimeType() == null)
			{
				String mime = guessMimeType(document.getName(), b);
				if (mime != null)
					metadata.setMimeType(new MimeType(mime, mime));
			}
			metadata.setSize(b.length);
			metadata.setHash(DocumentHashCreator.createHash(b));
		}
		catch (IOException e)
		{
			// A read failure is only logged. The constructor still returns, leaving MIME type,
			// size and hash as they were.
			logger.warn("SourceDocument, unable to read " + document + " :" + e.getMessage());
		}
	}

	/**
	 * @return the MIME type from the file name or, failing that, from the first bytes; null if
	 *         neither tells
	 */
	public static String guessMimeType(String fileName, byte[] b)
	{
		// For example, report.pdf can be resolved from its name alone through the JDK's file-name
		// table, without looking at the bytes.
		String mime = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
		if (mime != null)
			return mime;
		// Only the first 64 bytes are decoded, as ISO-8859-1 so that each byte maps to one char,
		// and surrounding whitespace is trimmed. A null array throws NullPointerException.
		String head = new String(b, 0, Math.min(b.length, 64), java.nio.charset.StandardCharsets.ISO_8859_1).trim();
		if (head.startsWith("%PDF"))
			return "application/pdf";
		// startsWith("<") already covers "<?xml", so any content whose first non-blank character
		// is '<' is reported as text/xml.
		if (head.startsWith("<?xml") || head.startsWith("<"))
			return "text/xml";
		try
		{
			// The last resort. The JDK returns null when it recognises nothing, and readFileInfo
			// then leaves the MIME type unset.
			return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(b));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	public File getDocument()
	{
		return document;
	}

	/**
	 * Changes only the file reference; byte content given earlier still takes precedence in
	 * getDocumentStream and getContent.
	 */
	public void setDocument(File document)
	{
		this.document = document;
	}

	@Override
	public InputStream getDocumentStream() throws IOException
	{
		// Byte content wins over the file, so a document built from bytes keeps streaming those
		// bytes after setDocument.
		if (content != null)
			return new ByteArrayInputStream(content);
		if (document == null)
			throw new IOException("SourceDocument " + getDocumentID() + " has no content");
		// The caller must close the returned stream; until then the file stays open.
		return new FileInputStream(document);
	}

	/**
	 * @return the whole content
	 */
	public byte[] getContent() throws IOException
	{
		if (content != null)
			return content;
		if (document == null)
			throw new IOException("SourceDocument " + getDocumentID() + " has no content");
		// Reads the file again on every call, with nothing cached.
		return Files.readAllBytes(document.toPath());
	}

	@Override
	public String getDocumentID()
	{
		// An explicit id wins. Otherwise the id follows the metadata's current UUID, so setUUID on
		// the metadata changes it too.
		return documentID != null ? documentID : metadata.getUUID();
	}

	@Override
	public void setDocumentID(String docUUID)
	{
		this.documentID = docUUID;
	}

	/**
	 * @return the MIME type of the document, null if the metadata has none
	 */
	public String getDocumentType()
	{
		return metadata.getMimeType() == null ? null : metadata.getMimeType().getMimeType();
	}

	@Override
	public DocumentMetadata getMetadata()
	{
		return metadata;
	}

	@Override
	public String toString()
	{
		// Shows the byte count when content is held, otherwise the file, or null when neither is
		// set.
		return "SourceDocument[" + getDocumentID() + ", " + getDocumentType() + ", " + (content != null ? content.length + " bytes" : String.valueOf(document)) + "]";
	}
}
