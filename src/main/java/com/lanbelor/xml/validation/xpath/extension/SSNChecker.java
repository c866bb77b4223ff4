/*
 * Validates a ten-digit identifier by a weighted check digit and exposes that check as an XPath
 * extension function for both the javax.xml.xpath API and Jaxen. Each entry point extracts one
 * string from its argument and hands it to the static checkSsnNumber, which does all the
 * arithmetic. The only shared state is the constant weight table.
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

public class SSNChecker implements XPathFunction, Function 
{
	/**
	 * Weights for each digit position. Position 3 has weight 0, so the check digit itself never
	 * adds to the sum. The largest possible sum is 9 times 45, which is 405 and fits in a short.
	 */
	static private short[] multiplicator = 
        { 3, 7, 9, 0, 5, 8, 4, 2, 1, 6 };
	
	
	public static boolean checkSsnNumber(String ssnNumber)
	{
		if(ssnNumber == null)
		{
			return false;
		}
		// Trimming is tried only when the raw length is not 10. Surrounding whitespace is
		// therefore tolerated, but a 10-character string with spaces inside fails the digit test.
		if (ssnNumber.length() != 10) {
			ssnNumber = ssnNumber.trim();
			if ( ssnNumber.length() != 10)
				return false;
		}
		
		char[] digits = ssnNumber.toCharArray();

		short sum = 0;
		// Example: for 1003000000 the sum is 3*1 = 3, and 3 % 11 % 10 is 3, which equals
		// digits[3], so it passes. A sum of 10 gives check digit 0 through the second modulo.
		for ( int i = 0 ; i < 10 ; i++ ) {
			char digit = digits[i];
			if ( digit < '0' || digit > '9' )
				return false;
					
			sum += multiplicator[i] * (short)(digits[i]-'0');
		}

		// the fourth digit is the check digit
		return (('0' + ((sum % 11) % 10)) == digits[3]);
	}

	/**
	 * Jaxen entry point, which only accepts a List. An empty list yields FALSE. Otherwise the
	 * first item must be a JDOM Attribute or Element, and its value or text is checked.
	 */
	public Object call(Context arg0, List arg1) throws FunctionCallException 
	{
		if (arg1.size() != 1) {
			throw new FunctionCallException("Wrong number of arguments to valid-ssn()");
		}
			
		Object arg = arg1.get(0);
		String stringArg;
		  
		if (arg instanceof String) 
		{
			stringArg = (String) arg1.get(0);
		} 
		else if (arg instanceof NodeList) 
		{
			NodeList l = (NodeList) arg;
			Node node = l.item(0);
			stringArg = node.getTextContent();
		}
		
		if (arg instanceof List) {
			List list = (List) arg;
		
			String ssnNumber = null;
		
			if (list.size() == 0) {
				return Boolean.FALSE;
			}
			else if (list.get(0) instanceof Attribute) {
				ssnNumber = ((Attribute)list.get(0)).getValue();
			}
			else if (list.get(0) instanceof Element) {
				ssnNumber = ((Element) list.get(0)).getText();
			}
			else 
			{
				throw new FunctionCallException("Could not convert argument type");
			}
	
			return checkSsnNumber(ssnNumber);
		} 
		else 
		{
			throw new FunctionCallException("Could not convert argument type");
		}
	}

	@Override
	public Object evaluate(List arg0) throws XPathFunctionException 
	{
		if (arg0.size() != 1) {
			throw new XPathFunctionException("Wrong number of arguments to valid-ssn()");
		}
			
		Object arg = arg0.get(0);
		String stringArg;
		  
		if (arg instanceof String) 
		{
			stringArg = (String) arg0.get(0);
		} 
		else if (arg instanceof NodeList) 
		{
			NodeList l = (NodeList) arg;
			Node node = l.item(0);
			// An empty NodeList gives null here, which checkSsnNumber turns into false.
			stringArg = node == null ? null : node.getTextContent();
		}
		else
		{
			throw new XPathFunctionException("Could not convert argument type");
		}
		
		return checkSsnNumber(stringArg);
	}

}
