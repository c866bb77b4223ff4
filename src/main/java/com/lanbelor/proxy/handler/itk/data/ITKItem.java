/*
 * Holds one key/value pair carried as the key and value attributes of an XML element, and reads it
 * from or writes it back to such an element.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import org.w3c.dom.Element;

public class ITKItem {
    private String strKey;
    private String strValue;

    //**********************************************************************************************
    public ITKItem() {
        strKey = "";
        strValue = "";
    }
    //**********************************************************************************************
    public ITKItem(String strKey, String strValue) {
        this.strKey = strKey;
        this.strValue = strValue;
    }
    //**********************************************************************************************
    public ITKItem(Element elemTypeItem) throws Exception {
        // No check is made, so absent attributes are stored as whatever XmlInspector returns and
        // the pair is kept exactly as read.
        strKey = XmlInspector.getAttributeValue(elemTypeItem, "key");
        strValue = XmlInspector.getAttributeValue(elemTypeItem, "value");
    }
    //**********************************************************************************************
    public String getKey() {
        return strKey;
    }
    //**********************************************************************************************
    public void setKey(String strKey) {
        this.strKey = strKey;
    }
    //**********************************************************************************************
    public String getValue() {
        return strValue;
    }
    //**********************************************************************************************
    public void setValue(String strValue) {
        this.strValue = strValue;
    }
    //**********************************************************************************************
    @Override
    public String toString() {
        return "ITKItem [" +
                "Key=" + strKey +
                ", Value=" + strValue +
                "]";
    }
    //**********************************************************************************************
    public Element toElement(Element elemParent, String strNamespaceURI, String strLocalName) throws Exception {
        // The caller chooses the namespace and element name, so the same pair can be written under
        // any element type; addAttribute is called for both attributes whatever their values.
        Element elemType = XmlCreator.appendElementNS(elemParent, strNamespaceURI, strLocalName);

        XmlCreator.addAttribute(elemType, "key", strKey);
        XmlCreator.addAttribute(elemType, "value", strValue);

        return elemType;
    }
}
