package com.melvitro.archive.webservice.tsystems.scn.client;

import java.lang.reflect.Field;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for N1cmovemessages complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="N1cmovemessages"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="RoutingNumber" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="SourceAETitle" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="DestinationAETitle" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="DicomRoot" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="DicomLevel" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="PatientID" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="StudyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="SeriesInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="SopInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="RoutingState" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1cmovemessages", propOrder = {
		"routingnr",
		"sourceaetitle",
		"destaetitle",
		"dicomroot",
		"dicomlevel",
		"patid",
		"studyiuid",
		"seriesiuid",
		"sopiuid",
		"routed"
})
public class N1SCNMessages {

	// One N1cmovemessages item. The field names differ from the element names; propOrder lists the
	// field names, so a renamed field must be renamed there too, while the XML names stay fixed by
	// @XmlElement. All ten are mandatory in the schema but null until set.
	@XmlElement(name = "RoutingNumber", required = true)
	protected String routingnr;
	@XmlElement(name = "SourceAETitle", required = true)
	protected String sourceaetitle;
	@XmlElement(name = "DestinationAETitle", required = true)
	protected String destaetitle;
	@XmlElement(name = "DicomRoot", required = true)
	protected String dicomroot;
	@XmlElement(name = "DicomLevel", required = true)
	protected String dicomlevel;
	// PatientID and the three instance UIDs are plain strings; no format checks are made here, so
	// values pass through unchanged.
	@XmlElement(name = "PatientID", required = true)
	protected String patid;
	@XmlElement(name = "StudyInstanceUID", required = true)
	protected String studyiuid;
	@XmlElement(name = "SeriesInstanceUID", required = true)
	protected String seriesiuid;
	@XmlElement(name = "SopInstanceUID", required = true)
	protected String sopiuid;
	@XmlElement(name = "RoutingState", required = true)
	protected String routed;

	/**
	 * Gets the value of the routingnr property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getRoutingnr() {
		return routingnr;
	}

	/**
	 * Sets the value of the routingnr property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setRoutingnr(String value) {
		this.routingnr = value;
	}

	/**
	 * Gets the value of the sourceaetitle property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getSourceaetitle() {
		return sourceaetitle;
	}

	/**
	 * Sets the value of the sourceaetitle property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setSourceaetitle(String value) {
		this.sourceaetitle = value;
	}

	/**
	 * Gets the value of the destaetitle property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getDestaetitle() {
		return destaetitle;
	}

	/**
	 * Sets the value of the destaetitle property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setDestaetitle(String value) {
		this.destaetitle = value;
	}

	/**
	 * Gets the value of the dicomroot property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getDicomroot() {
		return dicomroot;
	}

	/**
	 * Sets the value of the dicomroot property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setDicomroot(String value) {
		this.dicomroot = value;
	}

	/**
	 * Gets the value of the dicomlevel property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getDicomlevel() {
		return dicomlevel;
	}

	/**
	 * Sets the value of the dicomlevel property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setDicomlevel(String value) {
		this.dicomlevel = value;
	}

	/**
	 * Gets the value of the patid property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getPatid() {
		return patid;
	}

	/**
	 * Sets the value of the patid property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setPatid(String value) {
		this.patid = value;
	}

	/**
	 * Gets the value of the studyiuid property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getStudyiuid() {
		return studyiuid;
	}

	/**
	 * Sets the value of the studyiuid property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setStudyiuid(String value) {
		this.studyiuid = value;
	}

	/**
	 * Gets the value of the seriesiuid property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getSeriesiuid() {
		return seriesiuid;
	}

	/**
	 * Sets the value of the seriesiuid property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setSeriesiuid(String value) {
		this.seriesiuid = value;
	}

	/**
	 * Gets the value of the sopiuid property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getSopiuid() {
		return sopiuid;
	}

	/**
	 * Sets the value of the sopiuid property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setSopiuid(String value) {
		this.sopiuid = value;
	}

	/**
	 * Gets the value of the routed property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getRouted() {
		return routed;
	}

	/**
	 * Sets the value of the routed property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setRouted(String value) {
		this.routed = value;
	}

	// Builds a debug listing with one "name = value" line per field, e.g. "patid = null" for an
	// unset field. getDeclaredFields() covers only fields declared by the runtime class, so for a
	// subclass instance these ten fields are skipped. The JDK gives no field order, so lines need
	// not follow propOrder.
	public StringBuffer dump() {
		StringBuffer sb = new StringBuffer();
		// Static fields declared in the class would be listed as well.
		for (Field f : this.getClass().getDeclaredFields()) {
			try {
				// String concatenation prints a null field as "null" instead of throwing.
				sb.append(f.getName() + " = " + f.get(this) + "\n");
			} catch (IllegalArgumentException e) {
				// A failing field leaves a marker line and the loop goes on, so one unreadable
				// field never aborts the dump.
				sb.append("<illegal argument exception> for " + f.getName() + "\n");
			} catch (IllegalAccessException e) {
				// Private fields declared by a subclass cannot be read from this class and end up
				// in this branch.
				sb.append("<illegal access exception> for " + f.getName() + "\n");
			}
		}

		return sb;
	}

}
