package com.melvitro.archive.webservice.tsystems.mwl.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for N1DicomWl.RfcException complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1DicomWl.RfcException", propOrder = {
    "name",
    "text",
    "message"
})
public class IshmedDicomWlRfcException {

    // required = true is not enforced when unmarshalling without schema validation. A missing Name
    // element leaves this field null, so callers should check it before switching on it.
    @XmlElement(name = "Name", required = true)
    protected IshmedDicomWlRfcExceptions name;
    // Text and Message are optional and may both be null. The propOrder order Name, Text, Message
    // is the element order written when marshalling.
    @XmlElement(name = "Text")
    protected String text;
    @XmlElement(name = "Message")
    protected RfcExceptionMessage message;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link IshmedDicomWlRfcExceptions }
     *     
     */
    public IshmedDicomWlRfcExceptions getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link IshmedDicomWlRfcExceptions }
     *     
     */
    public void setName(IshmedDicomWlRfcExceptions value) {
        this.name = value;
    }

    /**
     * Gets the value of the text property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the value of the text property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setText(String value) {
        this.text = value;
    }

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link RfcExceptionMessage }
     *     
     */
    public RfcExceptionMessage getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link RfcExceptionMessage }
     *     
     */
    public void setMessage(RfcExceptionMessage value) {
        this.message = value;
    }

}
