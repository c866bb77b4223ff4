package com.melvitro.archive.webservice.tsystems.mwl.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N2TRadwl", propOrder = {
    "item"
})
public class N2TRadwl {

    // Has no @XmlElement, so each entry is written as an element named item after the field.
    // Renaming the field changes the XML.
    protected List<N2Radwl> item;

    /**
     * Gets the value of the item property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the item property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link N2Radwl }
     * 
     * 
     */
    public List<N2Radwl> getItem() {
        // Created on first access, so callers never get null. A response with no items still
        // yields an empty list.
        if (item == null) {
            item = new ArrayList<N2Radwl>();
        }
        return this.item;
    }

}
