/*
 * Holds an HL7 representedOrganization as two required codes, an id, a name and a templateId, and
 * writes it back into a DOM tree. Values come from the field constructor, from the setters, or
 * from parsing an existing element, which reads both attributes and the three hl7 children.
 * Parsing ends with a call to validation, and toElement runs validation again before it appends
 * anything. Between these two points the setters can change any field without a check.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.CdaBaseContent;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.constant.EnumNullFlavor;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import org.w3c.dom.Element;

/**
 * An hl7 representedOrganization. classCode and determinerCode are required; id, name and
 * templateId are optional.
 */
public class ITKOrganization extends CdaBaseContent {
    /**
     * Required. validation rejects both null and the empty string here and in strDeterminerCode,
     * so toElement cannot write the organization until both codes hold text.
     */
    private String strClassCode;
    private String strDeterminerCode;
    /**
     * May be null. It is handed unchanged to createIdentifierNS when the hl7:id child is written.
     */
    private Identifier objId;
    private String strName;
    private Identifier objTemplateId;

    //**********************************************************************************************
    public ITKOrganization() {
        // These empty defaults fail validation. An organization built this way needs both codes
        // set through the setters before toElement can succeed.
        strClassCode = "";
        strDeterminerCode = "";
        objId = null;
        strName = "";
        objTemplateId = null;
    }
    //**********************************************************************************************
    public ITKOrganization(String strClassCode,
                           String strDeterminerCode,
                           Identifier objId,
                           String strName,
                           Identifier objTemplateId) {
        // Values are not validated here; the check runs when toElement writes the organization.
        this.strClassCode = strClassCode;
        this.strDeterminerCode = strDeterminerCode;
        this.objId = objId;
        this.strName = strName;
        this.objTemplateId = objTemplateId;
    }
    //**********************************************************************************************
    public ITKOrganization(Element elemOrganization) throws Exception {
        // Attributes:
        strClassCode = XmlInspector.getAttributeValue(elemOrganization, "classCode");
        strDeterminerCode = XmlInspector.getAttributeValue(elemOrganization, "determinerCode");

        // Elements:
        Element elemIdentifier = XmlInspector.getSpecificElementByName(elemOrganization, "id", "urn:hl7-org:v3");
        // The search result may be null when the element has no hl7 id child, and it is passed to
        // createIdentifer as it stands.
        objId = CdaUtilities.createIdentifer(elemIdentifier);
        // Unlike the two identifiers, the name is kept as plain text content read from the hl7
        // namespace.
        strName = XmlInspector.getContentByElementNameNS(elemOrganization, "name", "urn:hl7-org:v3");
        Element elemTemplateId = XmlInspector.getSpecificElementByName(elemOrganization, "templateId", "urn:hl7-org:v3");
        // templateId is looked up in the same way as id, so an absent child also reaches
        // createIdentifer as the unchanged search result.
        objTemplateId = CdaUtilities.createIdentifer(elemTemplateId);

        // Parsing fails with a schema validation error when either required attribute is missing
        // or empty.
        validation();
    }
    //**********************************************************************************************
    private void validation() throws Exception {
        // Null and the empty string both count as missing.
        if (strClassCode == null || strClassCode.equals(""))
            throw ITKException.schemaValidationFailure(new Throwable("Element 'representedOrganization' requires the attribute 'classCode'."));
        // This check runs after the classCode check, so when both codes are missing the error
        // names only classCode.
        if (strDeterminerCode == null || strDeterminerCode.equals(""))
            throw ITKException.schemaValidationFailure(new Throwable("Element 'representedOrganization' requires the attribute 'determinerCode'."));
    }
    //**********************************************************************************************
    public String getClassCode() {
        return strClassCode;
    }
    //**********************************************************************************************
    public void setClassCode(String strClassCode) {
        // No check is made here. An empty or null value is only caught when toElement next calls
        // validation.
        this.strClassCode = strClassCode;
    }
    //**********************************************************************************************
    public String getDeterminerCode() {
        return strDeterminerCode;
    }
    //**********************************************************************************************
    public void setDeterminerCode(String strDeterminerCode) {
        this.strDeterminerCode = strDeterminerCode;
    }
    //**********************************************************************************************
    public Identifier getId() {
        return objId;
    }
    //**********************************************************************************************
    public void setId(Identifier objId) {
        this.objId = objId;
    }
    //**********************************************************************************************
    public String getName() {
        return strName;
    }
    //**********************************************************************************************
    public void setName(String strName) {
        this.strName = strName;
    }
    //**********************************************************************************************
    public Identifier getTemplateId() {
        return objTemplateId;
    }
    //**********************************************************************************************
    public void setTemplateId(Identifier objTemplateId) {
        this.objTemplateId = objTemplateId;
    }
    //**********************************************************************************************
    @Override
    public String toString() {
        // The nested identifiers are shown through their own toString, or as null when they are
        // unset.
        return "ITKOrganization [" +
                "ClassCode=" + strClassCode +
                ", DeterminerCode=" + strDeterminerCode +
                ", Id=" + objId +
                ", Name=" + strName +
                ", TemplateId=" + objTemplateId +
                "]";
    }
    //**********************************************************************************************
    public Element toElement(Element elemParent) throws Exception {
        // Repeated before writing because the setters can clear the required attributes.
        validation();

        // The element is created only after validation has passed, so a failed check leaves
        // elemParent with no new child.
        Element elemOrganization = XmlCreator.appendElementNS(elemParent,
                                                              "urn:hl7-org:v3",
                                                              "hl7:representedOrganization");

        // determinerCode is written before classCode.
        XmlCreator.addAttribute(elemOrganization, "determinerCode", strDeterminerCode);
        XmlCreator.addAttribute(elemOrganization, "classCode", strClassCode);

        // Children are written in the order id, name, templateId. Each is given NoInformation as
        // the null flavor for a missing value.
        createIdentifierNS(elemOrganization, "urn:hl7-org:v3", "hl7:id", objId, EnumNullFlavor.NoInformation);
        // The name goes to appendRequiredElementNS as the stored String. After the default
        // constructor, before any setter is called, that String is empty rather than null.
        appendRequiredElementNS(elemOrganization, "urn:hl7-org:v3", "hl7:name", strName, EnumNullFlavor.NoInformation);
        createIdentifierNS(elemOrganization, "urn:hl7-org:v3", "hl7:templateId", objTemplateId, EnumNullFlavor.NoInformation);

        // The returned element is already attached to elemParent, so callers can keep adding
        // content to it in place.
        return elemOrganization;
    }
}
