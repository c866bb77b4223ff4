package com.melvitro.archive.webservice.tsystems.scn.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IshTWsMsg complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="IshTWsMsg"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="item" type="{urn:sap-com:document:sap:soap:functions:mc-style}N1wsMsg" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IshTWsMsg", propOrder = {
		"item"
})
public class IshTWsMsg {

	// May be null when no item element was read; go through getItem(), which swaps null for an
	// empty list, rather than reading the field directly.
	protected List<N1WsMsg> item;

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
	 * {@link N1WsMsg }
	 * 
	 * 
	 */
	public List<N1WsMsg> getItem() {
		// Created lazily so getItem() never returns null and every call hands back the same list,
		// so entries added to it are marshalled.
		if (item == null) {
			item = new ArrayList<N1WsMsg>();
		}
		return this.item;
	}

}
