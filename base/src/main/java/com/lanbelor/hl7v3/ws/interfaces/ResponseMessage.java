/*
 * Adds the acknowledgement list to Message, so answers of different kinds can be checked for their
 * acknowledgements through one type.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01Acknowledgement;

import java.util.List;

/**
 * An HL7 v3 message that answers another one and carries acknowledgements (MCCI_IN000002UV01,
 * PRPA_IN201306UV02, PRPA_IN201310UV02).
 */
public interface ResponseMessage extends Message {

    List<MCCIMT000300UV01Acknowledgement> getAcknowledgement();
}
