/*
 * Gathers the parts of a patient query error in a serialisable bean that only stores what its
 * setters get and checks nothing. toString nests the toString of the coded error and of each
 * detail.
 */
package com.lanbelor.ehr.base.common.patient;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The error a patient query (PDQ, XCPD) answered with: acknowledgement type (e.g. AE), query response code
 * (e.g. QE, NF, AE), the type of the detected issue (TRIG: more attributes requested, MITGT: mitigation),
 * its code and the acknowledgement details.
 */
public class QueryError implements Serializable
{
	private static final long serialVersionUID = 10574760525475146L;

	private String ackTypeCode;
	private String queryResponseCode;
	private CodedValue queryErrorCode;
	/**
	 * Null until set. The setter keeps the given list itself, so later changes to that list show
	 * here.
	 */
	private ArrayList<AcknowledgementDetail> acknowledgementDetail;

	public String getAckTypeCode()
	{
		return this.ackTypeCode;
	}

	public void setAckTypeCode(String ackTypeCode)
	{
		this.ackTypeCode = ackTypeCode;
	}

	public String getQueryResponseCode()
	{
		return this.queryResponseCode;
	}

	public void setQueryResponseCode(String queryResponseCode)
	{
		this.queryResponseCode = queryResponseCode;
	}

	public CodedValue getQueryErrorCode()
	{
		return this.queryErrorCode;
	}

	public void setQueryErrorCode(CodedValue queryErrorCode)
	{
		this.queryErrorCode = queryErrorCode;
	}

	/**
	 * Returns the stored list, not a copy, so callers can add details through it.
	 */
	public ArrayList<AcknowledgementDetail> getAcknowledgementDetail()
	{
		return this.acknowledgementDetail;
	}

	public void setAcknowledgementDetail(ArrayList<AcknowledgementDetail> acknowledgementDetail)
	{
		this.acknowledgementDetail = acknowledgementDetail;
	}

	@Override
	public String toString()
	{
		// A null error code or a null list prints as null.
		return "QueryError[" + "ackTypeCode=" + ackTypeCode + ", " + "queryResponseCode=" + queryResponseCode + ", " + "queryErrorCode=" + queryErrorCode + ", " + "acknowledgementDetail=" + acknowledgementDetail + "]";
	}
}
