/*
 * Builds a new SAML 2.0 assertion DOM on every call, in its own namespace-aware document, and
 * returns the root element so repository writes can pass it as the caller's token. create sets the
 * header attributes and then uses _el to append prefixed child elements. It uses _attr to add one
 * XSPA or XACML attribute per user field that has a value.
 */
package com.lanbelor.ehr.base.plugin.pap.handler;

import com.lanbelor.ehr.base.interfaces.EhrBaseUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The token the PAP plug-in hands the policy repository with a submit, update or discard: a SAML
 * 2.0 assertion about the session's user (issuer "PapPlugin", subject the user id, attributes
 * subject-id, organization, organization-id and role of the XSPA profile).
 */
final class PapToken
{
	static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	static Element create(EhrBaseUser usr) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so createElementNS keeps the SAML namespace and the saml2
		// prefix on every element.
		dbf.setNamespaceAware(true);
		Document d = dbf.newDocumentBuilder().newDocument();
		Element a = d.createElementNS(SAML_NS, "saml2:Assertion");
		d.appendChild(a);
		// The literal Z is only correct because the formatter is switched to UTC on the next line;
		// the pattern writes whole seconds without milliseconds.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The leading underscore keeps the ID a valid XML name, since a random UUID may begin with
		// a digit.
		a.setAttribute("ID", "_" + UUID.randomUUID());
		a.setAttribute("Version", "2.0");
		a.setAttribute("IssueInstant", f.format(new Date()));
		_el(a, "Issuer", "PapPlugin");
		Element subject = _el(a, "Subject", null);
		_el(subject, "NameID", usr.getUserID());
		Element st = _el(a, "AttributeStatement", null);
		// subject-id falls back to the user id when the user has no full name.
		_attr(st, "urn:oasis:names:tc:xspa:1.0:subject:subject-id", usr.getUserFullName() != null ? usr.getUserFullName() : usr.getUserID());
		_attr(st, "urn:oasis:names:tc:xspa:1.0:subject:organization", usr.getLoginOrganisationName());
		_attr(st, "urn:oasis:names:tc:xspa:1.0:subject:organization-id", usr.getLoginOrganisationOID());
		_attr(st, "urn:oasis:names:tc:xacml:2.0:subject:role", usr.getLoginRole());
		return a;
	}

	private static Element _el(Element parent, String name, String text)
	{
		Element e = parent.getOwnerDocument().createElementNS(SAML_NS, "saml2:" + name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	private static void _attr(Element st, String name, String value)
	{
		// A null value drops the whole Attribute element rather than writing an empty one. For
		// example, a user without a login role gets a token with at most three attributes.
		if (value == null)
			return;
		Element a = _el(st, "Attribute", null);
		a.setAttribute("Name", name);
		_el(a, "AttributeValue", value);
	}
}
