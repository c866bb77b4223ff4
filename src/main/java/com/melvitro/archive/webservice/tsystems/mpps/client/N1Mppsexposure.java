/*
 * Holds one exposure row of an MPPS record as string fields that JAXB maps directly, with element
 * names and order fixed by the annotations, and offers a reflective text dump used for FINE
 * logging.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import java.lang.reflect.Field;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads the fields, not the getters; propOrder sets the XML element order
 * and has to list every mapped field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1mppsexposure", propOrder = { "status", "kvp",
		"radiationmode", "tubecurrent", "exposuretime" })
public class N1Mppsexposure {
	// Serialized as State; MppsClient sets the other four fields but not this one, so it stays
	// null unless setStatus is called.
	@XmlElement(name = "State", required = true)
	protected String status;

	@XmlElement(name = "Kvp", required = true)
	protected String kvp;

	@XmlElement(name = "RadiationMode", required = true)
	protected String radiationmode;

	@XmlElement(name = "TubeCurrent", required = true)
	protected String tubecurrent;

	@XmlElement(name = "ExposureTime", required = true)
	protected String exposuretime;

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String value) {
		this.status = value;
	}

	public String getKvp() {
		return this.kvp;
	}

	public void setKvp(String value) {
		this.kvp = value;
	}

	public String getRadiationmode() {
		return this.radiationmode;
	}

	public void setRadiationmode(String value) {
		this.radiationmode = value;
	}

	public String getTubecurrent() {
		return this.tubecurrent;
	}

	public void setTubecurrent(String value) {
		this.tubecurrent = value;
	}

	public String getExposuretime() {
		return this.exposuretime;
	}

	public void setExposuretime(String value) {
		this.exposuretime = value;
	}

	// Writes one "name = value" line per field declared on the runtime class, with null printed as
	// "null". Access errors are written into the text instead of thrown, and reflection gives no
	// fixed field order.
	public StringBuffer dump() {
		StringBuffer sb = new StringBuffer();
		Field[] fields = getClass().getDeclaredFields();
		for (Field f : fields) {
			try {
				sb.append(f.getName() + " = " + f.get(this) + "\n");
			} catch (IllegalArgumentException e) {
				sb.append("<illegal argument exception> for " + f.getName()
						+ "\n");
			} catch (IllegalAccessException e) {
				sb.append("<illegal access exception> for " + f.getName() + "\n");
			}
		}
		return sb;
	}
}
