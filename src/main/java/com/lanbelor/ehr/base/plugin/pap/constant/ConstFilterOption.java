/*
 * Names of the filter options; None disables filtering.
 */
package com.lanbelor.ehr.base.plugin.pap.constant;

public class ConstFilterOption {
    public static final String None = "none";
    public static final String HealthcareFacilityTypeCode = "HealthcareFacilityTypeCode";
}
