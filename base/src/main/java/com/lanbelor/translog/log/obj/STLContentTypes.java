/*
 * Names of the content kinds; contents return one through name() in getType.
 */
package com.lanbelor.translog.log.obj;

/**
 * Types of STL content.
 */
public enum STLContentTypes {
	String, XmlDoc, SoapTxt, Exception, Hl7V2
}
