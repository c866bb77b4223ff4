/*
 * Container of placeholder objects, registered under the name "XdsMissingRef".
 */
package com.lanbelor.proxy.parser.xds.objs;

public class XdsMissingRefs extends XdsContainerBase<XdsMissingRef>{
	private static final long	serialVersionUID	= 1L;

	public XdsMissingRefs(XdsParser p){
		super("XdsMissingRef",p);
	}
}
