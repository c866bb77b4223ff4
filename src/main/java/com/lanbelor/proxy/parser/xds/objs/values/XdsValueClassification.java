/*
 * Stores a classification as a three-slot Object array indexed by NODE_REPRESENTATION, VALUE and
 * SCHEMAS, with typed getters and setters over those slots; the slots can also be reached by index
 * or by the names code and value.
 */
package com.lanbelor.proxy.parser.xds.objs.values;

import java.util.ArrayList;

public class XdsValueClassification extends XdsValue<Object[]> 
{
	public final static int NODE_REPRESENTATION 	= 0;
	public final static int VALUE					= 1;
	public final static int SCHEMAS					= 2;
	public XdsValueClassification(String nodeRepresentation, String value, ArrayList<String> schemas)
	{
		super(new Object[]{nodeRepresentation, value, schemas}, XdsValue.V_TYPE_CLASSIFICATION);
	}

	@Override
	public String toString() 
	{
		// Prints the VALUE slot labelled dsp before the NODE_REPRESENTATION slot labelled code.
		return "( dsp '" + getValue() + "', code '" + getNodeRepresentation() + "', schemas '" + getSchemas() +"' )";
	}
	
	public String getNodeRepresentation()
	{
		return (String)value()[NODE_REPRESENTATION];
	}
	public void setNodeRepresentation(String nodeRepresentation)
	{
		value()[NODE_REPRESENTATION] = nodeRepresentation;
	}
	public ArrayList<String> getSchemas()
	{
		return (ArrayList<String>)value()[SCHEMAS];
	}
	public void setSchemas(ArrayList<String> schemas)
	{
		value()[SCHEMAS] = schemas;
	}
	public String getValue()
	{
		return (String)value()[VALUE];
	}
	/**
	 * Overloads rather than overrides the inherited setValue, so it replaces only the VALUE slot,
	 * while setValue with an array replaces all three.
	 */
	public void setValue(String value)
	{
		value()[VALUE] = value;
	}
	public String getClassificationValue(String tagName) throws Exception
	{
		if ("code".equalsIgnoreCase(tagName))
			return getNodeRepresentation();
		else if ("value".equalsIgnoreCase(tagName))
			return getValue();
		else throw new Exception("XdsValueClassification unknown classification value type ! use: code or value");
	}
	public String getClassificationValue(int tag)
	{
		return (String)value()[tag];
	}
	
	public void setClassificationValue(int tag, Object value)
	{
		value()[tag] = value;
	}
}
