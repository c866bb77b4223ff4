/*
 * Groups the resources of one request under a single action and writes them into one new document,
 * each resource serialized by InterceptorResource in its non-pure form.
 */
package com.lanbelor.interceptor.resources;

import com.sun.xacml.ctx.Attribute;

import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The resources of one patient under access control, by resource id, with the XACML action that
 * is asked for all of them (e.g. action-id "urn:ihe:iti:2007:RegistryStoredQuery").
 */
public class InterceptorResourceList extends LinkedHashMap<String, InterceptorResource>
{
	private static final long serialVersionUID = 1L;

	/**
	 * May be null; the list then serializes without an Action element.
	 */
	private final Attribute action;

	public InterceptorResourceList(Attribute action)
	{
		super();
		this.action = action;
	}

	public Attribute getAction()
	{
		return action;
	}

	/**
	 * &lt;ResourceList&gt; with the action as an XACML Action element and every resource as
	 * InterceptorResource.serializeToXml writes it.
	 * @param withContent also copy each resource's message element
	 */
	public Document serializeToXml(boolean withContent) throws Exception
	{
		Document doc = InterceptorResource.newDocument();
		Element root = doc.createElementNS(InterceptorResource.XACML_CTX_NS, "ResourceList");
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", InterceptorResource.XACML_CTX_NS);
		// The root becomes the document element before children are added; every element is
		// created by this one document, so no importNode is needed.
		doc.appendChild(root);
		if (action != null)
		{
			Element a = doc.createElementNS(InterceptorResource.XACML_CTX_NS, "Action");
			Element att = doc.createElementNS(InterceptorResource.XACML_CTX_NS, "Attribute");
			att.setAttribute("AttributeId", action.getId().toString());
			att.setAttribute("DataType", action.getType().toString());
			Element v = doc.createElementNS(InterceptorResource.XACML_CTX_NS, "AttributeValue");
			v.setTextContent(action.getValue().encode());
			att.appendChild(v);
			a.appendChild(att);
			root.appendChild(a);
		}
		// LinkedHashMap iterates in insertion order, so resources appear in the order they were
		// put; putting an existing id again replaces the resource in its old position.
		for (InterceptorResource r : values())
			root.appendChild(r.serializeToXml(doc, withContent));
		return doc;
	}
}
