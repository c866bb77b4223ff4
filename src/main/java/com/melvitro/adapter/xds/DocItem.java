/*
 * Wraps a byte array as a source document item: each constructor keeps the bytes as an in-memory
 * stream, writes the same bytes to a file named by a generated GUID, stores the id, and records
 * the MIME type in the metadata.
 */
package com.melvitro.adapter.xds;

import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.melvitro.dto.base.Utilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DocItem implements SourceDocumentItem {

    private DocumentMetadata md = null;
    private String docid = null;
    private InputStream document_stream = null;
    // the document is also written to a file in the working directory, named by a generated GUID
    private String fileName = Utilities.generateGUID(new Object());

    public DocItem(byte[] doc, String mimeType, String docid, DocumentMetadata md) throws Exception {
        this.md = md;
        this.document_stream = new ByteArrayInputStream(doc);
        // The field initializer has already set fileName before this body runs, so the file path
        // is ready here.
        File f = getDocument();
        FileOutputStream fout = new FileOutputStream(f);
        fout.write(doc);
        fout.close();
        this.docid = docid;
        // The same string is passed for both MimeType arguments, and any MIME type the supplied
        // metadata held is replaced; a null md fails here, after the file is written.
        getMetadata().setMimeType(new MimeType(mimeType, mimeType));
    }

    public DocItem(byte[] doc, String mimeType, String docid) throws Exception {
        this.md = new DocumentMetadata();
        this.document_stream = new ByteArrayInputStream(doc);
        File f = getDocument();
        FileOutputStream fout = new FileOutputStream(f);
        fout.write(doc);
        fout.close();
        this.docid = docid;
        getMetadata().setMimeType(new MimeType(mimeType, mimeType));
    }

    @Override
    public File getDocument() {
        // The relative name resolves against the working directory, and each call builds a new
        // File object.
        return new File(this.fileName);
    }

    @Override
    public InputStream getDocumentStream() {
        // Every call returns the same stream, so its read position is shared.
        return document_stream;
    }

    @Override
    public String getDocumentID() {
        return docid;
    }

    @Override
    public void setDocumentID(String docUUID) {
        docid = docUUID;
    }

    public DocumentMetadata getMetadata() {
        return md;
    }

    public boolean isSigned() {
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + " DocID:" + this.getDocumentID() + " Mime:" + getMetadata().getMimeType().getMimeType() + " File:" + getDocument().getAbsolutePath() + "\n" + this.getMetadata();
    }
}
