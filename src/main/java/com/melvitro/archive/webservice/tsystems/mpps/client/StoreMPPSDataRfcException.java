/*
 * Fault detail bean with a required enumerated name and an optional text and message. It is the
 * value the object factory wraps as the exception element.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1GetMpps.RfcException", propOrder = {
    "name",
    "text",
    "message"
})
public class StoreMPPSDataRfcException {

    // Bound to the enum below, so only the constant it lists can be unmarshalled into this field.
    @XmlElement(name = "Name", required = true)
    protected StoreMPPSDataRfcExceptions name;
    // Text and Message are optional and stay null when the fault omits them.
    @XmlElement(name = "Text")
    protected String text;
    @XmlElement(name = "Message")
    protected RfcExceptionMessage message;

    public StoreMPPSDataRfcExceptions getName() {
        return name;
    }

    public void setName(StoreMPPSDataRfcExceptions value) {
        this.name = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public RfcExceptionMessage getMessage() {
        return message;
    }

    public void setMessage(RfcExceptionMessage value) {
        this.message = value;
    }

}
