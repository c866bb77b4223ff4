/*
 * A response message with no fields or logic of its own; everything it carries comes from the
 * response base class.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

public class EhrPapCfgRsp extends EhrResponseBase {

    private static final long serialVersionUID = -5367893322940902266L;

    public EhrPapCfgRsp() {

    }

    @Override
    public String toString() {
        return null;
    }

}
