package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.MFMIMT700711UV01QueryAck;

import java.math.BigInteger;

/**
 * Builds the query acknowledgement of query responses.
 */
class QueryAckUtil {

    static MFMIMT700711UV01QueryAck createQueryAck(CS responseCode, II queryId, int total, int current, int remaining) {
        MFMIMT700711UV01QueryAck ack = new MFMIMT700711UV01QueryAck();
        ack.setQueryId(queryId);
        ack.setStatusCode(CodeCreator.createCode("deliveredResponse", CS.class));
        ack.setQueryResponseCode(responseCode);
        ack.setResultTotalQuantity(toINT(total));
        ack.setResultCurrentQuantity(toINT(current));
        ack.setResultRemainingQuantity(toINT(remaining));
        return ack;
    }

    /**
     * Sets the quantities to the number of results in the message (all delivered, none remaining).
     */
    static void setQuantities(MFMIMT700711UV01QueryAck ack, int results) {
        if (ack != null) {
            ack.setResultTotalQuantity(toINT(results));
            ack.setResultCurrentQuantity(toINT(results));
            ack.setResultRemainingQuantity(toINT(0));
        }
    }

    static INT toINT(int value) {
        INT i = new INT();
        i.setValue(BigInteger.valueOf(value));
        return i;
    }
}
