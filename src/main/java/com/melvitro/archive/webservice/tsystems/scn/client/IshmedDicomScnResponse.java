package com.melvitro.archive.webservice.tsystems.scn.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ReturnCode" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *         &lt;element name="TableOfErrormessages" type="{urn:sap-com:document:sap:soap:functions:mc-style}IshTWsMsg"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"ReturnCode",
		"TableOfErrormessages"
})
@XmlRootElement(name = "IshmedDicomScnResponse")
public class IshmedDicomScnResponse {

	// Primitive int, so a missing ReturnCode reads as 0 and cannot be told apart from an explicit
	// 0. propOrder lists these capitalised field names.
	@XmlElement(name = "ReturnCode")
	protected int ReturnCode;
	// The field itself may be null if the element was absent, while its getItem() returns an empty
	// list when there are no messages.
	@XmlElement(name = "TableOfErrormessages", required = true)
	protected IshTWsMsg TableOfErrormessages;

	/**
	 * Gets the value of the ReturnCode property.
	 * 
	 */
	public int getReturnCode() {
		return ReturnCode;
	}

	/**
	 * Sets the value of the ReturnCode property.
	 * 
	 */
	public void setReturnCode(int value) {
		this.ReturnCode = value;
	}

	/**
	 * Gets the value of the TableOfErrormessages property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link IshTWsMsg }
	 *         
	 */
	public IshTWsMsg getTableOfErrormessages() {
		return TableOfErrormessages;
	}

	/**
	 * Sets the value of the TableOfErrormessages property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link IshTWsMsg }
	 *            
	 */
	public void setTableOfErrormessages(IshTWsMsg value) {
		this.TableOfErrormessages = value;
	}

}
