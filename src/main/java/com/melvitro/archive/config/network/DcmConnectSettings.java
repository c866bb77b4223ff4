/*
 * Holds one named set of connection parameters, starting from built-in defaults that
 * setConnectSettings replaces with values read key by key from a ConfigEntry. Callers read the
 * values through the getters. toString renders them as a CRLF-separated text block under a banner.
 * logSettings writes them to an ArchiveLogMessage. No setter checks ranges, so zero or negative
 * values are stored as given.
 */
package com.melvitro.archive.config.network;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.log.ArchiveLogMessage;

public class DcmConnectSettings {
  /**
   * These defaults hold only until setConnectSettings runs, so an object that is never loaded
   * keeps them; for example, MaxClients stays 100.
   */
  private String ConnectionConfigName="SpiritDcmConnectSettings";
  private int MaxClients=100;
  private int RqTimeout=10000;
  private int DimseTimeout=600000;
  private int SoCloseDelay=500;
  private int MaxPDULength=16352;
  private int AcTimout=10000;
  private int BufferSize=512;
  private boolean PackPDVs=false;
  
  
  
   public int getAcTimout() {
    return AcTimout;
  }
  public void setAcTimout(int acTimout) {
    AcTimout = acTimout;
  }

  
  public int getBufferSize() {
    return BufferSize;
  }
  public void setBufferSize(int bufferSize) {
    BufferSize = bufferSize;
  }

  

  public String getConnectionConfigName() {
    return ConnectionConfigName;
  }
  public void setConnectionConfigName(String connectionConfigName) {
    ConnectionConfigName = connectionConfigName;
  }
 
  

  public int getDimseTimeout() {
    return DimseTimeout;
  }
  public void setDimseTimeout(int dimseTimeout) {
    DimseTimeout = dimseTimeout;
  }

  

  public int getMaxClients() {
    return MaxClients;
  }
  public void setMaxClients(int maxClients) {
    MaxClients = maxClients;
  }

  

  public int getMaxPDULength() {
    return MaxPDULength;
  }
  public void setMaxPDULength(int maxPDULength) {
    MaxPDULength = maxPDULength;
  }

  
  

  public boolean isPackPDVs() {
    return PackPDVs;
  }
  public void setPackPDVs(boolean packPDVs) {
    PackPDVs = packPDVs;
  }

  

  public int getRqTimeout() {
    return RqTimeout;
  }
  public void setRqTimeout(int rqTimeout) {
    RqTimeout = rqTimeout;
  }

  


  public int getSoCloseDelay() {
    return SoCloseDelay;
  }
  public void setSoCloseDelay(int soCloseDelay) {
    SoCloseDelay = soCloseDelay;
  }

  

  @Override
  public String toString(){
    // Entries are appended in field declaration order, each ending in \r\n, so the text both
    // starts and ends with a line break.
    StringBuffer sb=new StringBuffer("\r\n------------------------ DcmConnectSettings ------------------------\r\n");
    sb.append("ConnectionConfigName = "+ConnectionConfigName+"\r\n");
    sb.append("MaxClients = "+MaxClients+"\r\n");
    sb.append("RqTimeout = "+RqTimeout+"\r\n");
    sb.append("DimseTimeout = "+DimseTimeout+"\r\n");
    sb.append("SoCloseDelay = "+SoCloseDelay+"\r\n");
    sb.append("MaxPDULength = "+MaxPDULength+"\r\n");
    sb.append("AcTimout = "+AcTimout+"\r\n");
    sb.append("BufferSize = "+BufferSize+"\r\n");
    sb.append("PackPDVs = "+PackPDVs+"\r\n");
    
    return sb.toString();
  }
  
  public void logSettings(ArchiveLogMessage log){
    // Only the name line goes through addFine, and every other value uses addFinest, so the values
    // stay at a more detailed level than the name.
    log.addFine(" ------------------------------- ConnectionConfigName = "+ConnectionConfigName);
    log.addFinest(" MaxClients = "+MaxClients);
    log.addFinest(" RqTimeout = "+RqTimeout);
    log.addFinest(" DimseTimeout = "+DimseTimeout);
    log.addFinest(" SoCloseDelay = "+SoCloseDelay);
    log.addFinest(" MaxPDULength = "+MaxPDULength);
    log.addFinest(" AcTimout = "+AcTimout);
    log.addFinest(" BufferSize = "+BufferSize);
    log.addFinest(" PackPDVs = "+PackPDVs);
  }

  
  /**
   * Each key is spelled exactly like its field, including AcTimout, and every field is
   * overwritten. Any exception from cfgE propagates. Because the setters run one after another, a
   * failure midway leaves a mixed state; for example, a failing MaxPDULength read keeps the new
   * timeouts but the old AcTimout and BufferSize.
   */
  public void setConnectSettings(ConfigEntry cfgE) throws Exception{
    String connectionConfigName=cfgE.getStringValue("ConnectionConfigName");
    setConnectionConfigName(connectionConfigName);
    
    setPackPDVs(cfgE.getBooleanValue("PackPDVs"));
    setRqTimeout(cfgE.getIntValue("RqTimeout"));
    setMaxClients(cfgE.getIntValue("MaxClients")); 
    
    setDimseTimeout(cfgE.getIntValue("DimseTimeout"));
    setSoCloseDelay(cfgE.getIntValue("SoCloseDelay"));
    setMaxPDULength(cfgE.getIntValue("MaxPDULength"));
    setAcTimout(cfgE.getIntValue("AcTimout"));
    
    setBufferSize(cfgE.getIntValue("BufferSize"));
  
  }
  
}
