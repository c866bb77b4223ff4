/*
 * String value tagged with the V_TYPE_STRING type code.
 */
package com.lanbelor.proxy.parser.xds.objs.values;

public class XdsValueString extends XdsValue<String>
{
	public XdsValueString(String valueStr)
	{
		super(valueStr, XdsValue.V_TYPE_STRING);
	}
}
