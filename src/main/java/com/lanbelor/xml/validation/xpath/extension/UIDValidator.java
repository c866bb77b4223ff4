/*
 * Decides whether a string is a well-formed unique identifier, accepting it when it fully matches
 * any of three regular expressions. It offers this test as an XPath extension function for both
 * the javax.xml.xpath API and Jaxen. Each entry point reduces its single argument to one string
 * and tests it against the same three constant patterns, returning Boolean.TRUE or Boolean.FALSE.
 * Nothing is kept between calls.
 */
package com.lanbelor.xml.validation.xpath.extension;

import java.util.List;

import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jdom.Attribute;
import org.jdom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UIDValidator implements XPathFunction, Function 
{
	/**
	 * Dotted numeric form: a first arc from 0 to 2, then any number of arcs with no leading zeros.
	 * So 1.2.840 matches but 1.02 and 3.1 do not, and a lone 2 also matches.
	 */
	private static final String OID_PATTERN = "[0-2](\\.(0|[1-9][0-9]*))*";
	/**
	 * Five hyphen-separated groups of 8, 4, 4, 4 and 12 characters, where any ASCII letter is
	 * allowed, not only hex digits.
	 */
	private static final String UUID_PATTERN = "[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}";
	/**
	 * A letter followed by letters, digits or hyphens, so a plain word such as abc-1 passes.
	 */
	private static final String RUID_PATTERN = "[A-Za-z][A-Za-z0-9\\-]*";
	
	/**
	 * A String is checked as it is. For a DOM NodeList only the first node's text content is used,
	 * and an empty list gives FALSE.
	 */
	@Override
	public Object evaluate(List arg0) throws XPathFunctionException 
	{
		if(arg0.size() != 1)
		{
			throw new XPathFunctionException("Wrong number of arguments to valid-uid()");
		}

		Object arg = arg0.get(0);

		String stringArg;
		
		if (arg instanceof String)
        {
			stringArg = (String)arg0.get(0);
        }
		else 
		{
			if (arg instanceof NodeList)
			{
				NodeList l = (NodeList)arg;
				Node node = l.item(0);
				if (node == null)
				{
					return Boolean.FALSE;
				}
				stringArg = node.getTextContent();
			}
			else
			{
				throw new XPathFunctionException("Could not convert argument type");
			}
		}

		// String.matches requires the whole string to match, so an identifier followed by extra
		// characters fails all three patterns.
		if(stringArg.matches(OID_PATTERN) || stringArg.matches(UUID_PATTERN) || stringArg.matches(RUID_PATTERN))
		{
			return Boolean.TRUE;
		}
		else
		{
			return Boolean.FALSE;
		}
	}

	/**
	 * Jaxen entry point, where the argument must be a List. An empty list gives FALSE. Otherwise
	 * the first item must be a JDOM Attribute or Element, whose value or text is tested against
	 * the same patterns.
	 */
	public Object call(Context context, List args) throws FunctionCallException 
	{
	    if (args.size() != 1) 
	    {
			throw new FunctionCallException("Wrong number of arguments to valid-uid()");
		}
	    
	    String stringArg;
	    Object arg = args.get(0);
	    
	    if (arg instanceof String) 
	    {
	    	stringArg = (String) args.get(0);
	    }
	    else 
	    {
	    	if (arg instanceof NodeList) 
	    	{
		    	NodeList l = (NodeList) arg;
		    	Node node = l.item(0);
		    	stringArg = node.getTextContent();
	    	}
	    }

	    if (!(arg instanceof List)) 
	    {
	    	throw new FunctionCallException("Could not convert argument type");
	    }

	    String oidNumber = null;

	    List list = (List) arg;

	    if (list.size() == 0) 
	    {
	    	return Boolean.FALSE;
	    }
	    else 
	    {
	    	if (list.get(0) instanceof Attribute) 
	    	{
	    		oidNumber = ((Attribute) list.get(0)).getValue();
	    	}
	    	else 
	    	{
	    		if (list.get(0) instanceof Element) 
	    		{
	    			oidNumber = ((Element) list.get(0)).getText();
	    		}
	    		else 
	    		{
	    			throw new FunctionCallException("Could not convert argument type");
	    		}
	    	}

	    	// UID can be OID, UUID or RUID
	    	if(oidNumber.matches(OID_PATTERN) || oidNumber.matches(UUID_PATTERN) || oidNumber.matches(RUID_PATTERN))
			{
				return Boolean.TRUE;
			}
	    	else
	    	{
	    		return Boolean.FALSE;
	    	}
	    }
	}
	
	/**
	 * Prints the result for a sample string, which is false. It starts with e so it fails the
	 * numeric pattern, it is too short for the grouped pattern, and the = breaks the letter-led
	 * pattern.
	 */
	public static void main(String[] args)
	{
		String uid = "e122=/*-++5";
		System.out.println(uid.matches(OID_PATTERN) || uid.matches(UUID_PATTERN) || uid.matches(RUID_PATTERN));
	}
}
