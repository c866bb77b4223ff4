/*
 * Builds a list of classifications from the slot named by the tag id and caches it per object in
 * the tag map; the attribute hook passes its argument to the base helper, which casts it to
 * String.
 */
package com.lanbelor.proxy.parser.xds.tagreader;

import com.lanbelor.proxy.parser.xds.XdsResultReader;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.sun.xacml.ctx.Attribute;

import java.util.ArrayList;

public class TagReaderSlotClassificationList extends XdsTagReaderBase<ArrayList<XdsValueClassification>>
{
	/**
	 * 
	 * @param objBase XdsObjBase
	 * @param tag XdsTagBase
	 * @return XdsValue<ArrayList<XdsValueClassification>>
	 */
	@Override
	public XdsValueClassificationList readTag(XdsObjBase objBase, XdsTagBase tag) throws Exception
	{
		XdsValueClassificationList o = (XdsValueClassificationList)objBase.getTagMap().get(tag.getId());
		if (o == null)
		{
			o = new XdsValueClassificationList();
			// The list is filled through the argument, so whatever the call returns is ignored and
			// an empty list is cached like a filled one.
			XdsResultReader.getMultiClassificationFromSlotList(objBase,  o, tag.getId());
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
