/*
 * Reads a slot value as a date for the tag id, using the object's configured time zone, and caches
 * the XdsValueDate per object in the tag map.
 */
package com.lanbelor.proxy.parser.xds.tagreader;

import com.lanbelor.proxy.parser.xds.XdsResultReader;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueDate;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.sun.xacml.ctx.Attribute;

import java.util.ArrayList;
import java.util.Date;

public class TagReaderSlotDate extends XdsTagReaderBase<Date>
{
	/**
	 *
	 * @param objBase XdsObjBase
	 * @param tag XdsTagBase
	 * @return XdsValue<Date>
	 */
	@Override
	public XdsValueDate readTag(XdsObjBase objBase, XdsTagBase tag) throws Exception
	{
		XdsValueDate o = (XdsValueDate)objBase.getTagMap().get(tag.getId());
		if (o == null)
		{
			o = new XdsValueDate(objBase.getCfg().getTimeZone());
			String str = XdsResultReader.getSpecifiedSlotValue(objBase, o, tag.getId());
			// The same text goes to both fields: valueStr is parsed into the Date, while
			// orgStrValue keeps the text as first read.
			o.setValueStr(str);
			o.setOrgStrValue(str);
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
