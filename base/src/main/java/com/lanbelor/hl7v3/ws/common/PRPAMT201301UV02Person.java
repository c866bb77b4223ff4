/*
 * Binds the person playing the PRPA_MT201301UV02 patient role, adding only the other-identifier
 * associations to what it inherits from PersonBase. The remaining propOrder names are properties
 * inherited from PersonBase. propOrder places asOtherIDs after ethnicGroupCode and before
 * personalRelationship.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201301UV02.Person</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201301UV02.Person", propOrder = {
    "id",
    "name",
    "telecom",
    "administrativeGenderCode",
    "birthTime",
    "deceasedInd",
    "deceasedTime",
    "multipleBirthInd",
    "multipleBirthOrderNumber",
    "addr",
    "maritalStatusCode",
    "religiousAffiliationCode",
    "raceCode",
    "ethnicGroupCode",
    "asOtherIDs",
    "personalRelationship",
    "birthPlace"
})
public class PRPAMT201301UV02Person extends PersonBase implements com.lanbelor.hl7v3.ws.interfaces.Person<PRPAMT201301UV02OtherIDs> {

    // Typed to this message type's OtherIDs class, matching the type argument given to the Person
    // interface.
    protected List<PRPAMT201301UV02OtherIDs> asOtherIDs;

    // Creates the list on first call. There is no setter, so callers append to the returned list.
    public List<PRPAMT201301UV02OtherIDs> getAsOtherIDs() {
        if (asOtherIDs == null) {
            asOtherIDs = new ArrayList<PRPAMT201301UV02OtherIDs>();
        }
        return this.asOtherIDs;
    }
}
