/*
 * Models an HL7 business response message used as an ITK acknowledgement, built either from its
 * parts or by parsing a BusinessResponseMessage element. Parsing looks up each child by name in
 * the HL7 namespace, wraps the four required parts and every acknowledgedBy2 element in their own
 * types, and then runs validation. toElement validates again, lets the base class write its header
 * children, and then appends the identifiers, the creation time, the required parts and the
 * acknowledgedBy2 list in a fixed order. Creation time is never read from XML; it is set only by
 * the full constructor or setCreationTime.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.constant.EnumNullFlavor;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;

public class ITKBusinessAck extends ITKAckBase
{
    private Identifier objId = null;
    private Date datCreationTime = null;
    private Identifier objInteractionId = null;
    /**
     * This field and the next three are the parts that validation requires; a null in any of them
     * stops both parsing and serialization.
     */
    private ITKAcknowledgedBy objAcknowledgedBy3 = null;
    private ITKCommunicationFunction objCommunicationFunction1 = null;
    private ITKCommunicationFunction objCommunicationFunction = null;
    private ITKActEvent objActEvent1 = null;
    /**
     * An optional repeating part; each entry becomes one acknowledgedBy2 element. Only the
     * no-argument and parsing constructors create this list, while the full constructor stores
     * whatever list it is given.
     */
    private ArrayList<ITKAcknowledgedBy> objAcknowledgedBy2List = null;

    /**
     * Starts with an empty acknowledgedBy2 list but leaves every other field null, including the
     * required parts, so those must be set before toElement can pass validation.
     */
    public ITKBusinessAck()
    {
        objAcknowledgedBy2List = new ArrayList<ITKAcknowledgedBy>();
    }

    public ITKBusinessAck(ArrayList<String> objRealmCodeList,
                          Identifier objTypeId,
                          ArrayList<Identifier> objTemplateIdList,
                          Identifier objId,
                          Date objCreationTime,
                          Identifier objInteractionId,
                          ITKAcknowledgedBy objAcknowledgedBy3,
                          ITKCommunicationFunction objCommunicationFunction1,
                          ITKCommunicationFunction objCommunicationFunction,
                          ITKActEvent objActEvent1,
                          ArrayList<ITKAcknowledgedBy> objAcknowledgedBy2List)
    {
        super(objRealmCodeList,
              objTypeId,
              objTemplateIdList);

        this.objId = objId;
        this.datCreationTime = objCreationTime;
        this.objInteractionId = objInteractionId;
        this.objAcknowledgedBy3 = objAcknowledgedBy3;
        this.objCommunicationFunction1 = objCommunicationFunction1;
        this.objCommunicationFunction = objCommunicationFunction;
        this.objActEvent1 = objActEvent1;
        this.objAcknowledgedBy2List = objAcknowledgedBy2List;
    }

    public ITKBusinessAck(Element elemBusinessAck) throws Exception
    {
        super(elemBusinessAck);

        Element elemIdentifier = XmlInspector.getSpecificElementByName(elemBusinessAck, "id", "urn:hl7-org:v3");
        objId = CdaUtilities.createIdentifer(elemIdentifier);

        // The creationTime child is not parsed, so a parsed acknowledgement has no creation time
        // unless setCreationTime is called.
        datCreationTime = null;

        Element elemInteractionId = XmlInspector.getSpecificElementByName(elemBusinessAck, "interactionId", "urn:hl7-org:v3");
        objInteractionId = CdaUtilities.createIdentifer(elemInteractionId);

        Element elemAcknowledgedBy3 = XmlInspector.getSpecificElementByName(elemBusinessAck, "acknowledgedBy3", "urn:hl7-org:v3");
        objAcknowledgedBy3 = new ITKAcknowledgedBy(elemAcknowledgedBy3);

        Element elemCommunicationFunction1 = XmlInspector.getSpecificElementByName(elemBusinessAck, "communicationFunction1", "urn:hl7-org:v3");
        objCommunicationFunction1 = new ITKCommunicationFunction(elemCommunicationFunction1);

        Element elemCommunicationFunction = XmlInspector.getSpecificElementByName(elemBusinessAck, "communicationFunction", "urn:hl7-org:v3");
        objCommunicationFunction = new ITKCommunicationFunction(elemCommunicationFunction);

        Element elemControlActEvent = XmlInspector.getSpecificElementByName(elemBusinessAck, "controlActEvent1", "urn:hl7-org:v3");
        objActEvent1 = new ITKActEvent(elemControlActEvent);

        // The field list is created before the helper runs because toAcknowledgedBy2List appends
        // to the field. The local list with the same name holds only the raw DOM elements.
        this.objAcknowledgedBy2List = new ArrayList<ITKAcknowledgedBy>();
        ArrayList<Element> objAcknowledgedBy2List = new ArrayList<Element>();

        XmlInspector.getSpecificElementsByName(objAcknowledgedBy2List, elemBusinessAck, "acknowledgedBy2", "urn:hl7-org:v3");

        toAcknowledgedBy2List(objAcknowledgedBy2List);

        // Validation runs last, so its error names the first missing required part in this order:
        // acknowledgedBy3, communicationFunction1, communicationFunction, controlActEvent1.
        validation();
    }

    /**
     * Wraps each element in an ITKAcknowledgedBy in list order and appends it to the field list
     * rather than replacing the list, so a second call would add the entries again.
     */
    private void toAcknowledgedBy2List(ArrayList<Element> objAcknowledgedBy2NodeList) throws Exception
    {
        for(Element elemAcknowledgedBy2 : objAcknowledgedBy2NodeList)
        {
            objAcknowledgedBy2List.add(new ITKAcknowledgedBy(elemAcknowledgedBy2));
        }
    }

    /**
     * Checks only the four required parts, in a fixed order, and throws a schema validation
     * failure for the first one that is null; id, interaction id and creation time are not
     * checked. For example, if acknowledgedBy3 is set but communicationFunction1 is null, the
     * message names communicationFunction1.
     */
    private void validation() throws Exception
    {
        if(objAcknowledgedBy3 == null)
        {
            throw ITKException.schemaValidationFailure(new Throwable("Element 'BusinessResponseMessage' requires the child element 'acknowledgedBy3'."));
        }

        if(objCommunicationFunction1 == null)
        {
            throw ITKException.schemaValidationFailure(new Throwable("Element 'BusinessResponseMessage' requires the child element 'communicationFunction1'."));
        }

        if(objCommunicationFunction == null)
        {
            throw ITKException.schemaValidationFailure(new Throwable("Element 'BusinessResponseMessage' requires the child element 'communicationFunction'."));
        }

        if(objActEvent1 == null)
        {
            throw ITKException.schemaValidationFailure(new Throwable("Element 'BusinessResponseMessage' requires the child element 'controlActEvent1'."));
        }
    }

    public Identifier getId()
    {
        return objId;
    }

    public void setId(Identifier objId)
    {
        this.objId = objId;
    }

    public Date getCreationTime()
    {
        return datCreationTime;
    }

    public void setCreationTime(Date objCreationTime)
    {
        this.datCreationTime = objCreationTime;
    }

    public Identifier getInteractionId()
    {
        return objInteractionId;
    }

    public void setInteractionId(Identifier objInteractionId)
    {
        this.objInteractionId = objInteractionId;
    }

    public ITKAcknowledgedBy getAcknowledgedBy3()
    {
        return objAcknowledgedBy3;
    }

    public void setAcknowledgedBy3(ITKAcknowledgedBy objAcknowledgedBy3)
    {
        this.objAcknowledgedBy3 = objAcknowledgedBy3;
    }

    public ITKCommunicationFunction getCommunicationFunction1()
    {
        return objCommunicationFunction1;
    }

    public void setCommunicationFunction1(ITKCommunicationFunction objCommunicationFunction1)
    {
        this.objCommunicationFunction1 = objCommunicationFunction1;
    }

    public ITKCommunicationFunction getCommunicationFunction()
    {
        return objCommunicationFunction;
    }

    public void setCommunicationFunction(ITKCommunicationFunction objCommunicationFunction)
    {
        this.objCommunicationFunction = objCommunicationFunction;
    }

    public ITKActEvent getActEvent1()
    {
        return objActEvent1;
    }

    public void setActEvent1(ITKActEvent objActEvent1)
    {
        this.objActEvent1 = objActEvent1;
    }

    public ArrayList<ITKAcknowledgedBy> getAcknowledgedBy2List()
    {
        return objAcknowledgedBy2List;
    }

    public void setAcknowledgedBy2List(ArrayList<ITKAcknowledgedBy> objAcknowledgedBy2List)
    {
        this.objAcknowledgedBy2List = objAcknowledgedBy2List;
    }

    /**
     * Builds a one-line description in which each list entry is followed by a semicolon, so realm
     * codes A and B print as A;B; and an empty list prints nothing.
     */
    public String toString()
    {
        String strRealmCodeList = "";

        for(String strRealmCode : objRealmCodeList)
        {
            strRealmCodeList += strRealmCode + ";";
        }

        String strTemplateIdList = "";

        for(Identifier objTemplateId : objTemplateIdList)
        {
            strTemplateIdList += objTemplateId + ";";
        }

        String strAcknowledgedByList = "";

        for(ITKAcknowledgedBy objAcknowledgedBy : objAcknowledgedBy2List)
        {
            strAcknowledgedByList += objAcknowledgedBy + ";";
        }

        return "ITKBusinessAck [RealmCodeList=" + strRealmCodeList +
               ", TypeId=" + objTypeId +
               ", TemplateIdList=" + strTemplateIdList +
               ", Id=" + objId +
               ", CreationTime=" + datCreationTime +
               ", InteractionId=" + objInteractionId +
               ", AcknowledgedBy3=" + objAcknowledgedBy3 +
               ", CommunicationFunction1=" + objCommunicationFunction1 +
               ", CommunicationFunction=" + objCommunicationFunction +
               ", ActEvent1=" + objActEvent1 +
               ", AcknowledgedBy2List=" + strAcknowledgedByList + "]";
    }

    public Element toElement(Element elemParent) throws Exception
    {
        // Validating before anything is appended means a missing required part throws without
        // leaving a partial BusinessResponseMessage under the parent.
        validation();

        Element elemBusinessAck = XmlCreator.appendElementNS(elemParent, "urn:hl7-org:v3", "hl7:BusinessResponseMessage");
        // The base class writes its shared header children first, so they come before id in the
        // output.
        super.toElement(elemBusinessAck);

        // Id, creation time and interaction id pass the NoInformation null flavour to the base
        // helpers together with the value, which may be null.
        createIdentifierNS(elemBusinessAck, "urn:hl7-org:v3", "hl7:id", objId, EnumNullFlavor.NoInformation);
        // The creation time is formatted with the pattern yyyyMMddHHmmssZ: a four-digit year down
        // to seconds with no separators, followed by a zone offset such as +0100.
        appendRequiredElementNS(elemBusinessAck, "urn:hl7-org:v3", "hl7:creationTime", "value", DateTimeUtilities.getDate(datCreationTime, "yyyyMMddHHmmssZ"), EnumNullFlavor.NoInformation);
        createIdentifierNS(elemBusinessAck, "urn:hl7-org:v3", "hl7:interactionId", objInteractionId, EnumNullFlavor.NoInformation);

        // The order of these calls is the order of the output elements: acknowledgedBy3,
        // communicationFunction1, communicationFunction, controlActEvent1, then each
        // acknowledgedBy2 entry in list order. Moving a call reorders the XML.
        objAcknowledgedBy3.toElement(elemBusinessAck);
        objCommunicationFunction1.toElement(elemBusinessAck);
        objCommunicationFunction.toElement(elemBusinessAck);
        objActEvent1.toElement(elemBusinessAck);

        for(ITKAcknowledgedBy objAcknowledgedBy : objAcknowledgedBy2List)
        {
            objAcknowledgedBy.toElement(elemBusinessAck);
        }

        return elemBusinessAck;
    }
}
