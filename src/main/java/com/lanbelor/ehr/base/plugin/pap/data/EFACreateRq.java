/*
 * Holds the data of a create request on top of the request base class: the patient, a consent
 * document, source submission metadata, a list of per-person permissions, one separate permission
 * entry and a consent string. Callers fill it through one of the three constructors or the setters
 * and read it back through the getters. Permissions are EFAPermission objects, the same type the
 * query response and update request carry. toString builds a multi-line log text on top of the
 * buffer the base class returns.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;

import java.util.List;

public class EFACreateRq extends EhrRequestBase {
    /**
     * Fixed so serialized instances stay compatible across builds; changing it makes forms
     * serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = -6531575835277029349L;

    private EhrPatientClientDto patient;
    private DocumentClientDto efaPatientConsent;
    private SourceSubmissionClientDto srcSubmission;
    /**
     * Held by reference: the getter returns this very list, so changes a caller makes to it show
     * up in the request and in toString.
     */
    private List<EFAPermission> stakeholderList;
    private EFAPermission healthRecordManagement;
    private String consent;

    // Constructors
    public EFACreateRq() {
        // efaPatientConsent is not assigned here, so it keeps Java's default null, while consent
        // starts as the empty string rather than null.
        this.patient = null;
        this.srcSubmission = null;
        this.stakeholderList = null;
        this.healthRecordManagement = null;
        this.consent = "";
    }

    /**
     * Leaves the consent document and the single permission entry null and sets consent to null,
     * unlike the no-argument constructor, which uses an empty string; toString then prints
     * Consent=null.
     */
    public EFACreateRq(EhrPatientClientDto patient, SourceSubmissionClientDto srcSubmission,
            List<EFAPermission> stakeholderPermissionList) {
        this.patient = patient;
        this.efaPatientConsent = null;
        this.srcSubmission = srcSubmission;
        this.stakeholderList = stakeholderPermissionList;
        this.healthRecordManagement = null;
        this.consent = null;
    }

    /**
     * Stores every argument as given, with no null checks and no copies of the list.
     */
    public EFACreateRq(EhrPatientClientDto patient, DocumentClientDto efaPatientConsent,
            SourceSubmissionClientDto srcSubmission, List<EFAPermission> stakeholderPermissionList,
            EFAPermission healthRecordManagement, String consent) {
        this.patient = patient;
        this.efaPatientConsent = efaPatientConsent;
        this.srcSubmission = srcSubmission;
        this.stakeholderList = stakeholderPermissionList;
        this.healthRecordManagement = healthRecordManagement;
        this.consent = consent;
    }

    public EhrPatientClientDto getPatient() {
        return this.patient;
    }

    public void setPatient(EhrPatientClientDto patient) {
        this.patient = patient;
    }

    public DocumentClientDto getEFAPatientConsent() {
        return this.efaPatientConsent;
    }

    public void setEFAPatientConsent(DocumentClientDto efaPatientConsent) {
        this.efaPatientConsent = efaPatientConsent;
    }

    public SourceSubmissionClientDto getSrcSubmission() {
        return this.srcSubmission;
    }

    public void setSrcSubmission(SourceSubmissionClientDto srcSubmission) {
        this.srcSubmission = srcSubmission;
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
        // Builds the stakeholder text by concatenation, with every entry followed by ", ": two
        // entries A and B give "A, B, " and the line StakeholderList=[A, B, ]; an empty list gives
        // [] and a null list gives [NULL].
        String stakeholderListString = "";
        if (this.stakeholderList != null) {
            for (EFAPermission stakeholder : this.stakeholderList) {
                stakeholderListString += stakeholder + ", ";
            }
        } else {
            stakeholderListString = "NULL";
        }

        // Starts from the buffer the base class fills for this runtime class, then appends the
        // fields one per line, with Consent last and no trailing newline.
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("StakeholderList=[" + stakeholderListString + "]\n");
        sb.append("HealthRecordManagement=" + this.healthRecordManagement + "\n");
        sb.append("Patient=" + this.patient + "\n");
        sb.append("SrcSubmission=" + this.srcSubmission + "\n");
        sb.append("EFAPatientConsent=" + this.efaPatientConsent + "\n");
        sb.append("Consent=" + this.consent);
        return sb.toString();
    }
}
