/*
 * Reads a localized string for the tag id from the object's XML reference through XdsResultReader
 * and caches it per object as an XdsValueString.
 */
package com.lanbelor.proxy.parser.xds.tagreader;

import com.lanbelor.proxy.parser.xds.XdsResultReader;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.sun.xacml.ctx.Attribute;

import java.util.ArrayList;

public class TagReaderLocalizedString extends XdsTagReaderBase<String>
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
			o = new XdsValueString(null);
			// Unlike the slot readers, the helper gets the XML reference rather than the object;
			// the non-null holder is cached even when the text found is null.
			o.setValue(XdsResultReader.getLocalizedStringValue(objBase.getXmlRef(), o, tag.getId()));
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
