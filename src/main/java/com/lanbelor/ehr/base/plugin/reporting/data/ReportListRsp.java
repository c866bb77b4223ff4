/*
 * Describes the answer to a list request. It carries a list of report metadata entries on top of
 * the common response fields. toString prints the response header and the whole list.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

import java.util.ArrayList;

public class ReportListRsp extends EhrResponseBase
{
    private static final long serialVersionUID = -2467931502846994354L;
    /**
     * The list starts empty, so a response built without setListReportMetadata still yields an
     * empty list rather than null from the getter.
     */
    private ArrayList<ReportMetadata> listReportMetadata = new ArrayList<ReportMetadata>();

    public ReportListRsp()
    {
        super();
    }

    @Override
    public String toString()
    {
        StringBuffer sb = this.toStringBaseResponse(this.getClass());
        // The list prints through its own toString, which writes each ReportMetadata entry in
        // turn.
        sb.append("listReportMetadata: " + this.listReportMetadata);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * @return the listReportMetadata
     */
    public ArrayList<ReportMetadata> getListReportMetadata()
    {
        return this.listReportMetadata;
    }

    /**
     * @param listReportMetadata
     *          the listReportMetadata to set
     */
    public void setListReportMetadata(ArrayList<ReportMetadata> listReportMetadata)
    {
        this.listReportMetadata = listReportMetadata;
    }
}
