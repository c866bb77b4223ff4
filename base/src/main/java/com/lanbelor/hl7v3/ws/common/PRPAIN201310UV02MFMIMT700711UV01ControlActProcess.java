/*
 * Control act of the 201310 response, holding the results and the echoed query. After the
 * inherited act fields it writes dataEnterer, subject, reasonOf, queryAck and queryByParameter, in
 * that order. The repeating children are lazily created lists with no setters, filled through
 * their getters. queryAck and queryByParameter are single optional values.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_IN201310UV02.MFMI_MT700711UV01.ControlActProcess</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201310UV02.MFMI_MT700711UV01.ControlActProcess", propOrder = {
    "id",
    "code",
    "text",
    "effectiveTime",
    "priorityCode",
    "reasonCode",
    "languageCode",
    "authorOrPerformer",
    "dataEnterer",
    "subject",
    "reasonOf",
    "queryAck",
    "queryByParameter"
})
public class PRPAIN201310UV02MFMIMT700711UV01ControlActProcess extends AbstractControlActProcess {

    protected List<MFMIMT700711UV01DataEnterer> dataEnterer;
    // One entry per returned registration. Each entry leads through a Subject1 to a registration
    // event and its patient.
    protected List<PRPAIN201310UV02MFMIMT700711UV01Subject1> subject;
    protected List<MFMIMT700711UV01Reason> reasonOf;
    // Single optional element. If it is null, the element is left out.
    protected MFMIMT700711UV01QueryAck queryAck;
    // Same JAXBElement type as the 201309 query control act's queryByParameter, so a request's
    // wrapper can be assigned here directly.
    @XmlElementRef(name = "queryByParameter", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<PRPAMT201307UV02QueryByParameter> queryByParameter;

    // Returns the live list and creates it on the first call.
    public List<MFMIMT700711UV01DataEnterer> getDataEnterer() {
        if (dataEnterer == null) {
            dataEnterer = new ArrayList<MFMIMT700711UV01DataEnterer>();
        }
        return this.dataEnterer;
    }

    // Never null. Three registrations added give three subject elements, in the order they were
    // added.
    public List<PRPAIN201310UV02MFMIMT700711UV01Subject1> getSubject() {
        if (subject == null) {
            subject = new ArrayList<PRPAIN201310UV02MFMIMT700711UV01Subject1>();
        }
        return this.subject;
    }

    // Same lazy pattern. Reasons are written after the subjects.
    public List<MFMIMT700711UV01Reason> getReasonOf() {
        if (reasonOf == null) {
            reasonOf = new ArrayList<MFMIMT700711UV01Reason>();
        }
        return this.reasonOf;
    }

    public MFMIMT700711UV01QueryAck getQueryAck() {
        return queryAck;
    }

    public void setQueryAck(MFMIMT700711UV01QueryAck value) {
        this.queryAck = value;
    }

    public JAXBElement<PRPAMT201307UV02QueryByParameter> getQueryByParameter() {
        return queryByParameter;
    }

    public void setQueryByParameter(JAXBElement<PRPAMT201307UV02QueryByParameter> value) {
        this.queryByParameter = value;
    }
}
