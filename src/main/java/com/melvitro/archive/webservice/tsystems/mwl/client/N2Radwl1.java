package com.melvitro.archive.webservice.tsystems.mwl.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One tag, type, value and description row of the list in N2TRadwl1. FIELD access applies as in
 * N2Radwl, so the fields, not the accessors, are bound. The first eight entries of propOrder match
 * N2Radwl in field name, XML name and order. Each entry must name an existing field exactly once,
 * or JAXBContext creation fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N2radwl1", propOrder = {
    "mandt",
    "dokar",
    "doknr",
    "dokvr",
    "doktl",
    "lfddok",
    "deviceid",
    "pacsid",
    "tag",
    "type",
    "value",
    "description",
    "status"
})
public class N2Radwl1 {

    // Element names are fixed here, so a field rename leaves the XML alone but needs the matching
    // propOrder entry changed. required = true affects a generated schema only, and a null String
    // is omitted on output.
    @XmlElement(name = "Mandt", required = true)
    protected String mandt;
    @XmlElement(name = "Dokar", required = true)
    protected String dokar;
    @XmlElement(name = "Doknr", required = true)
    protected String doknr;
    @XmlElement(name = "Dokvr", required = true)
    protected String dokvr;
    @XmlElement(name = "Doktl", required = true)
    protected String doktl;
    // Primitive int, so an absent Lfddok element unmarshals as 0 and cannot be told apart from an
    // explicit 0.
    @XmlElement(name = "Lfddok")
    protected int lfddok;
    // The element is DeviceID while the field is deviceid. Match on the attribute when reading
    // XML.
    @XmlElement(name = "DeviceID", required = true)
    protected String deviceid;
    @XmlElement(name = "PacsID", required = true)
    protected String pacsid;
    // Tag, Type and Value are carried as plain strings; no format or pairing between them is
    // checked in this class.
    @XmlElement(name = "Tag", required = true)
    protected String tag;
    @XmlElement(name = "Type", required = true)
    protected String type;
    @XmlElement(name = "Value", required = true)
    protected String value;
    @XmlElement(name = "Description", required = true)
    protected String description;
    @XmlElement(name = "Status", required = true)
    protected String status;

    /**
     * Gets the value of the mandt property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMandt() {
        return mandt;
    }

    /**
     * Sets the value of the mandt property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMandt(String value) {
        this.mandt = value;
    }

    /**
     * Gets the value of the dokar property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDokar() {
        return dokar;
    }

    /**
     * Sets the value of the dokar property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDokar(String value) {
        this.dokar = value;
    }

    /**
     * Gets the value of the doknr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDoknr() {
        return doknr;
    }

    /**
     * Sets the value of the doknr property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDoknr(String value) {
        this.doknr = value;
    }

    /**
     * Gets the value of the dokvr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDokvr() {
        return dokvr;
    }

    /**
     * Sets the value of the dokvr property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDokvr(String value) {
        this.dokvr = value;
    }

    /**
     * Gets the value of the doktl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDoktl() {
        return doktl;
    }

    /**
     * Sets the value of the doktl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDoktl(String value) {
        this.doktl = value;
    }

    /**
     * Gets the value of the lfddok property.
     * 
     */
    public int getLfddok() {
        return lfddok;
    }

    /**
     * Sets the value of the lfddok property.
     * 
     */
    public void setLfddok(int value) {
        this.lfddok = value;
    }

    /**
     * Gets the value of the deviceid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDeviceid() {
        return deviceid;
    }

    /**
     * Sets the value of the deviceid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDeviceid(String value) {
        this.deviceid = value;
    }

    /**
     * Gets the value of the pacsid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPacsid() {
        return pacsid;
    }

    /**
     * Sets the value of the pacsid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPacsid(String value) {
        this.pacsid = value;
    }

    /**
     * Gets the value of the tag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTag() {
        return tag;
    }

    /**
     * Sets the value of the tag property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTag(String value) {
        this.tag = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        // The parameter named value shadows the field of the same name. Without "this." the
        // assignment would write the parameter to itself and leave the field unchanged.
        this.value = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatus(String value) {
        this.status = value;
    }

}
