/*
 * JAXB marshals and unmarshals this class as the root element MCCI_IN000002UV01. It declares only
 * the acknowledgement list itself. Code that handles it through the ResponseMessage interface
 * always gets null for the control act.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Message <code>MCCI_IN000002UV01</code>, the accept acknowledgement (answer to PIX feeds and update notifications).
 * It has no control act.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_IN000002UV01.MCCI_MT000200UV01.Message", propOrder = {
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
    "acknowledgement"
})
@XmlRootElement(name = "MCCI_IN000002UV01")
public class MCCIIN000002UV01 extends AbstractMessage implements com.lanbelor.hl7v3.ws.interfaces.ResponseMessage {

    protected List<MCCIMT000300UV01Acknowledgement> acknowledgement;

    // A live list created on first use; add acknowledgements to it, since there is no setter.
    public List<MCCIMT000300UV01Acknowledgement> getAcknowledgement() {
        if (acknowledgement == null) {
            acknowledgement = new ArrayList<MCCIMT000300UV01Acknowledgement>();
        }
        return this.acknowledgement;
    }

    /**
     * An acknowledgement carries no control act.
     *
     * @return null
     */
    public com.lanbelor.hl7v3.ws.interfaces.ControlActProcess getControlActProcess() {
        // Always null, so generic response handling must check the control act for null before
        // walking it.
        return null;
    }
}
