/*
 * Root element of the find-candidates response. After the inherited header it writes zero or more
 * acknowledgement elements, then the controlActProcess with the matched subjects. It implements
 * ResponseMessage, so code written against that interface can handle it alongside the 201310
 * response. Every mapped field must stay in propOrder for JAXB to accept the class.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Message <code>PRPA_IN201306UV02</code>, Patient Registry Find Candidates Response (PDQ v3 / XCPD response).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201306UV02.MCCI_MT000300UV01.Message", propOrder = {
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
@XmlRootElement(name = "PRPA_IN201306UV02")
public class PRPAIN201306UV02 extends AbstractMessage implements com.lanbelor.hl7v3.ws.interfaces.ResponseMessage {

    // Ordered after attentionLine and before controlActProcess, following the propOrder list.
    protected List<MCCIMT000300UV01Acknowledgement> acknowledgement;
    // Single optional element written last. If it is null, the response has no control act.
    protected PRPAIN201306UV02MFMIMT700711UV01ControlActProcess controlActProcess;

    // Lazily created live list, never null. Callers add acknowledgements here, and an empty list
    // writes none.
    public List<MCCIMT000300UV01Acknowledgement> getAcknowledgement() {
        if (acknowledgement == null) {
            acknowledgement = new ArrayList<MCCIMT000300UV01Acknowledgement>();
        }
        return this.acknowledgement;
    }

    public PRPAIN201306UV02MFMIMT700711UV01ControlActProcess getControlActProcess() {
        return controlActProcess;
    }

    public void setControlActProcess(PRPAIN201306UV02MFMIMT700711UV01ControlActProcess value) {
        this.controlActProcess = value;
    }
}
