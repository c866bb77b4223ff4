/*
 * Wraps the Hl7PatId a PIX query asks about. getDomain renders its assigning authority for the
 * query, and toString is used in the query logs.
 */
package com.lanbelor.adapter.util;

/**
 * The patient ID a PIX query asks for.
 */
public class PixQID
{
	private final Hl7PatId patId;

	public PixQID(Hl7PatId patId)
	{
		this.patId = patId;
	}

	public Hl7PatId getPatId()
	{
		return patId;
	}

	/** @return the assigning authority as "namespace&amp;universal ID&amp;type" */
	public String getDomain()
	{
		String ns = patId.getNameSpace() == null ? "" : patId.getNameSpace();
		// Namespace HOSP with domain HOSP (namespace only) gives HOSP&&. Namespace null with
		// domain 1.2.3 and type null gives &1.2.3&ISO. The type is written only together with a
		// universal ID.
		String uid = patId.getDomainId() == null || patId.getDomainId().equals(patId.getNameSpace()) ? "" : patId.getDomainId();
		String type = uid.length() == 0 ? "" : (patId.getDomainType() == null ? "ISO" : patId.getDomainType());
		return ns + "&" + uid + "&" + type;
	}

	public String toString()
	{
		return "PixQID " + patId.toShortString();
	}
}
