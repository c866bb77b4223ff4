/*
 * Carries an update request on top of the request base class: the patient, a consent document, a
 * list of folder classification codes, the per-person permission list, one separate permission
 * entry and a consent string. Fields are filled through the six-argument constructor or the
 * setters. toString prints both lists and the other fields as a multi-line log text.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;

import java.util.List;

public class EFAUpdateRq extends EhrRequestBase {

    private static final long serialVersionUID = 2478623389870120768L;

    private EhrPatientClientDto patient;
    private DocumentClientDto efaPatientConsent;
    /**
     * Not set by the no-argument constructor, so it stays null until the six-argument constructor
     * or setFolderCodeList sets it; toString then prints FolderCodeList=[NULL].
     */
    private List<IHEClassificationClientDto> folderCodeList;
    private List<EFAPermission> stakeholderList;
    private EFAPermission healthRecordManagement;
    private String consent;

    // Constructors
    public EFAUpdateRq() {
        this.patient = null;
        this.efaPatientConsent = null;
        this.stakeholderList = null;
        this.healthRecordManagement = null;
        // Consent starts as the empty string, while the other fields start null.
        this.consent = "";
    }

    /**
     * Keeps every argument by reference with no checks; the lists a caller passes in are the same
     * objects the getters later return.
     */
    public EFAUpdateRq(EhrPatientClientDto patient, DocumentClientDto efaPatientConsent,
            List<IHEClassificationClientDto> folderCodeList, List<EFAPermission> stakeholderList,
            EFAPermission healthRecordManagement, String consentStr) {
        this.patient = patient;
        this.efaPatientConsent = efaPatientConsent;
        this.folderCodeList = folderCodeList;
        this.stakeholderList = stakeholderList;
        this.healthRecordManagement = healthRecordManagement;
        this.consent = consentStr;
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

    public List<IHEClassificationClientDto> getFolderCodeList() {
        return this.folderCodeList;
    }

    public void setFolderCodeList(List<IHEClassificationClientDto> folderCodeList) {
        this.folderCodeList = folderCodeList;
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

        // Each code is followed by ", ", so codes C1 and C2 yield "C1, C2, " and the line
        // FolderCodeList=[C1, C2, ]; an empty list gives [] and null gives [NULL].
        String folderCodeListString = "";
        if (this.folderCodeList != null) {
            for (IHEClassificationClientDto folderCode : this.folderCodeList) {
                folderCodeListString += folderCode + ", ";
            }
        } else {
            folderCodeListString = "NULL";
        }

        String stakeholderListString = "";
        if (this.stakeholderList != null) {
            for (EFAPermission stakeholder : this.stakeholderList) {
                stakeholderListString += stakeholder + ", ";
            }
        } else {
            stakeholderListString = "NULL";
        }

        // Base buffer first, then folder codes, stakeholders, the single entry, patient, consent
        // document and finally consent, with no trailing newline.
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("FolderCodeList=[" + folderCodeListString + "]\n");
        sb.append("StakeholderList=[" + stakeholderListString + "]\n");
        sb.append("HealthRecordManagement=" + this.healthRecordManagement + "\n");
        sb.append("Patient=" + this.patient + "\n");
        sb.append("EFAPatientConsent=" + this.efaPatientConsent + "\n");
        sb.append("Consent=" + this.consent);
        return sb.toString();
    }
}
