/*
 * Collects what a demographics query produced for MakePdqRSP: the patients become PID segments,
 * hits, payload and remaining become QAK-4 to QAK-6, and a non-null error switches the response to
 * AE.
 */
package com.melvitro.hl7.applications.pdq;

import com.melvitro.dto.pix.PixPatientDto;

import java.util.ArrayList;

/**
 * The result of a patient demographics query as it goes into an RSP^K22: the patients found, the
 * QAK counters (hits, payload in this response, remaining) and an error text if the query failed.
 */
public class PDQQueryResult
{
	/**
	 * Starts as an empty list, and setPatients swaps null for a new empty list, so getPatients
	 * stays non-null and MakePdqRSP can call size on it.
	 */
	private ArrayList<PixPatientDto> patients = new ArrayList<PixPatientDto>();
	/**
	 * The counters start at 0 and are written to the response exactly as set.
	 */
	private int hits = 0;
	private int payload = 0;
	private int remaining = 0;
	private String genericError = null;

	public ArrayList<PixPatientDto> getPatients()
	{
		return patients;
	}

	public void setPatients(ArrayList<PixPatientDto> patients)
	{
		this.patients = patients == null ? new ArrayList<PixPatientDto>() : patients;
	}

	public int getHits()
	{
		return hits;
	}

	public void setHits(int hits)
	{
		this.hits = hits;
	}

	public int getPayload()
	{
		return payload;
	}

	public void setPayload(int payload)
	{
		this.payload = payload;
	}

	public int getRemaining()
	{
		return remaining;
	}

	public void setRemaining(int remaining)
	{
		this.remaining = remaining;
	}

	/** @return the error text, null if the query succeeded */
	public String getGenericError()
	{
		return genericError;
	}

	public void setGenericError(String genericError)
	{
		this.genericError = genericError;
	}

	public String toString()
	{
		return "PDQQueryResult hits " + hits + ", payload " + payload + ", remaining " + remaining + (genericError == null ? "" : ", error " + genericError);
	}
}
