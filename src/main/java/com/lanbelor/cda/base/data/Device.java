/*
 * Mutable bean for the device that authored a document: identifier, model and software names,
 * effective time, template ids and the represented organization. The organization is held through
 * the IOrganization interface. The three-argument constructor fills only the id and the names.
 * Time, organization and template ids are set later through setters.
 */
package com.lanbelor.cda.base.data;

import com.melvitro.cldtouser.IOrganization;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * An authoring device (software that wrote the document).
 */
public class Device implements Serializable
{
	private static final long serialVersionUID = 87714223914595362L;

	protected Identifier objId;
	protected String strManufacturerModelName;
	protected String strSoftwareName;
	/**
	 * The Date is stored by reference and the same object is returned by the getter.
	 */
	protected Date datEffectiveTime;
	/**
	 * Starts empty. The getter returns this live list, so callers may add ids directly, and
	 * setTemplateIdList replaces it, null included.
	 */
	protected ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
	protected IOrganization objRepresentedOrganization;

	public Device()
	{
	}

	public Device(Identifier objId, String strManufacturerModelName, String strSoftwareName)
	{
		this.objId = objId;
		this.strManufacturerModelName = strManufacturerModelName;
		this.strSoftwareName = strSoftwareName;
	}

	public Identifier getId()
	{
		return this.objId;
	}

	public void setId(Identifier objId)
	{
		this.objId = objId;
	}

	public String getManufacturerModelName()
	{
		return this.strManufacturerModelName;
	}

	public void setManufacturerModelName(String strManufacturerModelName)
	{
		this.strManufacturerModelName = strManufacturerModelName;
	}

	public String getSoftwareName()
	{
		return this.strSoftwareName;
	}

	public void setSoftwareName(String strSoftwareName)
	{
		this.strSoftwareName = strSoftwareName;
	}

	public Date getEffectiveTime()
	{
		return this.datEffectiveTime;
	}

	public void setEffectiveTime(Date datEffectiveTime)
	{
		this.datEffectiveTime = datEffectiveTime;
	}

	public ArrayList<Identifier> getTemplateIdList()
	{
		return this.objTemplateIdList;
	}

	public void setTemplateIdList(ArrayList<Identifier> objTemplateIdList)
	{
		this.objTemplateIdList = objTemplateIdList;
	}

	public IOrganization getRepresentedOrganization()
	{
		return this.objRepresentedOrganization;
	}

	public void setRepresentedOrganization(IOrganization objRepresentedOrganization)
	{
		this.objRepresentedOrganization = objRepresentedOrganization;
	}

	@Override
	public String toString()
	{
		// Prints the template id list and the organization through their own toString.
		return "Device [Id=" + objId + ", ManufacturerModelName=" + strManufacturerModelName + ", SoftwareName=" + strSoftwareName + ", EffectiveTime=" + datEffectiveTime + ", TemplateIdList=" + objTemplateIdList + ", RepresentedOrganization=" + objRepresentedOrganization + "]";
	}
}
