/*
 * Carries a query result on top of the response base class: a list of per-person permission
 * entries, one separate permission entry and a consent string. The fields match those the create
 * and update requests send, and toString renders the list in the same format those requests use.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

import java.util.Date;
import java.util.List;

public class EFAQueryRsp extends EhrResponseBase {

    private static final long serialVersionUID = -398512717717111816L;

    private List<EFAPermission> stakeholderList;
    private EFAPermission healthRecordManagement;

    private String consent;

    public EFAQueryRsp() {
        this.stakeholderList = null;
        this.healthRecordManagement = null;
        // Consent starts as the empty string, so getConsent on a fresh response returns "" rather
        // than null, while the list and the entry start null.
        this.consent = "";
    }

    /**
     * Stores the list, the entry and the consent string as given, with no copies or checks.
     */
    public EFAQueryRsp(List<EFAPermission> stakeholderList, EFAPermission healthRecordManagement,
            Date validityFrom, Date validityTo, String consent) {
        this.stakeholderList = stakeholderList;
        this.healthRecordManagement = healthRecordManagement;
        this.consent = consent;
    }

    public List<EFAPermission> getStakeholderList() {
        return this.stakeholderList;
    }

    public void setStakeholderList(List<EFAPermission> stakeholderList) {
        this.stakeholderList = stakeholderList;
    }

    public EFAPermission getHealthRecordManagement() {
        return this.healthRecordManagement;
    }

    public void setHealthRecordManagement(EFAPermission healthRecordManagement) {
        this.healthRecordManagement = healthRecordManagement;
    }

    public String getConsent() {
        return this.consent;
    }

    public void setConsent(String consentStr) {
        this.consent = consentStr;
    }

    @Override
    public String toString() {

        // Same format as the create request: each entry is followed by ", ", so one entry X gives
        // [X, ], an empty list gives [] and a null list gives [NULL].
        String stakeholderListString = "";
        if (this.stakeholderList != null) {
            for (EFAPermission stakeholder : this.stakeholderList) {
                stakeholderListString += stakeholder + ", ";
            }
        } else {
            stakeholderListString = "NULL";
        }

        StringBuffer sb = toStringBaseResponse(this.getClass());
        sb.append("StakeholderList=[" + stakeholderListString + "]\n");
        sb.append("HealthRecordManagement=" + this.healthRecordManagement + "\n");
        sb.append("Consent=" + this.consent);
        return sb.toString();
    }
}
