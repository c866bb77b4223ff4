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
 *         &lt;element name="Institution" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="TableOfCMOVEMessages" type="{urn:sap-com:document:sap:soap:functions:mc-style}IshmedTN1cmovemessages"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "Institution", "TableOfCMOVEMessages" })
@XmlRootElement(name = "N1CmoveResult")
public class IshmedCmoveResult
{

    // propOrder names these capitalised fields directly, so renaming a field breaks the mapping
    // unless propOrder changes too. Institution comes first in the XML.
    @XmlElement(name = "Institution", required = true)
    protected String Institution;
    // MoveClient always sets a table here that holds exactly one message.
    @XmlElement(name = "TableOfCMOVEMessages", required = true)
    protected IshmedTN1Cmovemessages TableOfCMOVEMessages;

    /**
     * Gets the value of the institution property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getInstitution()
    {
        return Institution;
    }

    /**
     * Sets the value of the institution property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setInstitution(String value)
    {
        // MoveClient fills this from private tag (0009,0011) and logs it as Institution.
        this.Institution = value;
    }

    /**
     * Gets the value of the tableOfCMOVEMessages property.
     * 
     * @return possible object is {@link IshmedTN1Cmovemessages }
     * 
     */
    public IshmedTN1Cmovemessages getTableOfCMOVEMessages()
    {
        return TableOfCMOVEMessages;
    }

    /**
     * Sets the value of the tableOfCMOVEMessages property.
     * 
     * @param value
     *            allowed object is {@link IshmedTN1Cmovemessages }
     * 
     */
    public void setTableOfCMOVEMessages(IshmedTN1Cmovemessages value)
    {
        // The reference is stored, not copied, so later changes to the table's list show up in
        // this result.
        this.TableOfCMOVEMessages = value;
    }

}
