/*
 * Holds the one setting shared by the create, delete, list and retrieve requests: which report
 * store the request targets. It adds this setting to the common request fields.
 */
package com.lanbelor.ehr.base.plugin.reporting.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Base class for report requests.
 */
public class ReportRq extends EhrRequestBase
{
    private static final long serialVersionUID = -2781896151502469271L;

    /**
     * Requests built with the no-argument constructor target DEFAULT.
     */
    private ReportStoreFor storeFor = ReportStoreFor.DEFAULT;

    public ReportRq()
    {
        super();
    }

    public ReportRq(ReportStoreFor storeFor)
    {
        // Passing null here, or to setStoreFor, leaves the field null. No check stops this.
        this.storeFor = storeFor;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = this.toStringBaseRequest(this.getClass());
        sb.append("storeFor= " + this.storeFor + "\n");
        // The dashed line marks the end of the storeFor block in the printed output.
        sb.append("-------------------------------------\n");
        sb.append("\n");
        return sb.toString();
    }

    public ReportStoreFor getStoreFor()
    {
        return this.storeFor;
    }

    public void setStoreFor(ReportStoreFor storeFor)
    {
        this.storeFor = storeFor;
    }
}
