/*
 * Response extending EhrResponseBase that carries a list of policies as raw byte arrays; its
 * toString reports only how many entries the list holds, not their content.
 */
package com.lanbelor.ehr.base.plugin.pap.data.polrep;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

import java.util.ArrayList;

/**
 * This class describes a foundation for retrieve response objects.<br/>
 * 
 * @see EhrResponseBase
 */

public class EhrPolicyRetrieveRsp extends EhrResponseBase {

	/* ==================================================== */
	/* ===== Constants ================================== */
	/* ==================================================== */
	private static final long serialVersionUID = 7831105894500614573L;

	/* ==================================================== */
	/* ===== Members ==================================== */
	/* ==================================================== */
	private ArrayList<byte[]> objPolicyList = null;

	/* ==================================================== */
	/* ===== Constructors =============================== */
	/* ==================================================== */
	public EhrPolicyRetrieveRsp() {
		// Starts with an empty list, so callers can add to getPolicyList() at once and toString
		// shows size 0.
		this.objPolicyList = new ArrayList<byte[]>();
	}

	/**
	 * Keeps the caller's list itself; a null list is accepted and later shown as "{null}" in
	 * toString.
	 */
	public EhrPolicyRetrieveRsp(ArrayList<byte[]> objPolicyList) {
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
	 * @see EhrResponseBase#toString()
	 * 
	 * @return local response properties as String representation.
	 */
	@Override
	public String toString() {

		// Object properties as StringBuffer:
		StringBuffer sb = super.toStringBaseResponse(this.getClass());
		// For a list of three byte arrays this appends "PolicyList size :3". The null check avoids
		// a NullPointerException when the list was set to null.
		sb.append("PolicyList size :" + (this.objPolicyList != null ? this.objPolicyList.size() : "{null}"));

		return sb.toString();
	}
}
