/*
 * Reads all classifications for a tag as one XdsValueClassificationList via XdsResultReader,
 * caching it per object in the tag map keyed by tag id.
 */
package com.lanbelor.proxy.parser.xds.tagreader;

import com.lanbelor.proxy.parser.xds.XdsResultReader;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.sun.xacml.ctx.Attribute;

import java.util.ArrayList;

public class TagReaderClassificationList extends XdsTagReaderBase<ArrayList<XdsValueClassification>>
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
		// The cast means an entry stored under this id by another reader type throws
		// ClassCastException here.
		XdsValueClassificationList o = (XdsValueClassificationList)objBase.getTagMap().get(tag.getId());
		if (o == null)
		{
			o = XdsResultReader.getMultiClassification(objBase, tag.getId());
			// As with single classifications, a null result leaves no usable cache entry and is
			// fetched again next time.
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
