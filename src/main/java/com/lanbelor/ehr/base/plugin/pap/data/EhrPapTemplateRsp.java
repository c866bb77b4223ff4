/*
 * Wraps one policy set from the template package as a response on the shared response base type.
 * It stays null until it is passed to the constructor or the setter.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.base.plugin.pap.data.template.PolicySet;
import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

public class EhrPapTemplateRsp extends EhrResponseBase {

	private static final long serialVersionUID = -2225152509936176608L;
	private PolicySet objTemplateInstance;

	public EhrPapTemplateRsp() {
		objTemplateInstance = null;
	}

	public EhrPapTemplateRsp(PolicySet objTemplateInstance) {
		this.objTemplateInstance = objTemplateInstance;
	}
	
	@Override
	public String toString() {
		// Puts the policy set after the base response text with no trailing newline; a null value
		// prints as "null".
		StringBuffer sb = super.toStringBaseResponse(this.getClass());
		sb.append("TemplateInstance=" + this.objTemplateInstance);
		return sb.toString();
	}

	public PolicySet getTemplateInstance() {
		return objTemplateInstance;
	}

	public void setTemplateInstance(PolicySet objTemplateInstance) {
		this.objTemplateInstance = objTemplateInstance;
	}
}
