package com.melvitro.archive.webservice.tsystems.move.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ReturnCode" type="{urn:sap-com:document:sap:soap:functions:mc-style}int"/>
 *         &lt;element name="TableOfErrormessages" type="{urn:sap-com:document:sap:soap:functions:mc-style}IshTWsMsg"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ReturnCode", "TableOfErrormessages" })
@XmlRootElement(name = "IshmedCmoveResultResponse")
public class IshmedCmoveResultResponse
{

    // As a primitive int, an absent ReturnCode element leaves 0, so a missing code reads the same
    // as a returned 0.
    @XmlElement(name = "ReturnCode")
    protected int ReturnCode;
    // Required by the schema. MoveClient reads its items only when FINE logging is on.
    @XmlElement(name = "TableOfErrormessages", required = true)
    protected IshTWsMsg TableOfErrormessages;

    /**
     * Gets the value of the returnCode property.
     * 
     */
    public int getReturnCode()
    {
        return ReturnCode;
    }

    /**
     * Sets the value of the returnCode property.
     * 
     */
    public void setReturnCode(int value)
    {
        this.ReturnCode = value;
    }

    /**
     * Gets the value of the tableOfErrormessages property.
     * 
     * @return possible object is {@link IshTWsMsg }
     * 
     */
    public IshTWsMsg getTableOfErrormessages()
    {
        // Returns the stored reference, which stays null if the element was missing from the
        // response.
        return TableOfErrormessages;
    }

    /**
     * Sets the value of the tableOfErrormessages property.
     * 
     * @param value
     *            allowed object is {@link IshTWsMsg }
     * 
     */
    public void setTableOfErrormessages(IshTWsMsg value)
    {
        this.TableOfErrormessages = value;
    }

}
