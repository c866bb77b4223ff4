/*
 * Links a document to a parent document through the parent's identifiers and a relationship type
 * code, both stored as given.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A parent document (replaced, appended or transformed: type code RPLC, APND, XFRM) by its ids.
 */
public class RelatedDocument implements Serializable
{
	private static final long serialVersionUID = 74733147290284830L;

	/**
	 * Typed as List rather than ArrayList, so any List implementation can be passed in. The list
	 * starts empty, while the type code starts null.
	 */
	protected List<Identifier> objDocumentIdList = new ArrayList<Identifier>();
	protected String strTypeCode;

	public RelatedDocument()
	{
	}

	/**
	 * Keeps the list passed in, not a copy. Passing null leaves getDocumentIdList returning null.
	 */
	public RelatedDocument(List<Identifier> objDocumentIdList, String strTypeCode)
	{
		this.objDocumentIdList = objDocumentIdList;
		this.strTypeCode = strTypeCode;
	}

	public List<Identifier> getDocumentIdList()
	{
		return this.objDocumentIdList;
	}

	public void setDocumentIdList(List<Identifier> objDocumentIdList)
	{
		this.objDocumentIdList = objDocumentIdList;
	}

	public String getTypeCode()
	{
		return this.strTypeCode;
	}

	public void setTypeCode(String strTypeCode)
	{
		this.strTypeCode = strTypeCode;
	}

	@Override
	public String toString()
	{
		return "RelatedDocument [DocumentIdList=" + objDocumentIdList + ", TypeCode=" + strTypeCode + "]";
	}
}
