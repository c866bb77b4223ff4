/*
 * A serializable holder of two values, both set through setters after the no-argument constructor
 * and left null until then. Nothing ties the error to the code, so a reader has to check both.
 * toString joins both values and prints "null" for any that is unset.
 */
package com.lanbelor.ehr.base.plugin.pdqCons.connector;

import com.lanbelor.ehr.base.common.patient.QueryError;

import java.io.Serializable;

/**
 * The outcome of a patient query (PDQ) as the connector judges it (see
 * {@link PIX_PDQ_Connector#v3ErrorHandling}): the query response code (OK, NF, AE, QE) and, for a
 * failed query, its error.
 */
public class QRsp implements Serializable
{
	private static final long serialVersionUID = 3160418525339041736L;

	/**
	 * Null until setQueryResponseCode is called, because the constructor sets nothing.
	 */
	private String queryResponseCode;
	private QueryError queryError;

	public QRsp()
	{
	}

	public String getQueryResponseCode()
	{
		return queryResponseCode;
	}

	public void setQueryResponseCode(String queryResponseCode)
	{
		this.queryResponseCode = queryResponseCode;
	}

	/** @return the error of a failed query, null if it succeeded */
	public QueryError getQueryError()
	{
		return queryError;
	}

	public void setQueryError(QueryError queryError)
	{
		this.queryError = queryError;
	}

	@Override
	public String toString()
	{
		return "QRsp[queryResponseCode=" + queryResponseCode + ", queryError=" + queryError + "]";
	}
}
