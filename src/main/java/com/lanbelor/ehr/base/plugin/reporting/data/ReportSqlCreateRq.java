/*
 * Extends the general report request with the JDBC URL, user and password of the database the
 * template's SQL runs against; the three values are stored as given, without checks.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

/**
 * Request to build a report from an SQL query of its template, run against the database of the
 * given JDBC URL and login. When any of the three is missing, the database of the plug-in's
 * configuration (REPORT/Sql) is used.
 */
public class ReportSqlCreateRq extends ReportCreateRq
{
    private static final long serialVersionUID = 3359034178425391178L;

    private String url = null;

    private String usr = null;

    /**
     * Transient, so it is not serialized: a deserialized request always has a null password.
     */
    private transient String pwd = null;

    public ReportSqlCreateRq()
    {
        super();
    }

    /**
     * Sets all three connection values at once; the superclass fields keep their defaults.
     */
    public ReportSqlCreateRq(String url, String usr, String pwd)
    {
        super();
        this.url = url;
        this.usr = usr;
        this.pwd = pwd;
    }

    @Override
    public String toString()
    {
        // Appends url and usr after the superclass text, one per line, and leaves the password
        // out.
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("url: " + this.url + "\n");
        sb.append("usr: " + this.usr + "\n");
        return sb.toString();
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUsr()
    {
        return this.usr;
    }

    public void setUsr(String usr)
    {
        this.usr = usr;
    }

    public String getPwd()
    {
        return this.pwd;
    }

    public void setPwd(String pwd)
    {
        this.pwd = pwd;
    }
}
