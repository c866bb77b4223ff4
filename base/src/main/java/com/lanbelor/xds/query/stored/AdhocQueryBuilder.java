/*
 * Collects one query document. The constructor writes the fixed frame: the request root, the
 * response option, and the AdhocQuery with its id and optional home. Each add method then appends
 * one Slot under the AdhocQuery in call order, or several slots for AND codes, or none for empty
 * input. Because empty input is silently skipped, required values must be checked with require
 * before building. getDocument returns the live document, so later add calls still change it.
 */
package com.lanbelor.xds.query.stored;

import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.exception.MissingQueryArgumentException;
import com.lanbelor.xds.query.exception.QueryCreationException;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.util.RimUtil;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds one AdhocQueryRequest (ITI-18): the stored query id, the home community (XCA) and its
 * parameter slots. Strings are written quoted ('value', quotes doubled), lists as
 * ('a','b'), times unquoted.
 */
class AdhocQueryBuilder
{
	private final Document doc;
	private final Element adhocQuery;

	/**
	 * @param returnType "LeafClass" (full objects) or "ObjectRef"
	 */
	AdhocQueryBuilder(String queryId, String homeCommunityId, String returnType) throws QueryCreationException
	{
		try
		{
			doc = RimUtil.newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new QueryCreationException("unable to create the query document :" + e.getMessage(), e);
		}
		Element root = doc.createElementNS(Identifier.NS_QUERY, "query:AdhocQueryRequest");
		// Declares both prefixes on the root so that every query: and rim: element below is bound
		// when the document is written out.
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:query", Identifier.NS_QUERY);
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rim", Identifier.NS_RIM);
		doc.appendChild(root);
		Element ro = doc.createElementNS(Identifier.NS_QUERY, "query:ResponseOption");
		ro.setAttribute("returnComposedObjects", "true");
		ro.setAttribute("returnType", returnType);
		root.appendChild(ro);
		adhocQuery = doc.createElementNS(Identifier.NS_RIM, "rim:AdhocQuery");
		adhocQuery.setAttribute("id", queryId);
		// An empty home community id counts as absent, so no home attribute is written.
		if (homeCommunityId != null && homeCommunityId.length() > 0)
			adhocQuery.setAttribute("home", homeCommunityId);
		root.appendChild(adhocQuery);
	}

	Document getDocument()
	{
		return doc;
	}

	static void require(Object value, String parameter) throws MissingQueryArgumentException
	{
		// A blank string (after trim) and an empty array count as missing, while an array whose
		// elements are all null or empty passes.
		if (value == null || (value instanceof String && ((String) value).trim().length() == 0) || (value instanceof Object[] && ((Object[]) value).length == 0))
			throw new MissingQueryArgumentException("stored query parameter " + parameter + " is required");
	}

	private void slot(String name, String value)
	{
		Element slot = doc.createElementNS(Identifier.NS_RIM, "rim:Slot");
		slot.setAttribute("name", name);
		Element vl = doc.createElementNS(Identifier.NS_RIM, "rim:ValueList");
		Element v = doc.createElementNS(Identifier.NS_RIM, "rim:Value");
		v.setTextContent(value);
		vl.appendChild(v);
		slot.appendChild(vl);
		adhocQuery.appendChild(slot);
	}

	private static String quote(String s)
	{
		// Doubles embedded quotes, so O'Neil becomes 'O''Neil'; a null string throws
		// NullPointerException, and that includes a null element of a list.
		return "'" + s.replace("'", "''") + "'";
	}

	void addString(String name, String value)
	{
		if (value != null && value.length() > 0)
			slot(name, quote(value));
	}

	void addStringList(String name, String[] values)
	{
		if (values == null || values.length == 0)
			return;
		StringBuilder sb = new StringBuilder("(");
		// Values are joined with commas and no spaces: {"a","b"} gives ('a','b'), and a single
		// value gives ('a').
		for (int i = 0; i < values.length; i++)
			sb.append(i == 0 ? "" : ",").append(quote(values[i]));
		slot(name, sb.append(")").toString());
	}

	void addTime(String name, String value)
	{
		// A DTM value is written as given, without quotes, and is skipped when null or empty.
		if (value != null && value.length() > 0)
			slot(name, value);
	}

	void addCodes(String name, CodeQueryParameter p)
	{
		if (p == null || p.getCodeSchema() == null || p.getCodeSchema().length == 0)
			return;
		// AND: each non-null code gets its own slot holding a one-element list, so each code
		// becomes a separate condition.
		if (p.isAnd())
		{
			for (CodeSchema cs : p.getCodeSchema())
			{
				if (cs != null)
					slot(name, "(" + quote(cs.toQueryValue()) + ")");
			}
		}
		else
		{
			// OR: all non-null codes go into a single list slot, so two codes whose query values
			// are x and y give ('x','y').
			StringBuilder sb = new StringBuilder("(");
			boolean first = true;
			for (CodeSchema cs : p.getCodeSchema())
			{
				if (cs == null)
					continue;
				sb.append(first ? "" : ",").append(quote(cs.toQueryValue()));
				first = false;
			}
			// If every code was null, first is still true and no slot is added.
			if (!first)
				slot(name, sb.append(")").toString());
		}
	}
}
