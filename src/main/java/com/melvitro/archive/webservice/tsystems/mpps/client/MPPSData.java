package com.melvitro.archive.webservice.tsystems.mpps.client;

import java.lang.reflect.Field;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for N1mpps complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="N1mpps">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="MPPSID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="State" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="PatientID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="PatientName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="BirthDate" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Sex" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="AccessionNumber" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="RequestedProcedureID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="StudyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="StudyUID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="StudyDescription" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="StudyImageCount" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="StudyDate" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="StudyTime" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="StudyModality" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="EntranceDose" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ExposureCount" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="AnatomicStructure" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ImageDoseProduct" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="FluroscopyTime" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="StudyState" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="PerformedStationAETitle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="CreateDate" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="CreateTime" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="UpdateDate" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="UpdateTime" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ReconciliationKey" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ReconciliationPatientID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ReconciliationUser" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ReconciliationDate" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ReconciliationTime" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1mpps", propOrder = {
        "mppsid",
        "status",
        "patid",
        "patnam",
        "gbdat",
        "geschl",
        "accno",
        "reqprocid",
        "studyuidsched",
        "studyuid",
        "studydsc",
        "studyimgcnt",
        "studydat",
        "studytim",
        "studymodality",
        "entrancedose",
        "exposurecount",
        "anatomicstructur",
        "imagedoseproduct",
        "fluroscopytime",
        "studystatus",
        "perfstataet",
        "erdat",
        "ertim",
        "updat",
        "uptim",
        "reconkey",
        "reconpatnr",
        "reconuser",
        "recondat",
        "recontim"
})
public class MPPSData
{

    // With field access, JAXB binds these fields and ignores the getters and setters. Each XML
    // name is given here, while propOrder lists the Java field names. Renaming a field therefore
    // means updating propOrder as well, or the JAXB context fails to build. Element order on
    // output follows propOrder, not the order in which the fields are declared. required = true
    // marks each element as mandatory in the mapping, but nothing in this class keeps a field from
    // being null.
    @XmlElement(name = "MPPSID", required = true)
    protected String mppsid;
    // Element State is held in status. StudyState further down is a separate element held in
    // studystatus, and the two must not be confused.
    @XmlElement(name = "State", required = true)
    protected String status;
    @XmlElement(name = "PatientID", required = true)
    protected String patid;
    @XmlElement(name = "PatientName", required = true)
    protected String patnam;
    // BirthDate is kept as plain text, and no date format is enforced here.
    @XmlElement(name = "BirthDate", required = true)
    protected String gbdat;
    @XmlElement(name = "Sex", required = true)
    protected String geschl;
    @XmlElement(name = "AccessionNumber", required = true)
    protected String accno;
    @XmlElement(name = "RequestedProcedureID", required = true)
    protected String reqprocid;
    // StudyInstanceUID maps to studyuidsched, while StudyUID below maps to studyuid. They are
    // distinct elements, so swapping the field names would swap the values on the wire.
    @XmlElement(name = "StudyInstanceUID", required = true)
    protected String studyuidsched;
    @XmlElement(name = "StudyUID", required = true)
    protected String studyuid;
    @XmlElement(name = "StudyDescription", required = true)
    protected String studydsc;
    // Counts and dose values in this block are kept as text. Any conversion to numbers is left to
    // the caller, which has to cope with empty or non-numeric content.
    @XmlElement(name = "StudyImageCount", required = true)
    protected String studyimgcnt;
    // Study date and time arrive as two separate strings, with no format checked here.
    @XmlElement(name = "StudyDate", required = true)
    protected String studydat;
    @XmlElement(name = "StudyTime", required = true)
    protected String studytim;
    @XmlElement(name = "StudyModality", required = true)
    protected String studymodality;
    @XmlElement(name = "EntranceDose", required = true)
    protected String entrancedose;
    @XmlElement(name = "ExposureCount", required = true)
    protected String exposurecount;
    // Element AnatomicStructure is bound to the field anatomicstructur, without the final e.
    // propOrder uses the same field name.
    @XmlElement(name = "AnatomicStructure", required = true)
    protected String anatomicstructur;
    @XmlElement(name = "ImageDoseProduct", required = true)
    protected String imagedoseproduct;
    // The element name FluroscopyTime must stay spelled exactly as the XML carries it, or this
    // value is no longer read or written.
    @XmlElement(name = "FluroscopyTime", required = true)
    protected String fluroscopytime;
    @XmlElement(name = "StudyState", required = true)
    protected String studystatus;
    @XmlElement(name = "PerformedStationAETitle", required = true)
    protected String perfstataet;
    // Create and update stamps are each split into a date string and a time string.
    @XmlElement(name = "CreateDate", required = true)
    protected String erdat;
    @XmlElement(name = "CreateTime", required = true)
    protected String ertim;
    @XmlElement(name = "UpdateDate", required = true)
    protected String updat;
    @XmlElement(name = "UpdateTime", required = true)
    protected String uptim;
    // The Reconciliation elements close the sequence. Their place in propOrder fixes their
    // position in the marshalled output.
    @XmlElement(name = "ReconciliationKey", required = true)
    protected String reconkey;
    @XmlElement(name = "ReconciliationPatientID", required = true)
    protected String reconpatnr;
    @XmlElement(name = "ReconciliationUser", required = true)
    protected String reconuser;
    @XmlElement(name = "ReconciliationDate", required = true)
    protected String recondat;
    @XmlElement(name = "ReconciliationTime", required = true)
    protected String recontim;

