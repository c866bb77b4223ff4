/*
 * Reads a tag as the attribute named by the tag id on the object's XML reference, caching the
 * resulting XdsValueString in the object's tag map so later reads of the same id reuse it.
 */
package com.lanbelor.proxy.parser.xds.tagreader;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.sun.xacml.ctx.Attribute;

import java.util.ArrayList;

public class TagReaderAttribute extends XdsTagReaderBase<String>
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
			o = new XdsValueString(objBase.getXmlRef().getAttribute(tag.getId()));
			// The value points at the object's own XML reference, the element the attribute was
			// read from.
			o.setXmlRef(objBase.getXmlRef());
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
