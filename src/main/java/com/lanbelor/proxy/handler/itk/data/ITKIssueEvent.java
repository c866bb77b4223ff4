/*
 * Models an HL7 v3 detectedIssueEvent with two required attributes, classCode and moodCode, plus
 * optional text, a coded value and a qualifier nested inside that code. An object is either built
 * from field values or parsed from a DOM element. toElement writes it back as an
 * hl7:detectedIssueEvent under a given parent. Realm codes, type id and template ids are fields of
 * ITKAckBase, which receives the element and writes its own content between the attributes and the
 * code. The attribute rule is checked after parsing and again before every serialisation, so
 * setters can leave the object invalid until it is written.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ITKIssueEvent extends ITKAckBase {
    // Attributes:
    private String strClassCode;
    private String strMoodCode;
    // Elements:
    private String strText;
    /**
     * Either may be null. A missing code also means no qualifier is written, because the qualifier
     * is nested inside the code element.
     */
    private ConceptDescriptor objCode;
    private ConceptDescriptor objQualifier;

    //**********************************************************************************************
    public ITKIssueEvent() {
        // An object made this way fails validation until setClassCode and setMoodCode give
        // non-empty values; the ancestor's fields are left to its no-argument constructor.
        strClassCode = "";
        strMoodCode = "";
        strText = "";
        objCode = null;
        objQualifier = null;
    }
    //**********************************************************************************************
    public ITKIssueEvent(ArrayList<String> objRealmCodeList,
                         Identifier objTypeId,
                         ArrayList<Identifier> objTemplateIdList,
                         String strClassCode,
                         String strMoodCode,
                         String strText,
                         ConceptDescriptor objCode,
                         ConceptDescriptor objQualifier) {
        // Nothing is validated here, so a blank classCode or moodCode is only reported when
        // toElement is called.
        super(objRealmCodeList, objTypeId, objTemplateIdList);
        this.objRealmCodeList = objRealmCodeList;
        this.objTypeId = objTypeId;
        this.objTemplateIdList = objTemplateIdList;
        this.strClassCode = strClassCode;
        this.strMoodCode = strMoodCode;
        this.strText = strText;
        this.objCode = objCode;
        this.objQualifier = objQualifier;
    }
    //**********************************************************************************************
    public ITKIssueEvent(Element elemEvent) throws Exception {
        super(elemEvent);

        // Attributes:
        strClassCode = XmlInspector.getAttributeValue(elemEvent, "classCode");
        strMoodCode = XmlInspector.getAttributeValue(elemEvent, "moodCode");

        // Elements:
        strText = XmlInspector.getContentByElementNameNS(elemEvent, "text", "urn:hl7-org:v3");
        Element elemCode = XmlInspector.getSpecificElementByName(elemEvent, "code", "urn:hl7-org:v3");
        objCode = CdaUtilities.createConceptDescriptor(elemCode);
        // The qualifier is looked up under the code element, not under the event, matching how
        // toElement nests hl7:qualifier inside hl7:code.
        Element elemQualifier = XmlInspector.getSpecificElementByName(elemCode, "qualifier", "urn:hl7-org:v3");
        objQualifier = CdaUtilities.createConceptDescriptor(elemQualifier);

        // Checked last so that every field, including the optional ones, is filled before a
        // failure is thrown.
        validation();
    }
    //**********************************************************************************************
    private void validation() throws Exception {
        // The first failure found is thrown, so if both attributes are missing only the classCode
        // message is reported.
        if (strClassCode == null || strClassCode.equals(""))
            throw ITKException.schemaValidationFailure(new Throwable("Element 'detectedIssueEvent' requires the attribute 'classCode'."));
        if (strMoodCode == null || strMoodCode.equals(""))
            throw ITKException.schemaValidationFailure(new Throwable("Element 'detectedIssueEvent' requires the attribute 'moodCode'."));
    }
    //**********************************************************************************************
    public String getClassCode() {
        return strClassCode;
    }
    //**********************************************************************************************
    public void setClassCode(String strClassCode) {
        this.strClassCode = strClassCode;
    }
    //**********************************************************************************************
    public String getMoodCode() {
        return strMoodCode;
    }
    //**********************************************************************************************
    public void setMoodCode(String strMoodCode) {
        this.strMoodCode = strMoodCode;
    }
    //**********************************************************************************************
    public String getText() {
        return strText;
    }
    //**********************************************************************************************
    public void setText(String strText) {
        this.strText = strText;
    }
    //**********************************************************************************************
    public ConceptDescriptor getCode() {
        return objCode;
    }
    //**********************************************************************************************
    public void setCode(ConceptDescriptor objCode) {
        this.objCode = objCode;
    }
    //**********************************************************************************************
    public ConceptDescriptor getQualifier() {
        return objQualifier;
    }
    //**********************************************************************************************
    public void setQualifier(ConceptDescriptor objQualifier) {
        this.objQualifier = objQualifier;
    }
    //**********************************************************************************************
    @Override
    public String toString() {
        // Each entry is followed by a semicolon: realm codes ["GB", "UV"] print as GB;UV; and an
        // empty list prints nothing.
        String strRealmCodeList = "";
        for(String strRealmCode : objRealmCodeList)
            strRealmCodeList = strRealmCodeList + strRealmCode + ";";
        String strTemplateIdList = "";
        for(Identifier objTemplateId : objTemplateIdList)
            strTemplateIdList = strTemplateIdList + objTemplateId + ";";
        return "ITKEvent [" +
                "RealmCodeList=" + strRealmCodeList +
                ", TypeId=" + objTypeId +
                ", TemplateIdList=" + strTemplateIdList +
                ", ClassCode=" + strClassCode +
                ", MoodCode=" + strMoodCode +
                ", Text=" + strText +
                ", Code=" + objCode +
                ", Qualifier=" + objQualifier +
                "]";
    }
    //**********************************************************************************************
    @Override
    public Element toElement(Element elemParent) throws Exception {
        // Validating first means no partial element is appended to the parent when an attribute is
        // missing.
        validation();

        Element elemIssueEvent = XmlCreator.appendElementNS(elemParent,
                                                            "urn:hl7-org:v3",
                                                            "hl7:detectedIssueEvent");

        XmlCreator.addAttribute(elemIssueEvent, "moodCode", strMoodCode);
        XmlCreator.addAttribute(elemIssueEvent, "classCode", strClassCode);

        // The base content goes after the attributes and before hl7:code, which fixes the child
        // order of the written element.
        super.toElement(elemIssueEvent);

        Element elemCode = createConceptDescriptorNS(elemIssueEvent,
                                                     "urn:hl7-org:v3",
                                                     "hl7:code",
                                                     objCode);

        // elemCode is null when no code element was created; the qualifier then has no parent and
        // is skipped even if objQualifier is set.
        if(elemCode != null) {
            createConceptDescriptorNS(elemCode,
                                      "urn:hl7-org:v3",
                                      "hl7:qualifier",
                                      objQualifier);
        }

        // Text is written last, after the code, whatever order it was read in.
        appendElementOnlyWithContentNS(elemIssueEvent,
                                       "urn:hl7-org:v3",
                                       "hl7:text",
                                       strText);

        return elemIssueEvent;
    }
}
