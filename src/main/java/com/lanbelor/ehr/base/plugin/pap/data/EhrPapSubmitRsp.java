/*
 * Carries the answer to a submit: the policy groups, the policy set description, a list of raw
 * byte arrays for consents, and the same three on/off flags as the query response, on the shared
 * response base type. Every constructor creates a fresh, empty consent list. Consent data can
 * therefore only arrive through setConsentList or by adding to the list that getConsentList
 * returns. Flags not passed in start as false, and the description starts as an empty string.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

import java.util.ArrayList;

/**
 * Rsp = Response
 */
public class EhrPapSubmitRsp extends EhrResponseBase {
	private static final long serialVersionUID = -7338805748747734182L;

    private ArrayList<PolicyGroup> objGroupList;
    
	private String strPolicySetDescription;

    /**
     * Holds one byte array for each consent. getConsentList returns this list itself, so adding to
     * the returned list changes this response.
     */
    private ArrayList<byte[]> objConsentList;

	private boolean bolEnablePrintConsent;

	private boolean bolEnableValidityPeriod;

	private boolean bolEditValidityPeriod;

    public EhrPapSubmitRsp() {
        objGroupList = new ArrayList<PolicyGroup>();
		strPolicySetDescription = "";
        objConsentList = new ArrayList<byte[]>();
		bolEnablePrintConsent = false;
		bolEnableValidityPeriod = false;
		bolEditValidityPeriod = false;
    };

    /**
     * Stores the group list as passed, not copied; a null list is stored as it is.
     */
    public EhrPapSubmitRsp(ArrayList<PolicyGroup> objGroupList)
    {
        this.objGroupList = objGroupList;
		strPolicySetDescription = "";
        objConsentList = new ArrayList<byte[]>();
		bolEnablePrintConsent = false;
		bolEnableValidityPeriod = false;
		bolEditValidityPeriod = false;
    };

    public EhrPapSubmitRsp(ArrayList<PolicyGroup> objGroupList, String strPolicySetDescription)
    {
        this.objGroupList = objGroupList;
        this.strPolicySetDescription = strPolicySetDescription;
        objConsentList = new ArrayList<byte[]>();
		bolEnablePrintConsent = false;
		bolEnableValidityPeriod = false;
		bolEditValidityPeriod = false;
    };

	/**
	 * The only constructor that sets the flags. It takes all five values from the caller, while
	 * the consent list still starts empty.
	 */
	public EhrPapSubmitRsp(ArrayList<PolicyGroup> objGroupList, String strPolicySetDescription,
			boolean bolEnablePrintConsent, boolean bolEnableValidityPeriod, boolean bolEditValidityPeriod)
	{
		this.objGroupList = objGroupList;
		this.strPolicySetDescription = strPolicySetDescription;
		this.objConsentList = new ArrayList<byte[]>();
		this.bolEnablePrintConsent = bolEnablePrintConsent;
		this.bolEnableValidityPeriod = bolEnableValidityPeriod;
		this.bolEditValidityPeriod = bolEditValidityPeriod;
	};

    public ArrayList<PolicyGroup> getGroupList() {
        return objGroupList;
    }

    public void setGroupList(ArrayList<PolicyGroup> getGroupList) {
        this.objGroupList = getGroupList;
    }

	public String getPolicySetDescription() {
		return strPolicySetDescription;
	}

	public void setPolicySetDescription(String strPolicySetDescription) {
		this.strPolicySetDescription = strPolicySetDescription;
	}

    public ArrayList<byte[]> getConsentList() {
        return objConsentList;
    }

    public void setConsentList(ArrayList<byte[]> objConsentList) {
        this.objConsentList = objConsentList;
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

	@Override
	public String toString()
	{
		// Builds on the base response text for this runtime class, then adds the flags, the
		// description, the groups and the consents in that order.
		StringBuffer sb = toStringBaseResponse(this.getClass());
		sb.append("EnablePrintConsent=" + this.bolEnablePrintConsent + "\n");
		sb.append("EnableValidityPeriod=" + this.bolEnableValidityPeriod + "\n");
		sb.append("EditValidityPeriod=" + this.bolEditValidityPeriod + "\n");
		sb.append("Description of Patient's PolicySet=" + this.strPolicySetDescription + "\n");
		
		for(int i = 0; i < this.objGroupList.size(); i++) {
			sb.append( "" + (i+1) + ". Group=" + this.objGroupList.get(i).toString() + "\n");
		}
		
		// Consents get their own numbering from one, separate from the groups. Each entry goes
		// through the array's toString, which for a Java array gives its type and identity hash
		// rather than its bytes.
		for(int i = 0; i < this.objConsentList.size(); i++) {
			sb.append( "" + (i+1) + ". Consent=" + this.objConsentList.get(i).toString() + "\n");
		}
		
		return sb.toString();
	}
}