    /**
     * Gets the value of the mppsid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getMppsid()
    {
        return mppsid;
    }

    /**
     * Sets the value of the mppsid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setMppsid(String value)
    {
        // Setters store the value as given. Null or empty strings are accepted without any check.
        this.mppsid = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setStatus(String value)
    {
        this.status = value;
    }

    /**
     * Gets the value of the patid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getPatid()
    {
        return patid;
    }

    /**
     * Sets the value of the patid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setPatid(String value)
    {
        this.patid = value;
    }

    /**
     * Gets the value of the patnam property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getPatnam()
    {
        return patnam;
    }

    /**
     * Sets the value of the patnam property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setPatnam(String value)
    {
        this.patnam = value;
    }

    /**
     * Gets the value of the gbdat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getGbdat()
    {
        return gbdat;
    }

    /**
     * Sets the value of the gbdat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setGbdat(String value)
    {
        this.gbdat = value;
    }

    /**
     * Gets the value of the geschl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getGeschl()
    {
        return geschl;
    }

    /**
     * Sets the value of the geschl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setGeschl(String value)
    {
        this.geschl = value;
    }

    /**
     * Gets the value of the accno property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getAccno()
    {
        return accno;
    }

    /**
     * Sets the value of the accno property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setAccno(String value)
    {
        this.accno = value;
    }

    /**
     * Gets the value of the reqprocid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getReqprocid()
    {
        return reqprocid;
    }

    /**
     * Sets the value of the reqprocid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setReqprocid(String value)
    {
        this.reqprocid = value;
    }

    /**
     * Gets the value of the studyuidsched property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getStudyuidsched()
    {
        return studyuidsched;
    }

    /**
     * Sets the value of the studyuidsched property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setStudyuidsched(String value)
    {
        this.studyuidsched = value;
    }

    /**
     * Gets the value of the studyuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getStudyuid()
    {
        return studyuid;
    }

    /**
     * Sets the value of the studyuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setStudyuid(String value)
    {
        this.studyuid = value;
    }

    /**
     * Gets the value of the studydsc property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getStudydsc()
    {
        return studydsc;
    }

    /**
     * Sets the value of the studydsc property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setStudydsc(String value)
    {
        this.studydsc = value;
    }

    /**
     * Gets the value of the studyimgcnt property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getStudyimgcnt()
    {
        return studyimgcnt;
    }

    /**
     * Sets the value of the studyimgcnt property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setStudyimgcnt(String value)
    {
        this.studyimgcnt = value;
    }

    /**
     * Gets the value of the studydat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getStudydat()
    {
        return studydat;
    }

    /**
     * Sets the value of the studydat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setStudydat(String value)
    {
        this.studydat = value;
    }

    /**
     * Gets the value of the studytim property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getStudytim()
    {
        return studytim;
    }

    /**
     * Sets the value of the studytim property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setStudytim(String value)
    {
        this.studytim = value;
    }

    /**
     * Gets the value of the studymodality property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getStudymodality()
    {
        return studymodality;
    }

    /**
     * Sets the value of the studymodality property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setStudymodality(String value)
    {
        this.studymodality = value;
    }

    /**
     * Gets the value of the entrancedose property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getEntrancedose()
    {
        return entrancedose;
    }

    /**
     * Sets the value of the entrancedose property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setEntrancedose(String value)
    {
        this.entrancedose = value;
    }

    /**
     * Gets the value of the exposurecount property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getExposurecount()
    {
        return exposurecount;
    }

    /**
     * Sets the value of the exposurecount property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setExposurecount(String value)
    {
        this.exposurecount = value;
    }

    /**
     * Gets the value of the anatomicstructur property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getAnatomicstructur()
    {
        return anatomicstructur;
    }

    /**
     * Sets the value of the anatomicstructur property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setAnatomicstructur(String value)
    {
        this.anatomicstructur = value;
    }

    /**
     * Gets the value of the imagedoseproduct property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getImagedoseproduct()
    {
        return imagedoseproduct;
    }

    /**
     * Sets the value of the imagedoseproduct property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setImagedoseproduct(String value)
    {
        this.imagedoseproduct = value;
    }

    /**
     * Gets the value of the fluroscopytime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getFluroscopytime()
    {
        return fluroscopytime;
    }

    /**
     * Sets the value of the fluroscopytime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setFluroscopytime(String value)
    {
        this.fluroscopytime = value;
    }

    /**
     * Gets the value of the studystatus property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getStudystatus()
    {
        return studystatus;
    }

    /**
     * Sets the value of the studystatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setStudystatus(String value)
    {
        this.studystatus = value;
    }

    /**
     * Gets the value of the perfstataet property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getPerfstataet()
    {
        return perfstataet;
    }

    /**
     * Sets the value of the perfstataet property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setPerfstataet(String value)
    {
        this.perfstataet = value;
    }

    /**
     * Gets the value of the erdat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getErdat()
    {
        return erdat;
    }

    /**
     * Sets the value of the erdat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setErdat(String value)
    {
        this.erdat = value;
    }

    /**
     * Gets the value of the ertim property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getErtim()
    {
        return ertim;
    }

    /**
     * Sets the value of the ertim property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setErtim(String value)
    {
        this.ertim = value;
    }

    /**
     * Gets the value of the updat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getUpdat()
    {
        return updat;
    }

    /**
     * Sets the value of the updat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setUpdat(String value)
    {
        this.updat = value;
    }

    /**
     * Gets the value of the uptim property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getUptim()
    {
        return uptim;
    }

    /**
     * Sets the value of the uptim property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setUptim(String value)
    {
        this.uptim = value;
    }

    /**
     * Gets the value of the reconkey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getReconkey()
    {
        return reconkey;
    }

    /**
     * Sets the value of the reconkey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setReconkey(String value)
    {
        this.reconkey = value;
    }

    /**
     * Gets the value of the reconpatnr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getReconpatnr()
    {
        return reconpatnr;
    }

    /**
     * Sets the value of the reconpatnr property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setReconpatnr(String value)
    {
        this.reconpatnr = value;
    }

    /**
     * Gets the value of the reconuser property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getReconuser()
    {
        return reconuser;
    }

    /**
     * Sets the value of the reconuser property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setReconuser(String value)
    {
        this.reconuser = value;
    }

    /**
     * Gets the value of the recondat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getRecondat()
    {
        return recondat;
    }

    /**
     * Sets the value of the recondat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setRecondat(String value)
    {
        this.recondat = value;
    }

    /**
     * Gets the value of the recontim property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getRecontim()
    {
        return recontim;
    }

    /**
     * Sets the value of the recontim property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setRecontim(String value)
    {
        this.recontim = value;
    }

    /**
     * Lists every declared field with its current value, one "name = value" line each.
     */
    public StringBuffer dump()
    {
        // Each line has the form "name = value". An unset field prints as, for example, "mppsid =
        // null", because string concatenation renders null as the word null.
        StringBuffer sb = new StringBuffer();

        // getDeclaredFields covers only fields declared by the runtime class itself, not inherited
        // ones, and returns them in no guaranteed order. Called on a subclass, it would list the
        // subclass's fields instead of these.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field f : fields)
        {
            // A failure on one field is recorded as a line and the loop continues with the next
            // field, so one unreadable field never stops the dump.
            try
            {
                // Reading works without setAccessible because these protected fields are declared
                // in this very class. A subclass's private fields would raise
                // IllegalAccessException at this point.
                sb.append(f.getName() + " = " + f.get(this) + "\n");
            }
            catch (IllegalArgumentException e1)
            {
                sb.append("<illegal argument exception> for " + f.getName() + "\n");
            }
            catch (IllegalAccessException e1)
            {
                sb.append("<illegal access exception> for " + f.getName() + "\n");
            }
        }

        // The buffer is returned even when it is empty or holds only error lines, and it is never
        // null.
        return sb;
    }

}
