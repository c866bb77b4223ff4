/*
 * Holds an immutable code and coding scheme pair and renders it as the value string a stored query
 * expects.
 */
package com.lanbelor.xds.query.stored.parameter;

/**
 * One coded value of a stored query parameter: the code and its coding scheme.
 */
public class CodeSchema
{
	private final String code;
	private final String schema;

	/**
	 * @param schema the coding scheme, may be null
	 */
	public CodeSchema(String code, String schema)
	{
		this.code = code;
		this.schema = schema;
	}

	public String getCode()
	{
		return code;
	}

	public String getSchema()
	{
		return schema;
	}

	/**
	 * @return the value as a stored query takes it (a CE: code, no display name, coding scheme):
	 *         "code^^scheme", or the code alone without scheme
	 */
	public String toQueryValue()
	{
		// ("X", "S") gives "X^^S", while ("X", null) and ("X", "") give "X" alone.
		return schema == null || schema.length() == 0 ? code : code + "^^" + schema;
	}

	@Override
	public String toString()
	{
		return toQueryValue();
	}
}
