/*
 * Package-private generic form that filters a parent list by a caller-given type and returns
 * next() as XdsParent of the requested type.
 */
package com.lanbelor.proxy.parser.xds.objs.iterator;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsParent;

import java.util.ArrayList;

class XdsIteratorParentType<A extends XdsObjBase> extends XdsIterator<A>{

	public XdsIteratorParentType(ArrayList<XdsParent<XdsObjBase>> list, final int type) {
		super(list, type);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public XdsParent<A> next() {
		// The type parameter is not checked against the actual objects in the list.
		return (XdsParent<A>) super.next();
	}

}
