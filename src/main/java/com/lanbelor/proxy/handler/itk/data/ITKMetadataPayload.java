/*
 * A payload whose useful content is a document metadata element. processContent fills that element
 * from the raw payload element according to the manifest. Base64 text is decoded and parsed as
 * XML, compressed text is decompressed and parsed, and otherwise the ExtrinsicObject in the ebXML
 * registry namespace is taken from the payload as it stands. toElement then writes an itk:payload
 * carrying id, filename and a copy of the metadata rather than the raw payload.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Base64;

public class ITKMetadataPayload extends ITKPayload {
    /**
     * Holds the metadata root element. It is given directly or filled by processContent, and
     * toElement copies it into the output.
     */
    private Element elemMetadata;

    //**********************************************************************************************
    public ITKMetadataPayload() {
        elemMetadata = null;
    }
    //**********************************************************************************************
    public ITKMetadataPayload(String strId,
                              ITKManifest objManifest,
                              Element elemMetadata) {
        // No raw payload or filename is kept: the metadata is supplied ready-made, so
        // processContent is not needed before toElement.
        super(strId,
              "",
              null,
              objManifest);

        this.elemMetadata = elemMetadata;
    }
    //**********************************************************************************************
    public ITKMetadataPayload(Element elemPayload, Element elemMetadata) throws Exception {
        // The raw payload is kept for processContent, which replaces any metadata element passed
        // here in each of its branches.
        super(elemPayload);

        this.elemMetadata = elemMetadata;
    }
    //**********************************************************************************************
    public ITKMetadataPayload(Element elemMetadata) {
        // The implicit no-argument ITKPayload constructor leaves id and filename empty and the
        // manifest null.
        this.elemMetadata = elemMetadata;
    }
    //**********************************************************************************************
    public Element getMetadata() {
        return elemMetadata;
    }
    //**********************************************************************************************
    public void setMetadata(Element elemMetadata) {
        this.elemMetadata = elemMetadata;
    }
    //**********************************************************************************************
    @Override
    public String toString() {
        return "ITKB64Payload [" +
                "Id=" + strId +
                ", Filename=" + strFilename +
                ", Payload=" + (elemPayload != null ? "{not null}" : "{null}") +
                ", objManifest=" + objManifest +
                ", Metadata=" + (elemMetadata != null ? "{not null}" : "{null}") +
                "]";
    }
    //**********************************************************************************************
    @Override
    public void processContent(ArchiveLogMessage log, CodeMap objCodeMap) throws Exception {
        // The manifest must be set first, because the element constructor of ITKPayload leaves it
        // null. A manifest flagged both base64 and compressed is handled by the decompression
        // branch.
        if(objManifest.isBase64() && !objManifest.isCompressed()) {
            log.fine("processContent: Decode base 64 content");

            // Get content and decode it
            Base64.Decoder objDecoder = Base64.getMimeDecoder();
            byte[] byteArray = objDecoder.decode(elemPayload.getTextContent());

            // Read content as metadata
            XmlReader xmlReader = new XmlReader();
            elemMetadata = xmlReader.read(byteArray).getDocumentElement();
        }
        else if(objManifest.isCompressed()) {
            log.fine("processContent: Uncompress content");

            // Decompress content, then parse to XML and keep the root element as metadata
            String strUncompressedContent = FileSystemUtil.decompress(elemPayload.getTextContent(),
                                                                      objCodeMap.getCIValue("Encoding",
                                                                                            "UTF-8"));
            elemMetadata = XmlCreator.convertDocument(strUncompressedContent).getDocumentElement();
        }
        else {
            // Find the metadata (ExtrinsicObject) within the payload
            log.fine("processContent: Get document metadata from payload");
            elemMetadata = XmlInspector.getSpecificElementByName(elemPayload,
                                                                 "ExtrinsicObject",
                                                                 "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0");
            // Without an ExtrinsicObject there is no metadata to write, so the payload id is put
            // into the error to show which payload failed.
            if (elemMetadata == null)
                throw new ProxyException("ExtrinsicObject Missing", "No ExtrinsicObject in payload with id '" + strId + "' included.");
        }
    }
    //**********************************************************************************************
    @Override
    public Element toElement(Element elemParent) throws Exception {
        Element elemPayload = XmlCreator.appendElementNS(elemParent,
                                                         "urn:nhs-itk:ns:201005",
                                                         "itk:payload");
        XmlCreator.addAttribute(elemPayload, "id", strId);
        XmlCreator.addAttribute(elemPayload, "filename", strFilename);

        // importNode makes a deep copy owned by the output document. The DOM rejects appending a
        // node that belongs to another document, and the copy leaves the source element unchanged.
        Node objMetadataCopy = elemPayload.getOwnerDocument().importNode(elemMetadata, true);
        elemPayload.appendChild(objMetadataCopy);

        return elemPayload;
    }
}
