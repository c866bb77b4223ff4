/*
 * Models an HL7 v3 reason element that needs a typeCode attribute and one detectedIssueEvent
 * child, held as an ITKIssueEvent. Parsing builds the event from that child element, and the event
 * validates itself before the reason checks its own rules. toElement validates, writes hl7:reason
 * with typeCode, lets ITKAckBase add its shared content, and then has the event write its
 * hl7:detectedIssueEvent inside the reason.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ITKReason extends ITKAckBase {
    // Attributes:
    private String strTypeCode;
    // Elements
    private ITKIssueEvent objEvent;

    //**********************************************************************************************
    public ITKReason() {
        // These defaults fail validation, so typeCode and the event must be set before toElement.
        strTypeCode = "";
        objEvent = null;
    }
    //**********************************************************************************************
    public ITKReason(ArrayList<String> objRealmCodeList,
                     Identifier objTypeId,
                     ArrayList<Identifier> objTemplateIdList,
                     String strTypeCode,
                     ITKIssueEvent objEvent) {
        // Nothing is validated here; problems show up when toElement runs.
        super(objRealmCodeList, objTypeId, objTemplateIdList);

        this.strTypeCode = strTypeCode;
        this.objEvent = objEvent;
    }
    //**********************************************************************************************
    public ITKReason(Element elemReason) throws Exception {
        super(elemReason);

        // Attributes:
        strTypeCode = XmlInspector.getAttributeValue(elemReason, "typeCode");

        // Elements:
        Element elemEvent = XmlInspector.getSpecificElementByName(elemReason, "detectedIssueEvent", "urn:hl7-org:v3");
        // An invalid child stops parsing with the event's own exception before the reason's checks
        // run.
        if(elemEvent != null)
            objEvent = new ITKIssueEvent(elemEvent);
        else
            objEvent = null;

        validation();
    }
    //**********************************************************************************************
    private void validation() throws Exception {
        // typeCode is checked before the event, so a reason missing both reports only the typeCode
        // failure.
        if (strTypeCode == null || strTypeCode.equals(""))
            throw ITKException.schemaValidationFailure(new Throwable("Element 'reason' requires the attribute 'typeCode'."));
        if (objEvent == null)
            throw ITKException.schemaValidationFailure(new Throwable("Element 'reason' requires the child element 'detectedIssueEvent'."));
    }
    //**********************************************************************************************
    public String getTypeCode() {
        return strTypeCode;
    }
    //**********************************************************************************************
    public void setTypeCode(String strTypeCode) {
        this.strTypeCode = strTypeCode;
    }
    //**********************************************************************************************
    public ITKIssueEvent getEvent() {
        return objEvent;
    }
    //**********************************************************************************************
    public void setEvent(ITKIssueEvent objEvent) {
        this.objEvent = objEvent;
    }
    //**********************************************************************************************
    @Override
    public String toString() {
        String strRealmCodeList = "";
        for(String strRealmCode : objRealmCodeList)
            strRealmCodeList = strRealmCodeList + strRealmCode + ";";
        String strTemplateIdList = "";
        for(Identifier objTemplateId : objTemplateIdList)
            strTemplateIdList = strTemplateIdList + objTemplateId + ";";
        return "ITKReason [" +
                "RealmCodeList=" + strRealmCodeList +
                ", TypeId=" + objTypeId +
                ", TemplateIdList=" + strTemplateIdList +
                ", TypeCode=" + strTypeCode +
                ", Event=" + objEvent +
                "]";
    }
    //**********************************************************************************************
    @Override
    public Element toElement(Element elemParent) throws Exception {
        validation();

        Element elemReason = XmlCreator.appendElementNS(elemParent,
                                                        "urn:hl7-org:v3",
                                                        "hl7:reason");

        XmlCreator.addAttribute(elemReason, "typeCode", strTypeCode);

        // Base content is placed after the typeCode attribute and before the event child.
        super.toElement(elemReason);

        // The event runs its own validation and appends hl7:detectedIssueEvent under the reason. A
        // bad event can therefore fail after the reason element has already been added to the
        // parent.
        objEvent.toElement(elemReason);

        return elemReason;
    }
}
