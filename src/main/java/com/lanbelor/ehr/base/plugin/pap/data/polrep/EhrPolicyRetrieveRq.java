/*
 * Request holding two optional identifier arrays, policy set IDs and policy IDs, on top of
 * EhrRequestBase, and toString appends both to the text the base class builds for this class. The
 * arrays are held by reference, so later changes to a passed array show up in the request.
 */
package com.lanbelor.ehr.base.plugin.pap.data.polrep;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

import java.util.Arrays;

/**
 * This class describes a foundation for retrieve data transfer objects.<br/>
 * 
 * @see EhrRequestBase
 */

public class EhrPolicyRetrieveRq extends EhrRequestBase {

	/* ==================================================== */
	/* ===== Constants ================================== */
	/* ==================================================== */
	private static final long serialVersionUID = 4277512236390897683L;

	/* ==================================================== */
	/* ===== Members ==================================== */
	/* ==================================================== */
	private String[] strPolicySetIds = null;
	private String[] strPolicyIds = null;

	/* ==================================================== */
	/* ===== Constructors =============================== */
	/* ==================================================== */
	public EhrPolicyRetrieveRq() {
		// Explicit null keeps the no-argument form identical to the field defaults, so toString
		// reports "{null}" for both arrays.
		this.strPolicySetIds = null;
		this.strPolicyIds = null;
	}

	public EhrPolicyRetrieveRq(String[] strPolicySetIds, String[] strPolicyIds) {
		this.strPolicySetIds = strPolicySetIds;
		this.strPolicyIds = strPolicyIds;
	}

	/* ==================================================== */
	/* ===== Getters/Setters ============================ */
	/* ==================================================== */
	public String[] getPolicySetIds() {
		return strPolicySetIds;
	}

	/**
	 * Replaces the reference only; passing null is allowed and is rendered as "{null}".
	 */
	public void setPolicySetIds(String[] strPolicySetIds) {
		this.strPolicySetIds = strPolicySetIds;
	}

	public String[] getPolicyIds() {
		return strPolicyIds;
	}

	public void setPolicyIds(String[] strPolicyIds) {
		this.strPolicyIds = strPolicyIds;
	}

	/**
	 * Generate String representation of this object.
	 * 
	 * @see EhrRequestBase#toString()
	 * 
	 * @return local request properties as String representation.
	 */
	@Override
	public String toString() {

		// Object properties as StringBuffer:
		StringBuffer sb = super.toStringBaseRequest(this.getClass());
		// Printed as "PolicySetIds :[x, y]" for two entries. The null test emits the literal
		// "{null}" instead of the "null" that Arrays.toString would yield.
		sb.append("PolicySetIds :" + (this.strPolicySetIds != null ? Arrays.toString(this.strPolicySetIds) : "{null}") + "\n");
		sb.append("PolicyIds :" + (this.strPolicyIds != null ? Arrays.toString(this.strPolicyIds) : "{null}"));

		return sb.toString();
	}
}
