package com.lanbelor.ehr.base.plugin.reporting.data;

/**
 * DEFAULT comes first and is the value each ReportRq starts with.
 */
public enum ReportStoreFor
{
    /** Default report repository */
    DEFAULT,
    DBLMNG,
    AT,
    CL
}
