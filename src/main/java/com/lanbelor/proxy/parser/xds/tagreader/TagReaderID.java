/*
 * Uses the object's own id value as the value of the tag, storing whatever getId returns in the
 * tag map under the tag id.
 */
package com.lanbelor.proxy.parser.xds.tagreader;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.sun.xacml.ctx.Attribute;

import java.util.ArrayList;

public class TagReaderID extends XdsTagReaderBase<String>
{
	/**
	 *
	 * @param objBase XdsObjBase
	 * @param tag XdsTagBase
	 * @return XdsValue<String>
	 */
	@Override
	public XdsValueString readTag(XdsObjBase objBase, XdsTagBase tag) throws Exception
	{
		XdsValueString o = (XdsValueString)objBase.getTagMap().get(tag.getId());
		if (o == null)
		{
			// No new holder is made here; if getId returns null, the map check fails again on
			// every call.
			o = objBase.getId();
			objBase.getTagMap().put(tag.getId(), o);
		}
		return o;
	}
	@Override
	public void addToAttributesList(String id, ArrayList<Attribute> list, Object o) throws Exception
	{
		addStringToAttributesList(id, list, o);	
	}
}
