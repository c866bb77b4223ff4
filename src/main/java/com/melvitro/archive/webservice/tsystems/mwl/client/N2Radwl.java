package com.melvitro.archive.webservice.tsystems.mwl.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One row of the list carried by N2TRadwl. With FIELD access JAXB reads and writes the fields
 * below directly, so the getters and setters take no part in the XML. Any logic added to them is
 * skipped by marshalling and unmarshalling. The XML type name N2radwl differs in case from the
 * class name, and a schema or WSDL must match the name given here. propOrder lists Java field
 * names, not XML element names, so the entry n2Rad0020000D pairs with the element N2rad0020000d.
 * Every bound field must appear exactly once. Adding, removing or renaming a field without
 * updating that list makes JAXBContext creation fail. The list also fixes the order of child
 * elements on output, and its first eight entries match N2Radwl1 in name and order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N2radwl", propOrder = {
    "mandt",
    "dokar",
    "doknr",
    "dokvr",
    "doktl",
    "lfddok",
    "deviceid",
    "pacsid",
    "status",
    "n2Rad00080005",
    "n2Rad00400100",
    "n2Rad00400001",
    "n2Rad00400002",
    "n2Rad00400003",
    "n2Rad00080060",
    "n2Rad00400006",
    "n2Rad00400007",
    "n2Rad00400010",
    "n2Rad00400011",
    "n2Rad00400008",
    "codeValueSps",
    "codeSchemeSps",
    "n2Rad00400012",
    "n2Rad00400009",
    "n2Rad00321070",
    "n2Rad00401001",
    "n2Rad00321060",
    "n2Rad00321064",
    "codeValueRp",
    "codeSchemeRp",
    "n2Rad0020000D",
    "n2Rad00081110",
    "n2Rad00081150",
    "n2Rad00081155",
    "n2Rad00401003",
    "n2Rad00401004",
    "n2Rad00321030",
    "n2Rad00080050",
    "n2Rad00321032",
    "n2Rad00080090",
    "admissionId",
    "currentPatient",
    "n2Rad00081120",
    "sopClassUid",
    "sopInstanceUid",
    "n2Rad00100010",
    "n2Rad00100020",
    "n2Rad00100030",
    "n2Rad00100040",
    "n2Rad00101030",
    "n2Rad00403001",
    "n2Rad00380500",
    "n2Rad001021C0",
    "n2Rad00102000",
    "n2Rad00102110",
    "n2Rad00380050",
    "n2Rad00180015"
})
public class N2Radwl {

