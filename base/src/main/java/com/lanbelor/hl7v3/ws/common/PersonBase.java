/*
 * Gathers in one abstract base the person data shared by the patient models: identifiers, names,
 * contacts, gender, birth and death facts, addresses, coded demographics, relationships and
 * birthplace. Because the class is XmlTransient, JAXB does not map it as a type of its own. Its
 * fields are bound as properties of each concrete subclass, so the element order comes from that
 * subclass's propOrder. Repeating elements are lists with getters only; single ones have a getter
 * and a setter.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The content the person types of the patient models (PRPA_MT201301UV02.Person ...
 * PRPA_MT201310UV02.Person) have in common; each subclass adds its own asOtherIDs and names the
 * element order.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class PersonBase {

    /**
     * Repeatable elements have no setter. Read or change them through the live list the getter
     * returns, which JAXB also fills while unmarshalling.
     */
    protected List<II> id;
    protected List<PN> name;
    protected List<TEL> telecom;
    protected CE administrativeGenderCode;
    protected TS birthTime;
    /**
     * deceasedInd and deceasedTime are separate fields and no code here ties them together, so a
     * caller may set either, both or neither.
     */
    protected BL deceasedInd;
    protected TS deceasedTime;
    /**
     * Likewise, multipleBirthInd and multipleBirthOrderNumber are set independently of each other.
     */
    protected BL multipleBirthInd;
    protected INT multipleBirthOrderNumber;
    protected List<AD> addr;
    protected CE maritalStatusCode;
    protected CE religiousAffiliationCode;
    protected List<CE> raceCode;
    protected List<CE> ethnicGroupCode;
    /**
     * Because the fields are declared here, every subclass uses the PRPA_MT201310UV02 relationship
     * and birthplace types.
     */
    protected List<PRPAMT201310UV02PersonalRelationship> personalRelationship;
    protected PRPAMT201310UV02BirthPlace birthPlace;
    /**
     * Attributes are null when absent from the XML and left out on output when null; no default
     * value is supplied.
     */
    @XmlAttribute(name = "classCode")
    protected String classCode;
    @XmlAttribute(name = "determinerCode")
    protected String determinerCode;

    /**
     * Creates the list on first call, so the result is never null. Adding to the returned list is
     * the only way to set identifiers. A list never filled by JAXB and never asked for stays null
     * in the field and writes no elements.
     */
    public List<II> getId() {
        if (id == null) {
            id = new ArrayList<II>();
        }
        return this.id;
    }

    public List<PN> getName() {
        if (name == null) {
            name = new ArrayList<PN>();
        }
        return this.name;
    }

    public List<TEL> getTelecom() {
        if (telecom == null) {
            telecom = new ArrayList<TEL>();
        }
        return this.telecom;
    }

    /**
     * Single-valued elements return null when the element was absent; no empty object is created.
     */
    public CE getAdministrativeGenderCode() {
        return administrativeGenderCode;
    }

    public void setAdministrativeGenderCode(CE value) {
        this.administrativeGenderCode = value;
    }

    public TS getBirthTime() {
        return birthTime;
    }

    public void setBirthTime(TS value) {
        this.birthTime = value;
    }

    public BL getDeceasedInd() {
        return deceasedInd;
    }

    public void setDeceasedInd(BL value) {
        this.deceasedInd = value;
    }

    public TS getDeceasedTime() {
        return deceasedTime;
    }

    public void setDeceasedTime(TS value) {
        this.deceasedTime = value;
    }

    public BL getMultipleBirthInd() {
        return multipleBirthInd;
    }

    public void setMultipleBirthInd(BL value) {
        this.multipleBirthInd = value;
    }

    public INT getMultipleBirthOrderNumber() {
        return multipleBirthOrderNumber;
    }

    public void setMultipleBirthOrderNumber(INT value) {
        this.multipleBirthOrderNumber = value;
    }

    /**
     * Uses the same lazy creation as getId; addresses keep the order in which they were read or
     * added.
     */
    public List<AD> getAddr() {
        if (addr == null) {
            addr = new ArrayList<AD>();
        }
        return this.addr;
    }

    public CE getMaritalStatusCode() {
        return maritalStatusCode;
    }

    public void setMaritalStatusCode(CE value) {
        this.maritalStatusCode = value;
    }

    public CE getReligiousAffiliationCode() {
        return religiousAffiliationCode;
    }

    public void setReligiousAffiliationCode(CE value) {
        this.religiousAffiliationCode = value;
    }

    public List<CE> getRaceCode() {
        if (raceCode == null) {
            raceCode = new ArrayList<CE>();
        }
        return this.raceCode;
    }

    public List<CE> getEthnicGroupCode() {
        if (ethnicGroupCode == null) {
            ethnicGroupCode = new ArrayList<CE>();
        }
        return this.ethnicGroupCode;
    }

    public List<PRPAMT201310UV02PersonalRelationship> getPersonalRelationship() {
        if (personalRelationship == null) {
            personalRelationship = new ArrayList<PRPAMT201310UV02PersonalRelationship>();
        }
        return this.personalRelationship;
    }

    public PRPAMT201310UV02BirthPlace getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(PRPAMT201310UV02BirthPlace value) {
        this.birthPlace = value;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String value) {
        this.classCode = value;
    }

    public String getDeterminerCode() {
        return determinerCode;
    }

    public void setDeterminerCode(String value) {
        this.determinerCode = value;
    }
}
