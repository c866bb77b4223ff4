/*
 * Holds one ITK address or identity as a uri and an optional type. They are read from and written
 * to the plain, non-namespaced attributes "uri" and "type" of an element. The Element constructor
 * copies both attributes and the setters change them. toElement appends a new element, with the
 * namespace and name the caller gives, under a parent.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import org.w3c.dom.Element;

/**
 * An ITK address or identity: a uri with an optional type (an OID naming the kind of address),
 * carried as the attributes "uri" and "type" of one element, e.g.
 * &lt;itk:address uri="urn:nhs-uk:addressing:ods:X09" type="2.16.840.1.113883.2.1.3.2.4.18.22"/&gt;.
 */
public class ITKTypeItem {
    private String strURI;
    private String strType;

    //**********************************************************************************************
    public ITKTypeItem() {
        // A new item starts with an empty uri and no type, so toElement writes uri="" rather than
        // skipping it.
        strURI = "";
        strType = null;
    }
    //**********************************************************************************************
    public ITKTypeItem(String strURI, String strType) {
        this.strURI = strURI;
        this.strType = strType;
    }
    //**********************************************************************************************
    public ITKTypeItem(Element elemTypeItem) throws Exception {
        // Only the attributes are read; the element's own name and namespace are not kept, so
        // toElement needs them passed in again.
        strURI = XmlInspector.getAttributeValue(elemTypeItem, "uri");
        strType = XmlInspector.getAttributeValue(elemTypeItem, "type");
    }
    //**********************************************************************************************
    public String getURI() {
        return strURI;
    }
    //**********************************************************************************************
    public void setURI(String strURI) {
        this.strURI = strURI;
    }
    //**********************************************************************************************
    public String getType() {
        return strType;
    }
    //**********************************************************************************************
    public void setType(String strType) {
        this.strType = strType;
    }
    //**********************************************************************************************
    @Override
    public String toString() {
        return "ITKTypeItem [" +
                "URI=" + strURI +
                ", Type=" + strType +
                "]";
    }
    //**********************************************************************************************
    /**
     * The type attribute is written only when it is set.
     */
    public Element toElement(Element elemParent, String strNamespaceURI, String strLocalName) throws Exception {
        Element elemType = XmlCreator.appendElementNS(elemParent, strNamespaceURI, strLocalName);
        // uri is always written, even when empty; it is the one attribute toElement never leaves
        // out.
        XmlCreator.addAttribute(elemType, "uri", strURI);
        // A type of null and a type of "" are both treated as unset, so an item whose type is ""
        // is written without a type attribute.
        if (strType != null && strType.length() > 0) {
            XmlCreator.addAttribute(elemType, "type", strType);
        }
        return elemType;
    }
}
