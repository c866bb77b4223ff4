/*
 * Value object for a coded concept. Identity rests on code system and code only: compareTo, equals
 * and hashCode all ignore the code system name and the display. Two descriptors with the same code
 * and system are therefore equal and hash alike even with different display texts. clone copies
 * the four string fields into a new instance.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;

/**
 * A coded value (HL7 CD): code, code system (OID), code system name and display name.
 */
public class ConceptDescriptor implements Serializable, Cloneable, Comparable<ConceptDescriptor>
{
	private static final long serialVersionUID = 6385617034478418235L;

	private String strCode;
	private String strCodeSystem;
	private String strCodeSystemName;
	private String strDisplay;

	public ConceptDescriptor()
	{
	}

	public ConceptDescriptor(String strCode)
	{
		this.strCode = strCode;
	}

	public ConceptDescriptor(String strCode, String strCodeSystem)
	{
		this.strCode = strCode;
		this.strCodeSystem = strCodeSystem;
	}

	public ConceptDescriptor(String strCode, String strCodeSystem, String strCodeSystemName, String strDisplay)
	{
		this.strCode = strCode;
		this.strCodeSystem = strCodeSystem;
		this.strCodeSystemName = strCodeSystemName;
		this.strDisplay = strDisplay;
	}

	public String getCode() { return strCode; }
	public void setCode(String strCode) { this.strCode = strCode; }
	public String getCodeSystem() { return strCodeSystem; }
	public void setCodeSystem(String strCodeSystem) { this.strCodeSystem = strCodeSystem; }
	public String getCodeSystemName() { return strCodeSystemName; }
	public void setCodeSystemName(String strCodeSystemName) { this.strCodeSystemName = strCodeSystemName; }
	public String getDisplay() { return strDisplay; }
	public void setDisplay(String strDisplay) { this.strDisplay = strDisplay; }

	/**
	 * @return true if the code is set (not empty)
	 */
	public boolean hasValue()
	{
		// Only the code counts, so a descriptor with a display but no code has no value.
		return strCode != null && strCode.length() > 0;
	}

	@Override
	public ConceptDescriptor clone()
	{
		return new ConceptDescriptor(strCode, strCodeSystem, strCodeSystemName, strDisplay);
	}

	/**
	 * Orders by code system, then code (null first).
	 */
	public int compareTo(ConceptDescriptor o)
	{
		// The code system is compared first, so descriptors group by system before code. A null
		// system sorts before any set one, so (null, B) comes before (S, A), written as (system,
		// code).
		int c = cmp(strCodeSystem, o.strCodeSystem);
		return c != 0 ? c : cmp(strCode, o.strCode);
	}

	private static int cmp(String a, String b)
	{
		if (a == null)
			return b == null ? 0 : -1;
		// String compareTo is case sensitive, so ordering and equality treat codes that differ
		// only in case as different.
		return b == null ? 1 : a.compareTo(b);
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality goes through compareTo and instanceof, so a null argument is never equal.
		return o instanceof ConceptDescriptor && compareTo((ConceptDescriptor) o) == 0;
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, which keeps hash codes consistent with equality.
		return (strCode == null ? 0 : strCode.hashCode()) * 31 + (strCodeSystem == null ? 0 : strCodeSystem.hashCode());
	}

	@Override
	public String toString()
	{
		return "ConceptDescriptor [Code=" + strCode + ", CodeSystem=" + strCodeSystem + ", CodeSystemName=" + strCodeSystemName + ", Display=" + strDisplay + "]";
	}
}
