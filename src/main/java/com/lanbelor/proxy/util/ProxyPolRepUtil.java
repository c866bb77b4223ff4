/*
 * Pulls XACML policies or policy sets out of a SOAP body by walking down a fixed chain: the
 * WS-Trust RequestSecurityToken, its SAML Assertion, that Assertion's Statement elements, then
 * Policy or PolicySet children of XACML policy statements. Each getter starts from the result of
 * the one above it and passes errorIfNull down, so with the flag set the first missing level
 * throws.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import javax.xml.soap.SOAPBody;

import org.w3c.dom.Element;

/**
 * various methods helpful for access or inspections of policy repository related messages
 */
public class ProxyPolRepUtil
{
	private final static String OasisWsTrustNamespaceUri = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
	private final static String SamlAssertionNamespaceUri = "urn:oasis:names:tc:SAML:2.0:assertion"; 
	private final static String InstanceNamespaceUri = "http://www.w3.org/2001/XMLSchema-instance"; 
	private final static String XacmlPolicyNamespaceUri = "urn:oasis:names:tc:xacml:2.0:policy:schema:os"; 
		
	public static Element getRequestSecurityToken(SOAPBody body, boolean errorIfNull) throws Exception
	{
		Element elem = XmlInspector.getSpecificElementByName(body, "RequestSecurityToken", OasisWsTrustNamespaceUri);
		if (errorIfNull && elem == null)
			throw new Exception("No RequestSecurityToken is available in SoapBody.");
		return elem;
	}
	
	public static Element getAssertionFromRequestSecurityToken(SOAPBody body, boolean errorIfNull) throws Exception
	{
		// The Assertion is searched inside the token from getRequestSecurityToken, so with
		// errorIfNull set a missing token throws before the Assertion lookup.
		Element objAssertionNode = XmlInspector.getSpecificElementByName(getRequestSecurityToken(body, errorIfNull), "Assertion", SamlAssertionNamespaceUri, false);
		if (errorIfNull && objAssertionNode == null)
			throw new Exception("No Assertion is available in RequestSecurityToken.");
		return objAssertionNode;
	}
	
	public static ArrayList<Element> getStatementFromAssertionOfRequestSecurityToken(SOAPBody body, boolean errorIfNull) throws Exception
	{
		ArrayList<Element> objStatementList = new ArrayList<Element>(); 
		// XmlInspector fills objStatementList in place; no Statement found leaves it empty rather
		// than null.
		XmlInspector.getSpecificElementsByName(objStatementList, getAssertionFromRequestSecurityToken(body, errorIfNull), "Statement", SamlAssertionNamespaceUri);
		if (errorIfNull && objStatementList.size() == 0)
			throw new Exception("No Statement is available in Assertion of RequestSecurityToken.");
		return objStatementList;
	}
	
	public static ArrayList<Element> getPolicies(SOAPBody body, boolean errorIfNull) throws Exception
	{
		return getPoliciesOrSets(body, true, errorIfNull);
	}
	
	public static ArrayList<Element> getPolicySets(SOAPBody body, boolean errorIfNull) throws Exception
	{
		return getPoliciesOrSets(body, false, errorIfNull);
	}
	
	/**
	 * returnPolicy true collects Policy elements, false collects PolicySet elements; matches from
	 * every qualifying statement are appended to one list, and an empty list is returned without
	 * error when none are found.
	 */
	public static ArrayList<Element> getPoliciesOrSets(SOAPBody body, boolean returnPolicy, boolean errorIfNull) throws Exception
	{
		ArrayList<Element> objStatementList = getStatementFromAssertionOfRequestSecurityToken(body, errorIfNull);
		ArrayList<Element> list = new ArrayList<Element>(); 
		for (Element elemStatement: objStatementList)
		{
			// The xsi:type value is compared as raw text, so the prefix must be exactly xacml-saml
			// for the statement to count.
			String strNodeType = XmlInspector.getAttributeNSValue(elemStatement, "type", InstanceNamespaceUri);
			if (strNodeType != null && strNodeType.equals("xacml-saml:XACMLPolicyStatementType"))
			{
				if (returnPolicy)
					XmlInspector.getSpecificElementsByName(list, elemStatement, "Policy", XacmlPolicyNamespaceUri);
				else
					XmlInspector.getSpecificElementsByName(list, elemStatement, "PolicySet", XacmlPolicyNamespaceUri);
			}
		}
		return list;
	}
}
