/*
 * Describes a request for the available report templates, optionally narrowed by a template group.
 * It extends the common request base directly, not ReportRq, so it has no store target.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;
import com.lanbelor.xds.codes.enums.TemplateGroup;

public class ReportTemplateRq extends EhrRequestBase
{
    private static final long serialVersionUID = 4803377585617419133L;

    /**
     * This is null until setTemplateGroup is called. There is no constructor that takes it.
     */
    private TemplateGroup templateGroup = null;

    public ReportTemplateRq()
    {
        super();
    }

    @Override
    public String toString()
    {
        StringBuffer sb = this.toStringBaseRequest(this.getClass());
        sb.append("templateGroup: " + this.templateGroup + "\n");
        sb.append("\n");
        return sb.toString();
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
