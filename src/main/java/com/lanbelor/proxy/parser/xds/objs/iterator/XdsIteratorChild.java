/*
 * Walks a child list, over all entries or only one type, and narrows next() to XdsChild.
 */
package com.lanbelor.proxy.parser.xds.objs.iterator;

import com.lanbelor.proxy.parser.xds.objs.XdsChild;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;

import java.util.ArrayList;

public class XdsIteratorChild extends XdsIterator<XdsObjBase>{

	public XdsIteratorChild(ArrayList<XdsChild<XdsObjBase>> list) {
		super(list, -1);
	}
	
	public XdsIteratorChild(ArrayList<XdsChild<XdsObjBase>> list, int type) {
		super(list, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public XdsChild<XdsObjBase> next() {
		// The unchecked cast holds only if the list really holds XdsChild entries; a null passes
		// through unchanged.
		return (XdsChild<XdsObjBase>) super.next();
	}
	
	
}
