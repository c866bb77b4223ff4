/*
 * Binds a query acknowledgement made of six optional child elements written in propOrder sequence:
 * the query id, two codes and three result counts. Nothing here relates the counts to each other;
 * the class stores whatever INT values are set. Any consistency between the total, current and
 * remaining quantities has to be kept by the code that fills it.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MFMI_MT700711UV01.QueryAck</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MFMI_MT700711UV01.QueryAck", propOrder = {
    "queryId",
    "statusCode",
    "queryResponseCode",
    "resultTotalQuantity",
    "resultCurrentQuantity",
    "resultRemainingQuantity"
})
public class MFMIMT700711UV01QueryAck {

    protected II queryId;
    protected CS statusCode;
    protected CS queryResponseCode;
    // The three quantities are independent fields. For example, setting the total to 10 and the
    // current to 4 leaves the remaining quantity null until it is set to 6 explicitly.
    protected INT resultTotalQuantity;
    protected INT resultCurrentQuantity;
    protected INT resultRemainingQuantity;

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

    public CS getQueryResponseCode() {
        return queryResponseCode;
    }

    public void setQueryResponseCode(CS value) {
        this.queryResponseCode = value;
    }

    public INT getResultTotalQuantity() {
        return resultTotalQuantity;
    }

    public void setResultTotalQuantity(INT value) {
        this.resultTotalQuantity = value;
    }

    public INT getResultCurrentQuantity() {
        return resultCurrentQuantity;
    }

    public void setResultCurrentQuantity(INT value) {
        this.resultCurrentQuantity = value;
    }

    public INT getResultRemainingQuantity() {
        return resultRemainingQuantity;
    }

    public void setResultRemainingQuantity(INT value) {
        this.resultRemainingQuantity = value;
    }
}
