/*
 * Carries one patient ID with its type, an optional domain and an int bitmask of role flags. The
 * setFlag methods only OR a bit in, and the isFlag methods test a single bit. EhrPatientClientDto
 * reads these flags to choose which ID to submit or return.
 */
package com.melvitro.cldtoehr.pat;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

/**
 * A patient ID with its assigning domain and flags telling its role: PI (a person identifier), XDS (an
 * affinity domain ID), local (of the own organization), HC (of a home community).
 */
public class EhrPIDClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 4818072266180988L;

	public static final int DTO_DICT_INDEX = 16;

	private String patientID;
	private String patientIDType;
	/**
	 * May be null: no default domain is created here.
	 */
	private EhrDomainClientDto domain;
	/**
	 * Each bit is one role. For example, setFlagPI() followed by setFlagLocalPI() gives 1 | 4 = 5,
	 * so isFlagXDS() then tests 5 & 2 = 0 and returns false.
	 */
	private int flags;

	public int getDtoGroupIndex()
	{
		return DtoInfoFacEHR.DTO_GROUP_INDEX;
	}

	public int getDtoDictIndex()
	{
		return DTO_DICT_INDEX;
	}

	public String getPatientID()
	{
		return this.patientID;
	}

	public void setPatientID(String patientID)
	{
		this.patientID = patientID;
	}

	public String getPatientIDType()
	{
		return this.patientIDType;
	}

	public void setPatientIDType(String patientIDType)
	{
		this.patientIDType = patientIDType;
	}

	public EhrDomainClientDto getDomain()
	{
		return this.domain;
	}

	public void setDomain(EhrDomainClientDto domain)
	{
		this.domain = domain;
	}

	public int getFlags()
	{
		return this.flags;
	}

	/**
	 * Replaces every bit at once. The setFlag methods only add bits, so this is the only way to
	 * clear one.
	 */
	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * The values are distinct powers of two, so several roles combine in one int without
	 * overlapping. For example, 18 means XDS plus HC.
	 */
	public static final int FLAG_PI = 1;
	public static final int FLAG_XDS = 2;
	public static final int FLAG_LOCAL_PI = 4;
	public static final int FLAG_LOCAL_XDS = 8;
	public static final int FLAG_HC = 16;

	public void setFlagPI() { this.flags |= FLAG_PI; }
	public void setFlagXDS() { this.flags |= FLAG_XDS; }
	public void setFlagLocalPI() { this.flags |= FLAG_LOCAL_PI; }
	public void setFlagLocalXDS() { this.flags |= FLAG_LOCAL_XDS; }
	public void setFlagHC() { this.flags |= FLAG_HC; }
	public boolean isFlagPI() { return (this.flags & FLAG_PI) != 0; }
	public boolean isFlagXDS() { return (this.flags & FLAG_XDS) != 0; }
	public boolean isFlagLocalPI() { return (this.flags & FLAG_LOCAL_PI) != 0; }
	public boolean isFlagLocalXDS() { return (this.flags & FLAG_LOCAL_XDS) != 0; }
	public boolean isFlagHC() { return (this.flags & FLAG_HC) != 0; }
}
