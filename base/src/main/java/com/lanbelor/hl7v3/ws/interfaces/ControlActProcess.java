/*
 * Gives a single view of the control act across message models: identifiers, code, reason codes,
 * authors or performers, data enterers, and the classCode and moodCode attributes. Lists have
 * getters only, so callers add entries through the returned list.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.QUQIMT021001UV01AuthorOrPerformer;

import java.util.List;

/**
 * The control act (trigger event wrapper) of an HL7 v3 message.
 */
public interface ControlActProcess {

    List<II> getId();

    CD getCode();

    void setCode(CD value);

    List<CE> getReasonCode();

    /**
     * Unlike the data enterers, the authors or performers have the same concrete element type in
     * every implementation.
     */
    List<QUQIMT021001UV01AuthorOrPerformer> getAuthorOrPerformer();

    /**
     * The data enterers; the element type depends on the message (MFMI_MT700701UV01.DataEnterer,
     * QUQI_MT021001UV01.DataEnterer ...), all {@link DataEnterer}s.
     */
    @SuppressWarnings("rawtypes")
    List getDataEnterer();

    String getClassCode();

    void setClassCode(String value);

    String getMoodCode();

    void setMoodCode(String value);
}
