/*
 * Describes a patient-identifier query: an II query id, status and response priority codes, and a
 * PRPAMT201307UV02ParameterList, all plain nullable fields that JAXB writes in that order. Unlike
 * the 201306 query it has no list fields and no JAXBElement wrappers, so an unset field simply
 * leaves its element out.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201307UV02.QueryByParameter</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201307UV02.QueryByParameter", propOrder = {
    "queryId",
    "statusCode",
    "responsePriorityCode",
    "parameterList"
})
public class PRPAMT201307UV02QueryByParameter {

    protected II queryId;
    protected CS statusCode;
    protected CS responsePriorityCode;
    protected PRPAMT201307UV02ParameterList parameterList;

    public II getQueryId() {
        return queryId;
    }

    public void setQueryId(II value) {
        this.queryId = value;
    }

    public CS getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(CS value) {
        this.statusCode = value;
    }

    public CS getResponsePriorityCode() {
        return responsePriorityCode;
    }

    public void setResponsePriorityCode(CS value) {
        this.responsePriorityCode = value;
    }

    // Returns null until a parameter list is set or read, so callers that build a query create one
    // and set it here.
    public PRPAMT201307UV02ParameterList getParameterList() {
        return parameterList;
    }

    public void setParameterList(PRPAMT201307UV02ParameterList value) {
        this.parameterList = value;
    }
}
