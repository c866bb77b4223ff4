/*
 * Describes a request to produce a report: which template or template group to use, the output
 * format, the file name, a type and set id, and a list of named parameters. It inherits the store
 * target from ReportRq. All state lives in plain fields with getters and setters, and none of them
 * are checked here. toString lists every field of this class after the common request header.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

import com.lanbelor.xds.codes.enums.TemplateGroup;

import java.util.ArrayList;

public class ReportCreateRq extends ReportRq
{
    private static final long serialVersionUID = -2708617654365314037L;

    private String template = null;

    private TemplateGroup templateGroup = null;

    /**
     * The format starts as PDF, so a request that never calls setFormat still names an output
     * format.
     */
    private ReportFormat format = ReportFormat.PDF;

    /**
     * This placeholder name is sent unchanged unless setFileName replaces it.
     */
    private String fileName = "Default.default";

    private String type = null;

    private String setId = null;

    /**
     * The list starts empty rather than null, so callers can add parameters through
     * getListParameter without setting a list first. setListParameter can still replace it with
     * null.
     */
    private ArrayList<ReportParameter> listParameter = new ArrayList<ReportParameter>();

    public ReportCreateRq()
    {
        super();
    }

    @Override
    public String toString()
    {
        // The text starts from toStringBaseRequest rather than super.toString(), so the storeFor
        // line and separator that ReportRq prints do not appear here.
        StringBuffer sb = this.toStringBaseRequest(this.getClass());
        sb.append("template: " + this.template + "\n");
        sb.append("templateGroup: " + this.templateGroup + "\n");
        sb.append("format: " + this.format + "\n");
        sb.append("fileName: " + this.fileName + "\n");
        sb.append("type: " + this.type + "\n");
        sb.append("setId: " + this.setId + "\n");
        sb.append("listParameter: " + this.listParameter + "\n");
        sb.append("\n");
        return sb.toString();
    }

    public String getTemplate()
    {
        return this.template;
    }

    public void setTemplate(String template)
    {
        this.template = template;
    }

    public ReportFormat getFormat()
    {
        return this.format;
    }

    public void setFormat(ReportFormat exportFormat)
    {
        this.format = exportFormat;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public ArrayList<ReportParameter> getListParameter()
    {
        // This returns the stored list itself, so changes the caller makes to it change this
        // request.
        return this.listParameter;
    }

    public void setListParameter(ArrayList<ReportParameter> listParameter)
    {
        this.listParameter = listParameter;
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

    public TemplateGroup getTemplateGroup()
    {
        return this.templateGroup;
    }

    public void setTemplateGroup(TemplateGroup templateGroup)
    {
        this.templateGroup = templateGroup;
    }
}
