package com.lanbelor.proxy.parser.xds.tagreader;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;

import java.net.URI;
import java.util.ArrayList;

/**
 * Base for tag readers. readTag yields the value for a tag, and addToAttributesList turns a value
 * into a XACML attribute.
 */
public abstract class XdsTagReaderBase<T>
{
	/**
	 * 
	 * @param objBase XdsObjBase
	 * @param tag XdsTagBase
	 * @return XdsValue<T>
	 */
	public abstract XdsValue<T> readTag(XdsObjBase objBase, XdsTagBase tag) throws Exception;
	
	public abstract void addToAttributesList(String id, ArrayList<Attribute> list, Object o) throws Exception;
	
	/**
	 * id must parse as a URI, and o must be a String or the cast throws. No issuer or issue
	 * instant is set.
	 */
	void addStringToAttributesList(String id, ArrayList<Attribute> list, Object o) throws Exception
	{
		list.add(new Attribute(
            new URI( id),
            null, // issuer, we don't need one
            null, // issue instant, none given
            new StringAttribute( (String)o )));
		Attribute n = new Attribute(
			    new URI("") ,
			    null, // issuer, we don't need one
			    null, // issue instant, none given
			    new StringAttribute("")); 		
	}
	
}
