package com.melvitro.archive.webservice.tsystems.scn.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for N1wsMsg complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="N1wsMsg"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="MessageClassId" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="MessageNumber" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="MessageText" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1wsMsg", propOrder = {
		"MessageClassId",
		"MessageNumber",
		"MessageText"
})
public class N1WsMsg {

	// One error entry of IshTWsMsg. Field names match the element names, capitalised, because
	// propOrder lists field names; keep both in step when renaming.
	@XmlElement(name = "MessageClassId", required = true)
	protected String MessageClassId;
	// MessageNumber is a string, not a number, so leading zeros and non-digit values survive
	// unchanged and comparisons must be textual.
	@XmlElement(name = "MessageNumber", required = true)
	protected String MessageNumber;
	// All three are required in the schema, yet the fields are null until set or unmarshalled;
	// code reading a response should not assume they are filled.
	@XmlElement(name = "MessageText", required = true)
	protected String MessageText;

	/**
	 * Gets the value of the MessageClassId property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getMessageClassId() {
		return MessageClassId;
	}

	/**
	 * Sets the value of the MessageClassId property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setMessageClassId(String value) {
		this.MessageClassId = value;
	}

	/**
	 * Gets the value of the MessageNumber property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getMessageNumber() {
		return MessageNumber;
	}

	/**
	 * Sets the value of the MessageNumber property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setMessageNumber(String value) {
		this.MessageNumber = value;
	}

	/**
	 * Gets the value of the MessageText property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getMessageText() {
		return MessageText;
	}

	/**
	 * Sets the value of the MessageText property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setMessageText(String value) {
		this.MessageText = value;
	}

}
