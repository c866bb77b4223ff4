/*
 * Loads the mwl-prefixed connection settings from a ConfigEntry, plus a returnAll flag read
 * through getReturnAll.
 */
package com.melvitro.archive.config.webservice;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

public class MwlWebServiceConfig extends AbstractWebServiceConfig {
	/**
	 * Stays true unless setMwlWebServiceConfig runs. A failure before mwlReturnAll is read, such
	 * as a bad mwlDestUrl, leaves it unchanged.
	 */
	private boolean returnAll = true;

	public void setMwlWebServiceConfig(ConfigEntry cfgE) throws Exception {
		setConfigName(cfgE.getStringValue("mwlConfigName"));
		setUrl(cfgE.getStringValue("mwlDestUrl"));
		returnAll = cfgE.getBooleanValue("mwlReturnAll");
		ProxyConfig proxyConfig = new ProxyConfig();
		proxyConfig.setProxyHost(cfgE.getStringValue("mwlProxyHost"));
		proxyConfig.setProxyPort(cfgE.getIntValue("mwlProxyPort"));
		setProxyConfig(proxyConfig);
		setWebserviceUser(cfgE.getStringValue("mwlWebserviceUser"));
		setWebservicePass(cfgE.getStringValue("mwlWebservicePass"));
	}

        public boolean getReturnAll()
        {
            return returnAll;
        }
}
