/*
 * Shared base of the target entry classes, holding a description and an attribute list; the fields
 * are protected so subclasses read them directly when cloning.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class TargetBase implements Serializable {
	
	private static final long serialVersionUID = -378472714546837399L;
	
	protected String strDescription;
	protected ArrayList<Attribute> objAttributeList;
	
	public TargetBase() {
		this.strDescription = "";
		this.objAttributeList = new ArrayList<Attribute>();
	}
	
	/**
	 * Keeps the passed list itself, so the caller and this object share it.
	 */
	public TargetBase(String strDescription, ArrayList<Attribute> objAttributeList) {
		this.strDescription = strDescription;
		this.objAttributeList = objAttributeList;
	}
	
	public ArrayList<Attribute> getAttributeList() {
		return objAttributeList;
	}
	public void setAttributeList(ArrayList<Attribute> objAttributeList) {
		this.objAttributeList = objAttributeList;
	}
	public String getDescription() {
		return strDescription;
	}
	public void setDescription(String strDescription) {
		this.strDescription = strDescription;
	}
	
	public String toString() {
		String strAttributeList = "";
		for(int i = 0; i < objAttributeList.size(); i++) {
			strAttributeList += objAttributeList.get(i).toString()+"\n";
		}
		// Drops the trailing newline, so for attributes printing "a" and "b" the text "a\nb\n"
		// becomes "a\nb". An empty list gives index -1 and stays empty.
		int intEndIndex = strAttributeList.lastIndexOf("\n");
		if(intEndIndex > 0) {
			strAttributeList = strAttributeList.substring(0, intEndIndex);
		}
		
		return "[Description="+this.strDescription+ ", AttributeList={"+strAttributeList+"}]";
	}
}
