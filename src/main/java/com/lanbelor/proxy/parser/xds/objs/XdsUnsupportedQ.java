/*
 * Wraps an XML element as an object that reads a single string tag, T_QID, and prints itself as
 * the fixed text XdsUnsupportedQ. The constructor is package-private, so only code in this package
 * can create instances.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjFacCfg;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderFac;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.parser.xds.tags.XdsTagString;

import java.util.HashMap;

import org.w3c.dom.Element;

public class XdsUnsupportedQ extends XdsObjBase {
	
	public static final XdsTagString T_QID = new XdsTagString("id", "QID", XdsTagReaderFac.getTagReaderID());
	
	
	/**
	 * Shared by every instance, filled once in the static block and returned as is by
	 * getReaderMap, so a caller that changes it changes it for all instances.
	 */
	private static HashMap<String, XdsTagBase> readerMap = new HashMap<String, XdsTagBase>();
	static {
		readerMap.put(T_QID.getId(), T_QID);
	}
	
	XdsUnsupportedQ(XdsObjFacCfg cfg, Element elem) throws Exception {
		super(cfg, null, elem, -1);
	}
	
	
	@Override
	public String toString() {
		return "XdsUnsupportedQ";
	}

	@Override
	public HashMap<String, XdsTagBase> getReaderMap() {
		return readerMap;
	}

}
