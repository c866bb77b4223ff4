/*
 * Groups Observation entries under one organizer type code and records the order identifiers they
 * answer, on top of the id, status and time from Entry.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;

import java.util.ArrayList;

/**
 * An organizer (battery, cluster) of observations, with its type and the orders it answers.
 */
public class ObservationOrganizer extends Entry
{
	private static final long serialVersionUID = 2618744212549208347L;

	private ConceptDescriptor objType;
	/**
	 * Holds Observation objects rather than any Entry, so only observations can be grouped. Like
	 * the order id list, it starts empty and its getter returns the live list.
	 */
	private ArrayList<Observation> objObservationList = new ArrayList<Observation>();
	private ArrayList<Identifier> objOrderIdList = new ArrayList<Identifier>();

	public ConceptDescriptor getType() { return objType; }
	public void setType(ConceptDescriptor objType) { this.objType = objType; }
	public ArrayList<Observation> getObservationList() { return objObservationList; }
	public void setObservationList(ArrayList<Observation> l) { this.objObservationList = l; }
	public ArrayList<Identifier> getOrderIdList() { return objOrderIdList; }
	public void setOrderIdList(ArrayList<Identifier> l) { this.objOrderIdList = l; }

	@Override
	public String toString()
	{
		// Each contained observation prints in full inside Observations, so the output grows with
		// every grouped observation.
		return super.toString() + " [Type=" + objType + ", Observations=" + objObservationList + ", OrderIds=" + objOrderIdList + "]";
	}
}
