/*
 * Holds the settings used for WADO retrieval: DICOM move parameters plus database cache options.
 * The move parameters are the called and calling AE titles, the move destination, connection
 * limits, wait times and a fallback query/retrieve level. setWadoSettings fills them from the Wado
 * sections of a Configuration, reading times in seconds, storing them in milliseconds and turning
 * the value "AUTO_DETECT" into null. The socket factory and connect settings are not read from
 * configuration and must be injected through their setters. toString and logSettings report the
 * stored values, with times in milliseconds.
 */
package com.melvitro.archive.config.wado;

import com.lanbelor.configuration.Configuration;
import com.melvitro.archive.config.network.DcmConnectSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.log.ArchiveLogMessage;

public class WadoCfg {

  public static final String QR_LEVEL_IMAGE = "IMAGE";
  public static final String QR_LEVEL_SERIES = "SERIES";
  public static final String QR_LEVEL_STUDY = "STUDY";
  /**
   * Automatic detection is represented by null, so callers must test usedQRLevelIfNull against
   * null rather than compare it with equals.
   */
  public static final String QRLevel_AUTO = null;


  /**
   * Starts as null, whereas the calling AE title and move destination start as empty strings.
   */
  private String usedCalledAet = null;
  private String usedCalling =  "" ;
  private String moveDst =  "" ;
  private String usedQRLevelIfNull = QRLevel_AUTO;
  private int maxWaitForQrLevelDetect = 70;
  private int maxMoveConnects = 5 ;
  private int maxMoveConnectsClient = 2;
  /**
   * The default of 100000 ms is 100 seconds.
   */
  private int maxWaitTime = 100000 ;//ms
  private boolean useDcmMove = true;
  private boolean useFullSeriesScan = true ;
  private int seriesCacheTime = 1000 * 5 ; //ms

  private DcmSrvSocketFac dcmSrvSocketFac = null;
  private DcmConnectSettings dcmConnectSettings = null;

  private boolean useTsxOrdering = false;

  public int getMaxMoveConnectsClient() {
      return maxMoveConnectsClient;
  }

  public void setMaxMoveConnectsClient(int maxMoveConnectsClient) {
      this.maxMoveConnectsClient = maxMoveConnectsClient;
  }

  /**
   * Leaves every field at its declared default until setWadoSettings or the individual setters are
   * called.
   */
  public WadoCfg() {
  }


  /**
   * Returns the moveDst.
   * @return String
   */
  public String getMoveDst() {
    return moveDst;
  }

  /**
   * Sets the moveDst.
   * @param moveDst The moveDst to set
   */
  public void setMoveDst(String moveDst) {
    this.moveDst = moveDst;
  }

  /**
   * Returns the usedCalledAet.
   * @return String
   */
  public String getUsedCalledAet() {
    return usedCalledAet;
  }

  /**
   * Sets the usedCalledAet.
   * @param usedCalledAet The usedCalledAet to set
   */
  public void setUsedCalledAet(String usedCalledAet) {
    this.usedCalledAet = usedCalledAet;
  }

  /**
   * Returns the usedCalling.
   * @return String
   */
  public String getUsedCalling() {
    return usedCalling;
  }

  /**
   * Sets the usedCalling.
   * @param usedCalling The usedCalling to set
   */
  public void setUsedCalling(String usedCalling) {
    this.usedCalling = usedCalling;
  }

  /**
   * Returns the usedQRLevelIfNull.
   * @return String
   */
  public String getUsedQRLevelIfNull() {
    return usedQRLevelIfNull;
  }

  /**
   * Returns the maxWaitForQrLevelDetect.
   * @return int
   */
  public int getMaxWaitForQrLevelDetect() {
    return maxWaitForQrLevelDetect;
  }

  /**
   * Sets the maxWaitForQrLevelDetect.
   * @param maxWaitForQrLevelDetect The maxWaitForQrLevelDetect to set
   */
  public void setMaxWaitForQrLevelDetect(int maxWaitForQrLevelDetect) {
    this.maxWaitForQrLevelDetect = maxWaitForQrLevelDetect;
  }

