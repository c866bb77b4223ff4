/*
 * Walks a child list, keeping only entries of object type 1, with results typed for XdsDoc.
 */
package com.lanbelor.proxy.parser.xds.objs.iterator;

import com.lanbelor.proxy.parser.xds.objs.XdsChild;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;

import java.util.ArrayList;

public class XdsIteratorDocChilds extends XdsIterator<XdsDoc>{

	public XdsIteratorDocChilds(ArrayList<XdsChild<XdsObjBase>> list) {
		super(list, 1);
	}

	
}
