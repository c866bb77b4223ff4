package com.lanbelor.ehr.base.plugin.pap.data.polrep;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
 * This class describes a foundation for discard response objects.<br/>
 * 
 * @see EhrResponseBase
 */

public class EhrPolicyDiscardRsp extends EhrResponseBase {

	/* ==================================================== */
	/* ===== Constants ================================== */
	/* ==================================================== */
	private static final long serialVersionUID = -8128728004975396701L;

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

		// This response has no fields of its own, so only the base response fields are printed.
		return sb.toString();
	}
}
