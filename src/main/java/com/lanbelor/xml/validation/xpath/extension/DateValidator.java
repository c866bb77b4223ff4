/*
 * Implements an XPath extension function that reports whether its single argument parses as a
 * CommonTS timestamp. It works through both the standard javax.xml.xpath API and Jaxen. Each entry
 * point reduces the argument to one string and returns Boolean.TRUE when the CommonTS constructor
 * accepts it, or Boolean.FALSE when it throws. No state is kept between calls.
 */
package com.lanbelor.xml.validation.xpath.extension;

import com.lanbelor.hl7.datetime.CommonTS;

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

public class DateValidator implements XPathFunction , Function 
{
	/**
	 * Accepts a String or a DOM NodeList. For a NodeList only the text content of the first node
	 * is checked, and an empty list yields FALSE without any parsing.
	 */
	public Object evaluate(List args) throws XPathFunctionException 
	{
		if(args.size() != 1)
		{
			throw new XPathFunctionException("Wrong number of arguments to valid-uid()");
		}

		Object arg = args.get(0);

		String stringArg;
		
		if (arg instanceof String)
        {
			stringArg = (String)args.get(0);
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

		// The constructed CommonTS is discarded, since only whether construction throws matters.
		// Any exception, not just a parse error, makes the result FALSE after its stack trace is
		// printed.
		try
		{
			new CommonTS(stringArg);
			return Boolean.TRUE;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Jaxen entry point, where the argument must be a List such as a node-set. An empty list gives
	 * FALSE. Otherwise the first item's value is taken from a JDOM Attribute or the text of a JDOM
	 * Element and handed to the CommonTS constructor.
	 */
	public Object call(Context context, List args) throws FunctionCallException 
	{
	    if (args.size() != 1) 
	    {
			throw new FunctionCallException("Wrong number of arguments to valid-date()");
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

	    String ssnNumber = null;

	    List list = (List) arg;

	    if (list.size() == 0) 
	    {
	    	return Boolean.FALSE;
	    }
	    else 
	    {
	    	if (list.get(0) instanceof Attribute) 
	    	{
	    		ssnNumber = ((Attribute) list.get(0)).getValue();
	    	}
	    	else 
	    	{
	    		if (list.get(0) instanceof Element) 
	    		{
	    			ssnNumber = ((Element) list.get(0)).getText();
	    		}
	    		else 
	    		{
	    			throw new FunctionCallException("Could not convert argument type");
	    		}
	    	}

	    	try
			{
				new CommonTS(ssnNumber);
				return Boolean.TRUE;
			}
			catch(Exception e)
			{
				return Boolean.FALSE;
			}
	    }
	}
	
	

}
