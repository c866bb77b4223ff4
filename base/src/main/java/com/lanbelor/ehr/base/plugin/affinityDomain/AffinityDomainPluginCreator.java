/*
 * Registry-created creator that builds a new affinity domain plug-in for each session.
 */
package com.lanbelor.ehr.base.plugin.affinityDomain;

import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;

/**
 * Creator of the affinity domain plug-in ("AffinityDomainPlugin").
 */
public class AffinityDomainPluginCreator extends EhrBasePluginCreator
{
	/**
	 * Must match the plug-in name key in ehr-plugins.properties.
	 */
	public static final String PLUGIN_NAME = "AffinityDomainPlugin";

	@Override
	protected AffinityDomainEhrBasePlugin createPlugin(EhrSessionBase session) throws EhrException, Exception
	{
		// Configuration loading inside the constructor may throw; create wraps that as
		// PLUGIN_NOT_FOUND.
		return new AffinityDomainEhrBasePlugin(session);
	}
}
