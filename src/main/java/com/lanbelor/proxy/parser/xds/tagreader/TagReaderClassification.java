/*
 * Reads a single classification for a tag through XdsResultReader and caches it in the object's
 * tag map under the tag id; the attribute hook forwards to the base helper, which casts its
 * argument to String.
 */
package com.lanbelor.proxy.parser.xds.tagreader;

import com.lanbelor.proxy.parser.xds.XdsResultReader;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.sun.xacml.ctx.Attribute;

import java.util.ArrayList;

public class TagReaderClassification extends XdsTagReaderBase<Object[]>
{
	/**
	 * 
	 * @param objBase XdsObjBase
	 * @param tag XdsTagBase
	 * @return XdsValue<Object[]>
	 */
	@Override
	public XdsValueClassification readTag(XdsObjBase objBase, XdsTagBase tag) throws Exception
	{
		XdsValueClassification o = (XdsValueClassification)objBase.getTagMap().get(tag.getId());
		if (o == null)
		{
			o = XdsResultReader.getClassification(objBase, tag.getId());
			// A null result is stored too, but the null check above cannot tell it from an absent
			// entry, so it is looked up again on the next call.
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
