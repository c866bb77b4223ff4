/*
 * Describes a request to fetch one stored report by id from the store target inherited from
 * ReportRq. It also carries a noDelete flag for that fetch. toString prints the id and the flag
 * after the common request header.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

public class ReportRetrieveRq extends ReportRq
{
    private static final long serialVersionUID = -7109264856877528100L;

    private String reportId = null;

    /**
     * False by default. Only setNoDelete turns it on, because neither constructor takes it.
     */
    private boolean noDelete = false;

    public ReportRetrieveRq()
    {
        super();
    }

    /**
     * The flag is left at false here, so callers who need it set must call setNoDelete afterwards.
     */
    public ReportRetrieveRq(ReportStoreFor storeFor, String reportId)
    {
        super(storeFor);
        this.reportId = reportId;
    }

    @Override
    public String toString()
    {
        // Like the other report requests, this builds on toStringBaseRequest, so storeFor is not
        // printed.
        StringBuffer sb = this.toStringBaseRequest(this.getClass());
        sb.append("reportId: " + this.reportId + "\n");
        sb.append("noDelete: " + this.noDelete + "\n");
        sb.append("\n");
        return sb.toString();
    }

    public boolean isNoDelete()
    {
        return this.noDelete;
    }

    public void setNoDelete(boolean noDelete)
    {
        this.noDelete = noDelete;
    }

    public String getReportId()
    {
        return this.reportId;
    }

    public void setReportId(String reportId)
    {
        this.reportId = reportId;
    }
}
