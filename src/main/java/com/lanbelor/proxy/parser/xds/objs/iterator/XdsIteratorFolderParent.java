/*
 * Walks a parent list, keeping only entries of object type 2, with results typed for XdsFolder.
 */
package com.lanbelor.proxy.parser.xds.objs.iterator;

import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsParent;

import java.util.ArrayList;

public class XdsIteratorFolderParent extends XdsIterator<XdsFolder>{

	public XdsIteratorFolderParent(ArrayList<XdsParent<XdsObjBase>> list) {
		super(list, 2);
	}
	
}
