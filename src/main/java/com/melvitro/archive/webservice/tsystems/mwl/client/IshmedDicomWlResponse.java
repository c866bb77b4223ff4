package com.melvitro.archive.webservice.tsystems.mwl.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ReturnCode",
    "TableOfErrormessages",
    "etN2Radwl",
    "etN2Radwlext23"
})
@XmlRootElement(name = "IshmedDicomWlResponse")
public class IshmedDicomWlResponse {

    // ReturnCode is a primitive int, so a missing ReturnCode element unmarshals as 0. A caller
    // cannot tell that apart from a server that actually sent 0.
    @XmlElement(name = "ReturnCode", required = true)
    protected int ReturnCode;
    // required = true describes the schema only. Without schema validation on the unmarshaller, a
    // missing element leaves this getter returning null, so callers should check before
    // dereferencing.
    @XmlElement(name = "TableOfErrormessages", required = true)
    protected IshTWsMsg TableOfErrormessages;
    // The XML element names differ from the field names. propOrder lists the field names, so both
    // must change together if either is renamed.
    @XmlElement(name = "TableOfWorklistItems", required = true)
    protected N2TRadwl etN2Radwl;
    @XmlElement(name = "TableOfWorklistItemsExtended", required = true)
    protected N2TRadwl1 etN2Radwlext23;

    /**
     * Gets the value of the ReturnCode property.
     * 
     */
    public int getReturnCode() {
        return ReturnCode;
    }

    /**
     * Sets the value of the ReturnCode property.
     * 
     */
    public void setReturnCode(int value) {
        this.ReturnCode = value;
    }

    /**
     * Gets the value of the TableOfErrormessages property.
     * 
     * @return
     *     possible object is
     *     {@link IshTWsMsg }
     *     
     */
    public IshTWsMsg getTableOfErrormessages() {
        return TableOfErrormessages;
    }

    /**
     * Sets the value of the TableOfErrormessages property.
     * 
     * @param value
     *     allowed object is
     *     {@link IshTWsMsg }
     *     
     */
    public void setTableOfErrormessages(IshTWsMsg value) {
        this.TableOfErrormessages = value;
    }

    /**
     * Gets the value of the etN2Radwl property.
     * 
     * @return
     *     possible object is
     *     {@link N2TRadwl }
     *     
     */
    public N2TRadwl getEtN2Radwl() {
        return etN2Radwl;
    }

    /**
     * Sets the value of the etN2Radwl property.
     * 
     * @param value
     *     allowed object is
     *     {@link N2TRadwl }
     *     
     */
    public void setEtN2Radwl(N2TRadwl value) {
        this.etN2Radwl = value;
    }

    /**
     * Gets the value of the etN2Radwlext23 property.
     * 
     * @return
     *     possible object is
     *     {@link N2TRadwl1 }
     *     
     */
    public N2TRadwl1 getEtN2Radwlext23() {
        return etN2Radwlext23;
    }

    /**
     * Sets the value of the etN2Radwlext23 property.
     * 
     * @param value
     *     allowed object is
     *     {@link N2TRadwl1 }
     *     
     */
    public void setEtN2Radwlext23(N2TRadwl1 value) {
        this.etN2Radwlext23 = value;
    }

}
