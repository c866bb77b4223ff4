/*
 * Serializable key/value pair; both parts start null and are set by the constructor or the setters
 * without checks.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

import java.io.Serializable;

/**
 * A named value passed to a report template (a JasperReports parameter or an XSLT parameter).
 */
public class ReportParameter implements Serializable
{
    private static final long serialVersionUID = 6411936262452418573L;

    private String key = null;

    /**
     * Typed as Object, so serializing the parameter fails with NotSerializableException when the
     * value's class is not serializable.
     */
    private Object value = null;

    public ReportParameter()
    {
    }

    public ReportParameter(String key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString()
    {
        // Prints as key=value in brackets, e.g. ReportParameter[copies=2].
        return "ReportParameter[" + this.key + "=" + this.value + "]";
    }

    public String getKey()
    {
        return this.key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public Object getValue()
    {
        return this.value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
