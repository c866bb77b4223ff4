/*
 * An ArrayList of parsed XDS objects bound to the parser that created them. addXObj and removeXObj
 * keep the parser's index in step with the list. The toString overloads print a size banner, then
 * each element at level zero.
 */
package com.lanbelor.proxy.parser.xds.objs;

import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;

import java.util.ArrayList;

public class XdsContainerBase <A extends XdsObjBase> extends ArrayList<A> {

	private static final long serialVersionUID = -6648964881930176631L;
	
	private String name = null; 
	private XdsParser parser=null;
	
	public XdsContainerBase(String name,XdsParser parser){
		this.parser = parser;
		this.name = name;
	}
	
	
	public String toString(XdsObjToStringCfg cfg){
		String s="########################"+" "+name+" "+"size '"+size()+"' ########################\n";
		
		for(int i=0;i<size();i++){
			s+="\n"+get(i).toString(cfg,0);
		}
		return s;
	}
	
	@Override
	public String toString(){
		return toString((XdsObjToStringCfg)null);
	}
	
	public void parseAllTags() throws Exception {
		for(int i=0;i<size();i++){
			get(i).parseAll();
		}
		
	}

	public XdsParser getParser() {
		return parser;
	}

	/**
	 * The object first removes itself, and its XML when asked, then leaves the list. The parser's
	 * removal result is cast unchecked to A.
	 */
	public A removeXObj(XdsObjBase d,boolean removeFromXml){
		d.remove(removeFromXml);
		remove(d);
		return (A) getParser().removeFromIndex(d);
	}
	
	public void addXObj(A d){
		getParser().addToIndex(d);
		add(d);
		
	}


	public String getName() {
		return name;
	}
	
}
