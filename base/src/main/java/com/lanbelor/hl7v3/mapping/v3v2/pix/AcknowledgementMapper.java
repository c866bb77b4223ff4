/*
 * Converts a v3 accept acknowledgement into a v2.5 ACK in one static call. MSH sender and receiver
 * come from the v3 ids, MSA comes from the first acknowledgement, and each acknowledgement detail
 * becomes one ERR segment.
 */
package com.lanbelor.hl7v3.mapping.v3v2.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v25.message.ACK;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01Acknowledgement;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01AcknowledgementDetail;

/**
 * Maps an HL7 v3 accept acknowledgement (MCCI_IN000002UV01) to an HL7 v2.5 ACK.
 */
public class AcknowledgementMapper {

    /**
     * MSA-1 is the acknowledgement type (AA, AE, AR, CA ...), MSA-2 the id (extension, else root)
     * of the acknowledged message; each acknowledgement detail becomes an ERR segment (ERR-3 the
     * code, ERR-4 the severity E/W/I, ERR-8 the text).
     *
     * @throws MappingException if the message has no acknowledgement
     */
    public static Message map_v3v2_5(MCCIIN000002UV01 ack) throws MappingException, HL7Exception, java.io.IOException {
        // A null message is rejected here as well, before getAcknowledgement is called on it.
        if (ack == null || ack.getAcknowledgement().isEmpty()) {
            throw new MappingException("MCCI_IN000002UV01 without acknowledgement");
        }
        ACK msg = new ACK();
        // null is passed as the trigger event with processing id P; initQuickstart fills the
        // remaining MSH fields.
        msg.initQuickstart("ACK", null, "P");
        Segment msh = msg.getMSH();
        II snd = AcknowledgementExtractor.extractSenderID(ack);
        II rcv = AcknowledgementExtractor.extractReceiverID(ack);
        // MSH-3 is written only when the sender id carries a value, extension before root; MSH-5
        // follows the same rule for the receiver.
        if (snd != null && (snd.getExtension() != null || snd.getRoot() != null)) {
            Terser.set(msh, 3, 0, 1, 1, snd.getExtension() != null ? snd.getExtension() : snd.getRoot());
        }
        if (rcv != null && (rcv.getExtension() != null || rcv.getRoot() != null)) {
            Terser.set(msh, 5, 0, 1, 1, rcv.getExtension() != null ? rcv.getExtension() : rcv.getRoot());
        }
        // Only the first acknowledgement is mapped; any further ones are ignored.
        MCCIMT000300UV01Acknowledgement a = ack.getAcknowledgement().get(0);
        Segment msa = msg.getMSA();
        // A missing type code is reported as AE, so MSA-1 is always written.
        Terser.set(msa, 1, 0, 1, 1, a.getTypeCode() == null ? "AE" : a.getTypeCode().getCode());
        if (a.getTargetMessage() != null && a.getTargetMessage().getId() != null) {
            II t = a.getTargetMessage().getId();
            Terser.set(msa, 2, 0, 1, 1, t.getExtension() != null ? t.getExtension() : t.getRoot());
        }
        int i = 0;
        for (MCCIMT000300UV01AcknowledgementDetail d : a.getAcknowledgementDetail()) {
            // getERR(i++) takes a new ERR repetition for every detail, even one without code, type
            // or text. The number of ERR segments therefore equals the number of details.
            Segment err = msg.getERR(i++);
            if (d.getCode() != null && d.getCode().getCode() != null) {
                Terser.set(err, 3, 0, 1, 1, d.getCode().getCode());
            }
            if (d.getTypeCode() != null) {
                Terser.set(err, 4, 0, 1, 1, d.getTypeCode().value());
            }
            if (d.getText() != null && d.getText().getValue() != null) {
                Terser.set(err, 8, 0, 1, 1, d.getText().getValue());
            }
        }
        return msg;
    }
}
