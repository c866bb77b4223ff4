/*
 * Abstract base for ITK payloads that holds the id, filename, raw payload element and manifest,
 * shared with subclasses through protected fields. Subclasses supply processContent, which turns
 * the raw element into usable content with help from the manifest, and toElement, which writes the
 * payload under a parent. The element constructor reads only id and filename, so a manifest must
 * be attached with setManifest before processContent runs in a subclass that reads it.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;

public abstract class ITKPayload {
    protected String strId;
    protected String strFilename;
    /**
     * The raw payload element as received; it is null when the object is built without one.
     */
    protected Element elemPayload;
    protected ITKManifest objManifest;

    //**********************************************************************************************
    public ITKPayload() {
        strId = "";
        strFilename = "";
        elemPayload = null;
        objManifest = null;
    }
    //**********************************************************************************************
    public ITKPayload(String strId,
                      String strFilename,
                      Element elemPayload,
                      ITKManifest objManifest) {
        this.strId = strId;
        this.strFilename = strFilename;
        this.elemPayload = elemPayload;
        this.objManifest = objManifest;
    }
    //**********************************************************************************************
    public ITKPayload(Element elemPayload) throws Exception {
        // The element reference itself is kept, so processContent later reads the same DOM node.
        this.elemPayload = elemPayload;

        strId = XmlInspector.getAttributeValue(elemPayload, "id");
        strFilename = XmlInspector.getAttributeValue(elemPayload, "filename");

        // The element supplies no manifest, so this stays null until setManifest links one;
        // ITKMetadataPayload.processContent dereferences it.
        objManifest = null;
    }
    //**********************************************************************************************
    public abstract void processContent(ArchiveLogMessage log, CodeMap objCodeMap) throws Exception;
    //**********************************************************************************************
    public abstract Element toElement(Element elemParent) throws Exception;
    //**********************************************************************************************
    public String getId() {
        return strId;
    }
    //**********************************************************************************************
    public void setId(String strId) {
        this.strId = strId;
    }
    //**********************************************************************************************
    public String getFilename() {
        return strFilename;
    }
    //**********************************************************************************************
    public void setFilename(String strFilename) {
        this.strFilename = strFilename;
    }
    //**********************************************************************************************
    public Element getPayload() {
        return elemPayload;
    }
    //**********************************************************************************************
    public void setPayload(Element elemPayload) {
        this.elemPayload = elemPayload;
    }
    //**********************************************************************************************
    public ITKManifest getManifest() {
        return objManifest;
    }
    //**********************************************************************************************
    public void setManifest(ITKManifest objManifest) {
        this.objManifest = objManifest;
    }
    //**********************************************************************************************
    @Override
    public String toString() {
        // The raw element is shown only as null or not null, which keeps payload text out of the
        // string.
        return "ITKPayload [" +
                "Id=" + strId +
                ", Filename=" + strFilename +
                ", Payload=" + (elemPayload != null ? "{not null}" : "{null}") +
                ", objManifest=" + objManifest +
                "]";
    }
}
