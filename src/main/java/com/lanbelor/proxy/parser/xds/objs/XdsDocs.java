/*
 * Document container adding lookups over its documents by tag value, unique ID or entry UUID.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;

import java.util.ArrayList;
import java.util.List;

public class XdsDocs extends XdsContainerBase<XdsDoc>{

	private static final long serialVersionUID = 1L;
	
	
	public XdsDocs(XdsParser p){
		super("XdsDocs", p);
	}

	public List<String> tagList(XdsTagBase tag) throws Exception{
		ArrayList<String> list = new ArrayList<>();
		for(XdsDoc doc:this){
			list.add(tag.getXValue(doc).toString());
		}
		return list;
		
	}
	
	/**
	 * Linear scan returning the first document whose unique-ID tag value equals uniqueID, or null.
	 * uniqueID must not be null, since equals is called on it.
	 */
	public XdsDoc doc4UID(String uniqueID) throws Exception{
		for(XdsDoc doc:this){
			if(uniqueID.equals(XdsDoc.T_UniqueID.getXValue(doc).value())){
				return doc;
			}
		}
		return null;
		
	}
	
	public XdsDoc doc4UUID(String uuid){
		for(XdsDoc doc:this){
			if(doc.getId().value().equals(uuid)){
				return doc;
			}
		}
		return null;
		
	}
}
