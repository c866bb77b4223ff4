/*
 * Describes one participant in a document: the type and class codes of the participation, a
 * function code, template ids, a start and end time, and the person record. Every field is a plain
 * holder set through the setters or the two-argument constructor. toString prints all of them in
 * declaration order.
 */
package com.lanbelor.cda.base.data;

import com.melvitro.cldtouser.SpiritUserClientDto;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A person taking part in a document (author, performer, participant, guardian ...): the
 * person (with the organization of the login), the codes of the participation and its time.
 */
public class MedicalPerson implements Serializable
{
	private static final long serialVersionUID = 95368832648466845L;

	/**
	 * Unlike the preset act codes in InFulfillmentOf, the type and class codes start as null and
	 * stay null until they are set.
	 */
	protected String strTypeCode;
	protected String strClassCode;
	protected ConceptDescriptor objFunctionCode;
	/**
	 * Starts as an empty list, so callers can add template ids without creating one.
	 * setTemplateIdList swaps in the given list, null included.
	 */
	protected ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
	protected Date datEffectiveTime;
	/**
	 * End of the participation. It stays null unless setEndTime is called, because neither
	 * constructor sets it.
	 */
	protected Date datEndTime;
	protected SpiritUserClientDto objPerson;

	public MedicalPerson()
	{
	}

	/**
	 * Sets only the start time and the person. The codes, the function and the end time stay null,
	 * and the template list stays empty.
	 */
	public MedicalPerson(Date datEffectiveTime, SpiritUserClientDto objPerson)
	{
		this.datEffectiveTime = datEffectiveTime;
		this.objPerson = objPerson;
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

	public ConceptDescriptor getFunctionCode()
	{
		return this.objFunctionCode;
	}

	public void setFunctionCode(ConceptDescriptor objFunctionCode)
	{
		this.objFunctionCode = objFunctionCode;
	}

	public ArrayList<Identifier> getTemplateIdList()
	{
		return this.objTemplateIdList;
	}

	public void setTemplateIdList(ArrayList<Identifier> objTemplateIdList)
	{
		this.objTemplateIdList = objTemplateIdList;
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

	/**
	 * Returns the stored SpiritUserClientDto reference itself, so changes made to it are seen by
	 * this object.
	 */
	public SpiritUserClientDto getPerson()
	{
		return this.objPerson;
	}

	public void setPerson(SpiritUserClientDto objPerson)
	{
		this.objPerson = objPerson;
	}

	@Override
	public String toString()
	{
		return "MedicalPerson [TypeCode=" + strTypeCode + ", ClassCode=" + strClassCode + ", FunctionCode=" + objFunctionCode + ", TemplateIdList=" + objTemplateIdList + ", EffectiveTime=" + datEffectiveTime + ", EndTime=" + datEndTime + ", Person=" + objPerson + "]";
	}
}
