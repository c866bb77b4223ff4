/*
 * Container of folder objects, registered under the name "XdsFolders".
 */
package com.lanbelor.proxy.parser.xds.objs;

public class XdsFolders extends XdsContainerBase<XdsFolder>{
	private static final long serialVersionUID = 1L;

	public XdsFolders(XdsParser parser){
		super("XdsFolders",parser);
	}

}
