/*
 * Mutable bean for a documented service event: its type, class and mood codes, template ids, id,
 * event code, start and end times, and performers. The three code fields start as DOC, ACT and
 * EVN, so callers set them only to use other values. The constructor fills only the event code and
 * the two times.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A service event the document documents, with its time and performers.
 */
public class DocumentationOf implements Serializable
{
	private static final long serialVersionUID = 13367453171131228L;

	/**
	 * These defaults stay in place unless a setter replaces them.
	 */
	protected String strTypeCode = "DOC";
	protected String strClassCode = "ACT";
	protected String strMoodCode = "EVN";
	/**
	 * Both lists start empty, and the getters return the live lists, so callers add items
	 * directly. The setters replace the lists themselves, null included.
	 */
	protected ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
	protected Identifier objId;
	protected ConceptDescriptor objServiceEventCode;
	protected Date datEffectiveTime;
	/**
	 * The end time is independent of the start; nothing here checks their order or that either is
	 * set.
	 */
	protected Date datEndTime;
	protected ArrayList<MedicalPerson> objPerformerList = new ArrayList<MedicalPerson>();

	public DocumentationOf()
	{
	}

	public DocumentationOf(ConceptDescriptor objServiceEventCode, Date datEffectiveTime, Date datEndTime)
	{
		this.objServiceEventCode = objServiceEventCode;
		this.datEffectiveTime = datEffectiveTime;
		this.datEndTime = datEndTime;
	}

	public String getTypeCode()
	{
		return this.strTypeCode;
	}

	public void setTypeCode(String strTypeCode)
	{
		this.strTypeCode = strTypeCode;
	}

	public String getClassCode()
	{
		return this.strClassCode;
	}

	public void setClassCode(String strClassCode)
	{
		this.strClassCode = strClassCode;
	}

	public String getMoodCode()
	{
		return this.strMoodCode;
	}

	public void setMoodCode(String strMoodCode)
	{
		this.strMoodCode = strMoodCode;
	}

	public ArrayList<Identifier> getTemplateIdList()
	{
		return this.objTemplateIdList;
	}

	public void setTemplateIdList(ArrayList<Identifier> objTemplateIdList)
	{
		this.objTemplateIdList = objTemplateIdList;
	}

	public Identifier getId()
	{
		return this.objId;
	}

	public void setId(Identifier objId)
	{
		this.objId = objId;
	}

	public ConceptDescriptor getServiceEventCode()
	{
		return this.objServiceEventCode;
	}

	public void setServiceEventCode(ConceptDescriptor objServiceEventCode)
	{
		this.objServiceEventCode = objServiceEventCode;
	}

	public Date getEffectiveTime()
	{
		return this.datEffectiveTime;
	}

	public void setEffectiveTime(Date datEffectiveTime)
	{
		this.datEffectiveTime = datEffectiveTime;
	}

	public Date getEndTime()
	{
		return this.datEndTime;
	}

	public void setEndTime(Date datEndTime)
	{
		this.datEndTime = datEndTime;
	}

	public ArrayList<MedicalPerson> getPerformerList()
	{
		return this.objPerformerList;
	}

	public void setPerformerList(ArrayList<MedicalPerson> objPerformerList)
	{
		this.objPerformerList = objPerformerList;
	}

	@Override
	public String toString()
	{
		// Null fields print as null; lists print through their own toString.
		return "DocumentationOf [TypeCode=" + strTypeCode + ", ClassCode=" + strClassCode + ", MoodCode=" + strMoodCode + ", TemplateIdList=" + objTemplateIdList + ", Id=" + objId + ", ServiceEventCode=" + objServiceEventCode + ", EffectiveTime=" + datEffectiveTime + ", EndTime=" + datEndTime + ", PerformerList=" + objPerformerList + "]";
	}
}
