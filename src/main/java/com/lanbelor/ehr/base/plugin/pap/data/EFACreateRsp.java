/*
 * A response that adds no fields; its toString returns just the text the response base class
 * builds for this class.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

public class EFACreateRsp extends EhrResponseBase {

    private static final long serialVersionUID = 8407875636192374452L;

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        return sb.toString();
    }
}
