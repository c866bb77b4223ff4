/*
 * Holds one series entry as a JAXB-bound bean with seven string fields, which the binding fills
 * and reads directly through field access. Callers go through the getters and setters, and dump
 * lists every declared field, including any that has no accessor here.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import java.lang.reflect.Field;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder sets the marshalled order, starting with SeriesInstanceUID, then Status, then
 * StudyInstanceUID. Renaming a field without updating this list breaks the JAXB context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1mppsserie", propOrder = {
    "serieuid",
    "status",
    "studyuid",
    "seriedsc",
    "serieimgcnt",
    "serieoperator",
    "performphysician"
})
public class N1Mppsserie {

    @XmlElement(name = "SeriesInstanceUID", required = true)
    protected String serieuid;
    // Unlike the material and service entries, this one uses the element name Status rather than
    // State.
    @XmlElement(name = "Status", required = true)
    protected String status;
    @XmlElement(name = "StudyInstanceUID", required = true)
    protected String studyuid;
    @XmlElement(name = "SeriesDescription", required = true)
    protected String seriedsc;
    // The image count is kept as a string, so no numeric check happens when it is bound.
    @XmlElement(name = "SeriesImageCount", required = true)
    protected String serieimgcnt;
    @XmlElement(name = "SeriesOperator", required = true)
    protected String serieoperator;
    @XmlElement(name = "PerformPhysician", required = true)
    protected String performphysician;

    public String getSerieuid() {
        return serieuid;
    }

    public void setSerieuid(String value) {
        this.serieuid = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getSeriedsc() {
        return seriedsc;
    }

    public void setSeriedsc(String value) {
        this.seriedsc = value;
    }

    public String getSerieimgcnt() {
        return serieimgcnt;
    }

    public void setSerieimgcnt(String value) {
        this.serieimgcnt = value;
    }

    public String getSerieoperator() {
        return serieoperator;
    }

    public void setSerieoperator(String value) {
        this.serieoperator = value;
    }

    public String getPerformphysician() {
        return performphysician;
    }

    public void setPerformphysician(String value) {
        this.performphysician = value;
    }

    // Walks getDeclaredFields of the runtime class, whose order the reflection API does not
    // guarantee. It appends "serieuid = 1.2.3" style lines and yields "null" for fields never set.
    public StringBuffer dump() {
		StringBuffer sb = new StringBuffer();
		N1Mppsserie s = this;
		Field[] fields = s.getClass().getDeclaredFields();

		for(Field f : fields) {
			try {
				// The string concatenation turns a null field value into the text null instead of
				// throwing.
				sb.append(f.getName() + " = " + f.get(s) + "\n");
			}
			catch(IllegalArgumentException e) {
				sb.append("<illegal argument exception> for " + f.getName() + "\n");
			} catch (IllegalAccessException e) {
				// Reached when the class being dumped is a subclass whose own fields this class
				// may not read; the field is reported and the loop continues.
				sb.append("<illegal access exception> for " + f.getName() + "\n");
			}
		}

		return sb;
	}


}
