/*
 * Wraps one policy template as a request on the shared request base type. The template starts null
 * with the no-argument constructor and is set through the other constructor or the setter.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

public class EhrPapTemplateRq extends EhrRequestBase {
	private static final long serialVersionUID = -3546756322239876476L;

	private PolicyTemplate objPolicyTemplate;
	
	public EhrPapTemplateRq() {
		objPolicyTemplate = null;
	}

	public EhrPapTemplateRq(PolicyTemplate objPolicyTemplate) {
		this.objPolicyTemplate = objPolicyTemplate;
	}
	
	@Override
	public String toString() {
		// Puts the template after the base request text with no trailing newline; a null template
		// prints as "null".
		StringBuffer sb = super.toStringBaseRequest(this.getClass());
		sb.append("PolicyTemplate=" + this.objPolicyTemplate);
		return sb.toString();
	}

	public PolicyTemplate getPolicyTemplate() {
		return objPolicyTemplate;
	}

	public void setPolicyTemplate(PolicyTemplate objPolicyTemplate) {
		this.objPolicyTemplate = objPolicyTemplate;
	}
}
