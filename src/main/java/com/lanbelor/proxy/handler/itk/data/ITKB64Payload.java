/*
 * Holds an ITK payload whose content is a raw byte array carried as MIME base64 text.
 * processContent decodes the payload element's text into the bytes when the manifest marks it as
 * base64, and toElement does the reverse by writing an itk:payload element with the id, the
 * filename and the re-encoded bytes. The bytes can also be supplied directly through a constructor
 * or setDocument, which skips decoding.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;

import java.util.Base64;

public class ITKB64Payload extends ITKPayload
{
    private byte[] byteDocument = null;

    public ITKB64Payload()
    {
        super();
    }

    public ITKB64Payload(String strId, ITKManifest objManifest, byte[] byteDocument)
    {
        super(strId, "", null, objManifest);
        this.byteDocument = byteDocument;
    }

    public ITKB64Payload(Element elemPayload) throws Exception
    {
        super(elemPayload);
    }

    /**
     * Calls the base no-argument constructor implicitly, so id, filename and manifest stay as that
     * constructor leaves them.
     */
    public ITKB64Payload(byte[] byteDocument)
    {
        this.byteDocument = byteDocument;
    }

    public byte[] getDocument()
    {
        return byteDocument;
    }

    public void setDocument(byte[] byteDocument)
    {
        this.byteDocument = byteDocument;
    }

    public String toString()
    {
        return "ITKB64Payload [Id=" + strId +
               ", Filename=" + strFilename +
               ", Payload=" + (elemPayload != null ? "{not null}" : "{null}") +
               ", objManifest=" + objManifest +
               ", Document=" + (byteDocument != null ? "{not null}" : "{null}") + "]";
    }

    public void processContent(ArchiveLogMessage log, CodeMap objCodeMap) throws Exception
    {
        // When the manifest does not flag base64, byteDocument is left unchanged, so bytes given
        // through a constructor or setDocument are kept.
        if(objManifest.isBase64())
        {
            log.fine("processContent: Decode base 64 content");

            String strBase64Content = elemPayload.getTextContent();
            byteDocument = Base64.getMimeDecoder().decode(strBase64Content);
        }
    }

    public Element toElement(Element elemParent) throws Exception
    {
        Element elemPayload = XmlCreator.appendElementNS(elemParent, "urn:nhs-itk:ns:201005", "itk:payload");
        XmlCreator.addAttribute(elemPayload, "id", strId);
        XmlCreator.addAttribute(elemPayload, "filename", strFilename);

        // The MIME encoder splits its output into lines of at most 76 characters joined by CRLF.
        // For example, 100 bytes become 136 characters, written as a 76-character line and a
        // 60-character line. The MIME decoder used in processContent ignores these line breaks.
        String strContent = Base64.getMimeEncoder().encodeToString(byteDocument);

        elemPayload.setTextContent(strContent);

        return elemPayload;
    }
}
