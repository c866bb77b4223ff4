/*
 * Loads connection settings and a set of mpps-prefixed values from a ConfigEntry, copying each
 * value into one of five client objects: MPPSData for the top-level fields, and the serie,
 * exposure, service and material objects for their groups. The objects are created with the
 * instance and filled in place, and the getters hand out those same objects, so callers see values
 * from later loads. A setter replaces an object, and later loads then write into the replacement.
 */
package com.melvitro.archive.config.webservice;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.webservice.tsystems.mpps.client.MPPSData;
import com.melvitro.archive.webservice.tsystems.mpps.client.N1Mppsexposure;
import com.melvitro.archive.webservice.tsystems.mpps.client.N1Mppsmaterial;
import com.melvitro.archive.webservice.tsystems.mpps.client.N1Mppsserie;
import com.melvitro.archive.webservice.tsystems.mpps.client.N1Mppsservice;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB maps this class to the XML type mppsWebServiceConfig, in the same namespace that the other
 * annotated config classes here use.
 */
@XmlType(namespace = "http://server.wsdl.lanbelor.com/", name = "mppsWebServiceConfig")
public class MppsWebServiceConfig extends AbstractWebServiceConfig
{

  /**
   * All five objects start non-null, which setMppsWebServiceConfig relies on because it calls
   * setters on them directly.
   */
  private MPPSData mppsConfig = new MPPSData();
  private N1Mppsserie mppsSerieConfig = new N1Mppsserie();
  private N1Mppsexposure mppsExposureConfig = new N1Mppsexposure();
  private N1Mppsservice mppsServiceConfig = new N1Mppsservice();
  private N1Mppsmaterial mppsMaterialConfig = new N1Mppsmaterial();

  /**
   * A failed lookup or a malformed mppsDestUrl throws and stops the load part way. Earlier groups
   * then hold new values while later groups keep their old ones.
   */
  public void setMppsWebServiceConfig(ConfigEntry cfgE) throws Exception {

    // Get the configuration name/value for the mpps config
    setConfigName(cfgE.getStringValue("mppsConfigName"));
    setUrl(cfgE.getStringValue("mppsDestUrl"));
    // A new ProxyConfig replaces the inherited one, so no proxy host or port survives from an
    // earlier load.
    ProxyConfig proxyConfig = new ProxyConfig();
    proxyConfig.setProxyHost(cfgE.getStringValue("mppsProxyHost"));
    proxyConfig.setProxyPort(cfgE.getIntValue("mppsProxyPort"));
    setProxyConfig(proxyConfig);
    setWebserviceUser(cfgE.getStringValue("mppsWebserviceUser"));
    setWebservicePass(cfgE.getStringValue("mppsWebservicePass"));

    // Every value, including those whose keys name counts or doses, is stored as the string from
    // getStringValue; nothing is parsed or checked here.
    this.mppsConfig.setAccno(cfgE.getStringValue("mppsACCNO"));
    this.mppsConfig.setEntrancedose(cfgE.getStringValue("mppsENTRANCEDOSE"));
    this.mppsConfig.setExposurecount(cfgE.getStringValue("mppsEXPOSURECOUNT"));
    this.mppsConfig.setFluroscopytime(cfgE.getStringValue("mppsFLUROSCOPYTIME"));
    this.mppsConfig.setImagedoseproduct(cfgE.getStringValue("mppsIMAGEDOSEPRODUCT"));
    this.mppsConfig.setAnatomicstructur(cfgE.getStringValue("mppsANATOMICSTRUCTURE"));
    this.mppsConfig.setMppsid(cfgE.getStringValue("mppsMPPSID"));
    this.mppsConfig.setPatid(cfgE.getStringValue("mppsPATID"));
    // The patient name, birth date and sex keys feed setPatnam, setGbdat and setGeschl. Key and
    // setter names differ, so renaming a setter must keep the key strings intact.
    this.mppsConfig.setPatnam(cfgE.getStringValue("mppsPATName"));
    this.mppsConfig.setGbdat(cfgE.getStringValue("mppsPATBirthDate"));
    this.mppsConfig.setGeschl(cfgE.getStringValue("mppsPATSex"));
    this.mppsConfig.setReqprocid(cfgE.getStringValue("mppsREQPROCID"));
    this.mppsConfig.setStudyimgcnt(cfgE.getStringValue("mppsSTUDYIMGCNT"));
    this.mppsConfig.setStudydat(cfgE.getStringValue("mppsSTUDYDAT"));
    this.mppsConfig.setStudydsc(cfgE.getStringValue("mppsSTUDYDSC"));
    this.mppsConfig.setStudytim(cfgE.getStringValue("mppsSTUDYTIM"));
    this.mppsConfig.setPerfstataet(cfgE.getStringValue("mppsPERFSTATAET"));
    this.mppsConfig.setStudymodality(cfgE.getStringValue("mppsSTUDYMODALITY"));
    this.mppsConfig.setStudyuid(cfgE.getStringValue("mppsSTUDYUID"));

    // Set the configuration for the mppsserie
    this.mppsSerieConfig.setSeriedsc(cfgE.getStringValue("mppsSERIEDSC"));
    // Keys are looked up exactly as spelled, for example mppsSERIESUID feeds setSerieuid, so
    // configuration files must use these spellings.
    this.mppsSerieConfig.setSerieuid(cfgE.getStringValue("mppsSERIESUID"));
    this.mppsSerieConfig.setSerieoperator(cfgE.getStringValue("mppsSERIEOPERATOR"));
    this.mppsSerieConfig.setPerformphysician(cfgE.getStringValue("mppsPERFORMPHYSICIAN"));
    this.mppsSerieConfig.setSerieimgcnt(cfgE.getStringValue("mppsSERIESIMGCNT"));

    // Set the configuration for the mppsexposure
    this.mppsExposureConfig.setKvp(cfgE.getStringValue("mppsKVP"));
    this.mppsExposureConfig.setRadiationmode(cfgE.getStringValue("mppsRADIATIONMODE"));
    this.mppsExposureConfig.setTubecurrent(cfgE.getStringValue("mppsTUBECURRENT"));
    this.mppsExposureConfig.setExposuretime(cfgE.getStringValue("mppsEXPOSURETIME"));

    // Set the configuration for the mppsservice
    this.mppsServiceConfig.setServicelocation(cfgE.getStringValue("mppsSERVICELOCATION"));
    this.mppsServiceConfig.setServicemean(cfgE.getStringValue("mppsSERVICEMEAN"));
    this.mppsServiceConfig.setServicescheme(cfgE.getStringValue("mppsSERIVCESCHEME"));
    this.mppsServiceConfig.setServicevalue(cfgE.getStringValue("mppsSERVICEVALUE"));

    // Set the configuration for the mppsmaterial
    this.mppsMaterialConfig.setMaterialamount(cfgE.getStringValue("mppsMATERIALAMOUNT"));
    this.mppsMaterialConfig.setMaterialid(cfgE.getStringValue("mppsMATERIALID"));
    this.mppsMaterialConfig.setMaterialunit(cfgE.getStringValue("mppsMATERIALUNIT"));
  }

