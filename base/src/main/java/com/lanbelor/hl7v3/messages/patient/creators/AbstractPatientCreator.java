/*
 * Holds the patient-filling logic shared by the PRPA_MT2013xx models, which differ only in their
 * person, other-ids and wrapper classes. Subclasses supply these through newPerson, setPerson,
 * newOtherIDs and setProviderOrganization. This class builds the ids, codes, names, addresses,
 * relationships and organizations and attaches them to the one patient given at construction. The
 * person is created lazily by person() the first time a person-level value is set, so methods that
 * return early on null input leave a patient without a person untouched. The public static helpers
 * createName, createAddress and createOrganization need no instance.
 */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.exception.InvalidFieldException;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.AdxpCity;
import com.lanbelor.hl7v3.ws.common.AdxpCountry;
import com.lanbelor.hl7v3.ws.common.AdxpPostalCode;
import com.lanbelor.hl7v3.ws.common.AdxpState;
import com.lanbelor.hl7v3.ws.common.AdxpStreetAddressLine;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.COCTMT030007UVPerson;
import com.lanbelor.hl7v3.ws.common.COCTMT150002UV01Organization;
import com.lanbelor.hl7v3.ws.common.COCTMT150003UV03Organization;
import com.lanbelor.hl7v3.ws.common.COCTMT710007UVPlace;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.EnPrefix;
import com.lanbelor.hl7v3.ws.common.EnSuffix;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.ON;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02BirthPlace;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02PersonalRelationship;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.common.TS;
import com.lanbelor.hl7v3.ws.interfaces.OtherIDs;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;

import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * Fills a patient of one of the PRPA_MT2013xx models; the subclasses supply the classes of the
 * model.
 *
 * @param <P> the patient class
 * @param <R> the person class
 * @param <O> the other ids class
 */
public abstract class AbstractPatientCreator<P extends Patient, R extends Person<O>, O extends OtherIDs> implements PatientCreator<P> {

    /**
     * Namespace of the qualified names given to the JAXBElement wrappers built here for
     * relationship holders and birth places.
     */
    static final String NS = "urn:hl7-org:v3";
    /** HL7 AdministrativeGender */
    public static final String GENDER_CODE_SYSTEM = "2.16.840.1.113883.5.1";
    /** HL7 MaritalStatus */
    public static final String MARITAL_STATUS_CODE_SYSTEM = "2.16.840.1.113883.5.2";
    /** HL7 PersonalRelationshipRoleType */
    public static final String RELATIONSHIP_CODE_SYSTEM = "2.16.840.1.113883.5.111";

    /**
     * The single patient that every method writes into; it is never replaced, only filled.
     */
    protected final P patient;

    /**
     * @param patient the patient to fill (classCode PAT and statusCode active are set when missing)
     */
    protected AbstractPatientCreator(P patient) {
        this.patient = patient;
        // Values already set on a patient passed in are kept, and only missing class and status
        // codes are filled in.
        if (patient.getClassCode() == null) {
            patient.setClassCode("PAT");
        }
        if (patient.getStatusCode() == null) {
            patient.setStatusCode(CodeCreator.createCode("active", CS.class));
        }
    }

    /** @return a new person of the model (without classCode) */
    protected abstract R newPerson();

    /** sets the person of the patient */
    protected abstract void setPerson(R person);

    /** @return a new other ids of the model */
    protected abstract O newOtherIDs();

    /** @return the id as the id class of the patient of the model */
    protected II toPatientId(II id) {
        // Returns the id unchanged by default; a model can override it, and both addPatientId
        // paths go through it.
        return id;
    }

    /** @return the id as the id class of the other ids of the model */
    protected II toOtherId(II id) {
        // Same as toPatientId, for the id inside each other-ids entry.
        return id;
    }

    /** sets the provider organization of the patient */
    protected abstract void setProviderOrganization(COCTMT150003UV03Organization organization);

    @Override
    public P getPatient() {
        return patient;
    }

