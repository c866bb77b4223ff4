package com.melvitro.archive.webservice.tsystems.scn.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IshmedTN1cmovemessages complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="IshmedTN1cmovemessages"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="item" type="{urn:sap-com:document:sap:soap:functions:mc-style}N1cmovemessages" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IshmedTN1cmovemessages", propOrder = {
		"item"
})
public class IshmedTN1SCNMessages {

	// The Java class name differs from the schema type, so @XmlType must keep
	// IshmedTN1cmovemessages for binding. Null until getItem() is called or unmarshalling fills
	// it.
	protected List<N1SCNMessages> item;

	/**
	 * Gets the value of the item property.
	 * 
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the item property.
	 * 
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getItem().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link N1SCNMessages }
	 * 
	 * 
	 */
	public List<N1SCNMessages> getItem() {
		// Created on first access so getItem() never returns null; an empty list means no SCN
		// messages were read.
		if (item == null) {
			item = new ArrayList<N1SCNMessages>();
		}
		return this.item;
	}

}
