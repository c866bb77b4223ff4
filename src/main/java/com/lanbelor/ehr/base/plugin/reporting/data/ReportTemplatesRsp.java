/*
 * Carries the list of report templates as a two-dimensional string array. The array can only be
 * set through the constructor and read through getReportTemplates.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

public class ReportTemplatesRsp extends EhrResponseBase
{
    private static final long serialVersionUID = 5828853656218797997L;

    /**
     * Each row of this array is one labeled entry. It stays null when the no-argument constructor
     * is used.
     */
    private String[][] labeledValues = null;

    public ReportTemplatesRsp()
    {
        super();
    }

    public ReportTemplatesRsp(String[][] labeledValues)
    {
        this.labeledValues = labeledValues;
    }

    public String[][] getReportTemplates()
    {
        // The array is returned without copying, so callers can change the stored entries.
        return this.labeledValues;
    }

    @Override
    public String toString()
    {
        return null;
    }
}
