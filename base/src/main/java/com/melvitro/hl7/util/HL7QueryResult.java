/*
 * Immutable holder built once per query, carrying the raw response, the data objects mapped from
 * it and the query status.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.model.Message;

import com.melvitro.dto.base.DtoBase;

/**
 * The answer to an HL7 v2 query: the response message and the data objects read from it (for a
 * demographics query one PixPatientDto per patient).
 */
public class HL7QueryResult
{
	private final Message response;
	private final DtoBase[] dtos;
	private final String queryStatus;

	public HL7QueryResult(Message response, DtoBase[] dtos, String queryStatus)
	{
		this.response = response;
		// The array is stored as passed, so later changes to it by the caller show through
		// getDtos.
		this.dtos = dtos;
		this.queryStatus = queryStatus;
	}

	public Message getResponse()
	{
		return response;
	}

	/** @return the data objects found, an empty array if none */
	public DtoBase[] getDtos()
	{
		return dtos;
	}

	/** @return QAK-2 of the response: OK, NF (nothing found), AE or AR */
	public String getQueryStatus()
	{
		return queryStatus;
	}
}