  /**
   * Returns the maxMoveConnects.
   * @return int
   */
  public int getMaxMoveConnects() {
    return maxMoveConnects;
  }

  /**
   * Sets the maxMoveConnects.
   * @param maxMoveConnects The maxMoveConnects to set
   */
  public void setMaxMoveConnects(int maxMoveConnects) {
    this.maxMoveConnects = maxMoveConnects;
  }


  /**
   * Sets the usedQRLevelIfNull.
   * @param anUsedQRLevelIfNull The usedQRLevelIfNull to set
   */
   public void setUsedQRLevelIfNull(String anUsedQRLevelIfNull) {
     // Accepts null, which stands for automatic detection, and any other string without checking
     // it against the three level constants.
     this.usedQRLevelIfNull = anUsedQRLevelIfNull;
   }

  /**
   * Returns the maxWaitTime in milliseconds.
   * @return int
   */
  public int getMaxWaitTimeMil() {
    // Paired with setMaxWaitTimeSec: after setMaxWaitTimeSec(100) this returns 100000.
    return maxWaitTime;
  }

  /**
   * Sets the maxWaitTime.
   * @param maxWaitTime The maxWaitTime to set, in seconds
   */
  public void setMaxWaitTimeSec(int maxWaitTime) {
    // Multiplies in int arithmetic, so 30 becomes 30000, and any value above 2147483 seconds
    // overflows and wraps around.
    this.maxWaitTime = maxWaitTime * 1000;
  }

  /**
   * Returns the seriesCacheTime in milliseconds.
   * @return int
   */
  public int getSeriesCacheTimeMil() {
    return seriesCacheTime;
  }

  /**
   * Sets the seriesCacheTime.
   * @param cacheTime The seriesCacheTime to set, in seconds
   */
  public void setSeriesCacheTimeSec(int cacheTime) {
     // Same seconds-to-milliseconds conversion as setMaxWaitTimeSec: 5 becomes 5000, with the same
     // int overflow above 2147483 seconds.
     this.seriesCacheTime = cacheTime * 1000;
  }

  /**
   * Returns the useDcmMove.
   * @return boolean
   */
  public boolean isUseDcmMove() {
      return useDcmMove;
  }

  /**
   * Sets the useDcmMove.
   * @param useDcmMove The useDcmMove to set
   */
  public void setUseDcmMove(boolean useDcmMove) {
      this.useDcmMove = useDcmMove;
  }

  /**
   * Returns the useFullSeriesScan.
   * @return boolean
   */
  public boolean isUseFullSeriesScan() {
     return useFullSeriesScan;
  }

  /**
   * Sets the useFullSeriesScan.
   * @param useFullSeriesScan The useFullSeriesScan to set
   */
  public void setUseFullSeriesScan(boolean useFullSeriesScan) {
     this.useFullSeriesScan = useFullSeriesScan;
  }

  public void setWadoSettings(Configuration cfg) throws Exception {

     // Values are applied one at a time. If a read throws, fields set before it keep their new
     // values and the rest keep their previous ones.
     setUseFullSeriesScan(cfg.getBooleanValue("Wado","DbCache","useFullSeriesScan"));
     // The configured value is in seconds and is stored as milliseconds through the setter.
     setSeriesCacheTimeSec(cfg.getIntValue("Wado","DbCache","seriesCacheTime"));

     setUseDcmMove(cfg.getBooleanValue("Wado","DcmMove","useDcmMove"));
     setUsedCalledAet(cfg.getStringValue("Wado","DcmMove","usedCalledAet"));
     setUsedCalling(cfg.getStringValue("Wado","DcmMove","usedCalling"));
     setMoveDst(cfg.getStringValue("Wado","DcmMove","moveDst"));
     setMaxWaitForQrLevelDetect(cfg.getIntValue("Wado","DcmMove","maxWaitForQrLevelDetect"));
     setMaxMoveConnects(cfg.getIntValue("Wado","DcmMove","maxMoveConnects"));
     setMaxMoveConnectsClient(cfg.getIntValue("Wado","DcmMove","maxMoveConnectsClient"));
     // Also given in seconds and stored in milliseconds by the setter.
     setMaxWaitTimeSec(cfg.getIntValue("Wado","DcmMove","maxWaitTime"));
     setUseTsxOrdering(cfg.getBooleanValue("Wado","General","useTsxOrdering"));

     // The string is compared case-sensitively with "AUTO_DETECT". Any other text, such as
     // "SERIES", is stored unchanged and is not validated.
     String qrLevel = cfg.getStringValue("Wado","DcmMove","usedQRLevelIfNull");

     if ( qrLevel.equals("AUTO_DETECT")) qrLevel = QRLevel_AUTO;

     setUsedQRLevelIfNull(qrLevel);

  }

