/*
 * Gives one type to the patient classes of the different models, so callers read ids, contacts,
 * status and the nested person without knowing which model a message uses.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * The patient role of the PRPA_MT2013xx models (PRPAMT201301UV02Patient ... PRPAMT201310UV02Patient).
 */
public interface Patient {

    List<? extends II> getId();

    List<AD> getAddr();

    List<TEL> getTelecom();

    CS getStatusCode();

    void setStatusCode(CS value);

    IVLTS getEffectiveTime();

    void setEffectiveTime(IVLTS value);

    List<CE> getConfidentialityCode();

    CE getVeryImportantPersonCode();

    void setVeryImportantPersonCode(CE value);

    /**
     * The wildcards let each model return its own person and other-ids classes; the person itself
     * is reached through getValue() of the JAXB element.
     */
    JAXBElement<? extends Person<? extends OtherIDs>> getPatientPerson();

    String getClassCode();

    void setClassCode(String value);
}
