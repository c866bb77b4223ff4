/*
 * Holds one acknowledgement as a plain JAXB bean: because access is FIELD, the runtime reads and
 * writes the six fields directly, so the getters and setters serve only application code and add
 * no checks. Child elements are written in propOrder sequence, whatever order the fields are
 * declared in. A field left null produces no element. The acknowledgementDetail list is the only
 * repeating element and is reached only through its getter.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MCCI_MT000300UV01.Acknowledgement</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_MT000300UV01.Acknowledgement", propOrder = {
    "typeCode",
    "expectedSequenceNumber",
    "messageWaitingNumber",
    "messageWaitingPriorityCode",
    "targetMessage",
    "acknowledgementDetail"
})
public class MCCIMT000300UV01Acknowledgement {

    protected CS typeCode;
    protected INT expectedSequenceNumber;
    protected INT messageWaitingNumber;
    protected CE messageWaitingPriorityCode;
    protected MCCIMT000300UV01TargetMessage targetMessage;
    // This list has no setter. Callers fill it through getAcknowledgementDetail(), and each entry
    // becomes one acknowledgementDetail element, in list order, after targetMessage.
    protected List<MCCIMT000300UV01AcknowledgementDetail> acknowledgementDetail;

    public CS getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(CS value) {
        this.typeCode = value;
    }

    public INT getExpectedSequenceNumber() {
        return expectedSequenceNumber;
    }

    public void setExpectedSequenceNumber(INT value) {
        this.expectedSequenceNumber = value;
    }

    public INT getMessageWaitingNumber() {
        return messageWaitingNumber;
    }

    public void setMessageWaitingNumber(INT value) {
        this.messageWaitingNumber = value;
    }

    public CE getMessageWaitingPriorityCode() {
        return messageWaitingPriorityCode;
    }

    public void setMessageWaitingPriorityCode(CE value) {
        this.messageWaitingPriorityCode = value;
    }

    public MCCIMT000300UV01TargetMessage getTargetMessage() {
        return targetMessage;
    }

    public void setTargetMessage(MCCIMT000300UV01TargetMessage value) {
        this.targetMessage = value;
    }

    public List<MCCIMT000300UV01AcknowledgementDetail> getAcknowledgementDetail() {
        // The list is created on first access so callers never get null. A message read with no
        // detail elements leaves the field null, and it also comes back here as an empty list.
        if (acknowledgementDetail == null) {
            acknowledgementDetail = new ArrayList<MCCIMT000300UV01AcknowledgementDetail>();
        }
        return this.acknowledgementDetail;
    }
}
