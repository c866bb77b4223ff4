/*
 * Holds one other-identifier association for a PRPA_MT201303UV02 person: plain II identifiers,
 * their scoping organization and a list-valued classCode attribute. JAXB uses the fields directly,
 * and the getters only create empty lists on first access.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201303UV02.OtherIDs</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201303UV02.OtherIDs", propOrder = {
    "id",
    "scopingOrganization"
})
public class PRPAMT201303UV02OtherIDs implements com.lanbelor.hl7v3.ws.interfaces.OtherIDs {

    // Has no setter, so identifiers are added through the list returned by getId.
    protected List<II> id;
    protected COCTMT150002UV01Organization scopingOrganization;
    // Written as a single space-separated attribute value, so a list holding "A" and "B" becomes
    // classCode="A B".
    @XmlAttribute(name = "classCode")
    protected List<String> classCode;

    // The first call stores a new empty list; later calls return that same instance, never null.
    public List<II> getId() {
        if (id == null) {
            id = new ArrayList<II>();
        }
        return this.id;
    }

    public COCTMT150002UV01Organization getScopingOrganization() {
        return scopingOrganization;
    }

    public void setScopingOrganization(COCTMT150002UV01Organization value) {
        this.scopingOrganization = value;
    }

    public List<String> getClassCode() {
        if (classCode == null) {
            classCode = new ArrayList<String>();
        }
        return this.classCode;
    }
}
