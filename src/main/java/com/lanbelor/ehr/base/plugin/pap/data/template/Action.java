/*
 * Keeps a description and an attribute list in the inherited TargetBase fields, puts "Action " in
 * front of the parent's text form, and makes deep copies by cloning every attribute.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import java.io.Serializable;
import java.util.ArrayList;

public class Action extends TargetBase implements Serializable
{
	private static final long serialVersionUID = -6670483534772083906L;
	
	public Action()
	{
		super();
	}
	
	public Action(String strDescription, ArrayList<Attribute> objAttributeList)
	{
		super(strDescription, objAttributeList);
	}
	
	public String toString()
	{
		return "Action " + super.toString();
	}
	
	@Override
	public Action clone()
	{
		// A new list holds the cloned attributes, so edits to the copy's attributes leave this
		// action unchanged.
		ArrayList<Attribute> objAttributeListClone = new ArrayList<Attribute>();
		
		for (Attribute objAttr : this.objAttributeList)
		{
			objAttributeListClone.add(objAttr.clone());
		}
		
		return new Action(this.strDescription, objAttributeListClone);
	}
}
