/*
 * Gives every report output format the file extension and MIME type used when the generated report
 * is named and delivered; each constant fixes both values at construction, and the getters only
 * read them.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

/**
 * Output formats of a report, each with the extension of its file and its MIME type. PDF, XLS and
 * XLSX are filled from a JasperReports template (.jrxml), XML is the data document itself, XHTML,
 * XSLT_CSV and XHTML_PDF come from an XSLT template (.xslt).
 */
public enum ReportFormat
{
    PDF("pdf", "application/pdf"),
    XLS("xls", "application/vnd.ms-excel"),
    XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    XML("xml", "text/xml"),
    XSLT_CSV("csv", "text/csv"),
    XHTML("html", "text/html"),
    /**
     * Same extension and MIME type as PDF, so only the constant itself tells the two PDF routes
     * apart.
     */
    XHTML_PDF("pdf", "application/pdf");

    private final String fileExtension;
    private final String mimeType;

    private ReportFormat(String fileExtension, String mimeType)
    {
        this.fileExtension = fileExtension;
        this.mimeType = mimeType;
    }

    /**
     * @return the extension of the report file, without dot
     */
    public String getFileExtension()
    {
        return this.fileExtension;
    }

    public String getMimeType()
    {
        return this.mimeType;
    }
}
