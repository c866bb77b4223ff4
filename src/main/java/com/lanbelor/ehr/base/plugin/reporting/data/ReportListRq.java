/*
 * Describes a request to list the reports held in a store target. It adds nothing to ReportRq, so
 * the store target is its only content.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

public class ReportListRq extends ReportRq
{
    private static final long serialVersionUID = -1677050496016104725L;

    public ReportListRq()
    {
        super();
    }

    public ReportListRq(ReportStoreFor storeFor)
    {
        super(storeFor);

    }

    @Override
    public String toString()
    {
        // This delegates to ReportRq, so the output is the request header followed by the storeFor
        // line and separator.
        return super.toString();
    }

}
