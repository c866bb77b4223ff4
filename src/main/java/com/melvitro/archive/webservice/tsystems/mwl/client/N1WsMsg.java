package com.melvitro.archive.webservice.tsystems.mwl.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** 
 * <p/>Java class for N1wsMsg complex type. 
 * The following schema fragment specifies the expected content contained within this class. 
 *
 * <pre> 
 * <complexType name="N1wsMsg">  
 *   <sequence> 
 *     <element name="MessageClassId" type="{http://www.w3.org/2001/XMLSchema}string"/> 
 *     <element name="MessageNumber" type="{http://www.w3.org/2001/XMLSchema}string"/> 
 *     <element name="MessageText" type="{http://www.w3.org/2001/XMLSchema}string"/> 
 *   </sequence>
 * </complexType>
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1wsMsg", propOrder = {
    "messageClassId",
    "messageNumber",
    "messageText"
})
public class N1WsMsg {

    // With field access, JAXB binds these fields directly, so the getters and setters are not
    // involved in marshalling. Each element name must match the XML exactly, including the capital
    // first letter, and propOrder above fixes the order of the sequence.
    @XmlElement(name = "MessageClassId", required = true)
    protected String messageClassId;
    @XmlElement(name = "MessageNumber", required = true)
    protected String messageNumber;
    @XmlElement(name = "MessageText", required = true)
    protected String messageText;

    /**
     * Gets the value of the messageClassId property. 
     * 
     * @return 
     *     possible object is 
     *     {@link String }
     *     
     */
    public String getMessageClassId() {
        // This is null when the element is absent from a response. required is not checked when
        // unmarshalling without a schema. MWLClient concatenates the three values into its log
        // text, where a missing value appears as "null".
        return messageClassId;
    }

    /**
     * Sets the value of the messageClassId property. 
     * 
     * @param value 
     *     allowed object is 
     *     {@link String }
     *     
     */
    public void setMessageClassId(String value) {
        this.messageClassId = value;
    }

    /**
     * Gets the value of the messageNumber property. 
     * 
     * @return 
     *     possible object is 
     *     {@link String }
     *     
     */
    public String getMessageNumber() {
        return messageNumber;
    }

    /**
     * Sets the value of the messageNumber property. 
     * 
     * @param value 
     *     allowed object is 
     *     {@link String }
     *     
     */
    public void setMessageNumber(String value) {
        this.messageNumber = value;
    }

    /**
     * Gets the value of the messageText property. 
     * 
     * @return 
     *     possible object is 
     *     {@link String }
     *     
     */
    public String getMessageText() {
        return messageText;
    }

    /**
     * Sets the value of the messageText property. 
     * 
     * @param value 
     *     allowed object is 
     *     {@link String }
     *     
     */
    public void setMessageText(String value) {
        this.messageText = value;
    }

}
