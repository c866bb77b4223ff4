package com.melvitro.archive.webservice.tsystems.scn.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IshmedDicomScnOp.RfcException complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="IshmedDicomScnOp.RfcException"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Name" type="{urn:sap-com:document:sap:soap:functions:mc-style}IshmedDicomScnOp.RfcExceptions"/&gt;
 *         &lt;element name="Text" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Message" type="{urn:sap-com:document:sap:soap:functions:mc-style}RfcExceptionMessage" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IshmedDicomScnOp.RfcException", propOrder = {
		"name",
		"text",
		"message"
})
public class IshmedDicomScnRfcException {

	// Fault detail wrapped by ObjectFactory as the IshmedDicomScnOp.Exception element. Name is
	// mandatory and limited to the values of IshmedDicomScnRfcExceptions, at present only
	// EAccessDenied. propOrder uses these lowercase field names.
	@XmlElement(name = "Name", required = true)
	protected IshmedDicomScnRfcExceptions name;
	// Text and Message have minOccurs 0, so both are null when the fault omits them; check before
	// use.
	@XmlElement(name = "Text")
	protected String text;
	@XmlElement(name = "Message")
	protected RfcExceptionMessage message;

	/**
	 * Gets the value of the name property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link IshmedDicomScnRfcExceptions }
	 *         
	 */
	public IshmedDicomScnRfcExceptions getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link IshmedDicomScnRfcExceptions }
	 *            
	 */
	public void setName(IshmedDicomScnRfcExceptions value) {
		this.name = value;
	}

	/**
	 * Gets the value of the text property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the value of the text property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setText(String value) {
		this.text = value;
	}

	/**
	 * Gets the value of the message property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link RfcExceptionMessage }
	 *         
	 */
	public RfcExceptionMessage getMessage() {
		return message;
	}

	/**
	 * Sets the value of the message property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link RfcExceptionMessage }
	 *            
	 */
	public void setMessage(RfcExceptionMessage value) {
		this.message = value;
	}

}
