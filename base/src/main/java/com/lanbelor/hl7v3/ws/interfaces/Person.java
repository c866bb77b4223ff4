/*
 * Gives one type to the person classes of the different models, so demographics and other
 * identifiers can be read and changed the same way; the type parameter keeps getAsOtherIDs typed
 * to the model's own class.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.BL;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02BirthPlace;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02PersonalRelationship;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.common.TS;

import java.util.List;

/**
 * The person playing a patient role (PRPAMT201301UV02Person ... PRPAMT201310UV02Person).
 *
 * @param <O> the class of its other identifiers (asOtherIDs) in that model
 */
public interface Person<O extends OtherIDs> {

    List<II> getId();

    List<PN> getName();

    List<TEL> getTelecom();

    CE getAdministrativeGenderCode();

    void setAdministrativeGenderCode(CE value);

    TS getBirthTime();

    void setBirthTime(TS value);

    BL getDeceasedInd();

    void setDeceasedInd(BL value);

    TS getDeceasedTime();

    void setDeceasedTime(TS value);

    List<AD> getAddr();

    CE getMaritalStatusCode();

    void setMaritalStatusCode(CE value);

    /**
     * Typed as List<O> rather than a wildcard, so callers holding the concrete person type can add
     * entries of the model's own class.
     */
    List<O> getAsOtherIDs();

    /**
     * Relationship and birth-place types are the PRPAMT201310UV02 classes for every implementing
     * model.
     */
    List<PRPAMT201310UV02PersonalRelationship> getPersonalRelationship();

    PRPAMT201310UV02BirthPlace getBirthPlace();

    void setBirthPlace(PRPAMT201310UV02BirthPlace value);

    String getClassCode();

    void setClassCode(String value);

    String getDeterminerCode();

    void setDeterminerCode(String value);
}
