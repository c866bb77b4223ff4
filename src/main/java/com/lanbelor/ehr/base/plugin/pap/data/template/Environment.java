/*
 * Keeps a description and an attribute list in the inherited TargetBase fields, puts "Environment
 * " in front of the parent's text form, and makes deep copies by cloning every attribute.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import java.io.Serializable;
import java.util.ArrayList;

public class Environment extends TargetBase implements Serializable
{
	private static final long serialVersionUID = -3685301541019902534L;
	
	public Environment()
	{
		super();
	}
	
	public Environment(String strDescription, ArrayList<Attribute> objAttributeList)
	{
		super(strDescription, objAttributeList);
	}
	
	public String toString()
	{
		return "Environment " + super.toString();
	}
	
	@Override
	public Environment clone()
	{
		// Each attribute is cloned into a new list, so edits to the copy's attributes leave this
		// environment unchanged.
		ArrayList<Attribute> objAttributeListClone = new ArrayList<Attribute>();
		
		for (Attribute objAttr : this.objAttributeList)
		{
			objAttributeListClone.add(objAttr.clone());
		}
		
		return new Environment(this.strDescription, objAttributeListClone);
	}
}
