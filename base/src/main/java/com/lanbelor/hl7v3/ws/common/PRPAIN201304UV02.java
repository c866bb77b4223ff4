/*
 * Root element of the message, so JAXB can marshal or unmarshal an instance on its own. It writes
 * the header fields inherited from AbstractMessage in propOrder order, then the single
 * controlActProcess. Any new mapped field must also be added to propOrder, or JAXB rejects the
 * class when it builds its context.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Message <code>PRPA_IN201304UV02</code>, Patient Registry Duplicates Resolved (merge).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201304UV02.MCCI_MT000100UV01.Message", propOrder = {
    "realmCode",
    "typeId",
    "templateId",
    "id",
    "creationTime",
    "securityText",
    "versionCode",
    "interactionId",
    "profileId",
    "processingCode",
    "processingModeCode",
    "acceptAckCode",
    "sequenceNumber",
    "attachmentText",
    "receiver",
    "respondTo",
    "sender",
    "attentionLine",
    "controlActProcess"
})
@XmlRootElement(name = "PRPA_IN201304UV02")
public class PRPAIN201304UV02 extends AbstractMessage {

    // Last in propOrder, so it is written after every header field. If it is null, the element is
    // left out. Its subject list leads down to the registration events and patients.
    protected PRPAIN201304UV02MFMIMT700701UV01ControlActProcess controlActProcess;

    public PRPAIN201304UV02MFMIMT700701UV01ControlActProcess getControlActProcess() {
        return controlActProcess;
    }

    public void setControlActProcess(PRPAIN201304UV02MFMIMT700701UV01ControlActProcess value) {
        this.controlActProcess = value;
    }
}
