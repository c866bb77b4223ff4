/*
 * Extends the report creation request with an XML DOM document that holds the data for the report.
 * The document is kept out of both serialization and XML binding, so it exists only inside the
 * process that set it.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Document;

public class ReportXmlCreateRq extends ReportCreateRq
{
    private static final long serialVersionUID = 8144925854620448699L;

    /**
     * Because the field is transient, Java serialization skips it, and a deserialized request has
     * a null document.
     */
    private transient Document document = null;

    public ReportXmlCreateRq()
    {
        super();
    }

    @Override
    public String toString()
    {
        // Only the common request header is printed. None of the inherited template, format or
        // parameter fields appear, and neither does the document.
        StringBuffer sb = this.toStringBaseRequest(this.getClass());
        sb.append("\n");
        return sb.toString();
    }

    @XmlTransient
    public Document getDocument()
    {
        return this.document;
    }

    public void setDocument(Document document)
    {
        this.document = document;
    }
}
