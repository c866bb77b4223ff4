/*
 * Package-private generic form that filters a child list by a caller-given type and returns next()
 * as XdsChild of the requested type.
 */
package com.lanbelor.proxy.parser.xds.objs.iterator;

import com.lanbelor.proxy.parser.xds.objs.XdsChild;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;

import java.util.ArrayList;

class XdsIteratorChildType<A extends XdsObjBase> extends XdsIterator<A>{

	public XdsIteratorChildType(ArrayList<XdsChild<XdsObjBase>> list, final int type) {
		super(list, type);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public XdsChild<A> next() {
		// The type parameter is not checked against the actual objects in the list.
		return (XdsChild<A>) super.next();
	}

}
