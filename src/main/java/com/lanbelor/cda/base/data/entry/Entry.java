/*
 * Base for the entries held in sections: an id, template ids, a status, and a start and end time.
 * Observation, ObservationOrganizer and Procedure share these fields and add their own, and their
 * toString output starts with the text built here.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.constant.EnumStatusCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Base of the entries of a section: id, template ids, status and time (low and high).
 */
public abstract class Entry implements Serializable
{
	private static final long serialVersionUID = 4460871716025125281L;

	protected Identifier objId;
	/**
	 * Starts empty so subclasses and callers can add to it at once. The setter replaces it with
	 * the given list, null included.
	 */
	protected ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
	protected EnumStatusCode objStatusCode;
	protected Date datEffectiveTime;
	/**
	 * End of the entry's time range. datEffectiveTime is the start, and either one may be null.
	 */
	protected Date datEndTime;

	public Identifier getId() { return objId; }
	public void setId(Identifier objId) { this.objId = objId; }
	public ArrayList<Identifier> getTemplateIdList() { return objTemplateIdList; }
	public void setTemplateIdList(ArrayList<Identifier> list) { this.objTemplateIdList = list; }
	public EnumStatusCode getStatusCode() { return objStatusCode; }
	public void setStatusCode(EnumStatusCode objStatusCode) { this.objStatusCode = objStatusCode; }
	public Date getEffectiveTime() { return datEffectiveTime; }
	public void setEffectiveTime(Date datEffectiveTime) { this.datEffectiveTime = datEffectiveTime; }
	public Date getEndTime() { return datEndTime; }
	public void setEndTime(Date datEndTime) { this.datEndTime = datEndTime; }

	@Override
	public String toString()
	{
		// getClass().getSimpleName() prints the concrete subclass name, so an Observation prints
		// as "Observation [Id=...". Subclasses append their own fields after this text.
		return getClass().getSimpleName() + " [Id=" + objId + ", TemplateIds=" + objTemplateIdList + ", Status=" + objStatusCode + ", EffectiveTime="
				+ datEffectiveTime + ", EndTime=" + datEndTime + "]";
	}
}
