/*
 * String-list value tagged with the V_TYPE_STRING_LIST type code.
 */
package com.lanbelor.proxy.parser.xds.objs.values;

import java.util.ArrayList;

public class XdsValueStringList extends XdsValue<ArrayList<String>>
{
	public XdsValueStringList(ArrayList<String> valueStrList)
	{
		super(valueStrList, XdsValue.V_TYPE_STRING_LIST);
	}
}
