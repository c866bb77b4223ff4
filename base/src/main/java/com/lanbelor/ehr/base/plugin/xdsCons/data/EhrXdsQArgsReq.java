/*
 * A generic query request that carries a list of patient ids and one argument object of type A,
 * both set after construction and held by reference. Subclasses fix A to a concrete argument
 * class. Because the field of type A erases to Object, @XmlSeeAlso names those argument classes so
 * that JAXB, binding through this base class, also knows them.
 */
package com.lanbelor.ehr.base.plugin.xdsCons.data;

import com.lanbelor.ehr.shared.transfer.base.TransferObjBase;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Base of the XDS query requests: the patient ids queried for and the query's arguments.
 *
 * @param <A> the arguments of the stored query
 */
@XmlSeeAlso({ XdsQArgsDocument.class, XdsQArgsGetAll.class })
public abstract class EhrXdsQArgsReq<A> extends TransferObjBase
{
	private static final long serialVersionUID = -6050231986355826137L;

	// The same list the caller passed in, not a copy, so later changes the caller makes to it show
	// through this request.
	private ArrayList<EhrPIDClientDto> requestData;
	private A queryArguments;

	public ArrayList<EhrPIDClientDto> getRequestData()
	{
		return requestData;
	}

	public void setRequestData(ArrayList<EhrPIDClientDto> requestData)
	{
		this.requestData = requestData;
	}

	public A getQueryArguments()
	{
		return queryArguments;
	}

	public void setQueryArguments(A queryArguments)
	{
		this.queryArguments = queryArguments;
	}

	@Override
	public String toString()
	{
		// getClass().getSimpleName() prints the concrete subclass name, such as
		// "EhrXdsQGetAllRq[requestData=...]", not this abstract base's name.
		return getClass().getSimpleName() + "[requestData=" + requestData + ", queryArguments=" + queryArguments + "]";
	}
}
