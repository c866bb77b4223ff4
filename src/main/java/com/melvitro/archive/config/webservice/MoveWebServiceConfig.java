/*
 * Loads move-service settings from a ConfigEntry into the shared connection fields, plus a default
 * source AET, a call flag and a list of mandt values. hasMandt then checks a value against that
 * list by exact match.
 */
package com.melvitro.archive.config.webservice;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;

import java.net.MalformedURLException;
import java.util.Vector;

public class MoveWebServiceConfig extends AbstractWebServiceConfig {

  private String[] mandt = new String[0];
    private String defaultSourceAet;
private boolean callWebservice;

    /**
     * Keys are read in order, so a failed lookup or an unparsable moveDestUrl stops the load part
     * way, leaving later fields such as mandt unchanged.
     */
    public void setMoveWebServiceConfig(ConfigEntry deviceConfig)
            throws ConfigurationException, MalformedURLException {
        setConfigName(deviceConfig.getStringValue("moveConfigName"));
        defaultSourceAet = deviceConfig.getStringValue("moveSourceAet");
        setUrl(deviceConfig.getStringValue("moveDestUrl"));
        ProxyConfig proxyConfig = new ProxyConfig();
        proxyConfig.setProxyHost(deviceConfig.getStringValue("moveProxyHost"));
        proxyConfig.setProxyPort(deviceConfig.getIntValue("moveProxyPort"));
        setProxyConfig(proxyConfig);
        setWebserviceUser(deviceConfig.getStringValue("moveWebserviceUser"));
        setWebservicePass(deviceConfig.getStringValue("moveWebservicePass"));
        setCallWebservice(deviceConfig.getBooleanValue("moveCallWebservice"));
        setMandt(deviceConfig.getStringValue("moveMandt"));
    }

public boolean isCallWebservice() {
  return this.callWebservice;
}

    public void setCallWebservice(boolean callWebservice) {
  this.callWebservice = callWebservice;
}

// Parses a comma separated list, skipping empty entries
private void setMandt(String configString) {
  Vector<String> mandts = new Vector<>();
  // Example: " 100, ,200 ," gives ["100","200"]. An empty string gives an empty array, and each
  // call replaces the whole list rather than merging into it.
  String[] tempMandts = configString.split(",");
  for (String s : tempMandts) {
    String m = s.trim();
    if (m.length() > 0)
      mandts.add(m);
  }
  this.mandt = mandts.toArray(new String[mandts.size()]);
}

    /**
     * Comparison is exact and case-sensitive; a null argument returns false.
     */
    public boolean hasMandt(String m) {
  for (String s : this.mandt) {
    if (s.equals(m)) {
      return true;
    }
  }
  return false;
}

    public String getDefaultSourceAet() {
        return defaultSourceAet;
    }
}
