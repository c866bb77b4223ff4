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
 *         &lt;element name="TableOfSCNMessages" type="{urn:sap-com:document:sap:soap:functions:mc-style}IshmedTN1cmovemessages"/&gt;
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
		"TableOfSCNMessages"
})
@XmlRootElement(name = "IshmedDicomScn")
public class IshmedDicomScn {

	// propOrder names this field, not the XML element, so renaming the field means changing
	// propOrder too; the element name stays fixed by this annotation.
	@XmlElement(name = "TableOfSCNMessages", required = true)
	protected IshmedTN1SCNMessages TableOfSCNMessages;

	/**
	 * Gets the value of the TableOfSCNMessages property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link IshmedTN1SCNMessages }
	 *         
	 */
	public IshmedTN1SCNMessages getTableOfSCNMessages() {
		// Null until set or unmarshalled; unlike the item lists, no empty table is created on
		// demand.
		return TableOfSCNMessages;
	}

	/**
	 * Sets the value of the TableOfSCNMessages property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link IshmedTN1SCNMessages }
	 *            
	 */
	public void setTableOfSCNMessages(IshmedTN1SCNMessages value) {
		this.TableOfSCNMessages = value;
	}

}
