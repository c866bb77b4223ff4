/*
 * Pairs an identifier with a code for an authorization the document cites. Both are optional and
 * can be replaced through setters, and toString delegates to their own toString.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;

/**
 * An authorization (consent) the document refers to: its id and code.
 */
public class Authorization implements Serializable
{
	private static final long serialVersionUID = 14128536257551895L;

	protected Identifier objId;
	protected ConceptDescriptor objCode;

	public Authorization()
	{
	}

	public Authorization(Identifier objId, ConceptDescriptor objCode)
	{
		this.objId = objId;
		this.objCode = objCode;
	}

	public Identifier getId()
	{
		return this.objId;
	}

	public void setId(Identifier objId)
	{
		this.objId = objId;
	}

	public ConceptDescriptor getCode()
	{
		return this.objCode;
	}

	public void setCode(ConceptDescriptor objCode)
	{
		this.objCode = objCode;
	}

	@Override
	public String toString()
	{
		// Null parts print as null.
		return "Authorization [Id=" + objId + ", Code=" + objCode + "]";
	}
}
