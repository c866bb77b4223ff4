/*
 * Walks a parent list, over all entries or only one type, and narrows next() to XdsParent.
 */
package com.lanbelor.proxy.parser.xds.objs.iterator;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsParent;

import java.util.ArrayList;

public class XdsIteratorParent extends XdsIterator<XdsObjBase>{

	public XdsIteratorParent(ArrayList<XdsParent<XdsObjBase>> list) {
		super(list, -1);
	}

	public XdsIteratorParent(ArrayList<XdsParent<XdsObjBase>> list, int type) {
		super(list, type);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public XdsParent<XdsObjBase> next() {
		// The unchecked cast holds only if the list really holds XdsParent entries; a null passes
		// through unchanged.
		return (XdsParent<XdsObjBase>) super.next();
	}
	
	
}
