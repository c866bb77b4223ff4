/*
 * Collects the search parameters of a patient query: an optional II id and one list per kind of
 * parameter, each list holding the parameter wrapper objects of this package. JAXB fills and
 * writes the fields directly and emits elements in propOrder sequence, so the id comes before all
 * gender entries, those come before all birth-time entries, and so on down to
 * principalCareProviderId. Only id has a setter. Every list is reached through a getter that
 * creates it on the first call, and callers add wrappers to that live list.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201306UV02.ParameterList</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201306UV02.ParameterList", propOrder = {
    "id",
    "livingSubjectAdministrativeGender",
    "livingSubjectBirthTime",
    "livingSubjectId",
    "livingSubjectName",
    "mothersMaidenName",
    "otherIDsScopingOrganization",
    "patientAddress",
    "patientTelecom",
    "principalCareProviderId"
})
public class PRPAMT201306UV02ParameterList {

    // The only single-valued field; if it is left null, no id element is written.
    protected II id;
    // Each list field stays null until its getter runs or JAXB reads matching elements; an empty
    // list and null both produce no elements.
    protected List<PRPAMT201306UV02LivingSubjectAdministrativeGender> livingSubjectAdministrativeGender;
    protected List<PRPAMT201306UV02LivingSubjectBirthTime> livingSubjectBirthTime;
    protected List<PRPAMT201306UV02LivingSubjectId> livingSubjectId;
    protected List<PRPAMT201306UV02LivingSubjectName> livingSubjectName;
    protected List<PRPAMT201306UV02MothersMaidenName> mothersMaidenName;
    protected List<PRPAMT201306UV02OtherIDsScopingOrganization> otherIDsScopingOrganization;
    protected List<PRPAMT201306UV02PatientAddress> patientAddress;
    protected List<PRPAMT201306UV02PatientTelecom> patientTelecom;
    protected List<PRPAMT201306UV02PrincipalCareProviderId> principalCareProviderId;

    public II getId() {
        return id;
    }

    public void setId(II value) {
        this.id = value;
    }

    // Example: to search by gender, add one wrapper here and add its CE to that wrapper's value
    // list; two wrappers give two livingSubjectAdministrativeGender elements, in the order they
    // were added.
    public List<PRPAMT201306UV02LivingSubjectAdministrativeGender> getLivingSubjectAdministrativeGender() {
        if (livingSubjectAdministrativeGender == null) {
            livingSubjectAdministrativeGender = new ArrayList<PRPAMT201306UV02LivingSubjectAdministrativeGender>();
        }
        return this.livingSubjectAdministrativeGender;
    }

    public List<PRPAMT201306UV02LivingSubjectBirthTime> getLivingSubjectBirthTime() {
        if (livingSubjectBirthTime == null) {
            livingSubjectBirthTime = new ArrayList<PRPAMT201306UV02LivingSubjectBirthTime>();
        }
        return this.livingSubjectBirthTime;
    }

    public List<PRPAMT201306UV02LivingSubjectId> getLivingSubjectId() {
        if (livingSubjectId == null) {
            livingSubjectId = new ArrayList<PRPAMT201306UV02LivingSubjectId>();
        }
        return this.livingSubjectId;
    }

    public List<PRPAMT201306UV02LivingSubjectName> getLivingSubjectName() {
        if (livingSubjectName == null) {
            livingSubjectName = new ArrayList<PRPAMT201306UV02LivingSubjectName>();
        }
        return this.livingSubjectName;
    }

    public List<PRPAMT201306UV02MothersMaidenName> getMothersMaidenName() {
        if (mothersMaidenName == null) {
            mothersMaidenName = new ArrayList<PRPAMT201306UV02MothersMaidenName>();
        }
        return this.mothersMaidenName;
    }

    public List<PRPAMT201306UV02OtherIDsScopingOrganization> getOtherIDsScopingOrganization() {
        if (otherIDsScopingOrganization == null) {
            otherIDsScopingOrganization = new ArrayList<PRPAMT201306UV02OtherIDsScopingOrganization>();
        }
        return this.otherIDsScopingOrganization;
    }

    public List<PRPAMT201306UV02PatientAddress> getPatientAddress() {
        if (patientAddress == null) {
            patientAddress = new ArrayList<PRPAMT201306UV02PatientAddress>();
        }
        return this.patientAddress;
    }

    public List<PRPAMT201306UV02PatientTelecom> getPatientTelecom() {
        if (patientTelecom == null) {
            patientTelecom = new ArrayList<PRPAMT201306UV02PatientTelecom>();
        }
        return this.patientTelecom;
    }

    // Last in propOrder, so its elements are written after all patientTelecom elements, whatever
    // order the lists were filled in.
    public List<PRPAMT201306UV02PrincipalCareProviderId> getPrincipalCareProviderId() {
        if (principalCareProviderId == null) {
            principalCareProviderId = new ArrayList<PRPAMT201306UV02PrincipalCareProviderId>();
        }
        return this.principalCareProviderId;
    }
}
