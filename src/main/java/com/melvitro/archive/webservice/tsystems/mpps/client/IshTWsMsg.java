package com.melvitro.archive.webservice.tsystems.mpps.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for IshTWsMsg complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="IshTWsMsg">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="item" type="N1WsMsg" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IshTWsMsg", propOrder = {
        "item"
})
public class IshTWsMsg {

    // Bound directly as a field, so JAXB fills this list while unmarshalling and reads it while
    // marshalling. It stays null when the message carries no item elements.
    protected List<N1WsMsg> item;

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
     * {@link N1WsMsg }
     */
    public List<N1WsMsg> getItem() {
        // The list is created on first access, so callers never get null, even when no item was
        // read.
        if (item == null) {
            item = new ArrayList<N1WsMsg>();
        }
        // This is the field itself, not a copy. Adding to or clearing it changes what is
        // marshalled.
        return this.item;
    }

}
