/*
 * Carries a query request naming a patient and a consent document, on top of the request base
 * class. Both fields can be set through the two-argument constructor or the setters, and toString
 * appends them to the base buffer.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;

public class EFAQueryRq extends EhrRequestBase {
    private static final long serialVersionUID = -5667940018204922884L;

    private EhrPatientClientDto patient;
    private DocumentClientDto efaPatientConsent;

    // Constructors
    public EFAQueryRq() {
        this.patient = null;
        this.efaPatientConsent = null;
    }

    /**
     * Stores both references as given; either may be null, and neither is checked.
     */
    public EFAQueryRq(EhrPatientClientDto patient, DocumentClientDto efaPatientConsent) {
        this.patient = patient;
        this.efaPatientConsent = efaPatientConsent;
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

    @Override
    public String toString() {
        // Prints Patient and then EFAPatientConsent, the latter with no trailing newline; unset
        // fields print as null.
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("Patient=" + this.patient + "\n");
        sb.append("EFAPatientConsent=" + this.efaPatientConsent);
        return sb.toString();
    }
}
