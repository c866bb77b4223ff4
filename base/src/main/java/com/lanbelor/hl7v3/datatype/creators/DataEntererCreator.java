/*
 * Assembles a data enterer participation for any message type whose class implements DataEnterer.
 * A reflectively made instance gets typeCode ENT and wraps an ASSIGNED role. That role carries the
 * optional id and, when a name is given, a PSN/INSTANCE person with that name. Both the role and
 * the person are wrapped in JAXBElements under the HL7 v3 namespace.
 */
package com.lanbelor.hl7v3.datatype.creators;

import com.lanbelor.hl7v3.ws.common.COCTMT090100UV01AssignedPerson;
import com.lanbelor.hl7v3.ws.common.COCTMT090100UV01Person;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.interfaces.DataEnterer;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * Creates the data enterer participation of a control act: the person (assigned person) who
 * entered the data.
 */
public class DataEntererCreator {

    /**
     * @param id the identifier of the person (e.g. the user of the SAML assertion in its extension)
     * @param name the name of the person, null for none
     * @param clazz the data enterer class of the message (MFMIMT700701UV01DataEnterer,
     *            QUQIMT021001UV01DataEnterer ...)
     * @return a new data enterer, typeCode ENT
     */
    public static <T extends DataEnterer> T createDataEnterer(II id, String name, Class<T> clazz) {
        T ret;
        try {
            // The message-specific class is made by reflection; a class without a usable
            // no-argument constructor fails with IllegalArgumentException.
            ret = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create data enterer of " + clazz, e);
        }
        ret.setTypeCode("ENT");
        COCTMT090100UV01AssignedPerson assigned = new COCTMT090100UV01AssignedPerson();
        assigned.setClassCode("ASSIGNED");
        // A null id leaves the role's id list empty rather than adding a null entry.
        if (id != null) {
            assigned.getId().add(id);
        }
        // Without a name no assignedPerson element is attached to the role at all.
        if (name != null) {
            COCTMT090100UV01Person person = new COCTMT090100UV01Person();
            person.setClassCode("PSN");
            person.setDeterminerCode("INSTANCE");
            PN pn = new PN();
            pn.setValue(name);
            person.getName().add(pn);
            // The JAXBElement needs element name, declared type and scope; here the scope is the
            // role class that contains the person.
            assigned.setAssignedPerson(new JAXBElement<COCTMT090100UV01Person>(new QName("urn:hl7-org:v3", "assignedPerson"),
                    COCTMT090100UV01Person.class, COCTMT090100UV01AssignedPerson.class, person));
        }
        // The scope of the outer element is the caller's concrete data enterer class, so the
        // element is bound to that message type.
        ret.setAssignedPerson(new JAXBElement<COCTMT090100UV01AssignedPerson>(new QName("urn:hl7-org:v3", "assignedPerson"),
                COCTMT090100UV01AssignedPerson.class, clazz, assigned));
        return ret;
    }
}
