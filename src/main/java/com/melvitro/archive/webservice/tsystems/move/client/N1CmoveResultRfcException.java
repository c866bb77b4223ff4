package com.melvitro.archive.webservice.tsystems.move.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for N1CmoveResult.RfcException complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="N1CmoveResult.RfcException">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Name" type="{urn:sap-com:document:sap:soap:functions:mc-style}N1CmoveResult.RfcExceptions"/>
 *         &lt;element name="Text" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Message" type="{urn:sap-com:document:sap:soap:functions:mc-style}RfcExceptionMessage" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1CmoveResult.RfcException", propOrder = { "name", "text", "message" })
public class N1CmoveResultRfcException
{

    // propOrder lists the lowercase field names, while the XML elements are Name, Text and
    // Message, so keep both in step when renaming. Name is the only required element.
    @XmlElement(name = "Name", required = true)
    protected N1CmoveResultRfcExceptions name;
    // Optional; null when the Text element is absent.
    @XmlElement(name = "Text")
    protected String text;
    // Optional; null when no Message element was received.
    @XmlElement(name = "Message")
    protected RfcExceptionMessage message;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link N1CmoveResultRfcExceptions }
     * 
     */
    public N1CmoveResultRfcExceptions getName()
    {
        // The enum defines a single constant, E_ACCESS_DENIED.
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is {@link N1CmoveResultRfcExceptions }
     * 
     */
    public void setName(N1CmoveResultRfcExceptions value)
    {
        // Stored as given. A null value leaves the Name element out when marshalling.
        this.name = value;
    }

    /**
     * Gets the value of the text property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getText()
    {
        return text;
    }

    /**
     * Sets the value of the text property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setText(String value)
    {
        this.text = value;
    }

    /**
     * Gets the value of the message property.
     * 
     * @return possible object is {@link RfcExceptionMessage }
     * 
     */
    public RfcExceptionMessage getMessage()
    {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *            allowed object is {@link RfcExceptionMessage }
     * 
     */
    public void setMessage(RfcExceptionMessage value)
    {
        this.message = value;
    }

}
