/*
 * Base for the response builders: it fills the acknowledgement list of the message held by the
 * base class. Every public add method goes through acknowledgement(), which finds or appends one
 * acknowledgement per type code. addAcknowledgement then hangs an optional detail under that
 * acknowledgement. Different types therefore coexist while equal types merge: an AA call and an AE
 * call give two acknowledgements, and repeated AE calls share one.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.ws.common.AbstractMessage;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01Acknowledgement;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01AcknowledgementDetail;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01TargetMessage;
import com.lanbelor.hl7v3.ws.common.ST;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;

/**
 * Builds answers with acknowledgements (MCCI_IN000002UV01, PRPA_IN201306UV02, PRPA_IN201310UV02).
 *
 * @param <M> the message class
 */
public abstract class AbstractResponseCreator<M extends AbstractMessage & ResponseMessage> extends AbstractMessageCreator<M> {

    /**
     * Every response passes "NE" as the third base-constructor argument, while the query creators
     * in this package pass "AL".
     */
    protected AbstractResponseCreator(M message, String interactionId) {
        super(message, interactionId, "NE");
    }

    /**
     * Adds a detail to the acknowledgement of this type and target (a new acknowledgement if there
     * is none yet).
     *
     * @param targetMessageId the id of the message answered
     * @param type the acknowledgement type (AA, AE ...)
     * @param text the detail text, may be null
     * @param detailType the detail type (E, W, I), may be null
     * @param code the detail code, may be null
     * @param location the location of the problem (e.g. an XPath), may be null
     */
    public void addAcknowledgement(II targetMessageId, AcknowledgementType type, String text, AcknowledgementDetailType detailType, String code, String location) {
        // The acknowledgement is looked up or created before the detail check, so a call with only
        // a type still records it; for example addERRORAcknowledgement(id, null, null, null)
        // leaves an AE acknowledgement with no detail.
        MCCIMT000300UV01Acknowledgement ack = acknowledgement(targetMessageId, type);
        // A detail type alone does not make a detail: at least one of text, code or location must
        // be given.
        if (text == null && code == null && location == null) {
            return;
        }
        MCCIMT000300UV01AcknowledgementDetail detail = new MCCIMT000300UV01AcknowledgementDetail();
        detail.setTypeCode(detailType);
        if (code != null) {
            detail.setCode(CodeCreator.createCode(code, CE.class));
        }
        if (text != null) {
            ED ed = new ED();
            ed.setValue(text);
            detail.setText(ed);
        }
        if (location != null) {
            ST st = new ST();
            st.setValue(location);
            detail.getLocation().add(st);
        }
        // Details accumulate, so two error calls for the same message give one AE acknowledgement
        // holding two details.
        ack.getAcknowledgementDetail().add(detail);
    }

    /**
     * Acknowledges the message as accepted (AA), without detail.
     */
    public void addINFOAcknowledgement(II targetMessageId) {
        acknowledgement(targetMessageId, AcknowledgementType.AA);
    }

    /**
     * Acknowledges the message with an application error (AE) and an error detail (E).
     */
    public void addERRORAcknowledgement(II targetMessageId, String text, String code, String location) {
        addAcknowledgement(targetMessageId, AcknowledgementType.AE, text, AcknowledgementDetailType.E, code, location);
    }

    /**
     * Matches on the type code only, and the target id is written only when a new acknowledgement
     * is created, so a later call of the same type with another target id reuses the first
     * acknowledgement and keeps its target. Entries with no type code are skipped during the
     * search.
     */
    private MCCIMT000300UV01Acknowledgement acknowledgement(II targetMessageId, AcknowledgementType type) {
        for (MCCIMT000300UV01Acknowledgement a : message.getAcknowledgement()) {
            if (a.getTypeCode() != null && type.value().equals(a.getTypeCode().getCode())) {
                return a;
            }
        }
        MCCIMT000300UV01Acknowledgement ack = new MCCIMT000300UV01Acknowledgement();
        ack.setTypeCode(CodeCreator.createCode(type.value(), CS.class));
        MCCIMT000300UV01TargetMessage target = new MCCIMT000300UV01TargetMessage();
        target.setId(targetMessageId);
        ack.setTargetMessage(target);
        message.getAcknowledgement().add(ack);
        return ack;
    }
}
