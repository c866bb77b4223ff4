/*
 * Loads the shared connection settings from scn-prefixed keys of a ConfigEntry and adds no
 * settings of its own.
 */
package com.melvitro.archive.config.webservice;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "http://server.wsdl.lanbelor.com/", name = "scnWebServiceConfig")
public class ScnWebServiceConfig extends AbstractWebServiceConfig {

  /**
   * A lookup failure or a malformed scnDestUrl throws, leaving the fields read before it already
   * updated.
   */
  public void setScnWebServiceConfig(ConfigEntry cfgE)
  throws Exception
  {
    setConfigName(cfgE.getStringValue("scnConfigName"));
    setUrl(cfgE.getStringValue("scnDestUrl"));
    ProxyConfig proxyConfig = new ProxyConfig();
    proxyConfig.setProxyHost(cfgE.getStringValue("scnProxyHost"));
    proxyConfig.setProxyPort(cfgE.getIntValue("scnProxyPort"));
    setProxyConfig(proxyConfig);
    setWebserviceUser(cfgE.getStringValue("scnWebserviceUser"));
    setWebservicePass(cfgE.getStringValue("scnWebservicePass"));
  }
}
