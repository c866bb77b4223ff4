/*
 * Control act of the 201309 query. The inherited act fields come first, then repeating dataEnterer
 * entries and one optional queryByParameter. The query is wrapped in a JAXBElement, so the element
 * name is kept with the value and a missing query stays distinguishable.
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
 * JAXB binding of the HL7 v3 type <code>PRPA_IN201309UV02.QUQI_MT021001UV01.ControlActProcess</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201309UV02.QUQI_MT021001UV01.ControlActProcess", propOrder = {
    "id",
    "code",
    "text",
    "effectiveTime",
    "priorityCode",
    "reasonCode",
    "languageCode",
    "authorOrPerformer",
    "dataEnterer",
    "queryByParameter"
})
public class PRPAIN201309UV02QUQIMT021001UV01ControlActProcess extends AbstractControlActProcess {

    protected List<QUQIMT021001UV01DataEnterer> dataEnterer;
    // Its parameter type is PRPAMT201307UV02QueryByParameter, not the PRPAMT201306UV02 type used
    // by the 201305 query, so wrappers from the two queries cannot be swapped. The JAXBElement
    // assigned must carry the queryByParameter name in urn:hl7-org:v3.
    @XmlElementRef(name = "queryByParameter", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<PRPAMT201307UV02QueryByParameter> queryByParameter;

    // Never null. The list is created on the first call, and entries are added through it.
    public List<QUQIMT021001UV01DataEnterer> getDataEnterer() {
        if (dataEnterer == null) {
            dataEnterer = new ArrayList<QUQIMT021001UV01DataEnterer>();
        }
        return this.dataEnterer;
    }

    public JAXBElement<PRPAMT201307UV02QueryByParameter> getQueryByParameter() {
        // Returns the wrapper, which is null when no query was present. Its getValue yields the
        // parameters.
        return queryByParameter;
    }

    public void setQueryByParameter(JAXBElement<PRPAMT201307UV02QueryByParameter> value) {
        this.queryByParameter = value;
    }
}
