/*
 * Carries one access-controlled resource from where it is found in a message, through the policy
 * decision, to XML and back. serializeToXml writes it, optionally with a copy of the message
 * element and optionally in pure XACML form. deSerializeFromXml reads the non-pure form again,
 * rebuilding attribute values as integer, dateTime or string by their DataType. The decision
 * fields start as not allowed and empty and change only through the setters.
 */
package com.lanbelor.interceptor.resources;

import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.DateTimeAttribute;
import com.sun.xacml.attr.IntegerAttribute;
import com.sun.xacml.attr.StringAttribute;

import java.net.URI;
import java.util.ArrayList;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One resource of a message under access control (an XDS document entry, a submission set, a
 * patient, a SOAP action ...): the message element it stands for, its id and type, the XACML
 * attributes read from it, and after enforcement the decision (allowed, outcome text, the decision
 * element and the obligations the PDP returned).
 * <p>
 * Serialized form (XACML 2.0 context namespace):
 * <pre>
 * &lt;Resource ResourceID=".." ResourceType=".."&gt;
 *   &lt;ResourceContent&gt;..the message element..&lt;/ResourceContent&gt;   (only when asked for)
 *   &lt;Attribute AttributeId=".." DataType=".." XdsId=".."&gt;&lt;AttributeValue&gt;..&lt;/AttributeValue&gt;&lt;/Attribute&gt; ...
 * &lt;/Resource&gt;
 * </pre>
 * The pure XACML form (for a request context) leaves out ResourceID, ResourceType and XdsId and
 * starts with the resource-id attribute.
 */
public class InterceptorResource
{
	public static final String XACML_CTX_NS = "urn:oasis:names:tc:xacml:2.0:context:schema:os";
	public static final String RESOURCE_ID = "urn:oasis:names:tc:xacml:1.0:resource:resource-id";

	/**
	 * The message element this resource stands for; it may be null, and then no ResourceContent is
	 * written.
	 */
	private Element resource;
	private String resourceID;
	private String resourceType;
	private ArrayList<XACMLAttribute> attributes;

	private boolean allowed = false;
	private String outcome = null;
	private Element outcomeElem = null;
	private Element obligationElement = null;

	public InterceptorResource(Element resource, String resourceID, String resourceType, ArrayList<XACMLAttribute> attributes)
	{
		this.resource = resource;
		this.resourceID = resourceID;
		this.resourceType = resourceType;
		// A null list becomes an empty one, so the serialization loops and toString never meet
		// null.
		this.attributes = (attributes == null) ? new ArrayList<XACMLAttribute>() : attributes;
	}

	public Element getResource()
	{
		return resource;
	}

	public String getResourceID()
	{
		return resourceID;
	}

	public String getResourceType()
	{
		return resourceType;
	}

	public ArrayList<XACMLAttribute> getAttributes()
	{
		return attributes;
	}

	public boolean isAllowed()
	{
		return allowed;
	}

	public void setAllowed(boolean allowed)
	{
		this.allowed = allowed;
	}

	public String getOutcome()
	{
		return outcome;
	}

	public void setOutcome(String outcome)
	{
		this.outcome = outcome;
	}

	public Element getOutcomeElem()
	{
		return outcomeElem;
	}

	public void setOutcomeElem(Element outcomeElem)
	{
		this.outcomeElem = outcomeElem;
	}

	public Element getObligationElement()
	{
		return obligationElement;
	}

	public void setObligationElement(Element obligationElement)
	{
		this.obligationElement = obligationElement;
	}

	/**
	 * The resource with its ids and the XDS ids of its attributes.
	 * @param withContent also copy the message element into a ResourceContent child
	 */
	public Element serializeToXml(Document doc, boolean withContent)
	{
		// Passes xacmlOnly as false, so ResourceID, ResourceType and XdsId are written.
		return serializeToXml(doc, withContent, false);
	}

	/**
	 * @param doc the document that creates the element (it is not appended)
	 * @param withContent also copy the message element into a ResourceContent child
	 * @param xacmlOnly only what an XACML 2.0 request context Resource holds
	 */
	public Element serializeToXml(Document doc, boolean withContent, boolean xacmlOnly)
	{
		Element res = doc.createElementNS(XACML_CTX_NS, "Resource");
		// Declares the default namespace explicitly, so the prefixless elements keep the XACML
		// context namespace when the tree is written out as text.
		res.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", XACML_CTX_NS);
		if (!xacmlOnly)
		{
			if (resourceID != null)
				res.setAttribute("ResourceID", resourceID);
			if (resourceType != null)
				res.setAttribute("ResourceType", resourceType);
		}
		if (withContent && resource != null)
		{
			Element content = doc.createElementNS(XACML_CTX_NS, "ResourceContent");
			// importNode makes a deep copy owned by doc, so the message element stays where it
			// was.
			content.appendChild(doc.importNode(resource, true));
			res.appendChild(content);
		}
		// If no attribute already carries the resource-id, one is made from resourceID, placed
		// before all others and without XdsId: a resource "doc1" with only a classCode attribute
		// gives resource-id "doc1" first, then classCode.
		boolean hasResId = false;
		for (XACMLAttribute a : attributes)
			hasResId |= RESOURCE_ID.equals(a.getId().toString());
		if (!hasResId && resourceID != null)
			res.appendChild(attributeElem(doc, RESOURCE_ID, StringAttribute.identifier, resourceID, null, null));
		for (XACMLAttribute a : attributes)
		{
			// The value is written in its XACML text form; issuer and issue instant appear only
			// when set.
			Element ae = attributeElem(doc, a.getId().toString(), a.getType().toString(), a.getValue().encode(), a.getIssuer(),
					a.getIssueInstant());
			// Only the non-XACML form carries XdsId. A resource-id attribute in the list that has
			// no XdsId therefore looks like the added one, and deSerializeFromXml drops it on
			// reading.
			if (!xacmlOnly && a.getXdsId() != null)
				ae.setAttribute("XdsId", a.getXdsId());
			res.appendChild(ae);
		}
		return res;
	}

