/*
 * Holds query settings read from the WebServices/FindService section: called and calling values,
 * affected SOP class UID, query/retrieve level, and a host and ip exposed as getLogHost and
 * getLogIp. The network connection name and transfer syntax are fixed constants. mergeConfig
 * combines a default with a per-request override into a new object, and dumpConfig prints the
 * current values.
 */
package com.melvitro.archive.config.webservice;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;

import javax.xml.bind.annotation.XmlType;

import org.dcm4che.dict.UIDs;

@XmlType(namespace = "http://server.wsdl.lanbelor.com/", name = "queryConfig")
public class QueryConfig
{
  private String called;
  private String calling;
  private String affectedSOPClassUID;
  private String queryRetrieveLevel;

  private String host;
  private String ip;

  public String getAffectedSOPClassUID() {
        return affectedSOPClassUID;
    }

    /**
     * Resolves a symbolic name through UIDs.forName. When that throws IllegalArgumentException, as
     * for a name it does not know, the argument is stored unchanged. mergeConfig feeds
     * already-stored values back through this setter, so a value that forName rejects simply
     * passes through as is.
     */
    public void setAffectedSOPClassUID(String affectedSOPClassUID) {
      try
      {
        this.affectedSOPClassUID = UIDs.forName(affectedSOPClassUID);
      }
      catch (IllegalArgumentException iae)
      {
        this.affectedSOPClassUID = affectedSOPClassUID;
      }
    }

    public String getCalled() {
        return called;
    }

    public void setCalled(String called) {
        this.called = called;
    }

    public String getCalling() {
        return calling;
    }

    public void setCalling(String calling) {
        this.calling = calling;
    }

    /**
     * Constant name, identical for every instance and not read from configuration.
     */
    public String getNetworkConnection() {
        return "SpiritDcm_NWC";
    }

    public String getTransferSyntaxUID() {
        return "1.2.840.10008.1.2"; // default to 'Implicit VR Little Endian'
    }

    public String getQueryRetrieveLevel() {
        return queryRetrieveLevel;
    }

    public void setQueryRetrieveLevel(String queryRetrieveLevel) {
        this.queryRetrieveLevel = queryRetrieveLevel;
    }

    /**
     * Returns the value stored by setHost. The getter and setter names differ, and mergeConfig and
     * dumpConfig use this pair.
     */
    public String getLogHost() {
      return host;
    }

    public void setHost(String host) {
      this.host = host;
    }

    public String getLogIp() {
      return ip;
    }

    public void setIp(String ip) {
      this.ip = ip;
    }

    /**
     * Reads six keys in order, so a ConfigurationException leaves earlier fields set and later
     * ones untouched. The SOP class value goes through name resolution in setAffectedSOPClassUID.
     */
    public void setQueryConfig(Configuration deviceConfig) throws ConfigurationException {
      setCalled(deviceConfig.getStringValue("WebServices", "FindService", "findCalledAet"));
      setCalling(deviceConfig.getStringValue("WebServices", "FindService", "findCallingAet"));
      setQueryRetrieveLevel(deviceConfig.getStringValue("WebServices", "FindService", "findQRLevel"));
      setAffectedSOPClassUID(deviceConfig.getStringValue("WebServices", "FindService", "findAffectedSOPClassUid"));
      setHost(deviceConfig.getStringValue("WebServices", "FindService", "findHost"));
      setIp(deviceConfig.getStringValue("WebServices", "FindService", "findIp"));
    }

    /**
     * For each of the six fields, the priority value wins when it is non-null and non-empty;
     * otherwise this object's value is used. priorityConfig must not be null. Example: priority
     * called "" and calling "X", with this called "A" and calling "B", yields called "A" and
     * calling "X". A whitespace-only value counts as set because it is not trimmed.
     */
    public QueryConfig mergeConfig(QueryConfig priorityConfig){

        // A fresh object is returned, so neither this default nor priorityConfig is changed.
        QueryConfig newConfig = new QueryConfig();

        // Determine which "calledAet": default or priority
        if (priorityConfig.getCalled() != null && priorityConfig.getCalled().length() > 0)
            newConfig.setCalled(priorityConfig.getCalled());
        else
            newConfig.setCalled(this.getCalled());

        // Determine which "callingAet": default or priority
        if (priorityConfig.getCalling() != null && priorityConfig.getCalling().length() > 0)
            newConfig.setCalling(priorityConfig.getCalling());
        else
            newConfig.setCalling(this.getCalling());

        // Determine which "Affected SOP Class": default or priority
        if (priorityConfig.getAffectedSOPClassUID() != null && priorityConfig.getAffectedSOPClassUID().length() > 0)
            newConfig.setAffectedSOPClassUID(priorityConfig.getAffectedSOPClassUID());
        else
            newConfig.setAffectedSOPClassUID(this.getAffectedSOPClassUID());

      // Determine which "Host": default or priority
      if (priorityConfig.getLogHost() != null && priorityConfig.getLogHost().length() > 0)
        newConfig.setHost(priorityConfig.getLogHost());
      else
        newConfig.setHost(this.getLogHost());

      // Determine which "Ip": default or priority
      if (priorityConfig.getLogIp() != null && priorityConfig.getLogIp().length() > 0)
        newConfig.setIp(priorityConfig.getLogIp());
      else
        newConfig.setIp(this.getLogIp());

        // Determine which "QueryRetrieveLevel": default or priority
        if (priorityConfig.getQueryRetrieveLevel() != null && priorityConfig.getQueryRetrieveLevel().length() > 0)
            newConfig.setQueryRetrieveLevel(priorityConfig.getQueryRetrieveLevel());
        else
            newConfig.setQueryRetrieveLevel(this.getQueryRetrieveLevel());

        return newConfig;
    } // mergeConfig()

    /**
     * Writes to standard output, including the two constant values.
     */
    public void dumpConfig(){

        System.out.println("QueryConfig  !!!!!");

        System.out.println("Called:" + this.getCalled());
        System.out.println("Calling: " + this.getCalling());
        System.out.println("AffectedSOPClassUID:" + this.getAffectedSOPClassUID());
        System.out.println("Host:" + this.getLogHost());
        System.out.println("IP:" + this.getLogIp());
        System.out.println("NetworkConnection:" + this.getNetworkConnection());
        System.out.println("QueryRetrieveLevel:" + this.getQueryRetrieveLevel());
        System.out.println("TransferSyntaxUID:" + this.getTransferSyntaxUID());

    }
}
