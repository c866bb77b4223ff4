/*
 * Immutable holder of one condition. The field is an index into the element's table definition,
 * and the operator string is stored as given, with no check here that it is one of the listed
 * ones.
 */
package com.melvitro.dto.filter;

/**
 * One condition of a filter: field index, operator and value.
 * 
 * Operators: "=", "!=" (or "<>"), "<", "<=", ">", ">=", "like" (contains), "likeS" (ends with),
 * "likeE" (starts with) and "in" (value is a Collection or a comma separated list). A '*' in a like
 * value is a wildcard. "=" and "!=" with a null value test for NULL.
 */
public class FilterValue
{
	private int field;
	private String operator;
	private Object value;

	public FilterValue(int field, String operator, Object value)
	{
		// Nothing is checked or copied; a Collection passed for in is kept by reference.
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	public int getField()
	{
		return field;
	}

	public String getOperator()
	{
		return operator;
	}

	public Object getValue()
	{
		return value;
	}

	public String toString()
	{
		return field + " " + operator + " " + value;
	}
}
