/*
 * Holds one coded stored query parameter as an array of CodeSchema values plus the word that
 * combines them. isAnd tells the query builder which slot layout to use, and toString joins the
 * values with the combination word for logs.
 */
package com.lanbelor.xds.query.stored.parameter;

/**
 * A coded stored query parameter (e.g. $XDSDocumentEntryClassCode): its values and how they
 * combine. "or" puts all values into one slot (a match on any value); "and" gives one slot per
 * value (each value must match, as for $XDSDocumentEntryEventCodeList and $XDSFolderCodeList).
 */
public class CodeQueryParameter
{
	public static final String OR = "or";
	public static final String AND = "and";

	private final CodeSchema[] codeSchema;
	private final String combination;

	/**
	 * @param combination "or" or "and"; null is "or"
	 */
	public CodeQueryParameter(CodeSchema[] codeSchema, String combination)
	{
		this.codeSchema = codeSchema;
		// Null becomes OR; any other string is kept as given, and isAnd compares it ignoring case.
		this.combination = combination == null ? OR : combination;
	}

	public CodeSchema[] getCodeSchema()
	{
		return codeSchema;
	}

	public String getCombination()
	{
		return combination;
	}

	/**
	 * Only "and" in any case counts as and; every other value, "OR" included, is treated as or.
	 */
	public boolean isAnd()
	{
		return AND.equalsIgnoreCase(combination);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Values "A^^s" and "B" with combination "and" give "A^^s and B"; a null or empty array
		// gives "".
		for (int i = 0; codeSchema != null && i < codeSchema.length; i++)
			sb.append(i == 0 ? "" : " " + combination + " ").append(codeSchema[i]);
		return sb.toString();
	}
}
