/*
 * Holds a list of classifications, created empty, with add and remove working on it in place and
 * getXmlRef narrowing the stored reference to a list of DOM nodes by an unchecked cast.
 */
package com.lanbelor.proxy.parser.xds.objs.values;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class XdsValueClassificationList extends XdsValue<ArrayList<XdsValueClassification>>
{
	public XdsValueClassificationList()
	{
		super(new ArrayList<XdsValueClassification>(), XdsValue.V_TYPE_CLASSIFICATION_LIST);
	}
	
	@Override
    public String toString()
    {
		return value() + "";
    }
	public boolean add(XdsValueClassification c)
	{
		return value().add(c);
	}
	public boolean remove(XdsValueClassification c)
	{
		return value().remove(c);
	}
	@Override
	public ArrayList<Node> getXmlRef()
	{
		return (ArrayList<Node>)super.getXmlRef();
	}
	
}
