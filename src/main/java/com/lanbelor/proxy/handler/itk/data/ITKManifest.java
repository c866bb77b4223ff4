/*
 * Describes one ITK manifest item: an id, a MIME type, an optional profile id and four flags
 * telling how the matching payload is packed (metadata, compressed, base64, encrypted). It is
 * parsed from or written to an itk:manifestitem element. Id and mimetype are required and are
 * checked after parsing and again before writing. Missing flags read as false, and flags are
 * written only when true, so an item that is read and then written keeps its meaning.
 * ITKMetadataPayload reads the base64 and compressed flags to choose how to decode its content.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import org.w3c.dom.Element;

public class ITKManifest {
    private String strId;
    private String strMimeType;
    /**
     * profileid is optional: it is never validated and is passed to addAttribute even when empty.
     */
    private String strProfileId;
    private boolean bolMetadata;
    private boolean bolCompressed;
    private boolean bolBase64;
    private boolean bolEncrypted;

    //**********************************************************************************************
    public ITKManifest() {
        // These defaults fail validation on id and mimetype, so such an object must be filled
        // through setters before toElement.
        strId = "";
        strMimeType = "";
        strProfileId = "";
        bolMetadata = false;
        bolCompressed = false;
        bolBase64 = false;
        bolEncrypted = false;
    }
    //**********************************************************************************************
    public ITKManifest(String strId,
                       String strMimeType,
                       String strProfileId,
                       boolean bolMetadata,
                       boolean bolCompressed,
                       boolean bolBase64,
                       boolean bolEncrypted) {
        // The values are stored unchecked; toElement is the first place a blank id or MIME type is
        // caught.
        this.strId = strId;
        this.strMimeType = strMimeType;
        this.strProfileId = strProfileId;
        this.bolMetadata = bolMetadata;
        this.bolCompressed = bolCompressed;
        this.bolBase64 = bolBase64;
        this.bolEncrypted = bolEncrypted;
    }
    //**********************************************************************************************
    public ITKManifest(Element elemManifestItem) throws Exception {
        strId = XmlInspector.getAttributeValue(elemManifestItem, "id");
        strMimeType = XmlInspector.getAttributeValue(elemManifestItem, "mimetype");
        strProfileId = XmlInspector.getAttributeValue(elemManifestItem, "profileid");
        // The third argument is the value used when the attribute is absent, so an item with no
        // compressed attribute reads as uncompressed.
        bolMetadata = XmlInspector.getAttributeBooleanValue(elemManifestItem, "metadata", false);
        bolCompressed = XmlInspector.getAttributeBooleanValue(elemManifestItem, "compressed", false);
        bolBase64 = XmlInspector.getAttributeBooleanValue(elemManifestItem, "base64", false);
        bolEncrypted = XmlInspector.getAttributeBooleanValue(elemManifestItem, "encrypted", false);

        // Rejects the item straight after parsing, so a freshly parsed manifest has a non-empty id
        // and MIME type; later setters can still change that.
        validation();
    }
    //**********************************************************************************************
    private void validation() throws Exception {
        // Null and empty are treated alike. The id is checked before the MIME type, so only the id
        // failure is reported when both are missing.
        if (strId == null || strId.equals(""))
            throw ITKException.schemaValidationFailure(new Throwable("Element 'manifestitem' requires the attribute 'id'."));
        if (strMimeType == null || strMimeType.equals(""))
            throw ITKException.schemaValidationFailure(new Throwable("Element 'manifestitem' requires the attribute 'mimetype'."));
    }
    //**********************************************************************************************
    public String getId() {
        return strId;
    }
    //**********************************************************************************************
    public void setId(String strId) {
        this.strId = strId;
    }
    //**********************************************************************************************
    public String getMimeType() {
        return strMimeType;
    }
    //**********************************************************************************************
    public void setMimeType(String strMimeType) {
        this.strMimeType = strMimeType;
    }
    //**********************************************************************************************
    public String getProfileId() {
        return strProfileId;
    }
    //**********************************************************************************************
    public void setProfileId(String strProfileId) {
        this.strProfileId = strProfileId;
    }
    //**********************************************************************************************
    public boolean isMetadata() {
        return bolMetadata;
    }
    //**********************************************************************************************
    public void setMetadata(boolean bolMetadata) {
        this.bolMetadata = bolMetadata;
    }
    //**********************************************************************************************
    public boolean isCompressed() {
        return bolCompressed;
    }
    //**********************************************************************************************
    public void setCompressed(boolean bolCompressed) {
        this.bolCompressed = bolCompressed;
    }
    //**********************************************************************************************
    public boolean isBase64() {
        return bolBase64;
    }
    //**********************************************************************************************
    public void setBase64(boolean bolBase64) {
        this.bolBase64 = bolBase64;
    }
    //**********************************************************************************************
    public boolean isEncrypted() {
        return bolEncrypted;
    }
    //**********************************************************************************************
    public void setEncrypted(boolean bolEncrypted) {
        this.bolEncrypted = bolEncrypted;
    }
    //**********************************************************************************************
    @Override
    public String toString() {
        return "ITKManifest [" +
                "Id=" + strId +
                ", MimeType=" + strMimeType +
                ", ProfileId=" + strProfileId +
                ", Metadata=" + bolMetadata +
                ", Compressed=" + bolCompressed +
                ", Base64=" + bolBase64 +
                ", Encrypted=" + bolEncrypted +
                "]";
    }
    //**********************************************************************************************
    public Element toElement(Element elemParent) throws Exception {
        // Validating before appending stops an invalid item from leaving a half-built element in
        // the parent.
        validation();

        Element elemManifestItem = XmlCreator.appendElementNS(elemParent,
                                                              "urn:nhs-itk:ns:201005",
                                                              "itk:manifestitem");

        XmlCreator.addAttribute(elemManifestItem, "id", strId);
        XmlCreator.addAttribute(elemManifestItem, "mimetype", strMimeType);
        XmlCreator.addAttribute(elemManifestItem, "profileid", strProfileId);

        // False flags are omitted rather than written as false, and reading treats absence as
        // false, so the value survives a round trip. For example, compressed true with the other
        // flags false yields only compressed="true" after the three string attributes.
        if (bolMetadata == true)
            XmlCreator.addAttribute(elemManifestItem, "metadata", Boolean.toString(bolMetadata));
        if (bolCompressed == true)
            XmlCreator.addAttribute(elemManifestItem, "compressed", Boolean.toString(bolCompressed));
        if (bolBase64 == true)
            XmlCreator.addAttribute(elemManifestItem, "base64", Boolean.toString(bolBase64));
        if (bolEncrypted == true)
            XmlCreator.addAttribute(elemManifestItem, "encrypted", Boolean.toString(bolEncrypted));

        return elemManifestItem;
    }
}