    /**
     * @return the person of the patient, created if missing
     */
    @SuppressWarnings("unchecked")
    protected R person() {
        // Both checks are needed: the patient may hold no wrapper at all, or a wrapper whose value
        // is null. Either case gets a new person with classCode PSN and determinerCode INSTANCE.
        if (patient.getPatientPerson() == null || patient.getPatientPerson().getValue() == null) {
            R person = newPerson();
            person.setClassCode("PSN");
            person.setDeterminerCode("INSTANCE");
            setPerson(person);
        }
        // Relies on setPerson storing the person so that getPatientPerson() returns it; if
        // setPerson stored nothing, this line would throw a NullPointerException.
        return (R) patient.getPatientPerson().getValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addPatientId(II id) {
        // Null ids are ignored without error.
        if (id != null) {
            ((List<II>) patient.getId()).add(toPatientId(id));
        }
    }

    @Override
    public void addPatientId(String extension, String root, String assigningAuthorityName) throws InvalidFieldException {
        // A root that is only whitespace counts as missing. For example, extension "123" with root
        // "  " throws with the message "patient id '123' without root (domain)". The extension
        // itself may be null.
        if (root == null || root.trim().length() == 0) {
            throw new InvalidFieldException("patient id '" + extension + "' without root (domain)");
        }
        // The arguments go to createIdentifier in the order root, extension, assigning authority
        // name.
        addPatientId(IdentifierCreator.createIdentifier(root, extension, assigningAuthorityName, II.class));
    }

    @Override
    public void setPatientLastUpdateTime(IVLTS time) {
        patient.setEffectiveTime(time);
    }

    @Override
    public void addPatientConfidentialityCode(CE code) {
        if (code != null) {
            patient.getConfidentialityCode().add(code);
        }
    }

    @Override
    public void setPatientVIPCode(CE code) {
        patient.setVeryImportantPersonCode(code);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addPersonOtherIDs(II id, II scopingOrganizationId, String scopingOrganizationName, String scopingOrganizationTelecom) {
        // Returns before person() is called, so a null id neither adds an entry nor creates a
        // person.
        if (id == null) {
            return;
        }
        O other = newOtherIDs();
        other.getClassCode().add("PAT");
        ((List<II>) other.getId()).add(toOtherId(id));
        COCTMT150002UV01Organization org = new COCTMT150002UV01Organization();
        org.setClassCode("ORG");
        org.setDeterminerCode("INSTANCE");
        // Without a scoping organization id, the organization gets an id that carries only the
        // root of the other id, with a null extension.
        org.getId().add(scopingOrganizationId != null ? scopingOrganizationId : IdentifierCreator.createIdentifier(id.getRoot(), null));
        if (scopingOrganizationName != null) {
            ON on = new ON();
            on.setValue(scopingOrganizationName);
            org.getName().add(on);
        }
        if (scopingOrganizationTelecom != null) {
            TEL tel = new TEL();
            tel.setValue(scopingOrganizationTelecom);
            org.getTelecom().add(tel);
        }
        other.setScopingOrganization(org);
        // The entry is appended, so repeated calls with the same id create duplicate entries.
        person().getAsOtherIDs().add(other);
    }

    @Override
    public void setPersonAdministrativeGender(String code) {
        // A null code clears the gender but still creates the person if it is missing. For
        // example, "F" becomes a CE with code F in the AdministrativeGender code system.
        person().setAdministrativeGenderCode(code == null ? null : CodeCreator.createCode(code, GENDER_CODE_SYSTEM, null, CE.class));
    }

    @Override
    public void setPersonBirthTime(String hl7Time) {
        // A null time clears the birth time; otherwise the string is stored as the TS value with
        // no check of its format.
        TS ts = null;
        if (hl7Time != null) {
            ts = new TS();
            ts.setValue(hl7Time);
        }
        person().setBirthTime(ts);
    }

    /**
     * @return a person name of the parts, null if all are null
     */
    public static PN createName(String family, String given, String prefix, String suffix) {
        // Parts are written in the order prefix, given, family, suffix, whatever the argument
        // order. For example, ("Doe", "John", null, "Jr") gives given John, family Doe, suffix Jr.
        // Empty strings count as present.
        if (family == null && given == null && prefix == null && suffix == null) {
            return null;
        }
        PN pn = new PN();
        if (prefix != null) {
            EnPrefix p = new EnPrefix();
            p.setValue(prefix);
            // Each part is wrapped as a JAXBElement by the pdqsupplier object factory before it
            // goes into the name's mixed content list.
            pn.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createENPrefix(p));
        }
        if (given != null) {
            EnGiven p = new EnGiven();
            p.setValue(given);
            pn.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createENGiven(p));
        }
        if (family != null) {
            EnFamily p = new EnFamily();
            p.setValue(family);
            pn.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createENFamily(p));
        }
        if (suffix != null) {
            EnSuffix p = new EnSuffix();
            p.setValue(suffix);
            pn.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createENSuffix(p));
        }
        return pn;
    }

    @Override
    public void addPersonName(String family, String given, String prefix, String suffix) {
        // When all parts are null, createName returns null and the PN overload skips it, so
        // nothing is added and no person is created.
        addPersonName(createName(family, given, prefix, suffix));
    }

    @Override
    public void addPersonName(PN name) {
        if (name != null) {
            person().getName().add(name);
        }
    }

    @Override
    public void addPersonFatherName(String family, String given, String prefix, String suffix) {
        addPersonRelationshipName("FTH", family, given, prefix, suffix);
    }

    /**
     * Adds a personal relationship (e.g. FTH father, MTH mother) with the name of the related person.
     *
     * @param code the HL7 PersonalRelationshipRoleType code
     */
    public void addPersonRelationshipName(String code, String family, String given, String prefix, String suffix) {
        // All-null parts return before anything is built, so neither a person nor a relationship
        // is created.
        PN name = createName(family, given, prefix, suffix);
        if (name == null) {
            return;
        }
        COCTMT030007UVPerson holder = new COCTMT030007UVPerson();
        holder.setClassCode("PSN");
        holder.setDeterminerCode("INSTANCE");
        holder.getName().add(name);
        PRPAMT201310UV02PersonalRelationship rel = new PRPAMT201310UV02PersonalRelationship();
        rel.setClassCode("PRS");
        // The relationship code, e.g. FTH, is placed in the PersonalRelationshipRoleType code
        // system.
        rel.setCode(CodeCreator.createCode(code, RELATIONSHIP_CODE_SYSTEM, null, CE.class));
        // Wraps the holder in a JAXBElement named relationshipHolder1 in the HL7 namespace, scoped
        // to the relationship class.
        rel.setRelationshipHolder1(new JAXBElement<COCTMT030007UVPerson>(new QName(NS, "relationshipHolder1"), COCTMT030007UVPerson.class,
                PRPAMT201310UV02PersonalRelationship.class, holder));
        person().getPersonalRelationship().add(rel);
    }

    @Override
    public void addPersonBirthPlaceCity(String city) {
        // A null city returns early and leaves any earlier birth place in place.
        if (city == null) {
            return;
        }
        COCTMT710007UVPlace place = new COCTMT710007UVPlace();
        place.setClassCode("PLC");
        place.setDeterminerCode("INSTANCE");
        // The address carries only the city; createAddress cannot return null here because the
        // city is non-null.
        place.setAddr(createAddress(null, city, null, null, null));
        PRPAMT201310UV02BirthPlace birthPlace = new PRPAMT201310UV02BirthPlace();
        birthPlace.setClassCode("BIRTHPL");
        birthPlace.setBirthplace(new JAXBElement<COCTMT710007UVPlace>(new QName(NS, "birthplace"), COCTMT710007UVPlace.class,
                PRPAMT201310UV02BirthPlace.class, place));
        // This is a setter, so a second call replaces the earlier birth place.
        person().setBirthPlace(birthPlace);
    }

    @Override
    public void setPersonMaritalStatus(String code) {
        // Null clears the marital status; any other code goes into the MaritalStatus code system.
        person().setMaritalStatusCode(code == null ? null : CodeCreator.createCode(code, MARITAL_STATUS_CODE_SYSTEM, null, CE.class));
    }

    /**
     * @return an address of the parts, null if all are null
     */
    public static AD createAddress(String streetAddressLine, String city, String state, String postalCode, String country) {
        // Returns null only when every part is null; parts are written in the order street line,
        // city, state, postal code, country.
        if (streetAddressLine == null && city == null && state == null && postalCode == null && country == null) {
            return null;
        }
        AD ad = new AD();
        if (streetAddressLine != null) {
            AdxpStreetAddressLine p = new AdxpStreetAddressLine();
            p.setValue(streetAddressLine);
            ad.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADStreetAddressLine(p));
        }
        if (city != null) {
            AdxpCity p = new AdxpCity();
            p.setValue(city);
            ad.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADCity(p));
        }
        if (state != null) {
            AdxpState p = new AdxpState();
            p.setValue(state);
            ad.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADState(p));
        }
        if (postalCode != null) {
            AdxpPostalCode p = new AdxpPostalCode();
            p.setValue(postalCode);
            ad.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADPostalCode(p));
        }
        if (country != null) {
            AdxpCountry p = new AdxpCountry();
            p.setValue(country);
            ad.getContent().add(ObjectFactories.pdqsupplierObjectFactory.createADCountry(p));
        }
        return ad;
    }

    @Override
    public void addPersonAddress(String streetAddressLine, String city, String state, String postalCode, String country) {
        addPersonAddress(createAddress(streetAddressLine, city, state, postalCode, country));
    }

    @Override
    public void addPersonAddress(AD address) {
        if (address != null) {
            person().getAddr().add(address);
        }
    }

    /**
     * @return a provider organization (classCode ORG, determinerCode INSTANCE)
     */
    public static COCTMT150003UV03Organization createOrganization(II id, String name, String telecom) {
        // Unlike createName and createAddress, this always returns an organization, even when all
        // three arguments are null.
        COCTMT150003UV03Organization org = new COCTMT150003UV03Organization();
        org.setClassCode("ORG");
        org.setDeterminerCode("INSTANCE");
        if (id != null) {
            org.getId().add(id);
        }
        if (name != null) {
            ON on = new ON();
            on.setValue(name);
            org.getName().add(on);
        }
        if (telecom != null) {
            TEL tel = new TEL();
            tel.setValue(telecom);
            org.getTelecom().add(tel);
        }
        return org;
    }

    @Override
    public void addProviderOrganization(II id, String name, String telecom) {
        // Sets rather than adds, so a later call replaces the earlier provider organization.
        setProviderOrganization(createOrganization(id, name, telecom));
    }
}
