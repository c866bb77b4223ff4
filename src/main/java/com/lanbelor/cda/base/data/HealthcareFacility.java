/*
 * Mutable bean for a facility: its identifier, a code, the organization behind it and its
 * location, all optional. The four-argument constructor sets all of them at once, and the setters
 * replace single parts.
 */
package com.lanbelor.cda.base.data;

import com.melvitro.cldtouser.IOrganization;
import java.io.Serializable;

/**
 * A healthcare facility: id, type code, the organization providing the service and its location.
 */
public class HealthcareFacility implements Serializable
{
	private static final long serialVersionUID = 83053721136663943L;

	protected Identifier objId;
	protected ConceptDescriptor objCode;
	/**
	 * Held through the IOrganization interface, so any implementation of it fits.
	 */
	protected IOrganization objOrganization;
	protected Place objLocation;

	public HealthcareFacility()
	{
	}

	public HealthcareFacility(Identifier objId, ConceptDescriptor objCode, IOrganization objOrganization, Place objLocation)
	{
		this.objId = objId;
		this.objCode = objCode;
		this.objOrganization = objOrganization;
		this.objLocation = objLocation;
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

	public IOrganization getOrganization()
	{
		return this.objOrganization;
	}

	public void setOrganization(IOrganization objOrganization)
	{
		this.objOrganization = objOrganization;
	}

	public Place getLocation()
	{
		return this.objLocation;
	}

	public void setLocation(Place objLocation)
	{
		this.objLocation = objLocation;
	}

	@Override
	public String toString()
	{
		// Delegates to the parts' toString; null parts print as null.
		return "HealthcareFacility [Id=" + objId + ", Code=" + objCode + ", Organization=" + objOrganization + ", Location=" + objLocation + "]";
	}
}
