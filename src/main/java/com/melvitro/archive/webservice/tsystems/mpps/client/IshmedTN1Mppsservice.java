package com.melvitro.archive.webservice.tsystems.mpps.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for IshmedTN1mppsservice complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="IshmedTN1mppsservice">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="item" type="N1mppsservice" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IshmedTN1mppsservice", propOrder = {
        "item"
})
public class IshmedTN1Mppsservice
{

    // JAXB binds this field directly, not through the getter. It remains null after unmarshalling
    // a message with no item elements.
    protected List<N1Mppsservice> item;

    /**
     * Gets the value of the item property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the item property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getItem().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link N1Mppsservice }
     * 
     * 
     */
    public List<N1Mppsservice> getItem()
    {
        // The list is created lazily, so an empty service list reads as an empty list instead of
        // null.
        if (item == null)
        {
            item = new ArrayList<N1Mppsservice>();
        }
        // The returned reference is the live field. Changes to it appear in the object and in any
        // later marshalling.
        return this.item;
    }

}
