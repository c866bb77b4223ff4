/*
 * Holds the one CdaCodeMapper, created eagerly when the class loads with the map set "cda" and
 * null as the second argument; instance() always returns that object.
 */
package com.lanbelor.xds.codes.mapping;

/**
 * The code maps of the CDA transform (<code>&lt;configdir&gt;/codemaps/cda/</code>); its folders (styles, jtidy) lie below <code>&lt;configdir&gt;</code>.
 */
public class CdaCodeMapper extends BaseCodeMapper
{
	private static final CdaCodeMapper instance = new CdaCodeMapper();

	private CdaCodeMapper()
	{
		super("cda", null);
	}

	public static CdaCodeMapper instance()
	{
		return instance;
	}
}
