/*
 * Response transfer object for a patient query, holding a list of client patient records and a
 * QueryError. Both are independent settable fields; nothing here makes them exclusive, so callers
 * should check each one.
 */
package com.lanbelor.ehr.shared.transfer.pixpat;

import com.lanbelor.ehr.base.common.patient.QueryError;
import com.lanbelor.ehr.shared.transfer.base.TransferObjBase;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import java.util.ArrayList;

/**
 * Answer of a patient query: the patients found, or the query error.
 */
public class EhrPatientRsp extends TransferObjBase
{
	private static final long serialVersionUID = 49359784962043920L;

	private ArrayList<EhrPatientClientDto> responseData;
	private QueryError queryError;

	public ArrayList<EhrPatientClientDto> getResponseData()
	{
		return this.responseData;
	}

	public void setResponseData(ArrayList<EhrPatientClientDto> responseData)
	{
		this.responseData = responseData;
	}

	public QueryError getQueryError()
	{
		return this.queryError;
	}

	public void setQueryError(QueryError queryError)
	{
		this.queryError = queryError;
	}

	@Override
	public String toString()
	{
		// Prints both fields even when they are null; the inherited data map is left out.
		return "EhrPatientRsp[" + "responseData=" + responseData + ", " + "queryError=" + queryError + "]";
	}
}