    /**
     * Times appear in milliseconds and the automatic QR level prints as null; the socket factory
     * and connect settings are not included.
     */
    public String toString() {
      StringBuffer sb = new StringBuffer("\r\n------------------------ WadoCfg(Move) ------------------------\r\n");
      sb.append("useDcmMove = " + useDcmMove + "\r\n");
      sb.append("usedCalledAet = " + usedCalledAet + "\r\n");
      sb.append("usedCalling = " + usedCalling + "\r\n");
      sb.append("moveDst = " + moveDst + "\r\n");
      sb.append("maxWaitForQrLevelDetect = " + maxWaitForQrLevelDetect + "\r\n");
      sb.append("maxMoveConnects = "+maxMoveConnects +"\r\n");

      sb.append("maxMoveConnectsClient = "+maxMoveConnectsClient +"\r\n");

      sb.append("maxWaitTime = " + maxWaitTime + "\r\n");
      sb.append("usedQRLevelIfNull = " + usedQRLevelIfNull + "\r\n");
      sb.append("useTsxOrdering = " + useTsxOrdering + "\r\n");

      sb.append("\r\n------------------------ WadoCfg(DBCache) ------------------------\r\n");
      sb.append("useFullSeriesScan = " + useFullSeriesScan + "\r\n");
      sb.append("seriesCacheTime = " + seriesCacheTime + "\r\n");

      return sb.toString();
    }


    /**
     * Writes the same values as toString, each as its own finest-level entry.
     */
    public void logSettings(ArchiveLogMessage l) {
        l.addFinest("------------------------ WadoCfg(Move) ------------------------");
        l.addFinest("useDcmMove = " + useDcmMove);
        l.addFinest("usedCalledAet = " + usedCalledAet);
        l.addFinest("usedCalling = " + usedCalling);
        l.addFinest("moveDst = " + moveDst);
        l.addFinest("maxWaitForQrLevelDetect = " + maxWaitForQrLevelDetect);
        l.addFinest("maxMoveConnects = " + maxMoveConnects);
        l.addFinest("maxMoveConnectsClient = " + maxMoveConnectsClient);
        l.addFinest("maxWaitTime = " + maxWaitTime);
        l.addFinest("usedQRLevelIfNull = " + usedQRLevelIfNull);
        l.addFinest("useTsxOrdering = " + useTsxOrdering);

        l.addFinest("------------------------ WadoCfg(DBCache) ------------------------");

        l.addFinest("useFullSeriesScan = " + useFullSeriesScan);
        l.addFinest("seriesCacheTime = " + seriesCacheTime);
    }



  /**
   * Never set by setWadoSettings, so it stays null until injected through the setter.
   */
  public com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac getDcmSrvSocketFac() {
    return dcmSrvSocketFac;
  }

  public void setDcmSrvSocketFac(com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac dcmSrvSocketFac) {
    this.dcmSrvSocketFac = dcmSrvSocketFac;
  }

  /**
   * Likewise only set through setDcmConnectSettings and null by default.
   */
  public DcmConnectSettings getDcmConnectSettings() {
    return dcmConnectSettings;
  }

  public void setDcmConnectSettings(DcmConnectSettings dcmConnectSettings) {
    this.dcmConnectSettings = dcmConnectSettings;
  }

  public boolean isUseTsxOrdering() {
    return useTsxOrdering;
  }

  public void setUseTsxOrdering(boolean useTsxOrdering) {
   this.useTsxOrdering = useTsxOrdering;
  }

}
