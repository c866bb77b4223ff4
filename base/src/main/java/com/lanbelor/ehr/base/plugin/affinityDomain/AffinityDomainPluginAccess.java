/*
 * Callers get this interface from the session and cast it to ask for the domain's configuration.
 */
package com.lanbelor.ehr.base.plugin.affinityDomain;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.affinityDomain.data.AffDomCfgRsp;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Access to the affinity domain plug-in ("AffinityDomainPlugin").
 */
public interface AffinityDomainPluginAccess extends EhrBasePluginAccess
{
	AffDomCfgRsp getAffDomCfg(Transaction t) throws EhrException;
}
