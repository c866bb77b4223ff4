/*
 * Request transfer object for a patient query: one client patient record as the search data, plus
 * the inherited named binaries.
 */
package com.lanbelor.ehr.shared.transfer.pixpat;

import com.lanbelor.ehr.shared.transfer.base.TransferObjBase;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

/**
 * Patient query of the EHR web service: the demographics and ids searched for.
 */
public class EhrPatientRq extends TransferObjBase
{
	private static final long serialVersionUID = 97613748526806002L;

	private EhrPatientClientDto requestData;

	public EhrPatientClientDto getRequestData()
	{
		return this.requestData;
	}

	public void setRequestData(EhrPatientClientDto requestData)
	{
		this.requestData = requestData;
	}

	@Override
	public String toString()
	{
		// Only the request data shows in the text; the inherited data map is left out.
		return "EhrPatientRq[" + "requestData=" + requestData + "]";
	}
}
