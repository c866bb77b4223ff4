package com.melvitro.archive.webservice.tsystems.mwl.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N2TRadwl1", propOrder = {
    "item"
})
public class N2TRadwl1 {

    // Has no @XmlElement, so the element name item comes from the field name. Renaming the field
    // changes the XML.
    protected List<N2Radwl1> item;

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
     * {@link N2Radwl1 }
     * 
     * 
     */
    public List<N2Radwl1> getItem() {
        // Created lazily so the getter never returns null, even when unmarshalling found no items.
        if (item == null) {
            item = new ArrayList<N2Radwl1>();
        }
        return this.item;
    }

}
