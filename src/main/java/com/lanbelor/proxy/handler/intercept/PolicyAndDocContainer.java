/*
 * Pairs one policy DOM element with an ordered list of XDS documents; the list starts empty, grows
 * only through addDoc, and getDocList hands out that same list.
 */
package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.proxy.parser.xds.objs.XdsDoc;

import java.util.LinkedList;

import org.w3c.dom.Element;

public class PolicyAndDocContainer
{

	private Element policy;
	private LinkedList<XdsDoc> doclist = new LinkedList<XdsDoc>();

	public Element getPolicy()
	{
		return policy;
	}

	public void setPolicy(Element policy)
	{
		this.policy = policy;
	}

	public void addDoc(XdsDoc doc)
	{
		doclist.add(doc);
	}

	public LinkedList<XdsDoc> getDocList()
	{
		return doclist;
	}

}
