/*
 * Placeholder object that holds only an id and no XML element. XdsObjBase puts it into an
 * association whose source or target has been removed.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjFacCfg;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;

import java.util.HashMap;

public class XdsMissingRef extends XdsObjBase{
	/**
	 * Holds only T_ID, and there is no name map. Asking for any other tag id therefore throws "NO
	 * XdsTag found".
	 */
	private static HashMap<String, XdsTagBase> readerMap = new HashMap<String, XdsTagBase>();

	static {
		readerMap.put(T_ID.getId(), T_ID);
	}

	public XdsMissingRef(XdsObjFacCfg cfg, String id) {
		super(cfg, id, XdsObjBase.TYPE_EMPTY_REF);
	}

	@Override
	public String toString() {
		return toString(null, 0);
	}
	
	@Override
	public String toString(XdsObjToStringCfg cfg) {
		return toString(cfg,0);
	}
	@Override
	public String toString(XdsObjToStringCfg cfg,int level) {
		// Prints only the marker and the id on one line, ignoring cfg and level, because a
		// placeholder has no tags and no children.
		String s = "< XdsMissingRef > "+getId();
		String space = XdsObjBase.spaceForLevel(++level);
		return s+"\n";
	}

	public static HashMap<String, XdsTagBase> getReaderMapS() {
		return readerMap;
	}

	@Override
	public HashMap<String, XdsTagBase> getReaderMap() {
		return readerMap;
	}

}
