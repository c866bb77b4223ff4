/*
 * Lets code read and set the time, assigned person and two attributes of a data enterer without
 * knowing which message model's class it belongs to. QUQIMT000001UV01DataEnterer and
 * QUQIMT021001UV01DataEnterer both implement it.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.COCTMT090100UV01AssignedPerson;
import com.lanbelor.hl7v3.ws.common.IVLTS;

import javax.xml.bind.JAXBElement;

/**
 * The data enterer participation of a control act (MFMI_MT700701UV01.DataEnterer,
 * QUQI_MT021001UV01.DataEnterer ...): the person who entered the data.
 */
public interface DataEnterer {

    IVLTS getTime();

    void setTime(IVLTS value);

    /**
     * Returns the JAXBElement, not the person, so callers unwrap it with getValue and must allow
     * for null.
     */
    JAXBElement<COCTMT090100UV01AssignedPerson> getAssignedPerson();

    void setAssignedPerson(JAXBElement<COCTMT090100UV01AssignedPerson> value);

    String getTypeCode();

    void setTypeCode(String value);

    String getContextControlCode();

    void setContextControlCode(String value);
}
