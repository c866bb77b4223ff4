/*
 * Carries an ITK payload whose content is an HL7 business response acknowledgement written inline
 * as XML. processContent parses the BusinessResponseMessage under the payload element into an
 * ITKBusinessAck, and toElement writes it back inside an itk:payload element with id and filename
 * attributes.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;

public class ITKBusinessAckPayload extends ITKPayload
{
    /**
     * Stays null until processContent or setBusinessAck supplies it, unless it was passed to the
     * full constructor. toElement needs it to be set.
     */
    private ITKBusinessAck objBusinessAck = null;

    public ITKBusinessAckPayload()
    {
        super();
    }

    public ITKBusinessAckPayload(String strId, String strFilename, Element elemPayload, ITKManifest objManifest, ITKBusinessAck objBusinessAck)
    {
        super(strId, strFilename, elemPayload, objManifest);
        this.objBusinessAck = objBusinessAck;
    }

    public ITKBusinessAckPayload(Element elemPayload) throws Exception
    {
        super(elemPayload);
    }

    public void processContent(ArchiveLogMessage log, CodeMap objCodeMap) throws Exception
    {
          // The wrapper element is looked up in the HL7 namespace, the same namespace in which
          // ITKBusinessAck reads its children. The content is always read as inline XML with no
          // manifest check, and any earlier ack is replaced.
          Element elemBusinessRsp = XmlInspector.getSpecificElementByName(elemPayload, "BusinessResponseMessage", "urn:hl7-org:v3");
          // The ITKBusinessAck constructor validates the required parts, so a response that lacks
          // any of them fails here with a schema validation error.
          objBusinessAck = new ITKBusinessAck(elemBusinessRsp);
    }

    public ITKBusinessAck getBusinessAck()
    {
        return objBusinessAck;
    }

    public void setBusinessAck(ITKBusinessAck objBusinessAck)
    {
        this.objBusinessAck = objBusinessAck;
    }

    public String toString()
    {
        return "ITKBusinessAckPayload [Id=" + strId +
               ", Filename=" + strFilename +
               ", Payload=" + (elemPayload != null ? "{not null}" : "{null}") +
               ", objManifest=" + objManifest +
               ", BusinessAck=" + objBusinessAck + "]";
    }

    public Element toElement(Element elemParent) throws Exception
    {
        Element elemPayload = XmlCreator.appendElementNS(elemParent, "urn:nhs-itk:ns:201005", "itk:payload");
        XmlCreator.addAttribute(elemPayload, "id", strId);
        XmlCreator.addAttribute(elemPayload, "filename", strFilename);

        // The acknowledgement, including its own validation, is serialized inside the itk:payload
        // element just created, so if it fails, that element has already been appended to the
        // parent.
        objBusinessAck.toElement(elemPayload);

        return elemPayload;
    }
}
