/*
 * Adds a procedure code, a target site code and free text to the fields of Entry. All three start
 * null.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;

/**
 * A procedure: its code, target site and performer's text.
 */
public class Procedure extends Entry
{
	private static final long serialVersionUID = -1651722468219117934L;

	private ConceptDescriptor objCode;
	private ConceptDescriptor objTargetSiteCode;
	/**
	 * Plain text rather than a ConceptDescriptor, so it is kept as given with no code system
	 * attached.
	 */
	private String strText;

	public ConceptDescriptor getCode() { return objCode; }
	public void setCode(ConceptDescriptor objCode) { this.objCode = objCode; }
	public ConceptDescriptor getTargetSiteCode() { return objTargetSiteCode; }
	public void setTargetSiteCode(ConceptDescriptor c) { this.objTargetSiteCode = c; }
	public String getText() { return strText; }
	public void setText(String strText) { this.strText = strText; }

	@Override
	public String toString()
	{
		// Appends after Entry's text, so a procedure prints as "Procedure [Id=...] [Code=...,
		// TargetSite=..., Text=...]".
		return super.toString() + " [Code=" + objCode + ", TargetSite=" + objTargetSiteCode + ", Text=" + strText + "]";
	}
}
