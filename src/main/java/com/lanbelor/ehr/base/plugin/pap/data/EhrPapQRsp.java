/*
 * Carries a response that holds a list of policy groups, three on/off flags and a free-text policy
 * set description, on top of the shared response base type. Callers fill it through one of the
 * constructors or the setters and read it back through the matching getters. No method here checks
 * or changes the values in between. Flags not passed to a constructor start as false, and the
 * description starts as an empty string. The text form adds these fields after the base response
 * text.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

import java.util.ArrayList;

public class EhrPapQRsp extends EhrResponseBase {
	private static final long serialVersionUID = -1142785073908266737L;

    /**
     * Never null after the no-argument constructor. The other constructors store whatever list the
     * caller passes without copying it, so changes the caller makes later show through here.
     */
    private ArrayList<PolicyGroup> objGroupList;

	private boolean bolEnablePrintConsent;

	private boolean bolEnableValidityPeriod;

	private boolean bolEditValidityPeriod;

	private String strPolicySetDescription;

    public EhrPapQRsp() {
        objGroupList = new ArrayList<PolicyGroup>();
		bolEnablePrintConsent = false;
		bolEnableValidityPeriod = false;
		bolEditValidityPeriod = false;
		strPolicySetDescription = "";
    };

    /**
     * The validity-period flags default to false and the description to an empty string, as in the
     * no-argument constructor.
     */
    public EhrPapQRsp(ArrayList<PolicyGroup> objGroupList, boolean bolEnablePrintConsent) {
    	this.bolEnablePrintConsent = bolEnablePrintConsent;
    	bolEnableValidityPeriod = false;
    	bolEditValidityPeriod = false;
    	strPolicySetDescription = "";
        this.objGroupList = objGroupList;
    };

	public EhrPapQRsp(ArrayList<PolicyGroup> objGroupList, boolean bolEnablePrintConsent,
			String strPolicySetDescription) {
    	this.bolEnablePrintConsent = bolEnablePrintConsent;
    	bolEnableValidityPeriod = false;
    	bolEditValidityPeriod = false;
    	this.strPolicySetDescription = strPolicySetDescription;
        this.objGroupList = objGroupList;
    }

	/**
	 * Takes all three flags from the caller but still starts the description empty; use the
	 * five-argument form to set both at once.
	 */
	public EhrPapQRsp(ArrayList<PolicyGroup> objGroupList, boolean bolEnablePrintConsent,
			boolean bolEnableValidityPeriod, boolean bolEditValidityPeriod) {
    	this.bolEnablePrintConsent = bolEnablePrintConsent;
    	this.bolEnableValidityPeriod = bolEnableValidityPeriod;
    	this.bolEditValidityPeriod = bolEditValidityPeriod;
    	strPolicySetDescription = "";
        this.objGroupList = objGroupList;
    }

	public EhrPapQRsp(ArrayList<PolicyGroup> objGroupList, boolean bolEnablePrintConsent,
			boolean bolEnableValidityPeriod, boolean bolEditValidityPeriod, String strPolicySetDescription) {
    	this.bolEnablePrintConsent = bolEnablePrintConsent;
    	this.bolEnableValidityPeriod = bolEnableValidityPeriod;
    	this.bolEditValidityPeriod = bolEditValidityPeriod;
    	this.strPolicySetDescription = strPolicySetDescription;
        this.objGroupList = objGroupList;
	}

    public ArrayList<PolicyGroup> getGroupList() {
        return objGroupList;
    }

    /**
     * Keeps the given list itself, not a copy, so the caller and this response share it
     * afterwards.
     */
    public void setGroupList(ArrayList<PolicyGroup> getGroupList) {
        this.objGroupList = getGroupList;
    }

	public boolean isEnablePrintConsent() {
		return bolEnablePrintConsent;
	}

	public void setEnablePrintConsent(boolean bolEnablePrintConsent) {
		this.bolEnablePrintConsent = bolEnablePrintConsent;
	}

	public boolean isEnableValidityPeriod() {
		return bolEnableValidityPeriod;
	}

	public void setEnableValidityPeriod(boolean bolEnableValidityPeriod) {
		this.bolEnableValidityPeriod = bolEnableValidityPeriod;
	}

	public boolean isEditValidityPeriod() {
		return bolEditValidityPeriod;
	}

	public void setEditValidityPeriod(boolean bolEditValidityPeriod) {
		this.bolEditValidityPeriod = bolEditValidityPeriod;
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
		// Starts from the base class text for this runtime class, then adds one line for each
		// field.
		StringBuffer sb = toStringBaseResponse(this.getClass());
		sb.append("EnablePrintConsent=" + this.bolEnablePrintConsent + "\n");
		sb.append("EnableValidityPeriod=" + this.bolEnableValidityPeriod + "\n");
		sb.append("EditValidityPeriod=" + this.bolEditValidityPeriod + "\n");
		sb.append("Description of Patient's PolicySet=" + this.strPolicySetDescription + "\n");
		
		// Needs a non-null group list. Numbering starts at one, so the first group prints as "1.
		// Group=" followed by that group's own multi-line text.
		for(int i = 0; i < this.objGroupList.size(); i++) {
			sb.append( "" + (i+1) + ". Group=" + this.objGroupList.get(i).toString() + "\n");
		}
		
		return sb.toString();
	}
}
