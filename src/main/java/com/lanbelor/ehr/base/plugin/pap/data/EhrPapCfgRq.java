/*
 * A request message with no fields or logic of its own; everything it carries comes from the
 * request base class.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

public class EhrPapCfgRq extends EhrRequestBase {

    private static final long serialVersionUID = -3882321662874089081L;

    public EhrPapCfgRq() {
    }

    @Override
    public String toString() {
        return null;
    }

}
