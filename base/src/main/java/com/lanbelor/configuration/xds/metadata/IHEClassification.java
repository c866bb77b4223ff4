/*
 * Holds one coded metadata value as a code, a display name and a list of coding schemes, of which
 * getFirstSchema returns the first. Both constructors and setSchema turn null into an empty list,
 * so schema is never null and getFirstSchema needs no null check.
 */
package com.lanbelor.configuration.xds.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A coded XDS metadata value (ebRIM Classification): the code (nodeRepresentation), its display
 * name (value) and the coding scheme(s) it comes from. Used for classCode, typeCode, formatCode,
 * healthcareFacilityTypeCode, practiceSettingCode, confidentialityCode, eventCodeList,
 * contentTypeCode and the folder codeList.
 */
public class IHEClassification
{
	private String nodeRepresentation;
	private String value;
	private List<String> schema;

	/**
	 * @param nodeRepresentation the code
	 * @param value the display name
	 * @param schema the coding scheme, may be null
	 */
	public IHEClassification(String nodeRepresentation, String value, String schema)
	{
		this.nodeRepresentation = nodeRepresentation;
		this.value = value;
		this.schema = new ArrayList<String>();
		if (schema != null)
			this.schema.add(schema);
	}

	/**
	 * @param schema the coding schemes, the first is the one written; may be null
	 */
	public IHEClassification(String nodeRepresentation, String value, List<String> schema)
	{
		this.nodeRepresentation = nodeRepresentation;
		this.value = value;
		// Copies the given list, so later changes to the caller's list do not reach this object.
		this.schema = schema == null ? new ArrayList<String>() : new ArrayList<String>(schema);
	}

	public String getNodeRepresentation()
	{
		return nodeRepresentation;
	}

	public void setNodeRepresentation(String nodeRepresentation)
	{
		this.nodeRepresentation = nodeRepresentation;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * @return the coding schemes, never null
	 */
	public List<String> getSchema()
	{
		return schema;
	}

	public void setSchema(List<String> schema)
	{
		// Unlike the constructor, keeps the caller's list itself, so later changes to either side
		// are shared.
		this.schema = schema == null ? new ArrayList<String>() : schema;
	}

	/**
	 * @return the first coding scheme, null if there is none
	 */
	public String getFirstSchema()
	{
		// An empty list yields null rather than an exception.
		return schema.size() > 0 ? schema.get(0) : null;
	}

	@Override
	public String toString()
	{
		// Example: code C1, name N1 and scheme S1 print as C1^N1^[S1].
		return nodeRepresentation + "^" + value + "^" + schema;
	}
}
