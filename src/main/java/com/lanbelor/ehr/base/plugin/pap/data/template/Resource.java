/*
 * Holds a target's resource entry, a description plus an attribute list from TargetBase, printed
 * with a "Resource" prefix.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import java.io.Serializable;
import java.util.ArrayList;

public class Resource extends TargetBase implements Serializable {
	
	private static final long serialVersionUID = 2797834758426784031L;
	
	public Resource() {
		super();
	}
	
	public Resource(String strDescription, ArrayList<Attribute> objAttributeList) {
		super(strDescription, objAttributeList);
	}

	@Override
	public String toString() {
		return "Resource "+super.toString();
	}
	
	/**
	 * Builds a new list of attribute clones, so the copy's list can change on its own; the
	 * description string is shared.
	 */
	public Resource clone() {
		ArrayList<Attribute> objAttributeListClone = new ArrayList<Attribute>();
		for(Attribute objAttr : this.objAttributeList) {
			objAttributeListClone.add(objAttr.clone());
		}
		
		return new Resource(this.strDescription, objAttributeListClone);
	}
}