  /**
   * Returns the mppsConfig.
   * @return MPPSData
   */
  public MPPSData getMppsConfig()
  {
    // Returns the live object rather than a copy. Changes made through it persist until the next
    // load overwrites the fields it sets.
    return mppsConfig;
  }

  /**
   * Sets the mppsConfig.
   * @param mppsConfig The mppsConfig to set
   */
  public void setMppsConfig(MPPSData mppsConfig)
  {
    // Passing null makes the next setMppsWebServiceConfig fail with a NullPointerException when it
    // writes into this object.
    this.mppsConfig = mppsConfig;
  }

  /**
   * Returns the mppsSerieConfig.
   * @return N1Mppsserie
   */
  public N1Mppsserie getMppsSerieConfig()
  {
    // Returns the shared object that receives the five mppsSERIE-group keys.
    return mppsSerieConfig;
  }

  /**
   * Sets the mppsSerieConfig.
   * @param mppsSerieConfig The mppsSerieConfig to set
   */
  public void setMppsSerieConfig(N1Mppsserie mppsSerieConfig)
  {
    this.mppsSerieConfig = mppsSerieConfig;
  }

  /**
   * Returns the mppsExposureConfig.
   * @return N1Mppsexposure
   */
  public N1Mppsexposure getMppsExposureConfig()
  {
    // Returns the shared object that the four exposure keys are written into, starting with
    // mppsKVP.
    return mppsExposureConfig;
  }

  /**
   * Sets the mppsExposureConfig.
   * @param mppsExposureConfig The mppsExposureConfig to set
   */
  public void setMppsExposureConfig(N1Mppsexposure mppsExposureConfig)
  {
    this.mppsExposureConfig = mppsExposureConfig;
  }

  /**
   * Returns the mppsServiceConfig.
   * @return N1Mppsservice
   */
  public N1Mppsservice getMppsServiceConfig()
  {
    // Returns the shared object holding the four service keys' values.
    return mppsServiceConfig;
  }

  /**
   * Sets the mppsServiceConfig.
   * @param mppsServiceConfig The mppsServiceConfig to set
   */
  public void setMppsServiceConfig(N1Mppsservice mppsServiceConfig)
  {
    this.mppsServiceConfig = mppsServiceConfig;
  }

  /**
   * Returns the mppsMaterialConfig.
   * @return N1Mppsmaterial
   */
  public N1Mppsmaterial getMppsMaterialConfig()
  {
    // Returns the shared object that receives the material amount, id and unit keys.
    return mppsMaterialConfig;
  }

  /**
   * Sets the mppsMaterialConfig.
   * @param mppsMaterialConfig The mppsMaterialConfig to set
   */
  public void setMppsMaterialConfig(N1Mppsmaterial mppsMaterialConfig)
  {
    // As with the other setters, the replacement becomes the object that later loads write into,
    // and null breaks the next load.
    this.mppsMaterialConfig = mppsMaterialConfig;
  }

}
