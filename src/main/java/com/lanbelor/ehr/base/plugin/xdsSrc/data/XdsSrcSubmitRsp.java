/*
 * Transfer object returned by the XDS source handler after a successful submission.
 */
package com.lanbelor.ehr.base.plugin.xdsSrc.data;

import com.lanbelor.ehr.shared.transfer.base.TransferObjBase;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;

/**
 * Answer of a submission: what was submitted, with the ids the submission gave (unique ids,
 * patient ids), and the registry's status.
 */
public class XdsSrcSubmitRsp extends TransferObjBase
{
	private static final long serialVersionUID = -4815640036720294437L;

	/**
	 * The handler puts the request's own submission object here, so request and response share the
	 * DTOs that now carry the assigned ids.
	 */
	private SourceSubmissionClientDto srcSubmission;
	/**
	 * Registry status text; a failing status never reaches here because the handler throws
	 * instead.
	 */
	private String status;

	public XdsSrcSubmitRsp()
	{
	}

	public XdsSrcSubmitRsp(SourceSubmissionClientDto srcSubmission, String status)
	{
		this.srcSubmission = srcSubmission;
		this.status = status;
	}

	public SourceSubmissionClientDto getSrcSubmission() { return srcSubmission; }
	public void setSrcSubmission(SourceSubmissionClientDto s) { this.srcSubmission = s; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }

	@Override
	public String toString()
	{
		return "XdsSrcSubmitRsp[status=" + status + ", srcSubmission=" + srcSubmission + "]";
	}
}
