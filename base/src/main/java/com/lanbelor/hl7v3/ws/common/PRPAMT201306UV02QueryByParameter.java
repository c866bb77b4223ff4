/*
 * Describes a parameterised patient query: its II id, status and modify codes, response controls,
 * an initial quantity with its code, an execution time, optional match criteria and the parameter
 * list. JAXB fills and writes the fields directly in propOrder sequence. Every single-valued field
 * is nullable and has a plain getter and setter. responseElementGroupId is the only list and is
 * reached through a getter that creates it lazily, while matchCriterionList is wrapped in
 * JAXBElement so it can be absent, present or nil.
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
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201306UV02.QueryByParameter</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201306UV02.QueryByParameter", propOrder = {
    "queryId",
    "statusCode",
    "modifyCode",
    "responseElementGroupId",
    "responseModalityCode",
    "responsePriorityCode",
    "initialQuantity",
    "initialQuantityCode",
    "executionAndDeliveryTime",
    "matchCriterionList",
    "parameterList"
})
public class PRPAMT201306UV02QueryByParameter {

    protected II queryId;
    protected CS statusCode;
    protected CS modifyCode;
    // Unlike its neighbours this field is repeated, so it has no setter and is filled through
    // getResponseElementGroupId.
    protected List<II> responseElementGroupId;
    protected CS responseModalityCode;
    protected CS responsePriorityCode;
    protected INT initialQuantity;
    protected CE initialQuantityCode;
    protected TS executionAndDeliveryTime;
    // Null means no matchCriterionList element; a JAXBElement carries the element name and may
    // stand for an element sent as nil.
    @XmlElementRef(name = "matchCriterionList", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<PRPAMT201306UV02MatchCriterionList> matchCriterionList;
    protected PRPAMT201306UV02ParameterList parameterList;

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

    public CS getModifyCode() {
        return modifyCode;
    }

    public void setModifyCode(CS value) {
        this.modifyCode = value;
    }

    // Creates the list on the first call; an empty list writes no responseElementGroupId elements.
    public List<II> getResponseElementGroupId() {
        if (responseElementGroupId == null) {
            responseElementGroupId = new ArrayList<II>();
        }
        return this.responseElementGroupId;
    }

    public CS getResponseModalityCode() {
        return responseModalityCode;
    }

    public void setResponseModalityCode(CS value) {
        this.responseModalityCode = value;
    }

    public CS getResponsePriorityCode() {
        return responsePriorityCode;
    }

    public void setResponsePriorityCode(CS value) {
        this.responsePriorityCode = value;
    }

    public INT getInitialQuantity() {
        return initialQuantity;
    }

    public void setInitialQuantity(INT value) {
        this.initialQuantity = value;
    }

    public CE getInitialQuantityCode() {
        return initialQuantityCode;
    }

    public void setInitialQuantityCode(CE value) {
        this.initialQuantityCode = value;
    }

    public TS getExecutionAndDeliveryTime() {
        return executionAndDeliveryTime;
    }

    public void setExecutionAndDeliveryTime(TS value) {
        this.executionAndDeliveryTime = value;
    }

    public JAXBElement<PRPAMT201306UV02MatchCriterionList> getMatchCriterionList() {
        return matchCriterionList;
    }

    public void setMatchCriterionList(JAXBElement<PRPAMT201306UV02MatchCriterionList> value) {
        this.matchCriterionList = value;
    }

    // Returns the parameter list as it is stored, or null if none was set or read; the object's
    // own lists are created lazily by its getters.
    public PRPAMT201306UV02ParameterList getParameterList() {
        return parameterList;
    }

    public void setParameterList(PRPAMT201306UV02ParameterList value) {
        this.parameterList = value;
    }
}
