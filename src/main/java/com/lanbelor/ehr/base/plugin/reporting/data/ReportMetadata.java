/*
 * Serializable holder of a stored report's descriptive values; every field starts null and is
 * filled either all at once by the seven-argument constructor or one by one through the setters,
 * with no checks or defaults applied.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

import java.io.Serializable;

/**
 * What is known of a stored report: its file name and format, its id in the store, the loader URI
 * it is downloaded from, when it was made, and the type and set id the creator gave it.
 */
public class ReportMetadata implements Serializable
{
    /**
     * Fixed serialization id; changing it makes instances serialized earlier unreadable by this
     * class.
     */
    private static final long serialVersionUID = -4433271964718904166L;

    private String fileName = null;

    /**
     * Enum constants serialize by name, so renaming a ReportFormat constant breaks reading back
     * stored metadata that used it.
     */
    private ReportFormat format = null;

    private String reportId = null;

    private String loaderUri = null;

    /**
     * Kept as the text it was given; nothing here parses or orders it.
     */
    private String timeStamp = null;

    private String type = null;

    private String setId = null;

    public ReportMetadata()
    {
    }

    /**
     * Arguments arrive in field order and are stored as given, so any of them may stay null.
     */
    public ReportMetadata(String fileName, ReportFormat format, String reportId, String loaderUri, String timeStamp, String type, String setId)
    {
        this.fileName = fileName;
        this.format = format;
        this.reportId = reportId;
        this.loaderUri = loaderUri;
        this.timeStamp = timeStamp;
        this.type = type;
        this.setId = setId;
    }

    @Override
    public String toString()
    {
        // Lists reportId first and loaderUri last, not in field order; unset fields appear as
        // null.
        return "ReportMetadata[reportId=" + this.reportId + ", fileName=" + this.fileName + ", format=" + this.format + ", timeStamp="
               + this.timeStamp + ", type=" + this.type + ", setId=" + this.setId + ", loaderUri=" + this.loaderUri + "]";
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public ReportFormat getFormat()
    {
        return this.format;
    }

    public void setFormat(ReportFormat format)
    {
        this.format = format;
    }

    public String getReportId()
    {
        return this.reportId;
    }

    public void setReportId(String reportId)
    {
        this.reportId = reportId;
    }

    public String getLoaderUri()
    {
        return this.loaderUri;
    }

    public void setLoaderUri(String loaderUri)
    {
        this.loaderUri = loaderUri;
    }

    public String getTimeStamp()
    {
        return this.timeStamp;
    }

    public void setTimeStamp(String timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public String getType()
    {
        return this.type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getSetId()
    {
        return this.setId;
    }

    public void setSetId(String setId)
    {
        this.setId = setId;
    }
}
