package com.melvitro.archive.webservice.tsystems.move.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for IshTWsMsg complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="IshTWsMsg">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="item" type="{urn:sap-com:document:sap:soap:functions:mc-style}N1wsMsg" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IshTWsMsg", propOrder = { "item" })
public class IshTWsMsg
{

    // Holds the error messages of a response and stays null until getItem or unmarshalling fills
    // it.
    protected List<N1WsMsg> item;

    /**
     * Gets the value of the item property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the object. This is why there is not a
     * <CODE>set</CODE> method for the item property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link N1WsMsg }
     * 
     * 
     */
    public List<N1WsMsg> getItem()
    {
        // Created on first access so callers such as MoveClient never get null here; no items and
        // no element both give an empty list.
        if (item == null)
        {
            item = new ArrayList<N1WsMsg>();
        }
        // The list is returned live, so edits to it change this object.
        return this.item;
    }

}
