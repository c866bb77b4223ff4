/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.lanbelor.proxy.parser.xds;

public class OLD_XdsAssocCreator {}
