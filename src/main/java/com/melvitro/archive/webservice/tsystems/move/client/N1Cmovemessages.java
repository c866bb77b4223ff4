package com.melvitro.archive.webservice.tsystems.move.client;

import java.lang.reflect.Field;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for N1cmovemessages complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="N1cmovemessages">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Client" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="RoutingNumber" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="SourceStationAETitle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DestinationStationAETitle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DicomRoot" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DicomLevel" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="PatientID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="StudyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="SeriesInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="SOPInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="RoutingState" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1cmovemessages", propOrder = { "mandt", "routingnr", "sourceaetitle", "destaetitle", "dicomroot",
        "dicomlevel", "patid", "studyiuid", "seriesiuid", "sopiuid", "routed" })
public class N1Cmovemessages
{

    // propOrder above names these Java fields, not the XML names, and fixes the element order from
    // Client to RoutingState. Renaming a field means updating propOrder too.
    @XmlElement(name = "Client", required = true)
    protected String mandt;
    // MoveClient sets this from private tag (0009,0010).
    @XmlElement(name = "RoutingNumber", required = true)
    protected String routingnr;
    // MoveClient never sets the AE titles, DICOM root, series UID or SOP instance UID, so they
    // stay null in messages built there.
    @XmlElement(name = "SourceStationAETitle", required = true)
    protected String sourceaetitle;
    @XmlElement(name = "DestinationStationAETitle", required = true)
    protected String destaetitle;
    @XmlElement(name = "DicomRoot", required = true)
    protected String dicomroot;
    @XmlElement(name = "DicomLevel", required = true)
    protected String dicomlevel;
    // MoveClient sets this from Patient ID (0010,0020).
    @XmlElement(name = "PatientID", required = true)
    protected String patid;
    // MoveClient sets this from Study Instance UID (0020,000D).
    @XmlElement(name = "StudyInstanceUID", required = true)
    protected String studyiuid;
    @XmlElement(name = "SeriesInstanceUID", required = true)
    protected String seriesiuid;
    @XmlElement(name = "SOPInstanceUID", required = true)
    protected String sopiuid;
    // MoveClient sets only "X", "R" or "F" here, derived from the move status.
    @XmlElement(name = "RoutingState", required = true)
    protected String routed;

    /**
     * Gets the value of the mandt property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMANDT()
    {
        return mandt;
    }

    /**
     * Sets the value of the mandt property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMANDT(String value)
    {
        // MoveClient sets this to the value of private tag (0009,0012), the same one it matched
        // configs against.
        this.mandt = value;
    }

    /**
     * Gets the value of the routingnr property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getROUTINGNR()
    {
        return routingnr;
    }

    /**
     * Sets the value of the routingnr property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setROUTINGNR(String value)
    {
        this.routingnr = value;
    }

    /**
     * Gets the value of the sourceaetitle property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSOURCEAETITLE()
    {
        return sourceaetitle;
    }

    /**
     * Sets the value of the sourceaetitle property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSOURCEAETITLE(String value)
    {
        this.sourceaetitle = value;
    }

    /**
     * Gets the value of the destaetitle property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDESTAETITLE()
    {
        return destaetitle;
    }

    /**
     * Sets the value of the destaetitle property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDESTAETITLE(String value)
    {
        this.destaetitle = value;
    }

    /**
     * Gets the value of the dicomroot property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDICOMROOT()
    {
        return dicomroot;
    }

    /**
     * Sets the value of the dicomroot property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDICOMROOT(String value)
    {
        this.dicomroot = value;
    }

    /**
     * Gets the value of the dicomlevel property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDICOMLEVEL()
    {
        return dicomlevel;
    }

    /**
     * Sets the value of the dicomlevel property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDICOMLEVEL(String value)
    {
        this.dicomlevel = value;
    }

    /**
     * Gets the value of the patid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPATID()
    {
        return patid;
    }

    /**
     * Sets the value of the patid property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPATID(String value)
    {
        this.patid = value;
    }

    /**
     * Gets the value of the studyiuid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSTUDYIUID()
    {
        return studyiuid;
    }

    /**
     * Sets the value of the studyiuid property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSTUDYIUID(String value)
    {
        this.studyiuid = value;
    }

    /**
     * Gets the value of the seriesiuid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSERIESIUID()
    {
        return seriesiuid;
    }

    /**
     * Sets the value of the seriesiuid property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSERIESIUID(String value)
    {
        this.seriesiuid = value;
    }

    /**
     * Gets the value of the sopiuid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSOPIUID()
    {
        return sopiuid;
    }

    /**
     * Sets the value of the sopiuid property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSOPIUID(String value)
    {
        this.sopiuid = value;
    }

    /**
     * Gets the value of the routed property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getROUTED()
    {
        return routed;
    }

    /**
     * Sets the value of the routed property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setROUTED(String value)
    {
        this.routed = value;
    }

    /**
     * returns important values of the object
     * 
     * @return a string containing names and content of important values
     */
    public StringBuffer dump()
    {
        // The buffer is returned so callers can append to it. Each field adds one "name = value"
        // line.
        StringBuffer sb = new StringBuffer();
        // getDeclaredFields lists only fields of the runtime class itself, in no guaranteed order.
        // On a subclass, these fields would be missing from the dump.
        Field[] fields = getClass().getDeclaredFields();

        for (Field f : fields)
        {
            try
            {
                // The fields are protected members of this class, so reading them needs no
                // setAccessible. A null value prints as "null".
                sb.append(f.getName() + " = " + f.get(this) + "\n");
            }
            catch (IllegalArgumentException e)
            {
                // A field that cannot be read gives a placeholder line instead of aborting the
                // dump.
                sb.append("<illegal argument exception> for " + f.getName() + "\n");
            }
            catch (IllegalAccessException e)
            {
                // Private fields declared in a subclass, for example, cannot be read from this
                // class and end up here.
                sb.append("<illegal access exception> for " + f.getName() + "\n");
            }
        }
        return sb;
    }
}
