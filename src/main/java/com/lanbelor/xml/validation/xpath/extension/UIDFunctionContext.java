/*
 * Resolves the one-argument valid-uid function in its fixed namespace to a new UIDValidator for
 * javax.xml.xpath. Any other name or arity gets null, meaning unresolved.
 */
package com.lanbelor.xml.validation.xpath.extension;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

public class UIDFunctionContext implements XPathFunctionResolver
{
	private static final QName name = new QName("http://www.tiani-spirit.com/xpath", "valid-uid");
	
	@Override
	public XPathFunction resolveFunction(QName functionName, int arity) 
	{
		if(functionName.equals(name) && arity == 1)
		{
			return new UIDValidator();
		}
		
		return null;
	}

}
