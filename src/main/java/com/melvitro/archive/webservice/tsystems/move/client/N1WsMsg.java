package com.melvitro.archive.webservice.tsystems.move.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for N1wsMsg complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="N1wsMsg">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="MessageClassId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="MessageNumber" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="MessageText" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1wsMsg", propOrder = { "messageClassId", "messageNumber", "messageText" })
public class N1WsMsg
{

    // All three elements are required by the schema and come from the response's error table.
    // MoveClient prints them as "class - number - text".
    @XmlElement(name = "MessageClassId", required = true)
    protected String messageClassId;
    // Kept as a string, as the schema types it; no numeric parsing happens here.
    @XmlElement(name = "MessageNumber", required = true)
    protected String messageNumber;
    // Without schema validation on unmarshalling, a missing element leaves its field null despite
    // required.
    @XmlElement(name = "MessageText", required = true)
    protected String messageText;

    /**
     * Gets the value of the messageClassId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMessageClassId()
    {
        return messageClassId;
    }

    /**
     * Sets the value of the messageClassId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMessageClassId(String value)
    {
        this.messageClassId = value;
    }

    /**
     * Gets the value of the messageNumber property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMessageNumber()
    {
        return messageNumber;
    }

    /**
     * Sets the value of the messageNumber property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMessageNumber(String value)
    {
        this.messageNumber = value;
    }

    /**
     * Gets the value of the messageText property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMessageText()
    {
        return messageText;
    }

    /**
     * Sets the value of the messageText property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMessageText(String value)
    {
        this.messageText = value;
    }

}
