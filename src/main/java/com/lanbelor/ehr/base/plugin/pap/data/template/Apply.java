/*
 * Models one node of a tree: each Apply holds a description, a target string, removeable and
 * repeatable flags, one Attribute and a list of child Apply nodes. toString and clone both recurse
 * through the child list, so one call prints or copies the whole subtree. The no-argument
 * constructor yields an empty node with a fresh Attribute, while the other constructors take the
 * Attribute, and in one case the child list, by reference.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import java.io.Serializable;
import java.util.ArrayList;

public class Apply implements Serializable
{
	private static final long serialVersionUID = -5902113215689471591L;
	private String strDescription;
	private String strTarget;
	private boolean bolRemoveable;
	private boolean bolRepeatable;
	private Attribute objAttribute;
	private ArrayList<Apply> objApplyList;
	
	public Apply()
	{
		super();
		this.strDescription = "";
		this.strTarget = "";
		this.bolRemoveable = false;
		this.bolRepeatable = false;
		this.objAttribute = new Attribute();
		this.objApplyList = new ArrayList<Apply>();
	}
	
	/**
	 * Starts with its own empty child list, so children added later through getApplyList touch no
	 * caller's list.
	 */
	public Apply(
		String strDescription,
		String strTarget,
		boolean bolRemoveable,
		boolean bolRepeatable,
		Attribute objAttribute)
	{
		super();
		this.strDescription = strDescription;
		this.strTarget = strTarget;
		this.bolRemoveable = bolRemoveable;
		this.bolRepeatable = bolRepeatable;
		this.objAttribute = objAttribute;
		this.objApplyList = new ArrayList<Apply>();
	}
	
	/**
	 * Stores the given child list itself, not a copy, so later changes to that list show in this
	 * node.
	 */
	public Apply(
		String strDescription,
		String strTarget,
		boolean bolRemoveable,
		boolean bolRepeatable,
		Attribute objAttribute,
		ArrayList<Apply> objApplyList)
	{
		super();
		this.strDescription = strDescription;
		this.strTarget = strTarget;
		this.bolRemoveable = bolRemoveable;
		this.bolRepeatable = bolRepeatable;
		this.objAttribute = objAttribute;
		this.objApplyList = objApplyList;
	}

	public String getDescription()
	{
		return strDescription;
	}

	public void setDescription(String strDescription)
	{
		this.strDescription = strDescription;
	}

	public String getTarget()
	{
		return strTarget;
	}

	public void setTarget(String strTarget)
	{
		this.strTarget = strTarget;
	}

	public boolean isRemoveable()
	{
		return bolRemoveable;
	}

	public void setRemoveable(boolean bolRemoveable)
	{
		this.bolRemoveable = bolRemoveable;
	}

	public boolean isRepeatable()
	{
		return bolRepeatable;
	}

	public void setRepeatable(boolean bolRepeatable)
	{
		this.bolRepeatable = bolRepeatable;
	}

	public Attribute getAttribute()
	{
		return objAttribute;
	}

	public void setAttribute(Attribute objAttribute)
	{
		this.objAttribute = objAttribute;
	}

	public ArrayList<Apply> getApplyList()
	{
		return objApplyList;
	}

	public void setApplyList(ArrayList<Apply> objApplyList)
	{
		this.objApplyList = objApplyList;
	}
	
	/**
	 * Each child's text is followed by a newline, so two children give " : ApplyList: " + child1 +
	 * newline + child2 + newline before the attribute text; a null attribute or child list makes
	 * this throw.
	 */
	public String toString()
	{
		String strApplyList = "";
		for (Apply objApply : objApplyList)
		{
			strApplyList += objApply.toString() + "\n";
		}
		
		return "Apply [\n : Description: " + strDescription + "\n" +
				" : Target: " + strTarget + "\n" +
				" : Removeable: " + bolRemoveable + "\n" +
				" : Repeatable: " + bolRepeatable + "\n" +
				" : ApplyList: " + strApplyList + " : " + objAttribute.toString() + "]";
	}

	@Override
	public Apply clone()
	{
		// Recursion clones every descendant and the attribute, so the copy shares only immutable
		// strings and flag values with this node.
		ArrayList<Apply> objApplyCloneList = new ArrayList<Apply>();
		for (Apply objApply : this.objApplyList)
		{
			objApplyCloneList.add(objApply.clone());
		}
			
		return new Apply(this.strDescription, this.strTarget, this.bolRemoveable, this.bolRepeatable, this.objAttribute.clone(), objApplyCloneList);
	}
}
