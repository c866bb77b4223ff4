/*
 * Holds one material line as a JAXB-bound bean. The binding reads and writes the five string
 * fields directly because access is by field. The getters and setters expose those fields to
 * callers, and dump renders the current values as text.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import java.lang.reflect.Field;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the output sequence as State, MaterialID, MaterialAmount, MaterialUnit,
 * ReconciliationKey, and each entry must name a Java field, not an XML element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "N1mppsmaterial", propOrder = {
    "status",
    "materialid",
    "materialamount",
    "materialunit",
    "reconkey"
})
public class N1Mppsmaterial {

    // Bound to the element State, so an incoming element spelled Status is not mapped to this
    // field.
    @XmlElement(name = "State", required = true)
    protected String status;
    @XmlElement(name = "MaterialID", required = true)
    protected String materialid;
    @XmlElement(name = "MaterialAmount", required = true)
    protected String materialamount;
    @XmlElement(name = "MaterialUnit", required = true)
    protected String materialunit;
    @XmlElement(name = "ReconciliationKey", required = true)
    protected String reconkey;

    public String getMaterialid() {
        return materialid;
    }

    public void setMaterialid(String value) {
        this.materialid = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getMaterialamount() {
        return materialamount;
    }

    public void setMaterialamount(String value) {
        this.materialamount = value;
    }

    public String getMaterialunit() {
        return materialunit;
    }

    public void setMaterialunit(String value) {
        this.materialunit = value;
    }

    public String getReconkey() {
        return reconkey;
    }

    public void setReconkey(String value) {
        this.reconkey = value;
    }

    // Builds one "name = value" line per field declared on the runtime class. It prints Java field
    // names rather than XML names, so an unset field appears as "reconkey = null".
    public StringBuffer dump() {
		StringBuffer sb = new StringBuffer();
		N1Mppsmaterial s = this;
		Field[] fields = s.getClass().getDeclaredFields();

		for(Field f : fields) {
			try {
				sb.append(f.getName() + " = " + f.get(s) + "\n");
			}
			catch(IllegalArgumentException e) {
				// Each failing field still gets its own line, so one unreadable field does not cut
				// the listing short.
				sb.append("<illegal argument exception> for " + f.getName() + "\n");
			} catch (IllegalAccessException e) {
				sb.append("<illegal access exception> for " + f.getName() + "\n");
			}
		}

		return sb;
	}

}
