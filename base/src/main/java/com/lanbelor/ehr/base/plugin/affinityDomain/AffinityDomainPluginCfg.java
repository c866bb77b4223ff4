/*
 * Configuration of the affinity domain plug-in, registered under the plug-in's name. It declares
 * the keys of the two date patterns and derives nothing from them after loading.
 */
package com.lanbelor.ehr.base.plugin.affinityDomain;

import com.lanbelor.ehr.base.config.CfgKeyDefine;
import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Settings of the affinity domain the application works in (configuration "AffinityDomainPlugin"):
 * the date patterns the documents and reports of the domain use.
 */
public class AffinityDomainPluginCfg extends EhrConfigBase
{
	/** java.text.SimpleDateFormat pattern of a date, e.g. "dd.MM.yyyy" */
	public static final CfgKeyDefine STR_dateFormatPattern = new CfgKeyDefine("AFFINITY-DOMAIN", "General", "dateFormatPattern");
	/** java.text.SimpleDateFormat pattern of a date and time, e.g. "dd.MM.yyyy HH:mm" */
	public static final CfgKeyDefine STR_dateTimeFormatPattern = new CfgKeyDefine("AFFINITY-DOMAIN", "General", "dateTimeFormatPattern");

	AffinityDomainPluginCfg()
	{
		// The configuration is named after the plug-in, so configuration and registry use the same
		// name.
		super(AffinityDomainPluginCreator.PLUGIN_NAME);
	}

	/**
	 * Runs after the values are loaded; the two patterns need no derived values.
	 */
	protected void afterSetLdapCfg(Transaction t) throws Exception
	{
		// nothing derived
	}
}