	private static Element attributeElem(Document doc, String id, String type, String value, String issuer, DateTimeAttribute issueInstant)
	{
		Element ae = doc.createElementNS(XACML_CTX_NS, "Attribute");
		ae.setAttribute("AttributeId", id);
		ae.setAttribute("DataType", type);
		if (issuer != null)
			ae.setAttribute("Issuer", issuer);
		if (issueInstant != null)
			ae.setAttribute("IssueInstant", issueInstant.encode());
		Element v = doc.createElementNS(XACML_CTX_NS, "AttributeValue");
		v.setTextContent(value);
		ae.appendChild(v);
		return ae;
	}

	/**
	 * Reads a resource written by serializeToXml. The resource-id attribute added there for a
	 * resource without one (it has no XdsId) is left out again.
	 */
	public static InterceptorResource deSerializeFromXml(Element elem) throws Exception
	{
		// hasAttribute is checked because DOM getAttribute gives an empty string for a missing
		// attribute; missing ids stay null instead.
		String id = elem.hasAttribute("ResourceID") ? elem.getAttribute("ResourceID") : null;
		String type = elem.hasAttribute("ResourceType") ? elem.getAttribute("ResourceType") : null;
		Element content = null;
		ArrayList<XACMLAttribute> attrs = new ArrayList<XACMLAttribute>();
		NodeList nl = elem.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element c = (Element) n;
			// Elements from a parser without namespace support have no local name, so the node
			// name is used then; a prefixed name would then not match.
			String ln = (c.getLocalName() != null) ? c.getLocalName() : c.getNodeName();
			if (ln.equals("ResourceContent"))
			{
				NodeList cl = c.getChildNodes();
				// Only the first element child of ResourceContent is taken; text and further
				// elements are ignored.
				for (int j = 0; j < cl.getLength() && content == null; j++)
					if (cl.item(j).getNodeType() == Node.ELEMENT_NODE)
						content = (Element) cl.item(j);
			}
			else if (ln.equals("Attribute"))
			{
				String attId = c.getAttribute("AttributeId");
				String xdsId = c.hasAttribute("XdsId") ? c.getAttribute("XdsId") : null;
				// A resource-id without XdsId is the one serializeToXml added, or part of the pure
				// XACML form; its text fills the id only when no ResourceID attribute was present.
				if (xdsId == null && RESOURCE_ID.equals(attId))
				{
					if (id == null)
						id = c.getTextContent().trim();
					continue;
				}
				String issuer = c.hasAttribute("Issuer") ? c.getAttribute("Issuer") : null;
				DateTimeAttribute instant = c.hasAttribute("IssueInstant") ? new DateTimeAttribute(parseDate(c.getAttribute("IssueInstant"))) : null;
				// Text is trimmed before parsing; a malformed URI, number or date makes the whole
				// read fail with an exception.
				attrs.add(new XACMLAttribute(xdsId, new URI(attId), issuer, instant, value(c.getAttribute("DataType"), c.getTextContent().trim())));
			}
		}
		return new InterceptorResource(content, id, type, attrs);
	}

	/**
	 * Only the integer and dateTime data types are rebuilt; every other DataType, such as boolean,
	 * is read back as a StringAttribute.
	 */
	private static AttributeValue value(String dataType, String text) throws Exception
	{
		if (IntegerAttribute.identifier.equals(dataType))
			return new IntegerAttribute(Long.parseLong(text));
		if (DateTimeAttribute.identifier.equals(dataType))
			return new DateTimeAttribute(parseDate(text));
		return new StringAttribute(text);
	}

	private static java.util.Date parseDate(String s) throws Exception
	{
		// Parses an XML Schema dateTime with a new DatatypeFactory on each call;
		// toGregorianCalendar takes a value without a time zone in the JVM's default zone.
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(s).toGregorianCalendar().getTime();
	}

	/** a new empty namespace aware document */
	static Document newDocument() throws Exception
	{
		// Builds the empty document in which InterceptorResourceList creates its whole tree.
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().newDocument();
	}

	@Override
	public String toString()
	{
		// Shows counts only, so the text never holds attribute values or message content.
		return "InterceptorResource[" + resourceType + ":" + resourceID + ", allowed=" + allowed + ", outcome=" + outcome
				+ ", attributes=" + attributes.size() + "]";
	}
}
