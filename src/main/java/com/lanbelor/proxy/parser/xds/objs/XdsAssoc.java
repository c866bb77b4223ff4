/*
 * Models one XDS association read from a DOM element, linking a source object to a target object
 * under an association type. Its id, source, target and type tags are read as attributes through
 * one static reader map shared by every instance. The resolved source, target and optional subset
 * objects are not parsed here; they are attached afterwards through the setters. The toString
 * overloads print the type without its namespace prefix, then render source and target one level
 * deeper.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjFacCfg;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderFac;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.parser.xds.tags.XdsTagString;

import java.util.HashMap;

import org.w3c.dom.Element;

public class XdsAssoc extends XdsObjBase {

	/**
	 * Hold identifiers of the linked objects, which sourceUUID and targetUUID return as text.
	 */
	public static final XdsTagString T_SOURCE_OBJECT = new XdsTagString("sourceObject", "SourceObject",XdsTagReaderFac.getTagReaderAttribute());
	public static final XdsTagString T_TARGET_OBJECT = new XdsTagString("targetObject", "TargetObject",XdsTagReaderFac.getTagReaderAttribute());
	
	public static final XdsTagString T_ASSOC_TYPE = new XdsTagString("associationType", "AssociationType",XdsTagReaderFac.getTagReaderAttribute());
		
	
	/**
	 * Filled once in the static block and returned by both reader-map getters.
	 */
	private static HashMap<String, XdsTagBase> readerMap = new HashMap<>();
	/**
	 * Null until set; toString prints NULL for an unset side.
	 */
	private XdsObjBase src = null;
	private XdsObjBase target = null;
	private XdsSubSet subSetRef =null;
	static {				
		readerMap.put(T_ID.getId(),T_ID);
		readerMap.put(T_SOURCE_OBJECT.getId(),T_SOURCE_OBJECT);
		readerMap.put(T_TARGET_OBJECT.getId(),T_TARGET_OBJECT);
		readerMap.put(T_ASSOC_TYPE.getId(),T_ASSOC_TYPE);
	
	}
	
	
	XdsAssoc(XdsObjFacCfg cfg,XdsContainerBase<XdsAssoc> container, Element elem) throws Exception{
		super(cfg,container, elem,3);
	}

	public void setSrc(XdsObjBase src) {
		this.src = src;
	}



	public void setTarget(XdsObjBase target) {
		this.target = target;
	}



	public XdsSubSet getSubSetRef() {
		return subSetRef;
	}



	public void setSubSetRef(XdsSubSet subSetRef) {
		this.subSetRef = subSetRef;
	}



	public XdsObjBase getSrc() {
		return src;
	}



	public XdsObjBase getTarget() {
		return target;
	}

	@Override
	public String toString(){
		return toString((XdsObjToStringCfg)null,0);
	}

	@Override
	public String toString(XdsObjToStringCfg cfg){
		return toString(cfg,0);
	}

	@Override
	protected String toString(XdsObjBase ob,XdsObjToStringCfg cfg,int level){
		String s;
		// Stays null if reading the type fails, so the header shows 'null' after the stack trace.
		String relType=null;
		
		try {
			relType = this.relationTypeToString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		s = "< "+typeToString(ob.getObjType())+", relTypeAssoc '"+relType+"' > "+ob.getId();
				
		if(cfg!=null&&cfg.isPrintTags()){
			s+=ob.tagMapToString(cfg, level);
		}
		
		// Source and target render at level + 1 and are trimmed, which drops their own leading
		// indentation.
		String space=spaceForLevel(level);
			level++;
		s+="\n"+space+" < SRC_OBJ_REF > "+(src!=null?src.toString(cfg,level).trim():"NULL");
		s+="\n"+space+" < TARGET_OBJ_REF > "+(target!=null?target.toString(cfg,level).trim():"NULL");
		s+="\n";
		return s;
	}

	@Override
	protected String toString(XdsObjRef<XdsObjBase> ob,XdsObjToStringCfg cfg,int level){
		String s;
		// Starts empty, so a failed read leaves no type text.
		String relType="";
		try {
			relType = this.relationTypeToString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		

		s = "< "+typeToString(ob.getXObj().getObjType())+","+relType+" > "+ob.getXObj().getId();
				
		if(cfg!=null&&cfg.isPrintTags()){
			s+=ob.getXObj().tagMapToString(cfg, level);
		}
		
		String space=spaceForLevel(level);
		level++;
		s+="\n"+space+" < SRC_OBJ_REF > "+(src!=null?src.toString(cfg,level).trim():"NULL");
		s+="\n"+space+" < TARGET_OBJ_REF > "+(target!=null?target.toString(cfg,level).trim():"NULL");
		s+="\n";
		return s;
	}
	
	
	
	
	
	@Override
	public void remove(boolean removeFromXml) {
		// With false nothing happens here; the container's removeXObj handles the list and the
		// parser index.
		if(removeFromXml){
			removeFromXml();
		}
		
	}
	
	
	
	
	

	public String subSetRefToString(){
		// Null, not a string, when no subset is attached.
		return (subSetRef==null ? null : subSetRef.getId()+"");
	}
	
	public String relationType() throws Exception{
		return getValue(T_ASSOC_TYPE).value()+"";
	}
	
	public String sourceUUID() throws Exception{
		return getValue(T_SOURCE_OBJECT).value()+"";
	}
	
	
	public String targetUUID() throws Exception{
		return getValue(T_TARGET_OBJECT).value()+"";
	}
	
	// association type without its namespace prefix
	public String relationTypeToString() throws Exception{
		String relType=getValue(T_ASSOC_TYPE) +"";
		// Example: 'urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' becomes
		// 'HasMember'; replaceAll reads each prefix as a regex, but these contain no special
		// characters.
		relType = relType.replaceAll("urn:oasis:names:tc:ebxml-regrep:AssociationType:", "");
		relType = relType.replaceAll("'urn:ihe:iti:2007:AssociationType:", "");
		return relType;
	
	}
	
	
	public static HashMap<String, XdsTagBase> getReaderMapS() {
		return readerMap;
	}

	@Override
	public HashMap<String, XdsTagBase> getReaderMap() {
		return readerMap;
	}
	
	
}
