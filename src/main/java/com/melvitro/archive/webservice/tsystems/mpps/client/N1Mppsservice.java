/*
 * Holds one service entry as a JAXB-bound bean whose six string fields the binding accesses
 * directly. The getters and setters serve callers, and dump produces a field-by-field text listing
 * for diagnostics. Its shape mirrors the material entry, with the same State and ReconciliationKey
 * elements.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import java.lang.reflect.Field;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder places State first and ReconciliationKey last. Each entry must match a field name
 * exactly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1mppsservice", propOrder = {
    "status",
    "servicevalue",
    "servicescheme",
    "servicemean",
    "servicelocation",
    "reconkey"
})
public class N1Mppsservice {

    // Mapped to State, so the XML must use that spelling for this field to be filled.
    @XmlElement(name = "State", required = true)
    protected String status;
    @XmlElement(name = "ServiceValue", required = true)
    protected String servicevalue;
    @XmlElement(name = "ServiceScheme", required = true)
    protected String servicescheme;
    @XmlElement(name = "ServiceMeaning", required = true)
    protected String servicemean;
    @XmlElement(name = "ServiceLocation", required = true)
    protected String servicelocation;
    @XmlElement(name = "ReconciliationKey", required = true)
    protected String reconkey;

    public String getServicevalue() {
        return servicevalue;
    }

    public void setServicevalue(String value) {
        this.servicevalue = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getServicescheme() {
        return servicescheme;
    }

    public void setServicescheme(String value) {
        this.servicescheme = value;
    }

    public String getServicemean() {
        return servicemean;
    }

    public void setServicemean(String value) {
        this.servicemean = value;
    }

    public String getServicelocation() {
        return servicelocation;
    }

    public void setServicelocation(String value) {
        this.servicelocation = value;
    }

    public String getReconkey() {
        return reconkey;
    }

    public void setReconkey(String value) {
        this.reconkey = value;
    }

    // Returns a fresh StringBuffer on each call, holding one line per declared field, such as
    // "servicevalue = X" followed by a newline.
    public StringBuffer dump() {
		StringBuffer sb = new StringBuffer();
		N1Mppsservice s = this;
		// getClass() returns the runtime class, so a subclass lists its own declared fields here
		// rather than these.
		Field[] fields = s.getClass().getDeclaredFields();

		for(Field f : fields) {
			try {
				// Field.get is called with this instance, so IllegalArgumentException would only
				// arise if a field from another class were passed.
				sb.append(f.getName() + " = " + f.get(s) + "\n");
			}
			catch(IllegalArgumentException e) {
				// Both failures are written as marker lines instead of being rethrown, so dump
				// does not fail on them.
				sb.append("<illegal argument exception> for " + f.getName() + "\n");
			} catch (IllegalAccessException e) {
				sb.append("<illegal access exception> for " + f.getName() + "\n");
			}
		}

		return sb;
	}

}
