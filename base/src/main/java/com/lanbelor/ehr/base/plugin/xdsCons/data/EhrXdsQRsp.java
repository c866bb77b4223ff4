/*
 * A serializable transfer object that pairs the found patient content with a list of partial
 * errors, each set separately through setters. A caller may get content and errors together, so a
 * non-empty error list does not mean the content is missing. Both values stay null until they are
 * set.
 */
package com.lanbelor.ehr.base.plugin.xdsCons.data;

import com.lanbelor.ehr.base.common.xds.XdsQPartialError;
import com.lanbelor.ehr.shared.transfer.base.TransferObjBase;
import com.melvitro.cldtoehr.xds.PatientContentClientDto;
import java.util.ArrayList;

/**
 * Answer of an XDS query: the patient content found and the partial errors (of communities or
 * registries that failed).
 */
public class EhrXdsQRsp extends TransferObjBase
{
	private static final long serialVersionUID = 79224987944929298L;

	private PatientContentClientDto responseData;
	/**
	 * Held by reference: the list given to the setter is the one the getter returns, so the
	 * caller's later edits show here and in toString.
	 */
	private ArrayList<XdsQPartialError> partialErros;

	public PatientContentClientDto getResponseData()
	{
		return this.responseData;
	}

	public void setResponseData(PatientContentClientDto responseData)
	{
		this.responseData = responseData;
	}

	public ArrayList<XdsQPartialError> getPartialErros()
	{
		return this.partialErros;
	}

	public void setPartialErros(ArrayList<XdsQPartialError> partialErros)
	{
		this.partialErros = partialErros;
	}

	@Override
	public String toString()
	{
		return "EhrXdsQRsp[" + "responseData=" + responseData + ", " + "partialErros=" + partialErros + "]";
	}
}
