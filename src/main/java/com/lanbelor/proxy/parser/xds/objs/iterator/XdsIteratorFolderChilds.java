/*
 * Walks a child list, keeping only entries of object type 2, with results typed for XdsFolder.
 */
package com.lanbelor.proxy.parser.xds.objs.iterator;

import com.lanbelor.proxy.parser.xds.objs.XdsChild;
import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;

import java.util.ArrayList;

public class XdsIteratorFolderChilds extends XdsIterator<XdsFolder>{

	public XdsIteratorFolderChilds(ArrayList<XdsChild<XdsObjBase>> list) {
		super(list, 2);
	}
	
}
