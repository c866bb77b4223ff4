/*
 * Wraps an ITK payload whose body is an infrastructure acknowledgement. The Element constructor
 * only keeps the raw payload through ITKPayload. processContent later finds the
 * InfrastructureResponse child and parses it into an ITKInfrastructureAck. toElement writes the id
 * and filename attributes and hands the body to that acknowledgement, so the acknowledgement must
 * first be set by processContent or the field constructor.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;

public class ITKInfrastructureAckPayload extends ITKPayload {
    
    private ITKInfrastructureAck objInfrastructureAck;
    
    public ITKInfrastructureAckPayload() { super(); objInfrastructureAck = null; }
    
    public ITKInfrastructureAckPayload(String strId, String strFilename, Element elemPayload, ITKManifest objManifest, ITKInfrastructureAck objInfrastructureAck) {
        super(strId, strFilename, elemPayload, objManifest);
        this.objInfrastructureAck = objInfrastructureAck;
    }

    /**
     * Leaves the acknowledgement unparsed; processContent fills it in.
     */
    public ITKInfrastructureAckPayload(Element elemPayload) throws Exception {
        super(elemPayload);
        objInfrastructureAck = null;
    }

    @Override
    public void processContent(ArchiveLogMessage log, CodeMap objCodeMap) throws Exception {
        Element elemInfrastructureRsp = XmlInspector.getSpecificElementByName(elemPayload, "InfrastructureResponse", "urn:nhs-itk:ns:201005");
        objInfrastructureAck = new ITKInfrastructureAck(elemInfrastructureRsp);
    }

    @Override
    public String toString() {
        return "ITKInfrastructureAckPayload ["
               + "Id=" + strId + ", "
               + "Filename=" + strFilename + ", "
               + "Payload=" + (elemPayload != null ? "{not null}" : "{null}") + ", "
               + "objManifest=" + objManifest + ", "
               + "InfrastructureAck=" + objInfrastructureAck
               + "]";
    }

    @Override
    public Element toElement(Element elemParent) throws Exception {
        Element elemPayload = XmlCreator.appendElementNS(elemParent, "urn:nhs-itk:ns:201005", "itk:payload");
        XmlCreator.addAttribute(elemPayload, "id", strId);
        XmlCreator.addAttribute(elemPayload, "filename", strFilename);
        objInfrastructureAck.toElement(elemPayload);
        return elemPayload;
    }
}
