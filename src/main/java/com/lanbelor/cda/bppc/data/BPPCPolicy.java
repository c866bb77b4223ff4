/*
 * Holds one consent policy as a plain mutable value: the policy set id, a description, the code
 * system it is coded in (id and name) and a validity period. The constructors chain, with each one
 * calling the next shorter form and then setting its extra fields, so any field a constructor does
 * not take stays null. No field is checked, and toString prints every field, nulls included.
 */
package com.lanbelor.cda.bppc.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A privacy policy a patient consents to (BPPC): the policy set id and description, the code system
 * it is coded in, and the period the consent is valid.
 */
public class BPPCPolicy implements Serializable
{
	private static final long serialVersionUID = -6911547339850237512L;

	protected String strPolicySetId;
	protected String strDescription;
	protected String strCodeSystem;
	protected String strCodeSystemName;
	/**
	 * Either bound may be null; DateTimeUtilities.isValidTimePeriod treats a null bound as an open
	 * end.
	 */
	protected Date datEffectiveDateFrom;
	protected Date datEffectiveDateTo;

	public BPPCPolicy()
	{
	}

	/**
	 * Code system, code system name and both period bounds stay null with this form.
	 */
	public BPPCPolicy(String strPolicySetId, String strDescription)
	{
		this.strPolicySetId = strPolicySetId;
		this.strDescription = strDescription;
	}

	public BPPCPolicy(String strPolicySetId, String strDescription, String strCodeSystem, String strCodeSystemName)
	{
		this(strPolicySetId, strDescription);
		this.strCodeSystem = strCodeSystem;
		this.strCodeSystemName = strCodeSystemName;
	}

	/**
	 * The Date references are stored as given, so a caller that later changes one of those Date
	 * objects also changes this policy's period.
	 */
	public BPPCPolicy(String strPolicySetId, String strDescription, String strCodeSystem, String strCodeSystemName, Date datEffectiveDateFrom, Date datEffectiveDateTo)
	{
		this(strPolicySetId, strDescription, strCodeSystem, strCodeSystemName);
		this.datEffectiveDateFrom = datEffectiveDateFrom;
		this.datEffectiveDateTo = datEffectiveDateTo;
	}

	/**
	 * Setters replace the value directly and accept null.
	 */
	public String getPolicySetId() { return strPolicySetId; }
	public void setPolicySetId(String s) { this.strPolicySetId = s; }
	public String getDescription() { return strDescription; }
	public void setDescription(String s) { this.strDescription = s; }
	public String getCodeSystem() { return strCodeSystem; }
	public void setCodeSystem(String s) { this.strCodeSystem = s; }
	public String getCodeSystemName() { return strCodeSystemName; }
	public void setCodeSystemName(String s) { this.strCodeSystemName = s; }
	public Date getEffectiveDateFrom() { return datEffectiveDateFrom; }
	public void setEffectiveDateFrom(Date d) { this.datEffectiveDateFrom = d; }
	public Date getEffectiveDateTo() { return datEffectiveDateTo; }
	public void setEffectiveDateTo(Date d) { this.datEffectiveDateTo = d; }

	@Override
	public String toString()
	{
		// Dates print through Date.toString, not in HL7 timestamp form.
		return "BPPCPolicy [PolicySetId=" + strPolicySetId + ", Description=" + strDescription + ", CodeSystem=" + strCodeSystem + ", CodeSystemName="
				+ strCodeSystemName + ", EffectiveDateFrom=" + datEffectiveDateFrom + ", EffectiveDateTo=" + datEffectiveDateTo + "]";
	}
}