    // Element names are set explicitly, so renaming a field leaves the XML unchanged but still
    // needs its propOrder entry updated. required = true shapes a generated schema only. JAXB does
    // not enforce it at runtime, so a null String field is left out of the output rather than
    // rejected.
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
    // A primitive int cannot be null, so an absent Lfddok element unmarshals as 0, and 0 is
    // written on output when nothing was set. A receiver cannot tell "not sent" from zero.
    @XmlElement(name = "Lfddok")
    protected int lfddok;
    // The XML name DeviceID keeps its capitals while the field is all lower case. Code uses the
    // field name, and the wire uses this attribute.
    @XmlElement(name = "DeviceID", required = true)
    protected String deviceid;
    // Same rule as DeviceID: the element is PacsID, the field pacsid.
    @XmlElement(name = "PacsID", required = true)
    protected String pacsid;
    @XmlElement(name = "Status", required = true)
    protected String status;
    // The numbered elements are spelled N2rad with lower-case "rad", while the fields use n2Rad. A
    // lookup by element name must use the attribute spelling.
    @XmlElement(name = "N2rad00080005", required = true)
    protected String n2Rad00080005;
    @XmlElement(name = "N2rad00400100", required = true)
    protected String n2Rad00400100;
    @XmlElement(name = "N2rad00400001", required = true)
    protected String n2Rad00400001;
    @XmlElement(name = "N2rad00400002", required = true)
    protected String n2Rad00400002;
    @XmlElement(name = "N2rad00400003", required = true)
    protected String n2Rad00400003;
    @XmlElement(name = "N2rad00080060", required = true)
    protected String n2Rad00080060;
    @XmlElement(name = "N2rad00400006", required = true)
    protected String n2Rad00400006;
    @XmlElement(name = "N2rad00400007", required = true)
    protected String n2Rad00400007;
    @XmlElement(name = "N2rad00400010", required = true)
    protected String n2Rad00400010;
    @XmlElement(name = "N2rad00400011", required = true)
    protected String n2Rad00400011;
    // Primitive int, so an absent element reads as 0, just like Lfddok.
    @XmlElement(name = "N2rad00400008")
    protected int n2Rad00400008;
    @XmlElement(name = "CodeValueSps", required = true)
    protected String codeValueSps;
    @XmlElement(name = "CodeSchemeSps", required = true)
    protected String codeSchemeSps;
    @XmlElement(name = "N2rad00400012", required = true)
    protected String n2Rad00400012;
    @XmlElement(name = "N2rad00400009", required = true)
    protected String n2Rad00400009;
    @XmlElement(name = "N2rad00321070", required = true)
    protected String n2Rad00321070;
    @XmlElement(name = "N2rad00401001", required = true)
    protected String n2Rad00401001;
    @XmlElement(name = "N2rad00321060", required = true)
    protected String n2Rad00321060;
    // Primitive int, so absent and 0 look the same after unmarshalling.
    @XmlElement(name = "N2rad00321064")
    protected int n2Rad00321064;
    @XmlElement(name = "CodeValueRp", required = true)
    protected String codeValueRp;
    @XmlElement(name = "CodeSchemeRp", required = true)
    protected String codeSchemeRp;
    // The element name ends in lower-case d while the field ends in upper-case D. The propOrder
    // entry follows the field, not the element.
    @XmlElement(name = "N2rad0020000d", required = true)
    protected String n2Rad0020000D;
    // Primitive int, so an absent element reads as 0.
    @XmlElement(name = "N2rad00081110")
    protected int n2Rad00081110;
    @XmlElement(name = "N2rad00081150", required = true)
    protected String n2Rad00081150;
    @XmlElement(name = "N2rad00081155", required = true)
    protected String n2Rad00081155;
    @XmlElement(name = "N2rad00401003", required = true)
    protected String n2Rad00401003;
    @XmlElement(name = "N2rad00401004", required = true)
    protected String n2Rad00401004;
    @XmlElement(name = "N2rad00321030", required = true)
    protected String n2Rad00321030;
    @XmlElement(name = "N2rad00080050", required = true)
    protected String n2Rad00080050;
    @XmlElement(name = "N2rad00321032", required = true)
    protected String n2Rad00321032;
    @XmlElement(name = "N2rad00080090", required = true)
    protected String n2Rad00080090;
    @XmlElement(name = "AdmissionId", required = true)
    protected String admissionId;
    @XmlElement(name = "CurrentPatient", required = true)
    protected String currentPatient;
    // Primitive int, so an absent element reads as 0.
    @XmlElement(name = "N2rad00081120")
    protected int n2Rad00081120;
    @XmlElement(name = "SopClassUid", required = true)
    protected String sopClassUid;
    @XmlElement(name = "SopInstanceUid", required = true)
    protected String sopInstanceUid;
    @XmlElement(name = "N2rad00100010", required = true)
    protected String n2Rad00100010;
    @XmlElement(name = "N2rad00100020", required = true)
    protected String n2Rad00100020;
    @XmlElement(name = "N2rad00100030", required = true)
    protected String n2Rad00100030;
    @XmlElement(name = "N2rad00100040", required = true)
    protected String n2Rad00100040;
    @XmlElement(name = "N2rad00101030", required = true)
    protected String n2Rad00101030;
    @XmlElement(name = "N2rad00403001", required = true)
    protected String n2Rad00403001;
    @XmlElement(name = "N2rad00380500", required = true)
    protected String n2Rad00380500;
    // A short holds only -32768 to 32767. As with the int fields, an absent element reads as 0.
    // The element name ends in lower-case c and the field in upper-case C.
    @XmlElement(name = "N2rad001021c0")
    protected short n2Rad001021C0;
    @XmlElement(name = "N2rad00102000", required = true)
    protected String n2Rad00102000;
    @XmlElement(name = "N2rad00102110", required = true)
    protected String n2Rad00102110;
    @XmlElement(name = "N2rad00380050", required = true)
    protected String n2Rad00380050;
    @XmlElement(name = "N2rad00180015", required = true)
    protected String n2Rad00180015;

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
        // Stores the given reference as is. null is accepted and makes the element disappear from
        // the next marshalled output.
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
        // Returns 0 both when the element was absent and when it carried 0.
        return lfddok;
    }

    /**
     * Sets the value of the lfddok property.
     * 
     */
    public void setLfddok(int value) {
        // Any int is stored; no range or sign check is made here.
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

    /**
     * Gets the value of the n2Rad00080005 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00080005() {
        return n2Rad00080005;
    }

    /**
     * Sets the value of the n2Rad00080005 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00080005(String value) {
        this.n2Rad00080005 = value;
    }

    /**
     * Gets the value of the n2Rad00400100 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00400100() {
        return n2Rad00400100;
    }

    /**
     * Sets the value of the n2Rad00400100 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00400100(String value) {
        this.n2Rad00400100 = value;
    }

    /**
     * Gets the value of the n2Rad00400001 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00400001() {
        return n2Rad00400001;
    }

    /**
     * Sets the value of the n2Rad00400001 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00400001(String value) {
        this.n2Rad00400001 = value;
    }

    /**
     * Gets the value of the n2Rad00400002 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00400002() {
        return n2Rad00400002;
    }

    /**
     * Sets the value of the n2Rad00400002 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00400002(String value) {
        this.n2Rad00400002 = value;
    }

    /**
     * Gets the value of the n2Rad00400003 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00400003() {
        return n2Rad00400003;
    }

    /**
     * Sets the value of the n2Rad00400003 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00400003(String value) {
        this.n2Rad00400003 = value;
    }

    /**
     * Gets the value of the n2Rad00080060 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00080060() {
        return n2Rad00080060;
    }

    /**
     * Sets the value of the n2Rad00080060 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00080060(String value) {
        this.n2Rad00080060 = value;
    }

    /**
     * Gets the value of the n2Rad00400006 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00400006() {
        return n2Rad00400006;
    }

    /**
     * Sets the value of the n2Rad00400006 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00400006(String value) {
        this.n2Rad00400006 = value;
    }

    /**
     * Gets the value of the n2Rad00400007 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00400007() {
        return n2Rad00400007;
    }

    /**
     * Sets the value of the n2Rad00400007 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00400007(String value) {
        this.n2Rad00400007 = value;
    }

    /**
     * Gets the value of the n2Rad00400010 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00400010() {
        return n2Rad00400010;
    }

    /**
     * Sets the value of the n2Rad00400010 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00400010(String value) {
        this.n2Rad00400010 = value;
    }

    /**
     * Gets the value of the n2Rad00400011 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00400011() {
        return n2Rad00400011;
    }

    /**
     * Sets the value of the n2Rad00400011 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00400011(String value) {
        this.n2Rad00400011 = value;
    }

    /**
     * Gets the value of the n2Rad00400008 property.
     * 
     */
    public int getN2Rad00400008() {
        return n2Rad00400008;
    }

    /**
     * Sets the value of the n2Rad00400008 property.
     * 
     */
    public void setN2Rad00400008(int value) {
        this.n2Rad00400008 = value;
    }

    /**
     * Gets the value of the codeValueSps property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCodeValueSps() {
        return codeValueSps;
    }

    /**
     * Sets the value of the codeValueSps property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCodeValueSps(String value) {
        this.codeValueSps = value;
    }

    /**
     * Gets the value of the codeSchemeSps property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCodeSchemeSps() {
        return codeSchemeSps;
    }

    /**
     * Sets the value of the codeSchemeSps property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCodeSchemeSps(String value) {
        this.codeSchemeSps = value;
    }

    /**
     * Gets the value of the n2Rad00400012 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00400012() {
        return n2Rad00400012;
    }

    /**
     * Sets the value of the n2Rad00400012 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00400012(String value) {
        this.n2Rad00400012 = value;
    }

    /**
     * Gets the value of the n2Rad00400009 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00400009() {
        return n2Rad00400009;
    }

    /**
     * Sets the value of the n2Rad00400009 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00400009(String value) {
        this.n2Rad00400009 = value;
    }

    /**
     * Gets the value of the n2Rad00321070 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00321070() {
        return n2Rad00321070;
    }

    /**
     * Sets the value of the n2Rad00321070 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00321070(String value) {
        this.n2Rad00321070 = value;
    }

    /**
     * Gets the value of the n2Rad00401001 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00401001() {
        return n2Rad00401001;
    }

    /**
     * Sets the value of the n2Rad00401001 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00401001(String value) {
        this.n2Rad00401001 = value;
    }

    /**
     * Gets the value of the n2Rad00321060 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00321060() {
        return n2Rad00321060;
    }

    /**
     * Sets the value of the n2Rad00321060 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00321060(String value) {
        this.n2Rad00321060 = value;
    }

    /**
     * Gets the value of the n2Rad00321064 property.
     * 
     */
    public int getN2Rad00321064() {
        return n2Rad00321064;
    }

    /**
     * Sets the value of the n2Rad00321064 property.
     * 
     */
    public void setN2Rad00321064(int value) {
        this.n2Rad00321064 = value;
    }

    /**
     * Gets the value of the codeValueRp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCodeValueRp() {
        return codeValueRp;
    }

    /**
     * Sets the value of the codeValueRp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCodeValueRp(String value) {
        this.codeValueRp = value;
    }

    /**
     * Gets the value of the codeSchemeRp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCodeSchemeRp() {
        return codeSchemeRp;
    }

    /**
     * Sets the value of the codeSchemeRp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCodeSchemeRp(String value) {
        this.codeSchemeRp = value;
    }

    /**
     * Gets the value of the n2Rad0020000D property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad0020000D() {
        return n2Rad0020000D;
    }

    /**
     * Sets the value of the n2Rad0020000D property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad0020000D(String value) {
        this.n2Rad0020000D = value;
    }

    /**
     * Gets the value of the n2Rad00081110 property.
     * 
     */
    public int getN2Rad00081110() {
        return n2Rad00081110;
    }

    /**
     * Sets the value of the n2Rad00081110 property.
     * 
     */
    public void setN2Rad00081110(int value) {
        this.n2Rad00081110 = value;
    }

    /**
     * Gets the value of the n2Rad00081150 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00081150() {
        return n2Rad00081150;
    }

    /**
     * Sets the value of the n2Rad00081150 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00081150(String value) {
        this.n2Rad00081150 = value;
    }

    /**
     * Gets the value of the n2Rad00081155 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00081155() {
        return n2Rad00081155;
    }

    /**
     * Sets the value of the n2Rad00081155 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00081155(String value) {
        this.n2Rad00081155 = value;
    }

    /**
     * Gets the value of the n2Rad00401003 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00401003() {
        return n2Rad00401003;
    }

    /**
     * Sets the value of the n2Rad00401003 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00401003(String value) {
        this.n2Rad00401003 = value;
    }

    /**
     * Gets the value of the n2Rad00401004 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00401004() {
        return n2Rad00401004;
    }

    /**
     * Sets the value of the n2Rad00401004 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00401004(String value) {
        this.n2Rad00401004 = value;
    }

    /**
     * Gets the value of the n2Rad00321030 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00321030() {
        return n2Rad00321030;
    }

    /**
     * Sets the value of the n2Rad00321030 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00321030(String value) {
        this.n2Rad00321030 = value;
    }

    /**
     * Gets the value of the n2Rad00080050 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00080050() {
        return n2Rad00080050;
    }

    /**
     * Sets the value of the n2Rad00080050 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00080050(String value) {
        this.n2Rad00080050 = value;
    }

    /**
     * Gets the value of the n2Rad00321032 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00321032() {
        return n2Rad00321032;
    }

    /**
     * Sets the value of the n2Rad00321032 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00321032(String value) {
        this.n2Rad00321032 = value;
    }

    /**
     * Gets the value of the n2Rad00080090 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00080090() {
        return n2Rad00080090;
    }

    /**
     * Sets the value of the n2Rad00080090 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00080090(String value) {
        this.n2Rad00080090 = value;
    }

    /**
     * Gets the value of the admissionId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAdmissionId() {
        return admissionId;
    }

    /**
     * Sets the value of the admissionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAdmissionId(String value) {
        this.admissionId = value;
    }

    /**
     * Gets the value of the currentPatient property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCurrentPatient() {
        return currentPatient;
    }

    /**
     * Sets the value of the currentPatient property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCurrentPatient(String value) {
        this.currentPatient = value;
    }

    /**
     * Gets the value of the n2Rad00081120 property.
     * 
     */
    public int getN2Rad00081120() {
        return n2Rad00081120;
    }

    /**
     * Sets the value of the n2Rad00081120 property.
     * 
     */
    public void setN2Rad00081120(int value) {
        this.n2Rad00081120 = value;
    }

    /**
     * Gets the value of the sopClassUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSopClassUid() {
        return sopClassUid;
    }

    /**
     * Sets the value of the sopClassUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSopClassUid(String value) {
        this.sopClassUid = value;
    }

    /**
     * Gets the value of the sopInstanceUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSopInstanceUid() {
        return sopInstanceUid;
    }

    /**
     * Sets the value of the sopInstanceUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSopInstanceUid(String value) {
        this.sopInstanceUid = value;
    }

    /**
     * Gets the value of the n2Rad00100010 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00100010() {
        return n2Rad00100010;
    }

    /**
     * Sets the value of the n2Rad00100010 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00100010(String value) {
        this.n2Rad00100010 = value;
    }

    /**
     * Gets the value of the n2Rad00100020 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00100020() {
        return n2Rad00100020;
    }

    /**
     * Sets the value of the n2Rad00100020 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00100020(String value) {
        this.n2Rad00100020 = value;
    }

    /**
     * Gets the value of the n2Rad00100030 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00100030() {
        return n2Rad00100030;
    }

    /**
     * Sets the value of the n2Rad00100030 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00100030(String value) {
        this.n2Rad00100030 = value;
    }

    /**
     * Gets the value of the n2Rad00100040 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00100040() {
        return n2Rad00100040;
    }

    /**
     * Sets the value of the n2Rad00100040 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00100040(String value) {
        this.n2Rad00100040 = value;
    }

    /**
     * Gets the value of the n2Rad00101030 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00101030() {
        return n2Rad00101030;
    }

    /**
     * Sets the value of the n2Rad00101030 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00101030(String value) {
        this.n2Rad00101030 = value;
    }

    /**
     * Gets the value of the n2Rad00403001 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00403001() {
        return n2Rad00403001;
    }

    /**
     * Sets the value of the n2Rad00403001 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00403001(String value) {
        this.n2Rad00403001 = value;
    }

    /**
     * Gets the value of the n2Rad00380500 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00380500() {
        return n2Rad00380500;
    }

    /**
     * Sets the value of the n2Rad00380500 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00380500(String value) {
        this.n2Rad00380500 = value;
    }

    /**
     * Gets the value of the n2Rad001021C0 property.
     * 
     */
    public short getN2Rad001021C0() {
        // Returns 0 when the element was absent on input.
        return n2Rad001021C0;
    }

    /**
     * Sets the value of the n2Rad001021C0 property.
     * 
     */
    public void setN2Rad001021C0(short value) {
        // Callers holding an int must cast, and the cast keeps only the low 16 bits. For example,
        // (short) 40000 is -25536.
        this.n2Rad001021C0 = value;
    }

    /**
     * Gets the value of the n2Rad00102000 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00102000() {
        return n2Rad00102000;
    }

    /**
     * Sets the value of the n2Rad00102000 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00102000(String value) {
        this.n2Rad00102000 = value;
    }

    /**
     * Gets the value of the n2Rad00102110 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00102110() {
        return n2Rad00102110;
    }

    /**
     * Sets the value of the n2Rad00102110 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00102110(String value) {
        this.n2Rad00102110 = value;
    }

    /**
     * Gets the value of the n2Rad00380050 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00380050() {
        return n2Rad00380050;
    }

    /**
     * Sets the value of the n2Rad00380050 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00380050(String value) {
        this.n2Rad00380050 = value;
    }

    /**
     * Gets the value of the n2Rad00180015 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getN2Rad00180015() {
        return n2Rad00180015;
    }

    /**
     * Sets the value of the n2Rad00180015 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setN2Rad00180015(String value) {
        this.n2Rad00180015 = value;
    }

}
