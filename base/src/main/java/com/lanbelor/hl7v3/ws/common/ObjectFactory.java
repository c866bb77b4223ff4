/*
 * Gives JAXB and application code one place to create the message root objects and the JAXBElement
 * wrappers that element-reference fields need. The runtime reads each @XmlElementDecl to learn,
 * for a local name in the HL7 namespace, which Java type fills it and in which enclosing class it
 * applies. Fields marked @XmlElementRef with type JAXBElement are resolved against these
 * declarations by name, namespace and scope. Each create method only wraps its argument, so
 * callers pass the result to the matching setter, such as setAssignedPerson on a data enterer.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the HL7 v3 message classes and of the element declarations that are held as
 * JAXBElement (nillable elements and the parts of names and addresses). The JAXB runtime finds it
 * as the registry of this package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * This is the namespace of every QName built below. The annotations spell the same string out,
     * so changing one without the other would make the built element and the declared element
     * disagree.
     */
    private static final String NS = "urn:hl7-org:v3";

    /**
     * The class holds no instance state, so any number of instances behave the same.
     */
    public ObjectFactory() {
    }

    /**
     * The root creators each return a new, empty message object with no fields set; the caller
     * fills it and hands it to a Marshaller. No create method keeps a reference or caches an
     * instance.
     */
    public PRPAIN201301UV02 createPRPAIN201301UV02() {
        return new PRPAIN201301UV02();
    }

    public PRPAIN201302UV02 createPRPAIN201302UV02() {
        return new PRPAIN201302UV02();
    }

    public PRPAIN201303UV02 createPRPAIN201303UV02() {
        return new PRPAIN201303UV02();
    }

    public PRPAIN201304UV02 createPRPAIN201304UV02() {
        return new PRPAIN201304UV02();
    }

    public PRPAIN201305UV02 createPRPAIN201305UV02() {
        return new PRPAIN201305UV02();
    }

    public PRPAIN201309UV02 createPRPAIN201309UV02() {
        return new PRPAIN201309UV02();
    }

    public PRPAIN201306UV02 createPRPAIN201306UV02() {
        return new PRPAIN201306UV02();
    }

    public PRPAIN201310UV02 createPRPAIN201310UV02() {
        return new PRPAIN201310UV02();
    }

    /**
     * Like the PRPAIN creators above, these two return a fresh object on every call, so two calls
     * never share lists or fields.
     */
    public MCCIIN000002UV01 createMCCIIN000002UV01() {
        return new MCCIIN000002UV01();
    }

    public QUQIIN000003UV01Type createQUQIIN000003UV01Type() {
        return new QUQIIN000003UV01Type();
    }

    /**
     * The scoped declarations start here. Each one ties a local element name to a value type only
     * inside its scope class, and the method returns a new JAXBElement carrying that same name,
     * type, scope and the given value. A null value gives a wrapper whose isNil() is true.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "asAgent", scope = MCCIMT000100UV01Device.class)
    public JAXBElement<MCCIMT000100UV01Agent> createMCCIMT000100UV01DeviceAsAgent(MCCIMT000100UV01Agent value) {
        // The JAXBElement constructor takes the name, the declared type, the scope and then the
        // value. The scope class repeats the annotation's scope so the wrapper matches the
        // declaration it was made for.
        return new JAXBElement<MCCIMT000100UV01Agent>(new QName(NS, "asAgent"), MCCIMT000100UV01Agent.class, MCCIMT000100UV01Device.class, value);
    }

    /**
     * Device and Agent form a chain: a Device wraps its Agent through
     * createMCCIMT000100UV01DeviceAsAgent, and that Agent wraps its Organization through this
     * method, so each level needs its own factory call.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "representedOrganization", scope = MCCIMT000100UV01Agent.class)
    public JAXBElement<MCCIMT000100UV01Organization> createMCCIMT000100UV01AgentRepresentedOrganization(MCCIMT000100UV01Organization value) {
        return new JAXBElement<MCCIMT000100UV01Organization>(new QName(NS, "representedOrganization"), MCCIMT000100UV01Organization.class, MCCIMT000100UV01Agent.class, value);
    }

    /**
     * The QUQIMT021001UV01AuthorOrPerformer scope declares both assignedDevice and assignedPerson
     * with different value types, so the element name read from XML decides which Java type is
     * built.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "assignedDevice", scope = QUQIMT021001UV01AuthorOrPerformer.class)
    public JAXBElement<COCTMT090300UV01AssignedDevice> createQUQIMT021001UV01AuthorOrPerformerAssignedDevice(COCTMT090300UV01AssignedDevice value) {
        return new JAXBElement<COCTMT090300UV01AssignedDevice>(new QName(NS, "assignedDevice"), COCTMT090300UV01AssignedDevice.class, QUQIMT021001UV01AuthorOrPerformer.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "assignedPerson", scope = QUQIMT021001UV01AuthorOrPerformer.class)
    public JAXBElement<COCTMT090100UV01AssignedPerson> createQUQIMT021001UV01AuthorOrPerformerAssignedPerson(COCTMT090100UV01AssignedPerson value) {
        return new JAXBElement<COCTMT090100UV01AssignedPerson>(new QName(NS, "assignedPerson"), COCTMT090100UV01AssignedPerson.class, QUQIMT021001UV01AuthorOrPerformer.class, value);
    }

    /**
     * This uses the same local name, assignedPerson, as its neighbours, but it is scoped to
     * COCTMT090100UV01AssignedPerson and typed as COCTMT090100UV01Person. The scope is what lets
     * an assignedPerson nested inside another assignedPerson bind to a different class than the
     * outer one.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "assignedPerson", scope = COCTMT090100UV01AssignedPerson.class)
    public JAXBElement<COCTMT090100UV01Person> createCOCTMT090100UV01AssignedPersonAssignedPerson(COCTMT090100UV01Person value) {
        return new JAXBElement<COCTMT090100UV01Person>(new QName(NS, "assignedPerson"), COCTMT090100UV01Person.class, COCTMT090100UV01AssignedPerson.class, value);
    }

    /**
     * This reuses the COCTMT150003UV03Organization type that the patient providerOrganization
     * declarations below also use, under a different scope.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "representedOrganization", scope = COCTMT090100UV01AssignedPerson.class)
    public JAXBElement<COCTMT150003UV03Organization> createCOCTMT090100UV01AssignedPersonRepresentedOrganization(COCTMT150003UV03Organization value) {
        return new JAXBElement<COCTMT150003UV03Organization>(new QName(NS, "representedOrganization"), COCTMT150003UV03Organization.class, COCTMT090100UV01AssignedPerson.class, value);
    }

    /**
     * This method and the next three share the same name and value type and differ only in scope.
     * The compiler accepts any of them for a data-enterer field because the generic types match.
     * Pick the method whose scope class is the owner of the field, for example this one for
     * MFMIMT700701UV01DataEnterer.setAssignedPerson; otherwise the wrapper carries a scope that
     * differs from the declaration the field is resolved against.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "assignedPerson", scope = MFMIMT700701UV01DataEnterer.class)
    public JAXBElement<COCTMT090100UV01AssignedPerson> createMFMIMT700701UV01DataEntererAssignedPerson(COCTMT090100UV01AssignedPerson value) {
        return new JAXBElement<COCTMT090100UV01AssignedPerson>(new QName(NS, "assignedPerson"), COCTMT090100UV01AssignedPerson.class, MFMIMT700701UV01DataEnterer.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "assignedPerson", scope = MFMIMT700711UV01DataEnterer.class)
    public JAXBElement<COCTMT090100UV01AssignedPerson> createMFMIMT700711UV01DataEntererAssignedPerson(COCTMT090100UV01AssignedPerson value) {
        return new JAXBElement<COCTMT090100UV01AssignedPerson>(new QName(NS, "assignedPerson"), COCTMT090100UV01AssignedPerson.class, MFMIMT700711UV01DataEnterer.class, value);
    }

    /**
     * The two QUQIMT data-enterer scopes follow the same pattern as the MFMIMT ones above, each
     * tied to its own DataEnterer class.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "assignedPerson", scope = QUQIMT021001UV01DataEnterer.class)
    public JAXBElement<COCTMT090100UV01AssignedPerson> createQUQIMT021001UV01DataEntererAssignedPerson(COCTMT090100UV01AssignedPerson value) {
        return new JAXBElement<COCTMT090100UV01AssignedPerson>(new QName(NS, "assignedPerson"), COCTMT090100UV01AssignedPerson.class, QUQIMT021001UV01DataEnterer.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "assignedPerson", scope = QUQIMT000001UV01DataEnterer.class)
    public JAXBElement<COCTMT090100UV01AssignedPerson> createQUQIMT000001UV01DataEntererAssignedPerson(COCTMT090100UV01AssignedPerson value) {
        return new JAXBElement<COCTMT090100UV01AssignedPerson>(new QName(NS, "assignedPerson"), COCTMT090100UV01AssignedPerson.class, QUQIMT000001UV01DataEnterer.class, value);
    }

    /**
     * COCTMT090003UV01AssignedEntity, the type held by both custodian classes, has two children
     * with separate wrappers: assignedPerson here and assignedOrganization in the next method.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "assignedPerson", scope = COCTMT090003UV01AssignedEntity.class)
    public JAXBElement<COCTMT090003UV01Person> createCOCTMT090003UV01AssignedEntityAssignedPerson(COCTMT090003UV01Person value) {
        return new JAXBElement<COCTMT090003UV01Person>(new QName(NS, "assignedPerson"), COCTMT090003UV01Person.class, COCTMT090003UV01AssignedEntity.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "assignedOrganization", scope = COCTMT090003UV01AssignedEntity.class)
    public JAXBElement<COCTMT090003UV01Organization> createCOCTMT090003UV01AssignedEntityAssignedOrganization(COCTMT090003UV01Organization value) {
        return new JAXBElement<COCTMT090003UV01Organization>(new QName(NS, "assignedOrganization"), COCTMT090003UV01Organization.class, COCTMT090003UV01AssignedEntity.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "detectedIssueEvent", scope = MFMIMT700711UV01Reason.class)
    public JAXBElement<MCAIMT900001UV01DetectedIssueEvent> createMFMIMT700711UV01ReasonDetectedIssueEvent(MCAIMT900001UV01DetectedIssueEvent value) {
        return new JAXBElement<MCAIMT900001UV01DetectedIssueEvent>(new QName(NS, "detectedIssueEvent"), MCAIMT900001UV01DetectedIssueEvent.class, MFMIMT700711UV01Reason.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "contactPerson", scope = COCTMT150003UV03ContactParty.class)
    public JAXBElement<COCTMT150003UV03Person> createCOCTMT150003UV03ContactPartyContactPerson(COCTMT150003UV03Person value) {
        return new JAXBElement<COCTMT150003UV03Person>(new QName(NS, "contactPerson"), COCTMT150003UV03Person.class, COCTMT150003UV03ContactParty.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "relationshipHolder1", scope = PRPAMT201310UV02PersonalRelationship.class)
    public JAXBElement<COCTMT030007UVPerson> createPRPAMT201310UV02PersonalRelationshipRelationshipHolder1(COCTMT030007UVPerson value) {
        return new JAXBElement<COCTMT030007UVPerson>(new QName(NS, "relationshipHolder1"), COCTMT030007UVPerson.class, PRPAMT201310UV02PersonalRelationship.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "birthplace", scope = PRPAMT201310UV02BirthPlace.class)
    public JAXBElement<COCTMT710007UVPlace> createPRPAMT201310UV02BirthPlaceBirthplace(COCTMT710007UVPlace value) {
        return new JAXBElement<COCTMT710007UVPlace>(new QName(NS, "birthplace"), COCTMT710007UVPlace.class, PRPAMT201310UV02BirthPlace.class, value);
    }

    /**
     * queryMatchObservation is scoped to PRPAMT201310UV02Subject, the only Subject scope declared
     * here.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "queryMatchObservation", scope = PRPAMT201310UV02Subject.class)
    public JAXBElement<PRPAMT201310UV02QueryMatchObservation> createPRPAMT201310UV02SubjectQueryMatchObservation(PRPAMT201310UV02QueryMatchObservation value) {
        return new JAXBElement<PRPAMT201310UV02QueryMatchObservation>(new QName(NS, "queryMatchObservation"), PRPAMT201310UV02QueryMatchObservation.class, PRPAMT201310UV02Subject.class, value);
    }

    /**
     * patientPerson is declared once for each of the patient classes 201301 to 201305 and 201310,
     * and the value type changes with the scope; for 201302 it is
     * PRPAMT201302UV02PatientPatientPerson rather than a Person class. The chosen method must
     * match both the patient class and the person class being set.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "patientPerson", scope = PRPAMT201301UV02Patient.class)
    public JAXBElement<PRPAMT201301UV02Person> createPRPAMT201301UV02PatientPatientPerson(PRPAMT201301UV02Person value) {
        return new JAXBElement<PRPAMT201301UV02Person>(new QName(NS, "patientPerson"), PRPAMT201301UV02Person.class, PRPAMT201301UV02Patient.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "patientPerson", scope = PRPAMT201302UV02Patient.class)
    public JAXBElement<PRPAMT201302UV02PatientPatientPerson> createPRPAMT201302UV02PatientPatientPerson(PRPAMT201302UV02PatientPatientPerson value) {
        return new JAXBElement<PRPAMT201302UV02PatientPatientPerson>(new QName(NS, "patientPerson"), PRPAMT201302UV02PatientPatientPerson.class, PRPAMT201302UV02Patient.class, value);
    }

    /**
     * providerOrganization uses the same COCTMT150003UV03Organization value type for the 201302,
     * 201303, 201304, 201305 and 201310 patient scopes; only the scope class differs between these
     * methods.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "providerOrganization", scope = PRPAMT201302UV02Patient.class)
    public JAXBElement<COCTMT150003UV03Organization> createPRPAMT201302UV02PatientProviderOrganization(COCTMT150003UV03Organization value) {
        return new JAXBElement<COCTMT150003UV03Organization>(new QName(NS, "providerOrganization"), COCTMT150003UV03Organization.class, PRPAMT201302UV02Patient.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "patientPerson", scope = PRPAMT201303UV02Patient.class)
    public JAXBElement<PRPAMT201303UV02Person> createPRPAMT201303UV02PatientPatientPerson(PRPAMT201303UV02Person value) {
        return new JAXBElement<PRPAMT201303UV02Person>(new QName(NS, "patientPerson"), PRPAMT201303UV02Person.class, PRPAMT201303UV02Patient.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "providerOrganization", scope = PRPAMT201303UV02Patient.class)
    public JAXBElement<COCTMT150003UV03Organization> createPRPAMT201303UV02PatientProviderOrganization(COCTMT150003UV03Organization value) {
        return new JAXBElement<COCTMT150003UV03Organization>(new QName(NS, "providerOrganization"), COCTMT150003UV03Organization.class, PRPAMT201303UV02Patient.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "patientPerson", scope = PRPAMT201304UV02Patient.class)
    public JAXBElement<PRPAMT201304UV02Person> createPRPAMT201304UV02PatientPatientPerson(PRPAMT201304UV02Person value) {
        return new JAXBElement<PRPAMT201304UV02Person>(new QName(NS, "patientPerson"), PRPAMT201304UV02Person.class, PRPAMT201304UV02Patient.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "providerOrganization", scope = PRPAMT201304UV02Patient.class)
    public JAXBElement<COCTMT150003UV03Organization> createPRPAMT201304UV02PatientProviderOrganization(COCTMT150003UV03Organization value) {
        return new JAXBElement<COCTMT150003UV03Organization>(new QName(NS, "providerOrganization"), COCTMT150003UV03Organization.class, PRPAMT201304UV02Patient.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "patientPerson", scope = PRPAMT201305UV02Patient.class)
    public JAXBElement<PRPAMT201305UV02Person> createPRPAMT201305UV02PatientPatientPerson(PRPAMT201305UV02Person value) {
        return new JAXBElement<PRPAMT201305UV02Person>(new QName(NS, "patientPerson"), PRPAMT201305UV02Person.class, PRPAMT201305UV02Patient.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "providerOrganization", scope = PRPAMT201305UV02Patient.class)
    public JAXBElement<COCTMT150003UV03Organization> createPRPAMT201305UV02PatientProviderOrganization(COCTMT150003UV03Organization value) {
        return new JAXBElement<COCTMT150003UV03Organization>(new QName(NS, "providerOrganization"), COCTMT150003UV03Organization.class, PRPAMT201305UV02Patient.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "patientPerson", scope = PRPAMT201310UV02Patient.class)
    public JAXBElement<PRPAMT201310UV02Person> createPRPAMT201310UV02PatientPatientPerson(PRPAMT201310UV02Person value) {
        return new JAXBElement<PRPAMT201310UV02Person>(new QName(NS, "patientPerson"), PRPAMT201310UV02Person.class, PRPAMT201310UV02Patient.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "providerOrganization", scope = PRPAMT201310UV02Patient.class)
    public JAXBElement<COCTMT150003UV03Organization> createPRPAMT201310UV02PatientProviderOrganization(COCTMT150003UV03Organization value) {
        return new JAXBElement<COCTMT150003UV03Organization>(new QName(NS, "providerOrganization"), COCTMT150003UV03Organization.class, PRPAMT201310UV02Patient.class, value);
    }

    /**
     * Query parameters nest three levels deep: a QueryByParameter wraps a MatchCriterionList
     * through this method, and the list wraps its matchAlgorithm and minimumDegreeMatch through
     * the next two.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "matchCriterionList", scope = PRPAMT201306UV02QueryByParameter.class)
    public JAXBElement<PRPAMT201306UV02MatchCriterionList> createPRPAMT201306UV02QueryByParameterMatchCriterionList(PRPAMT201306UV02MatchCriterionList value) {
        return new JAXBElement<PRPAMT201306UV02MatchCriterionList>(new QName(NS, "matchCriterionList"), PRPAMT201306UV02MatchCriterionList.class, PRPAMT201306UV02QueryByParameter.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "matchAlgorithm", scope = PRPAMT201306UV02MatchCriterionList.class)
    public JAXBElement<PRPAMT201306UV02MatchAlgorithm> createPRPAMT201306UV02MatchCriterionListMatchAlgorithm(PRPAMT201306UV02MatchAlgorithm value) {
        return new JAXBElement<PRPAMT201306UV02MatchAlgorithm>(new QName(NS, "matchAlgorithm"), PRPAMT201306UV02MatchAlgorithm.class, PRPAMT201306UV02MatchCriterionList.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "minimumDegreeMatch", scope = PRPAMT201306UV02MatchCriterionList.class)
    public JAXBElement<PRPAMT201306UV02MinimumDegreeMatch> createPRPAMT201306UV02MatchCriterionListMinimumDegreeMatch(PRPAMT201306UV02MinimumDegreeMatch value) {
        return new JAXBElement<PRPAMT201306UV02MinimumDegreeMatch>(new QName(NS, "minimumDegreeMatch"), PRPAMT201306UV02MinimumDegreeMatch.class, PRPAMT201306UV02MatchCriterionList.class, value);
    }

    /**
     * queryByParameter is declared for four control-act scopes. 201305 and 201306 take
     * PRPAMT201306UV02QueryByParameter, while 201309 and 201310 take
     * PRPAMT201307UV02QueryByParameter, so the query class and the control-act class must come
     * from the same pair.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "queryByParameter", scope = PRPAIN201305UV02QUQIMT021001UV01ControlActProcess.class)
    public JAXBElement<PRPAMT201306UV02QueryByParameter> createPRPAIN201305UV02QUQIMT021001UV01ControlActProcessQueryByParameter(PRPAMT201306UV02QueryByParameter value) {
        return new JAXBElement<PRPAMT201306UV02QueryByParameter>(new QName(NS, "queryByParameter"), PRPAMT201306UV02QueryByParameter.class, PRPAIN201305UV02QUQIMT021001UV01ControlActProcess.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "queryByParameter", scope = PRPAIN201309UV02QUQIMT021001UV01ControlActProcess.class)
    public JAXBElement<PRPAMT201307UV02QueryByParameter> createPRPAIN201309UV02QUQIMT021001UV01ControlActProcessQueryByParameter(PRPAMT201307UV02QueryByParameter value) {
        return new JAXBElement<PRPAMT201307UV02QueryByParameter>(new QName(NS, "queryByParameter"), PRPAMT201307UV02QueryByParameter.class, PRPAIN201309UV02QUQIMT021001UV01ControlActProcess.class, value);
    }

    /**
     * The MFMIMT700711UV01 control-act scopes reuse the query classes of the QUQIMT021001UV01
     * ones. To place one query object under both, wrap it again with this method rather than
     * reusing the first wrapper, which carries the other scope.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "queryByParameter", scope = PRPAIN201306UV02MFMIMT700711UV01ControlActProcess.class)
    public JAXBElement<PRPAMT201306UV02QueryByParameter> createPRPAIN201306UV02MFMIMT700711UV01ControlActProcessQueryByParameter(PRPAMT201306UV02QueryByParameter value) {
        return new JAXBElement<PRPAMT201306UV02QueryByParameter>(new QName(NS, "queryByParameter"), PRPAMT201306UV02QueryByParameter.class, PRPAIN201306UV02MFMIMT700711UV01ControlActProcess.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "queryByParameter", scope = PRPAIN201310UV02MFMIMT700711UV01ControlActProcess.class)
    public JAXBElement<PRPAMT201307UV02QueryByParameter> createPRPAIN201310UV02MFMIMT700711UV01ControlActProcessQueryByParameter(PRPAMT201307UV02QueryByParameter value) {
        return new JAXBElement<PRPAMT201307UV02QueryByParameter>(new QName(NS, "queryByParameter"), PRPAMT201307UV02QueryByParameter.class, PRPAIN201310UV02MFMIMT700711UV01ControlActProcess.class, value);
    }

    /**
     * The AD-scoped declarations follow. Each one binds a separate local name to its own Adxp
     * class under the same AD scope, so the element name alone selects the class.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "delimiter", scope = AD.class)
    public JAXBElement<AdxpDelimiter> createADDelimiter(AdxpDelimiter value) {
        return new JAXBElement<AdxpDelimiter>(new QName(NS, "delimiter"), AdxpDelimiter.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "country", scope = AD.class)
    public JAXBElement<AdxpCountry> createADCountry(AdxpCountry value) {
        return new JAXBElement<AdxpCountry>(new QName(NS, "country"), AdxpCountry.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "state", scope = AD.class)
    public JAXBElement<AdxpState> createADState(AdxpState value) {
        return new JAXBElement<AdxpState>(new QName(NS, "state"), AdxpState.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "county", scope = AD.class)
    public JAXBElement<AdxpCounty> createADCounty(AdxpCounty value) {
        return new JAXBElement<AdxpCounty>(new QName(NS, "county"), AdxpCounty.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "city", scope = AD.class)
    public JAXBElement<AdxpCity> createADCity(AdxpCity value) {
        return new JAXBElement<AdxpCity>(new QName(NS, "city"), AdxpCity.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "postalCode", scope = AD.class)
    public JAXBElement<AdxpPostalCode> createADPostalCode(AdxpPostalCode value) {
        return new JAXBElement<AdxpPostalCode>(new QName(NS, "postalCode"), AdxpPostalCode.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "streetAddressLine", scope = AD.class)
    public JAXBElement<AdxpStreetAddressLine> createADStreetAddressLine(AdxpStreetAddressLine value) {
        return new JAXBElement<AdxpStreetAddressLine>(new QName(NS, "streetAddressLine"), AdxpStreetAddressLine.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "houseNumber", scope = AD.class)
    public JAXBElement<AdxpHouseNumber> createADHouseNumber(AdxpHouseNumber value) {
        return new JAXBElement<AdxpHouseNumber>(new QName(NS, "houseNumber"), AdxpHouseNumber.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "streetName", scope = AD.class)
    public JAXBElement<AdxpStreetName> createADStreetName(AdxpStreetName value) {
        return new JAXBElement<AdxpStreetName>(new QName(NS, "streetName"), AdxpStreetName.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "additionalLocator", scope = AD.class)
    public JAXBElement<AdxpAdditionalLocator> createADAdditionalLocator(AdxpAdditionalLocator value) {
        return new JAXBElement<AdxpAdditionalLocator>(new QName(NS, "additionalLocator"), AdxpAdditionalLocator.class, AD.class, value);
    }

    /**
     * Every AD-scoped wrapper passes AD.class as scope, so these wrappers only match declarations
     * made for AD.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "unitID", scope = AD.class)
    public JAXBElement<AdxpUnitID> createADUnitID(AdxpUnitID value) {
        return new JAXBElement<AdxpUnitID>(new QName(NS, "unitID"), AdxpUnitID.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "postBox", scope = AD.class)
    public JAXBElement<AdxpPostBox> createADPostBox(AdxpPostBox value) {
        return new JAXBElement<AdxpPostBox>(new QName(NS, "postBox"), AdxpPostBox.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "careOf", scope = AD.class)
    public JAXBElement<AdxpCareOf> createADCareOf(AdxpCareOf value) {
        return new JAXBElement<AdxpCareOf>(new QName(NS, "careOf"), AdxpCareOf.class, AD.class, value);
    }

    /**
     * delimiter is declared twice, once for AD with AdxpDelimiter and once for EN with
     * EnDelimiter. Both the scope and the value type differ, so createADDelimiter and this method
     * are not interchangeable.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "delimiter", scope = EN.class)
    public JAXBElement<EnDelimiter> createENDelimiter(EnDelimiter value) {
        return new JAXBElement<EnDelimiter>(new QName(NS, "delimiter"), EnDelimiter.class, EN.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "family", scope = EN.class)
    public JAXBElement<EnFamily> createENFamily(EnFamily value) {
        return new JAXBElement<EnFamily>(new QName(NS, "family"), EnFamily.class, EN.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "given", scope = EN.class)
    public JAXBElement<EnGiven> createENGiven(EnGiven value) {
        return new JAXBElement<EnGiven>(new QName(NS, "given"), EnGiven.class, EN.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "prefix", scope = EN.class)
    public JAXBElement<EnPrefix> createENPrefix(EnPrefix value) {
        return new JAXBElement<EnPrefix>(new QName(NS, "prefix"), EnPrefix.class, EN.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "suffix", scope = EN.class)
    public JAXBElement<EnSuffix> createENSuffix(EnSuffix value) {
        return new JAXBElement<EnSuffix>(new QName(NS, "suffix"), EnSuffix.class, EN.class, value);
    }

    /**
     * useablePeriod and validTime take the general types SXCMTS and IVLTS rather than a part
     * class. IVLTS is also the type of the data enterers' time field, but that field is a plain
     * element and is not wrapped.
     */
    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "useablePeriod", scope = AD.class)
    public JAXBElement<SXCMTS> createADUseablePeriod(SXCMTS value) {
        return new JAXBElement<SXCMTS>(new QName(NS, "useablePeriod"), SXCMTS.class, AD.class, value);
    }

    @XmlElementDecl(namespace = "urn:hl7-org:v3", name = "validTime", scope = EN.class)
    public JAXBElement<IVLTS> createENValidTime(IVLTS value) {
        return new JAXBElement<IVLTS>(new QName(NS, "validTime"), IVLTS.class, EN.class, value);
    }
}
