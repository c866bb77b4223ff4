/*
 * Request extending EhrRequestBase whose only payload is a list of policies held as byte arrays,
 * the same shape as EhrPolicySubmitRq and EhrPolicyUpdateRq. Its toString adds the list size, not
 * the bytes, after the base text.
 */
package com.lanbelor.ehr.base.plugin.pap.data.polrep;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

import java.util.ArrayList;

public class EhrPolicySubmitOrUpdateRq extends EhrRequestBase {

	/* ==================================================== */
	/* ===== Constants ================================== */
	/* ==================================================== */
	private static final long serialVersionUID = 2506875361514590385L;

	/* ==================================================== */
	/* ===== Members ==================================== */
	/* ==================================================== */
	private ArrayList<byte[]> objPolicyList = null;

	/* ==================================================== */
	/* ===== Constructors =============================== */
	/* ==================================================== */
	public EhrPolicySubmitOrUpdateRq() {
		// The no-argument form gives an empty, mutable list rather than null, so entries can be
		// added through getPolicyList().
		this.objPolicyList = new ArrayList<byte[]>();
	}

	/**
	 * The list is stored by reference, so changes the caller makes to it afterwards are visible
	 * here.
	 */
	public EhrPolicySubmitOrUpdateRq(ArrayList<byte[]> objPolicyList) {
		this.objPolicyList = objPolicyList;
	}

	/* ==================================================== */
	/* ===== Getters/Setters ============================ */
	/* ==================================================== */
	public ArrayList<byte[]> getPolicyList() {
		return objPolicyList;
	}

	public void setPolicyList(ArrayList<byte[]> objPolicyList) {
		this.objPolicyList = objPolicyList;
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
		// Reports e.g. "PolicyList size :0" for a fresh request, or "{null}" when a null list was
		// passed in or set.
		sb.append("PolicyList size :" + (this.objPolicyList != null ? this.objPolicyList.size() : "{null}"));

		return sb.toString();
	}

}
