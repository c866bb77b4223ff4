/*
 * Static helpers shared by both query responses: createQueryAck builds a fresh acknowledgement,
 * setQuantities later overwrites its counts from a result number, and toINT turns an int into the
 * INT type both use.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.MFMIMT700711UV01QueryAck;

import java.math.BigInteger;

/**
 * Builds the query acknowledgement of query responses. Quantities that are all 0 are left out (the
 * elements are optional): callers such as the XCPD fan-out add the counts of what they collected to
 * an empty answer themselves.
 */
class QueryAckUtil {

    static MFMIMT700711UV01QueryAck createQueryAck(CS responseCode, II queryId, int total, int current, int remaining) {
        MFMIMT700711UV01QueryAck ack = new MFMIMT700711UV01QueryAck();
        ack.setQueryId(queryId);
        ack.setStatusCode(CodeCreator.createCode("deliveredResponse", CS.class));
        ack.setQueryResponseCode(responseCode);
        // A single non-zero value keeps all three counts: total 0, current 0, remaining 1 still
        // writes three counts, two of them 0.
        if (total != 0 || current != 0 || remaining != 0) {
            ack.setResultTotalQuantity(toINT(total));
            ack.setResultCurrentQuantity(toINT(current));
            ack.setResultRemainingQuantity(toINT(remaining));
        }
        return ack;
    }

    /**
     * Sets the quantities to the number of results in the message (all delivered, none remaining);
     * none without results.
     */
    static void setQuantities(MFMIMT700711UV01QueryAck ack, int results) {
        if (ack != null) {
            ack.setResultTotalQuantity(results == 0 ? null : toINT(results));
            ack.setResultCurrentQuantity(results == 0 ? null : toINT(results));
            // Remaining is 0 because every result is in this message, so 4 results give counts of
            // 4, 4 and 0.
            ack.setResultRemainingQuantity(results == 0 ? null : toINT(0));
        }
    }

    static INT toINT(int value) {
        INT i = new INT();
        i.setValue(BigInteger.valueOf(value));
        return i;
    }
}
