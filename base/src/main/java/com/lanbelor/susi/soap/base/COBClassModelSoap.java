/*
 * A holder that cannot be instantiated. Its init method has an empty body, so calling it has no
 * effect beyond loading this class.
 */
package com.lanbelor.susi.soap.base;

/**
 * Registration of the SOAP configuration elements in COBClassModel. The SOAP module defines no
 * element classes of its own here; init() only loads this class.
 */
public final class COBClassModelSoap
{
	private COBClassModelSoap()
	{
	}

	public static void init()
	{
	}
}
