/*
 * Holds a plain XML document carried in an ITK payload, taken from the payload element in one of
 * three forms chosen by the manifest and written back inline. processContent must run after the
 * payload element and manifest inherited from ITKPayload are set. It fills elemXmlDocument, which
 * getXmlDocument and toElement then use. The constructor that takes a document sets it directly,
 * so no processing is needed before writing.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Base64;

/**
 * Payload carrying a plain XML document (not a ClinicalDocument), written inline as the child
 * element of the itk:payload.
 */
public class ITKXmlPayload extends ITKPayload
{
    private Element elemXmlDocument = null;

    public ITKXmlPayload()
    {
        super();
    }

    public ITKXmlPayload(String strId, ITKManifest objManifest, Element elemXmlDocument)
    {
        super(strId, "", null, objManifest);
        this.elemXmlDocument = elemXmlDocument;
    }

    public ITKXmlPayload(Element elemPayload) throws Exception
    {
        super(elemPayload);
    }

    public Element getXmlDocument()
    {
        return elemXmlDocument;
    }

    public void setXmlDocument(Element elemXmlDocument)
    {
        this.elemXmlDocument = elemXmlDocument;
    }

    /**
     * Like the other payloads: base64 alone is decoded, compressed content (base64 or not) is
     * decompressed, otherwise the first child element of the payload is the document.
     */
    public void processContent(ArchiveLogMessage log, CodeMap objCodeMap) throws Exception
    {
        if(objManifest.isBase64() && !objManifest.isCompressed())
        {
            // Base64 alone: the text is decoded with the MIME decoder, which skips line breaks in
            // the encoded text, and the document is parsed from the bytes.
            log.fine("processContent: Decode base 64 content");
            byte[] byteArray = Base64.getMimeDecoder().decode(elemPayload.getTextContent());
            elemXmlDocument = XmlCreator.createDocument(byteArray).getDocumentElement();
        }
        else if(objManifest.isCompressed())
        {
            // Any compressed content, base64 or not, reaches this branch because the first test
            // excludes it; the code map's "Encoding" value, UTF-8 when absent, is passed to
            // decompress.
            log.fine("processContent: Uncompress content");
            String strUncompressedContent = FileSystemUtil.decompress(elemPayload.getTextContent(), objCodeMap.getCIValue("Encoding", "UTF-8"));
            elemXmlDocument = XmlCreator.convertDocument(strUncompressedContent).getDocumentElement();
        }
        else
        {
            log.fine("processContent - extract xml document from payload");
            // The first element child is taken, skipping whitespace text and comments before it;
            // with no payload element the loop does not run and the check below reports the
            // missing document.
            for (Node n = elemPayload != null ? elemPayload.getFirstChild() : null; n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    elemXmlDocument = (Element) n;
                    break;
                }
            }
            if(elemXmlDocument == null)
            {
                throw new ProxyException("XML Missing", "No XML document in payload with id '" + strId + "' included.");
            }
        }
    }

    public String toString()
    {
        return "ITKXmlPayload [Id=" + strId +
               ", Filename=" + strFilename +
               ", Payload=" + (elemPayload != null ? "{not null}" : "{null}") +
               ", objManifest=" + objManifest +
               ", XmlDocument=" + (elemXmlDocument != null ? "{not null}" : "{null}") + "]";
    }

    public Element toElement(Element elemParent) throws Exception
    {
        // This local elemPayload is the new output element and hides the field of the same name,
        // which processContent reads.
        Element elemPayload = XmlCreator.appendElementNS(elemParent, "urn:nhs-itk:ns:201005", "itk:payload");
        XmlCreator.addAttribute(elemPayload, "id", strId);
        XmlCreator.addAttribute(elemPayload, "filename", strFilename);
        // The document belongs to another DOM document, so a deep copy is imported.
        Node objCopy = elemPayload.getOwnerDocument().importNode(elemXmlDocument, true);
        elemPayload.appendChild(objCopy);
        return elemPayload;
    }
}
