/*
 * Walks a parent list, keeping only entries of object type 1, with results typed for XdsDoc.
 */
package com.lanbelor.proxy.parser.xds.objs.iterator;

import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsParent;

import java.util.ArrayList;

public class XdsIteratorDocParent extends XdsIterator<XdsDoc>{

	public XdsIteratorDocParent(ArrayList<XdsParent<XdsObjBase>> list) {
		super(list, 1);
	}

	
}
