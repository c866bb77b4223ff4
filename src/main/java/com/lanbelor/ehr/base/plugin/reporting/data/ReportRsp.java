/*
 * Describes the answer to a create or retrieve call. It can point to the report through loaderUri
 * and reportId, or carry the report bytes directly, together with the MIME type and file name. All
 * fields start null and are set one by one through setters. toString prints every field except the
 * report bytes.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

public class ReportRsp extends EhrResponseBase
{
    /** Report URL. */
    private String loaderUri = null;

    /** Report ID. */
    private String reportId = null;

    /** Export type. */
    private String mimeType = null;

    /** Report filename. */
    private String fileName = null;

    /** Report content. */
    private byte[] report = null;

    private static final long serialVersionUID = -8541342297432928281L;

    public ReportRsp()
    {
        super();
    }

    /**
     * Only loaderUri is set here. reportId, mimeType, fileName and report stay null until their
     * setters run.
     */
    public ReportRsp(String reportUrl)
    {
        this.loaderUri = reportUrl;
    }

    @Override
    public String toString()
    {
        // The report bytes are left out, so logging a response does not dump the whole document.
        StringBuffer sb = this.toStringBaseResponse(this.getClass());
        sb.append("loaderUri= " + this.loaderUri + "\n");
        sb.append("reportId= " + this.reportId + "\n");
        sb.append("mimeType= " + this.mimeType + "\n");
        sb.append("fileName= " + this.fileName + "\n");
        sb.append("\n");
        return sb.toString();
    }

    public String getLoaderUri()
    {
        return this.loaderUri;
    }

    public void setLoaderUri(String url)
    {
        this.loaderUri = url;
    }

    public void setReportId(String reportId)
    {
        this.reportId = reportId;
    }

    public String getReportId()
    {
        return this.reportId;
    }

    public void setReport(byte[] report)
    {
        // The array reference is stored as given, so the caller and this response share the same
        // bytes.
        this.report = report;
    }

    public byte[] getReport()
    {
        // This returns the stored array itself. Writing to it changes the response's content.
        return this.report;
    }

    public String getMimeType()
    {
        return this.mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
}
