/*
 * Describes a request to delete one or more stored reports, named by id, from the store target
 * inherited from ReportRq. toString prints the common request header and the id list.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

import java.util.ArrayList;

public class ReportDeleteRq extends ReportRq
{
    private static final long serialVersionUID = 6561086173345846090L;

    /**
     * The list starts empty but has package access. The two-argument constructor and setReportIds
     * may set it to null.
     */
    ArrayList<String> reportIds = new ArrayList<String>();

    public ReportDeleteRq()
    {
        super();
    }

    public ReportDeleteRq(ReportStoreFor storeFor, ArrayList<String> reportIds)
    {
        super(storeFor);
        // The caller's list is kept by reference, so later edits to it show up in this request.
        this.reportIds = reportIds;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = this.toStringBaseRequest(this.getClass());
        sb.append("reportId: " + this.reportIds + "\n");
        sb.append("\n");
        return sb.toString();
    }

    public ArrayList<String> getReportIds()
    {
        return this.reportIds;
    }

    public void setReportIds(ArrayList<String> reportIds)
    {
        this.reportIds = reportIds;
    }
}
