/*
 * Carries a print request on top of the request base class: the patient, a locale string and a
 * list of policy groups. The constructors differ only in which of these the caller supplies.
 * toString logs the locale and the patient but leaves the group list out.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.util.ArrayList;

public class EhrPapPrintRq extends EhrRequestBase {

    private static final long serialVersionUID = -7750285599072700520L;

    private EhrPatientClientDto patient;
    private String locale;

    /**
     * Declared as ArrayList rather than List, so constructors and setter accept only that concrete
     * type.
     */
    private ArrayList<PolicyGroup> groupList;

    public EhrPapPrintRq() {
        this.patient = null;
        this.locale = "";
        // A default-built request starts with an empty, non-null list; the other constructors
        // store the list passed in, which may be null.
        this.groupList = new ArrayList<PolicyGroup>();
    }

    public EhrPapPrintRq(EhrPatientClientDto patient, ArrayList<PolicyGroup> groupList) {
        this.patient = patient;
        // Locale defaults to the empty string when the caller does not pass one.
        this.locale = "";
        this.groupList = groupList;
    }

    public EhrPapPrintRq(EhrPatientClientDto patient, String locale, ArrayList<PolicyGroup> groupList) {
        this.patient = patient;
        this.locale = locale;
        this.groupList = groupList;
    }

    public EhrPatientClientDto getPatient() {
        return this.patient;
    }

    public void setPatient(EhrPatientClientDto patient) {
        this.patient = patient;
    }

    public ArrayList<PolicyGroup> getGroupList() {
        return this.groupList;
    }

    public void setGroupList(ArrayList<PolicyGroup> groupList) {
        this.groupList = groupList;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("Locale=" + this.locale + "\n");
        sb.append("Patient=" + this.patient);
        return sb.toString();
    }
}
