package com.lanbelor.ehr.base.plugin.pap.data.polrep;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
 * Response with no fields of its own. toString prints only the base response fields.
 */
public class EhrPolicySubmitOrUpdateRsp extends EhrResponseBase {

	/* ==================================================== */
	/* ===== Constants ================================== */
	/* ==================================================== */
	private static final long serialVersionUID = -6541739501385806202L;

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

		return sb.toString();
	}
}
