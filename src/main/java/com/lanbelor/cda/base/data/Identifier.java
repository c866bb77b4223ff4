/*
 * Value object for an identifier with root and extension. compareTo, equals and hashCode all use
 * both fields, so two ids with the same root but different extensions differ.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;

/**
 * An instance identifier (HL7 II): root (an OID or UUID) and extension.
 */
public class Identifier implements Serializable, Cloneable, Comparable<Identifier>
{
	private static final long serialVersionUID = -4718021830453619346L;

	private String strRoot;
	private String strExtension;

	public Identifier()
	{
	}

	public Identifier(String strRoot)
	{
		this.strRoot = strRoot;
	}

	public Identifier(String strRoot, String strExtension)
	{
		this.strRoot = strRoot;
		this.strExtension = strExtension;
	}

	public String getRoot() { return strRoot; }
	public void setRoot(String strRoot) { this.strRoot = strRoot; }
	public String getExtension() { return strExtension; }
	public void setExtension(String strExtension) { this.strExtension = strExtension; }

	/**
	 * @return true if the root is set (not empty)
	 */
	public boolean hasValue()
	{
		// Only the root counts, so an extension without a root has no value.
		return strRoot != null && strRoot.length() > 0;
	}

	@Override
	public Identifier clone()
	{
		return new Identifier(strRoot, strExtension);
	}

	/**
	 * Orders by root, then extension (null first).
	 */
	public int compareTo(Identifier o)
	{
		int c = cmp(strRoot, o.strRoot);
		// Root first, then extension, with null before any set value, so (R, null) sorts before
		// (R, X).
		return c != 0 ? c : cmp(strExtension, o.strExtension);
	}

	private static int cmp(String a, String b)
	{
		if (a == null)
			return b == null ? 0 : -1;
		return b == null ? 1 : a.compareTo(b);
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality goes through compareTo and instanceof, so a null argument is never equal.
		return o instanceof Identifier && compareTo((Identifier) o) == 0;
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, which keeps hash codes consistent with equality.
		return (strRoot == null ? 0 : strRoot.hashCode()) * 31 + (strExtension == null ? 0 : strExtension.hashCode());
	}

	@Override
	public String toString()
	{
		return "Identifier [Root=" + strRoot + ", Extension=" + strExtension + "]";
	}
}
