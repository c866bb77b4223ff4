/*
 * Adds the observation's type code, its values, its interpretation codes and its method code to
 * the fields of Entry. One observation can carry several values at once.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Value;

import java.util.ArrayList;

/**
 * An observation: its type (code), values, interpretation codes and method.
 */
public class Observation extends Entry
{
	private static final long serialVersionUID = -8031286935411000711L;

	private ConceptDescriptor objObservationType;
	/**
	 * Both lists start empty, so an observation with no values or interpretations prints them as
	 * [] rather than null. The setters replace the list object itself.
	 */
	private ArrayList<Value> objObservationValueList = new ArrayList<Value>();
	private ArrayList<ConceptDescriptor> objInterpretationCodeList = new ArrayList<ConceptDescriptor>();
	private ConceptDescriptor objMethodCode;

	public ConceptDescriptor getObservationType() { return objObservationType; }
	public void setObservationType(ConceptDescriptor c) { this.objObservationType = c; }
	/**
	 * Returns the live list, so callers usually add values to it directly instead of setting a new
	 * one.
	 */
	public ArrayList<Value> getObservationValueList() { return objObservationValueList; }
	public void setObservationValueList(ArrayList<Value> l) { this.objObservationValueList = l; }
	public ArrayList<ConceptDescriptor> getInterpretationCodeList() { return objInterpretationCodeList; }
	public void setInterpretationCodeList(ArrayList<ConceptDescriptor> l) { this.objInterpretationCodeList = l; }
	public ConceptDescriptor getMethodCode() { return objMethodCode; }
	public void setMethodCode(ConceptDescriptor c) { this.objMethodCode = c; }

	@Override
	public String toString()
	{
		// Appends after Entry's text, giving output such as "Observation [Id=...] [Type=...,
		// Values=[...], ...]".
		return super.toString() + " [Type=" + objObservationType + ", Values=" + objObservationValueList + ", Interpretation=" + objInterpretationCodeList
				+ ", Method=" + objMethodCode + "]";
	}
}
