/*
 * Carries one message entry as three required string elements: class id, number and text. JAXB
 * fills them directly, and plain accessors read them.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The three elements are marshalled in the order MessageClassId, MessageNumber, MessageText.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1wsMsg", propOrder = {
    "messageClassId",
    "messageNumber",
    "messageText"
})
public class N1WsMsg {

    @XmlElement(name = "MessageClassId", required = true)
    protected String messageClassId;
    @XmlElement(name = "MessageNumber", required = true)
    protected String messageNumber;
    @XmlElement(name = "MessageText", required = true)
    protected String messageText;

    public String getMessageClassId() {
        return messageClassId;
    }

    public void setMessageClassId(String value) {
        this.messageClassId = value;
    }

    public String getMessageNumber() {
        return messageNumber;
    }

    public void setMessageNumber(String value) {
        this.messageNumber = value;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String value) {
        this.messageText = value;
    }

}
