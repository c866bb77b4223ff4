/*
 * Container holding the association objects of one parser.
 */
package com.lanbelor.proxy.parser.xds.objs;

public class XdsAssocs extends XdsContainerBase<XdsAssoc>{

	private static final long serialVersionUID = 1L;
	
	
	public XdsAssocs(XdsParser p){
		super("XdsAssocs", p);
	}

}
