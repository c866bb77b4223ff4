/*
 * Read-only holder returning the affinity domain plug-in configuration it was constructed with,
 * unchanged and possibly null.
 */
package com.lanbelor.ehr.base.plugin.affinityDomain.data;

import com.lanbelor.ehr.base.plugin.affinityDomain.AffinityDomainPluginCfg;

/**
 * The configuration of the affinity domain.
 */
public class AffDomCfgRsp
{
	private final AffinityDomainPluginCfg cfg;

	public AffDomCfgRsp(AffinityDomainPluginCfg cfg)
	{
		this.cfg = cfg;
	}

	public AffinityDomainPluginCfg getAffinityDomainCfg()
	{
		return cfg;
	}
}
