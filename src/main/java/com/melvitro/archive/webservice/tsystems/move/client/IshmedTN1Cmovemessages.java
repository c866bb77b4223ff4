package com.melvitro.archive.webservice.tsystems.move.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for IshmedTN1cmovemessages complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="IshmedTN1cmovemessages">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="item" type="{urn:sap-com:document:sap:soap:functions:mc-style}N1cmovemessages" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IshmedTN1cmovemessages", propOrder = { "item" })
public class IshmedTN1Cmovemessages
{

    // Null until the first getItem call. With field access, JAXB fills it directly while
    // unmarshalling.
    protected List<N1Cmovemessages> item;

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
     * {@link N1Cmovemessages }
     * 
     * 
     */
    public List<N1Cmovemessages> getItem()
    {
        // Lazy creation means callers never get null, and an absent table looks the same as an
        // empty one.
        if (item == null)
        {
            item = new ArrayList<N1Cmovemessages>();
        }
        // The live list is returned, so adding to it changes what gets marshalled.
        return this.item;
    }

}
