/*
 * Reads and writes the three-part intendedRecipient slot value. fromSlotValue splits on the bar,
 * keeping empty parts, and turns each missing or empty part into null. toSlotValue writes nulls as
 * empty text and leaves out trailing empty parts, so a round trip keeps the parts that carry
 * values.
 */
package com.lanbelor.xds.metadata;

/**
 * One intended recipient of a submission set (slot intendedRecipient, "XON|XCN|XTN"): an
 * organisation, a person and/or a telecommunication address, HL7 v2 encoded.
 */
public class IntendedRecipient
{
	private String organisation;
	private String person;
	private String inet;

	public IntendedRecipient(String organisation, String person, String inet)
	{
		this.organisation = organisation;
		this.person = person;
		this.inet = inet;
	}

	/**
	 * @param value a slot value "XON|XCN|XTN" (trailing parts may be left out)
	 */
	public static IntendedRecipient fromSlotValue(String value)
	{
		// The limit of -1 keeps trailing empty strings, so "|X" yields ["", "X"] and positions
		// stay aligned. A null value throws NullPointerException.
		String[] p = value.split("\\|", -1);
		return new IntendedRecipient(part(p, 0), part(p, 1), part(p, 2));
	}

	private static String part(String[] p, int i)
	{
		// An index past the end and an empty part both give null.
		return i < p.length && p[i].length() > 0 ? p[i] : null;
	}

	/**
	 * @return the slot value "XON|XCN|XTN", empty trailing parts left out
	 */
	public String toSlotValue()
	{
		String v = n(organisation);
		if (person != null || inet != null)
			v += "|" + n(person);
		if (inet != null)
			v += "|" + inet;
		return v;
	}

	private static String n(String s)
	{
		return s == null ? "" : s;
	}

	public String getOrganisation()
	{
		return organisation;
	}

	public void setOrganisation(String organisation)
	{
		this.organisation = organisation;
	}

	public String getPerson()
	{
		return person;
	}

	public void setPerson(String person)
	{
		this.person = person;
	}

	public String getInet()
	{
		return inet;
	}

	public void setInet(String inet)
	{
		this.inet = inet;
	}

	@Override
	public String toString()
	{
		return toSlotValue();
	}
}
