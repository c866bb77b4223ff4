/*
 * JAXB bean with field access binding two required string elements, ID then Number in propOrder
 * sequence; the accessors only get and set those fields.
 */
package com.melvitro.archive.webservice.tsystems.scn.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The message of an RFC exception of the hospital system's web service (SAP RFC fault detail):
 * message id and number.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RfcException.Message", propOrder = { "id", "number" })
public class RfcExceptionMessage {

    // required matters only for the generated schema; JAXB does not enforce it while
    // unmarshalling, so id or number stays null when its element is absent.
    @XmlElement(name = "ID", required = true)
    protected String id;
    @XmlElement(name = "Number", required = true)
    protected String number;

    public String getID() {
        return id;
    }

    public void setID(String value) {
        this.id = value;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String value) {
        this.number = value;
    }
}
