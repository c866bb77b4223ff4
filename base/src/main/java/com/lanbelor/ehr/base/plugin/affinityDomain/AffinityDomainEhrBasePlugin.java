/*
 * Session-bound plug-in that loads its configuration on construction and returns it wrapped in a
 * response.
 */
package com.lanbelor.ehr.base.plugin.affinityDomain;

import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.affinityDomain.data.AffDomCfgRsp;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * The affinity domain plug-in of a session: it hands out the domain's configuration.
 */
final class AffinityDomainEhrBasePlugin extends EhrBasePlugin<AffinityDomainPluginCfg> implements AffinityDomainPluginAccess
{
	AffinityDomainEhrBasePlugin(EhrSessionBase session) throws Exception
	{
		// A fresh configuration object for each session, loaded by the base constructor before the
		// plug-in is usable.
		super(new AffinityDomainPluginCfg(), session);
	}

	public String getPluginName()
	{
		return AffinityDomainPluginCreator.PLUGIN_NAME;
	}

	public String getPluginVendor()
	{
		return "Lanbelor";
	}

	public String getPluginVersion()
	{
		return "1.0";
	}

	public AffDomCfgRsp getAffDomCfg(Transaction t)
	{
		// Each call wraps the already loaded configuration; nothing is read again, and the
		// transaction is not used.
		return new AffDomCfgRsp(getCfg());
	}
}
