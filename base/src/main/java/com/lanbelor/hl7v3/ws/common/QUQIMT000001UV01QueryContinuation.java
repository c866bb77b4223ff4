/*
 * Holds the four elements of a query continuation in fixed order: a query identifier, a status
 * code, a starting result number and a result count. Each is optional and null when absent.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>QUQI_MT000001UV01.QueryContinuation</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QUQI_MT000001UV01.QueryContinuation", propOrder = {
    "queryId",
    "statusCode",
    "startResultNumber",
    "continuationQuantity"
})
public class QUQIMT000001UV01QueryContinuation {

    protected II queryId;
    protected CS statusCode;
    // Stored as the HL7 INT type rather than a Java int, so there is no numeric default and null
    // means the element is missing.
    protected INT startResultNumber;
    protected INT continuationQuantity;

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

    public INT getStartResultNumber() {
        return startResultNumber;
    }

    public void setStartResultNumber(INT value) {
        this.startResultNumber = value;
    }

    public INT getContinuationQuantity() {
        return continuationQuantity;
    }

    public void setContinuationQuantity(INT value) {
        this.continuationQuantity = value;
    }
}
