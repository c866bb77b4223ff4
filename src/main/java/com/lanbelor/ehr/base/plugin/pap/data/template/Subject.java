/*
 * Holds a target's subject entry, a description plus an attribute list from TargetBase, printed
 * with a "Subject" prefix.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import java.io.Serializable;
import java.util.ArrayList;

public class Subject extends TargetBase implements Serializable {
	
	private static final long serialVersionUID = 7126913867242184881L;
	
	public Subject() {
		super();
	}
	
	public Subject(String strDescription, ArrayList<Attribute> objAttributeList) {
		super(strDescription, objAttributeList);
	}
	
	@Override
	public String toString() {
		return "Subject "+super.toString();
	}
	
	/**
	 * Builds a new list of attribute clones, so the copy's list can change on its own; the
	 * description string is shared.
	 */
	public Subject clone() {
		ArrayList<Attribute> objAttributeListClone = new ArrayList<Attribute>();
		for(Attribute objAttr : this.objAttributeList) {
			objAttributeListClone.add(objAttr.clone());
		}
		
		return new Subject(this.strDescription, objAttributeListClone);
	}
}
