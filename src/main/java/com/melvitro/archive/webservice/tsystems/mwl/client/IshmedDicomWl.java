package com.melvitro.archive.webservice.tsystems.mwl.client;

import java.lang.reflect.Field;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AccessionNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Host" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ModalityType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="PatientID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="PatientName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="RequestedProcedureID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ScheduledPerformingPhysiciansName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ScheduledProcedureStepDateFrom" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ScheduledProcedureStepDateTo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ScheduledProcedureStepTimeFrom" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ScheduledProcedureStepTimeTo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ScheduledStationAETitle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "iAccno",
    "iHost",
    "iModalitytype",
    "iPatnr",
    "iPatientname",
    "iReqprocid",
    "iScPerformPhysician",
    "iDatuvon",
    "iDatubis",
    "iZeitvon",
    "iZeitbis",
    "iAetitle"
})
@XmlRootElement(name = "IshmedDicomWl")
public class IshmedDicomWl {

    // Each field has its own XML element name. propOrder refers to the Java field names, not these
    // element names, so renaming a field means updating propOrder too. The element order on the
    // wire follows propOrder.
    @XmlElement(name = "AccessionNumber")
    protected String iAccno;
    // Every element is optional (minOccurs 0). A field left null is omitted from the marshalled
    // request instead of being sent empty, so a null filter and an empty-string filter are
    // different requests.
    @XmlElement(name = "Host")
    protected String iHost;
    @XmlElement(name = "ModalityType")
    protected String iModalitytype;
    @XmlElement(name = "PatientID")
    protected String iPatnr;
    @XmlElement(name = "PatientName")
    protected String iPatientname;
    @XmlElement(name = "RequestedProcedureID")
    protected String iReqprocid;
    @XmlElement(name = "ScheduledPerformingPhysiciansName")
    protected String iScPerformPhysician;
    // The date and time bounds are plain strings with no format or range checks here. Whatever the
    // caller sets is sent unchanged, and a From later than its To is not rejected.
    @XmlElement(name = "ScheduledProcedureStepDateFrom")
    protected String iDatuvon;
    @XmlElement(name = "ScheduledProcedureStepDateTo")
    protected String iDatubis;
    @XmlElement(name = "ScheduledProcedureStepTimeFrom")
    protected String iZeitvon;
    @XmlElement(name = "ScheduledProcedureStepTimeTo")
    protected String iZeitbis;
    @XmlElement(name = "ScheduledStationAETitle")
    protected String iAetitle;

    /**
     * Gets the value of the iAccno property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIAccno() {
        return iAccno;
    }

    /**
     * Sets the value of the iAccno property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIAccno(String value) {
        // Setters store the value as given, without trimming or validation. Passing null clears
        // the element from the next marshalled request.
        this.iAccno = value;
    }

    /**
     * Gets the value of the iAetitle property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIAetitle() {
        return iAetitle;
    }

    /**
     * Sets the value of the iAetitle property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIAetitle(String value) {
        this.iAetitle = value;
    }

    /**
     * Gets the value of the iDatubis property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIDatubis() {
        return iDatubis;
    }

    /**
     * Sets the value of the iDatubis property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIDatubis(String value) {
        this.iDatubis = value;
    }

    /**
     * Gets the value of the iDatuvon property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIDatuvon() {
        return iDatuvon;
    }

    /**
     * Sets the value of the iDatuvon property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIDatuvon(String value) {
        this.iDatuvon = value;
    }

    /**
     * Gets the value of the iHost property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIHost() {
        return iHost;
    }

    /**
     * Sets the value of the iHost property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIHost(String value) {
        this.iHost = value;
    }

    /**
     * Gets the value of the iModalitytype property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIModalitytype() {
        return iModalitytype;
    }

    /**
     * Sets the value of the iModalitytype property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIModalitytype(String value) {
        this.iModalitytype = value;
    }

    /**
     * Gets the value of the iPatientname property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIPatientname() {
        return iPatientname;
    }

    /**
     * Sets the value of the iPatientname property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIPatientname(String value) {
        this.iPatientname = value;
    }

    /**
     * Gets the value of the iPatnr property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIPatnr() {
        return iPatnr;
    }

    /**
     * Sets the value of the iPatnr property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIPatnr(String value) {
        this.iPatnr = value;
    }

    /**
     * Gets the value of the iReqprocid property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIReqprocid() {
        return iReqprocid;
    }

    /**
     * Sets the value of the iReqprocid property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIReqprocid(String value) {
        this.iReqprocid = value;
    }

    /**
     * Gets the value of the iScPerformPhysician property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIScPerformPhysician() {
        return iScPerformPhysician;
    }

    /**
     * Sets the value of the iScPerformPhysician property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIScPerformPhysician(String value) {
        this.iScPerformPhysician = value;
    }

    /**
     * Gets the value of the iZeitbis property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIZeitbis() {
        return iZeitbis;
    }

    /**
     * Sets the value of the iZeitbis property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIZeitbis(String value) {
        this.iZeitbis = value;
    }

    /**
     * Gets the value of the iZeitvon property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIZeitvon() {
        return iZeitvon;
    }

    /**
     * Sets the value of the iZeitvon property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIZeitvon(String value) {
        this.iZeitvon = value;
    }

    /**
     * Lists every declared field with its current value, one per line.
     */
    public StringBuffer dump() {
        // Returns the buffer rather than a String, so a caller can append more lines before
        // printing it.
        StringBuffer sb = new StringBuffer();
        // getDeclaredFields covers only the fields declared by the runtime class, not inherited
        // ones. Reflection does not guarantee their order, so the lines need not follow propOrder.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field f : fields) {
            try {
                // A null field prints as "name = null". The field's toString output is appended
                // as-is, with no escaping or masking of patient data.
                sb.append(f.getName() + " = " + f.get(this) + "\n");
            } catch (IllegalArgumentException ex) {
                // An access or argument failure is written as a marker line for that field and the
                // loop continues. One unreadable field therefore never loses the rest of the dump.
                sb.append("<illegal argument exception> for " + f.getName() +"\n");
            } catch (IllegalAccessException ex) {
                sb.append("<illegal access exception> for " + f.getName() +"\n");
            }
        }
        return sb;
    }
}
