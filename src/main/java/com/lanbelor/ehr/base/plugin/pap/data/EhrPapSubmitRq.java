/*
 * Carries a submit request made of a patient record, a list of policy groups, a locale string and
 * a policy set description, on top of the shared request base type. Fields are set through the
 * constructors or setters and are read back unchanged. The no-argument form leaves the patient
 * null and both strings empty.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.util.ArrayList;

public class EhrPapSubmitRq extends EhrRequestBase {
	private static final long serialVersionUID = -2704777961445774685L;

    private EhrPatientClientDto objPatient;
    private ArrayList<PolicyGroup> objGroupList;
    private String strLocale;
    private String strPolicySetDescription;

    public EhrPapSubmitRq() {
        objPatient = null;
        objGroupList = new ArrayList<PolicyGroup>();
        strLocale = "";
        strPolicySetDescription = "";
    };

	/**
	 * Stores the group list as passed, without copying, so later edits to the caller's list show
	 * in this request.
	 */
	public EhrPapSubmitRq(EhrPatientClientDto objPatient, ArrayList<PolicyGroup> objGroupList, String strLocale,
			String strPolicySetDescription) {
		this.objPatient = objPatient;
		this.objGroupList = objGroupList;
		this.strLocale = strLocale;
		this.strPolicySetDescription = strPolicySetDescription;
	}

	/**
	 * Same as the four-argument constructor but with an empty description.
	 */
	public EhrPapSubmitRq(EhrPatientClientDto objPatient, ArrayList<PolicyGroup> objGroupList, String strLocale) {
		this.objPatient = objPatient;
		this.objGroupList = objGroupList;
		this.strLocale = strLocale;
		strPolicySetDescription = "";
	};

	public EhrPatientClientDto getPatient() {
		return objPatient;
	}

	public void setPatient(EhrPatientClientDto objPatient) {
		this.objPatient = objPatient;
	}

	public ArrayList<PolicyGroup> getGroupList() {
		return objGroupList;
	}

	public void setGroupList(ArrayList<PolicyGroup> objGroupList) {
		this.objGroupList = objGroupList;
	}

	public String getLocale() {
		return strLocale;
	}

	public void setLocale(String strLocale) {
		this.strLocale = strLocale;
	}

	public String getPolicySetDescription() {
		return strPolicySetDescription;
	}

	public void setPolicySetDescription(String strPolicySetDescription) {
		this.strPolicySetDescription = strPolicySetDescription;
	}

	@Override
	public String toString()
	{
		// Uses the base request text for this runtime class. The patient is appended by string
		// concatenation, so a null patient prints as "null".
		StringBuffer sb = super.toStringBaseRequest(this.getClass());
		sb.append("Description of Patient's PolicySet=" + this.strPolicySetDescription + "\n");
		sb.append("Locale=" + this.strLocale + "\n");
		sb.append("Patient=" + this.objPatient + "\n");
		
		// Needs a non-null group list, and numbers the groups from one.
		for(int i = 0; i < this.objGroupList.size(); i++) {
			sb.append( "" + (i+1) + ". Group=" + this.objGroupList.get(i).toString() + "\n");
		}
		
		return sb.toString();
	}
}
