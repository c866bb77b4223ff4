/*
 * Declares plugin configuration keys and passes the name "XdsSrcPlugin" to EhrConfigBase; the LDAP
 * hook is left empty.
 */
package com.lanbelor.ehr.base.plugin.xdsSrc;

import com.lanbelor.ehr.base.config.CfgKeyDefine;
import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.melvitro.archive.log.transaction.Transaction;

public class XdsSrcPluginCfg extends EhrConfigBase {


    public final static CfgKeyDefine BOOL_forceSecure = new CfgKeyDefine("XDS-SOURCE", "General", "forceSecure");
    public static final String SOAP_1_2_PROTOCOL = "SOAP 1.2 Protocol";

    /**
     * Uses the same "XDS-SOURCE"/"General" section as forceSecure.
     */
    public final static CfgKeyDefine BOOL_allowForeignLifecycling = new CfgKeyDefine("XDS-SOURCE", "General",
            "allowForeignLifecycling");

    /**
     * Constructor
     */
    XdsSrcPluginCfg() {
        // The constructor is package-private, so only this package can create the config.
        super("XdsSrcPlugin");

    }

    /**
     * Hook called after the ldap config has been set; does nothing here.
     *
     * @throws Exception
     */
    protected void afterSetLdapCfg(Transaction t) throws Exception {
    }

}
