/*
 * Transfer object carrying the input of a submission into XdsSrcHandler; both parts may be set
 * through either constructor or the setters, and the handler rejects the request when one is null.
 */
package com.lanbelor.ehr.base.plugin.xdsSrc.data;

import com.lanbelor.ehr.shared.transfer.base.TransferObjBase;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;

/**
 * Submission of an XDS source: the patient (with local and affinity domain ids) and what is
 * submitted (submission set, folder, documents).
 */
public class XdsSrcSubmitReq extends TransferObjBase
{
	private static final long serialVersionUID = 2963717146519003185L;

	/**
	 * Must hold both an affinity domain id and a local person id for submission, else the handler
	 * throws.
	 */
	private EhrPatientClientDto patient;
	/**
	 * The handler writes the assigned ids back into this object's DTOs.
	 */
	private SourceSubmissionClientDto srcSubmission;

	public XdsSrcSubmitReq()
	{
	}

	public XdsSrcSubmitReq(EhrPatientClientDto patient, SourceSubmissionClientDto srcSubmission)
	{
		this.patient = patient;
		this.srcSubmission = srcSubmission;
	}

	public EhrPatientClientDto getPatient() { return patient; }
	public void setPatient(EhrPatientClientDto patient) { this.patient = patient; }
	public SourceSubmissionClientDto getSrcSubmission() { return srcSubmission; }
	public void setSrcSubmission(SourceSubmissionClientDto s) { this.srcSubmission = s; }

	@Override
	public String toString()
	{
		return "XdsSrcSubmitReq[patient=" + patient + ", srcSubmission=" + srcSubmission + "]";
	}
}
