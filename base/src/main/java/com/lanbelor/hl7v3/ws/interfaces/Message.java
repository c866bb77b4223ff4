/*
 * Gives a common view of the transmission wrapper of every message type: identity, creation time,
 * interaction id, processing and acknowledgement codes, attachments, receivers, sender, attention
 * lines and the control act. Identity, time, interaction and sender can be set through it; the
 * lists are changed through their getters.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01AttentionLine;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01Receiver;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01Sender;
import com.lanbelor.hl7v3.ws.common.TS;

import java.util.List;

/**
 * An HL7 v3 message: the transmission wrapper every PRPA_IN / MCCI_IN / QUQI_IN message has, and its
 * control act (null for acknowledgements).
 */
public interface Message {

    II getId();

    void setId(II value);

    TS getCreationTime();

    void setCreationTime(TS value);

    II getInteractionId();

    void setInteractionId(II value);

    /**
     * The processing, processing mode and accept acknowledgement codes have getters only in this
     * view, so they cannot be replaced through it.
     */
    CS getProcessingCode();

    CS getProcessingModeCode();

    CS getAcceptAckCode();

    List<ED> getAttachmentText();

    List<MCCIMT000100UV01Receiver> getReceiver();

    MCCIMT000100UV01Sender getSender();

    void setSender(MCCIMT000100UV01Sender value);

    List<MCCIMT000100UV01AttentionLine> getAttentionLine();

    /**
     * Returned as the shared ControlActProcess view, so callers need no knowledge of the message's
     * concrete control act class.
     */
    ControlActProcess getControlActProcess();
}
