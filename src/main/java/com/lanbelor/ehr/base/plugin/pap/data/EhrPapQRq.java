/*
 * A request naming only a patient, on top of the request base class; the patient is null until the
 * constructor or setPatient supplies one.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

public class EhrPapQRq extends EhrRequestBase {

    private static final long serialVersionUID = -7111383123826231818L;

    private EhrPatientClientDto patient;

    public EhrPapQRq() {
        this.patient = null;
    }

    public EhrPapQRq(EhrPatientClientDto patient) {
        this.patient = patient;
    }

    public EhrPatientClientDto getPatient() {
        return this.patient;
    }

    public void setPatient(EhrPatientClientDto patient) {
        this.patient = patient;
    }

    @Override
    public String toString() {
        // Appends the patient after the base text with no trailing newline; a null patient prints
        // as Patient=null.
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("Patient=" + this.patient);
        return sb.toString();
    }
}
