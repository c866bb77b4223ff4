/*
 * Wraps a single Apply: the default constructor supplies an empty Apply, toString puts the Apply's
 * text in brackets, and clone makes a deep copy through Apply.clone.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import java.io.Serializable;

public class Condition implements Serializable
{
	private static final long serialVersionUID = 2088693942588865097L;
	private Apply objApply;
	
	public Condition()
	{
		super();
		this.objApply = new Apply();
	}

	public Condition(Apply objApply)
	{
		super();
		this.objApply = objApply;
	}

	public Apply getApply()
	{
		return objApply;
	}

	public void setApply(Apply objApply)
	{
		this.objApply = objApply;
	}
	
	public String toString()
	{
		// A null Apply, which the constructor or setApply allows, makes this throw.
		return "Condition [" + this.objApply.toString() + "]";
	}
	
	@Override
	public Condition clone()
	{
		return new Condition(this.objApply.clone());
	}
}
