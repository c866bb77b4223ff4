package com.melvitro.archive.webservice.tsystems.mwl.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IshTWsMsg complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IshTWsMsg", propOrder = {
    "item"
})
public class IshTWsMsg {

    protected List<N1WsMsg> item;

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
     * {@link N1WsMsg }
     * 
     * 
     */
    public List<N1WsMsg> getItem() {
        // Lazy creation means getItem never returns null, even when no item elements arrived. With
        // no setter, callers fill the list through the returned reference, and JAXB fills it the
        // same way when unmarshalling.
        if (item == null) {
            item = new ArrayList<N1WsMsg>();
        }
        return this.item;
    }

}
