/*
 * Defines the contract each tag reader fulfils: read a value from an element, describe and split
 * it, report whether it is multi-valued, and append it to an XACML attribute list.
 */
package com.lanbelor.proxy.parser;

import com.lanbelor.interceptor.resources.XACMLAttribute;

import java.util.ArrayList;

import org.w3c.dom.Element;

public abstract class XdsTagReaderBase<A> {
    
    public abstract A readTag(String id, Element docElem, String tag, boolean useCache) throws Exception;
    
    public abstract String getReaderTypeStr();

    public abstract String valueToString(Object object);
    
    public abstract Object[] splitValue(Object value);
    
    public abstract boolean isMultiValue();
    
    public abstract void addToAttributesList(String id, String XACMLAttributeUri, ArrayList<XACMLAttribute> list, Object o) throws Exception;
   
    
}
