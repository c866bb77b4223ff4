/*
 * Holds the key store, trust store, client-auth and revocation settings for one named SSL
 * configuration. setSSLSettings fills them from a ConfigEntry, and callers read them back through
 * the getters. toString and logSettings print every field but show a set password as four
 * asterisks, while an unset one still prints as null. The output therefore shows whether a
 * password exists without revealing it.
 */
package com.melvitro.archive.config.network;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.log.ArchiveLogMessage;

public class DcmSSLSettings {  
  private String SSLConfigName; 
  private String KeyStoreURL;  
  private String KeyStorePassword;
  private String TrustStoreURL; 
  private String TrustStorePassword; 
  private String revocationListPath;
  /**
   * Both flags start true and all five strings start null, and an object never passed to
   * setSSLSettings keeps those values.
   */
  private boolean needClientAuth=true;
  private boolean useRevoked=true;
  
 
  public String getKeyStorePassword() {
    return KeyStorePassword;
  }
  public void setKeyStorePassword(String keyStorePassword) {
    KeyStorePassword = keyStorePassword;
  }

  public String getKeyStoreURL() {
    return KeyStoreURL;
  }
  public void setKeyStoreURL(String keyStoreURL) {
    KeyStoreURL = keyStoreURL;
  }

  public String getSSLConfigName() {
    return SSLConfigName;
  }
  public void setSSLConfigName(String configName) {
    SSLConfigName = configName;
  }

  public String getTrustStorePassword() {
    return TrustStorePassword;
  }
  public void setTrustStorePassword(String trustStorePassword) {
    TrustStorePassword = trustStorePassword;
  }

  

  public String getTrustStoreURL() {
    return TrustStoreURL;
  }
  public void setTrustStoreURL(String trustStoreURL) {
    TrustStoreURL = trustStoreURL;
  }

  
  

  @Override
  public String toString(){
    StringBuffer sb=new StringBuffer("\r\n------------------------ DcmSSLSettings ------------------------\r\n");
       
    sb.append("SSLConfigName = "+SSLConfigName+"\r\n");
    sb.append("KeyStoreURL = "+KeyStoreURL+"\r\n");
    // For an unset password the conditional yields a null reference, which string concatenation
    // renders as the text null rather than as asterisks.
    sb.append("KeyStorePassword = "+(KeyStorePassword==null ? null : "****")+"\r\n");
    sb.append("TrustStoreURL = "+TrustStoreURL+"\r\n");
    sb.append("TrustStorePassword = "+(TrustStorePassword==null ? null : "****")+"\r\n");
    sb.append("needClientAuth = "+needClientAuth+"\r\n");
    sb.append("useRevoked = "+useRevoked+"\r\n");
    sb.append("revocationListPath = "+revocationListPath+"\r\n");
    
    return sb.toString();
  }
  
  public void logSettings(ArchiveLogMessage log){
    log.addFine(" ------------------------------- SSLConfigName = "+SSLConfigName);
    log.addFinest(" KeyStoreURL = "+KeyStoreURL);
    // passwords are masked in the log
    log.addFinest(" KeyStorePassword = "+(KeyStorePassword==null ? null : "****"));
    log.addFinest(" TrustStoreURL = "+TrustStoreURL);
    log.addFinest(" TrustStorePassword = "+(TrustStorePassword==null ? null : "****"));
    
    log.addFinest(" needClientAuth = "+needClientAuth);
    log.addFinest(" useRevoked = "+useRevoked);
    log.addFinest(" revocationListPath = "+revocationListPath);
    
  }

  
  /**
   * Reads eight keys spelled exactly like the fields and overwrites every field, with
   * needClientAuth, useRevoked and revocationListPath in lower camel case unlike the rest. An
   * exception from cfgE stops the sequence and leaves earlier fields already changed. For example,
   * a failing TrustStoreURL read keeps the new name, key store password and key store URL, but the
   * old trust store, flag and path values.
   */
  public void setSSLSettings(ConfigEntry cfgE) throws Exception{
    String ssLConfigName=cfgE.getStringValue("SSLConfigName");
    setSSLConfigName(ssLConfigName);
    setKeyStorePassword(cfgE.getStringValue("KeyStorePassword"));
    setKeyStoreURL(cfgE.getStringValue("KeyStoreURL"));
    setTrustStoreURL(cfgE.getStringValue("TrustStoreURL"));
    setTrustStorePassword(cfgE.getStringValue("TrustStorePassword"));
    
    //Revocation
    setNeedClientAuth(cfgE.getBooleanValue("needClientAuth"));
    setUseRevoked(cfgE.getBooleanValue("useRevoked"));
    setRevocationListPath(cfgE.getStringValue("revocationListPath"));
    
  }

  public boolean isNeedClientAuth() {
    return needClientAuth;
  }

  public void setNeedClientAuth(boolean needClientAuth_) {
    this.needClientAuth = needClientAuth_;
  }


  public boolean isUseRevoked() {
    return useRevoked;
  }


  public void setUseRevoked(boolean useRevoked_) {
    this.useRevoked = useRevoked_;
  }


  public String getRevocationListPath() {
    return revocationListPath;
  }


  public void setRevocationListPath(String revocationListPath_) {
    this.revocationListPath = revocationListPath_;
  }
}
