/*
 * Reads every value of the slot named by the tag id as a string list through XdsResultReader and
 * caches it per object as an XdsValueStringList.
 */
package com.lanbelor.proxy.parser.xds.tagreader;

import com.lanbelor.proxy.parser.xds.XdsResultReader;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.sun.xacml.ctx.Attribute;

import java.util.ArrayList;

public class TagReaderSlotList extends XdsTagReaderBase<ArrayList<String>>
{
	/**
	 *
	 * @param objBase XdsObjBase
	 * @param tag XdsTagBase
	 * @return XdsValue<ArrayList<String>>
	 */
	@Override
	public XdsValueStringList readTag(XdsObjBase objBase, XdsTagBase tag) throws Exception
	{
		XdsValueStringList o = (XdsValueStringList)objBase.getTagMap().get(tag.getId());
		if (o == null)
		{
			// Starts with a null list that the helper's result replaces; the holder itself is
			// cached even if that result is null, so the slot is not read again.
			o = new XdsValueStringList(null);
			o.setValue(XdsResultReader.getSpecifiedSlotMultiValue(objBase, o, tag.getId()));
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
