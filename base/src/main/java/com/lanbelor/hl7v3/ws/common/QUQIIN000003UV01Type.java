/*
 * Binds the root element of a query continuation or cancel message. The transmission wrapper
 * fields come from AbstractMessage, and this class adds any acknowledgements and the control act
 * that carries the continuation. propOrder also names the inherited wrapper fields, which places
 * acknowledgement and controlActProcess last in the XML.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Message <code>QUQI_IN000003UV01</code>, General Query Activate Query Continue / Cancel (PDQ v3 continuation and
 * cancel).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QUQI_IN000003UV01.Type", propOrder = {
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
    "acknowledgement",
    "controlActProcess"
})
@XmlRootElement(name = "QUQI_IN000003UV01")
public class QUQIIN000003UV01Type extends AbstractMessage {

    // Zero or more acknowledgements; the getter creates the list on demand, so callers add entries
    // to it.
    protected List<MCCIMT000300UV01Acknowledgement> acknowledgement;
    protected QUQIMT000001UV01ControlActProcess controlActProcess;

    public List<MCCIMT000300UV01Acknowledgement> getAcknowledgement() {
        if (acknowledgement == null) {
            acknowledgement = new ArrayList<MCCIMT000300UV01Acknowledgement>();
        }
        return this.acknowledgement;
    }

    // Null when the message has no control act element.
    public QUQIMT000001UV01ControlActProcess getControlActProcess() {
        return controlActProcess;
    }

    public void setControlActProcess(QUQIMT000001UV01ControlActProcess value) {
        this.controlActProcess = value;
    }
}
