/*
 * Lets code read an acknowledgement detail's code, text, type and locations without knowing which
 * message model's class holds them.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.ST;

import java.util.List;

/**
 * A detail (error, warning or information) of an acknowledgement.
 */
public interface AcknowledgementDetail {

    CE getCode();

    ED getText();

    AcknowledgementDetailType getTypeCode();

    List<ST> getLocation();
}
