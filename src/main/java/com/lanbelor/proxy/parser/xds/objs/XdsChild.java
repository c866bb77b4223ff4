/*
 * Passes an association and an object unchanged to the object-reference base.
 */
package com.lanbelor.proxy.parser.xds.objs;

public class XdsChild<A extends XdsObjBase> extends XdsObjRef<A> {

	public XdsChild(XdsAssoc assoc, A obj) {
		super(assoc, obj);
	}

}
