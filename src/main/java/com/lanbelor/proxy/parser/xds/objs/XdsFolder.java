/*
 * Describes a folder parsed from an XML element. It declares the folder's own tags, each pairing a
 * tag id and a display name with a reader from XdsTagReaderFac, and registers them with the tags
 * inherited from XdsObjBase in a static map keyed by tag id. XdsObjBase resolves a requested tag
 * through getReaderMap, falls back to getReaderNameMap, and passes the tag to its reader. The
 * folder's document children and its single subset parent come from the link lists that the base
 * class keeps.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjFacCfg;
import com.lanbelor.proxy.parser.xds.objs.iterator.XdsIteratorDocChilds;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderFac;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.parser.xds.tags.XdsTagClassificationList;
import com.lanbelor.proxy.parser.xds.tags.XdsTagString;

import java.util.HashMap;

import org.w3c.dom.Element;

public class XdsFolder extends XdsObjBase {
	//inherits the following tags:
	//T_ID , T_Name , T_Description , T_Home
	public static final XdsTagString				T_UniqueID			= new XdsTagString("urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a","FolderUniqueID",XdsTagReaderFac.getTagReaderExtIndentifier());
	public static final XdsTagString				T_PatID				= new XdsTagString("urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a","FolderPatientID",XdsTagReaderFac.getTagReaderExtIndentifier());
	public static final XdsTagClassificationList	T_CodeList			= new XdsTagClassificationList("urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5", "FolderCodeList", XdsTagReaderFac.getTagReaderClassificationList());
	
	public static final XdsTagString				T_Status			= new XdsTagString("status","Status" ,XdsTagReaderFac.getTagReaderAttribute());
	
	/**
	 * Shared by all folders and keyed by tag id; parseAll walks every key here, so any tag added
	 * to it gets read on a full parse.
	 */
	private static HashMap<String,XdsTagBase> readerMap = new HashMap<String,XdsTagBase>();
	/**
	 * Second lookup, used only when an id is not in readerMap; it lets callers ask for the patient
	 * id and code list under these names.
	 */
	private static HashMap<String,XdsTagBase> readerNameMap = new HashMap<String,XdsTagBase>();

	static{
		// The five inherited tags go in first, then the folder-only ones; a tag left out here
		// cannot be fetched by id through getValue(String).
		readerMap.put(T_ID.getId(),T_ID);
		readerMap.put(T_Status.getId(),T_Status);
		readerMap.put(T_Home.getId(),T_Home);
		readerMap.put(T_Name.getId(),T_Name);
		readerMap.put(T_Description.getId(),T_Description);
		
		readerMap.put(T_UniqueID.getId(),T_UniqueID);
		readerMap.put(T_PatID.getId(),T_PatID);
		readerMap.put(T_CodeList.getId(),T_CodeList);
		
		readerNameMap.put("PatId", T_PatID);
		readerNameMap.put("FolderCodeList", T_CodeList);		
	}
	
	/**
	 * Package-private so that objects are built inside this package; TYPE_FOLDER makes
	 * getObjTypeStr report "XdsFolder".
	 */
	XdsFolder(XdsObjFacCfg cfg,XdsContainerBase<XdsFolder> container,Element elem) throws Exception{
		super(cfg,container,elem,XdsObjBase.TYPE_FOLDER);
	}
	
	public XdsIteratorDocChilds iteratorDocChilds(){
		return new XdsIteratorDocChilds(super.getChilds()); 
	}
		
	/**
	 * The double cast through the raw type only changes the generic view of the base-class result.
	 * It is null when there is no subset parent and throws IllegalStateException when more than
	 * one exists.
	 */
	public XdsParent<XdsSubSet> getSubSetRef(){
		return (XdsParent<XdsSubSet>)(XdsParent)super.getSingleParentRef(XdsObjBase.TYPE_SUBSET);
	}
	
	@Override
	public String toString() {
		// With a null config, this prints only the type, the id and the child tree, with no tags.
		return toString(null, 0);
	}
	
	public static HashMap<String, XdsTagBase> getReaderMapS() {
		return readerMap;
	}
	@Override
	public HashMap<String, XdsTagBase> getReaderMap() {
		return readerMap;
	}


	@Override
	public HashMap<String, XdsTagBase> getReaderNameMap() {
		return readerNameMap;
	}
}
