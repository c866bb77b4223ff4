package com.melvitro.archive.webservice.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for queryConfig complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="queryConfig"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="affectedSOPClassUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="called" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="calling" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="host" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ip" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="networkConnection" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="queryRetrieveLevel" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="transferSyntaxUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "queryConfig", propOrder = {
    "affectedSOPClassUID",
    "called",
    "calling",
    "host",
    "ip",
    "networkConnection",
    "queryRetrieveLevel",
    "transferSyntaxUID"
})
public class QueryConfig {

    // FIELD access binds each field by its own name. Renaming a field renames its XML element, so
    // the service would no longer recognise it.
    protected String affectedSOPClassUID;
    protected String called;
    protected String calling;
    protected String host;
    protected String ip;
    protected String networkConnection;
    // The propOrder list in @XmlType fixes the element order on the wire. A field added here must
    // also be added there, or JAXB rejects the class when it builds the context.
    protected String queryRetrieveLevel;
    // Every element is optional. A field left null is omitted from the request rather than sent
    // empty, so "unset" and "empty string" reach the service differently.
    protected String transferSyntaxUID;

    /**
     * Gets the value of the affectedSOPClassUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAffectedSOPClassUID() {
        return affectedSOPClassUID;
    }

    /**
     * Sets the value of the affectedSOPClassUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAffectedSOPClassUID(String value) {
        // Setters store the value as given, with no checks. Null clears the field, and the element
        // is then omitted on the next marshal.
        this.affectedSOPClassUID = value;
    }

    /**
     * Gets the value of the called property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCalled() {
        return called;
    }

    /**
     * Sets the value of the called property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCalled(String value) {
        this.called = value;
    }

    /**
     * Gets the value of the calling property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCalling() {
        return calling;
    }

    /**
     * Sets the value of the calling property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCalling(String value) {
        this.calling = value;
    }

    /**
     * Gets the value of the host property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the ip property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIp() {
        return ip;
    }

    /**
     * Sets the value of the ip property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIp(String value) {
        this.ip = value;
    }

    /**
     * Gets the value of the networkConnection property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNetworkConnection() {
        return networkConnection;
    }

    /**
     * Sets the value of the networkConnection property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNetworkConnection(String value) {
        this.networkConnection = value;
    }

    /**
     * Gets the value of the queryRetrieveLevel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQueryRetrieveLevel() {
        return queryRetrieveLevel;
    }

    /**
     * Sets the value of the queryRetrieveLevel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQueryRetrieveLevel(String value) {
        this.queryRetrieveLevel = value;
    }

    /**
     * Gets the value of the transferSyntaxUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTransferSyntaxUID() {
        return transferSyntaxUID;
    }

    /**
     * Sets the value of the transferSyntaxUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTransferSyntaxUID(String value) {
        this.transferSyntaxUID = value;
    }

}
