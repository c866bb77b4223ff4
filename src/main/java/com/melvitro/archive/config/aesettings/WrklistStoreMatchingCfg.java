/*
 * Holds the worklist-to-store matching settings: two AEData entries looked up by name, the calling
 * and move-destination AE strings, a polling sleep time, a log flag, an active flag and six
 * CodeMaps. setSettings resolves the main code map from a key. It then reads from that map the
 * names of five further maps and resolves each of them through ArchiveCodeMapper. Before
 * setSettings runs, the getters return null, false or the default sleep time. toString and
 * logSettings dump the values for diagnostics.
 */
package com.melvitro.archive.config.aesettings;

import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import config.AEData;
import config.AeDataMap;

public class WrklistStoreMatchingCfg
{
  private boolean logMapping;
  /**
   * Starts inactive; only setSettings changes it.
   */
  private boolean isActive = false;
  private AEData calledAetWrklist = null;
  private AEData calledAetFindMove = null;
  private String callingAet = null;
  private String moveDestinationAet = null;
  
  /**
   * mainCodeMap's entries give the names of the other five maps below; it is not used to map
   * values directly in this class.
   */
  private CodeMap mainCodeMap = null;
  private CodeMap wrklistToStoreMapping = null;
  private CodeMap wrklistFiterMap = null;
  private CodeMap cFindFilterMap = null;
  private CodeMap wrkListToFindRequestMapping = null;
  private CodeMap wrkListFindMatchingMap = null;
  /**
   * Defaults to 20 seconds; setSettings overwrites it with the caller's value, unchecked, so zero
   * or a negative value is stored as given.
   */
  private int daemonSleepTimeSec = 20;
  
  

  /**
   * @return the callingAet
   */
  public String getCallingAet()
  {
    return callingAet;
  }

  /**
   * @return the daemonSleepTime
   */
  public int getDaemonSleepTimeSec()
  {
    return daemonSleepTimeSec;
  }

  /**
   * @return the logMapping
   */
  public boolean isLogMapping()
  {
    return logMapping;
  }

  /**
   * @return the mainCodeMap
   */
  public CodeMap getMainCodeMap()
  {
    return mainCodeMap;
  }

  /**
   * @return the wrkListFindMatchingMap
   */
  public CodeMap getWrkListFindMatchingMap()
  {
    return wrkListFindMatchingMap;
  }

  /**
   * @return the wrklistToStoreMapping
   */
  public CodeMap getWrklistToStoreMapping()
  {
    return wrklistToStoreMapping;
  }

  /**
   * @return the wrklistFiterMap
   */
  public CodeMap getWrklistFiterMap()
  {
    return wrklistFiterMap;
  }

  /**
   * @return the cFindFilterMap
   */
  public CodeMap getcFindFilterMap()
  {
    return cFindFilterMap;
  }

  /**
   * @return the calledAetWrklist
   */
  public AEData getCalledAetWrklist()
  {
    return calledAetWrklist;
  }

  /**
   * @return the calledAetFindMove
   */
  public AEData getCalledAetFindMove()
  {
    return calledAetFindMove;
  }

  /**
   * @return the moveDestinationAet
   */
  public String getMoveDestinationAet()
  {
    return moveDestinationAet;
  }

  /**
   * @return the wrkListToFindRequestMapping
   */
  public CodeMap getWrkListToFindRequestMapping()
  {
    return wrkListToFindRequestMapping;
  }

  /**
   * @return the isActive
   */
  public boolean isActive()
  {
    return isActive;
  }
  

  //----------------------------------------------------------------------------------------------
  //-------------------------------- setter
  //----------------------------------------------------------------------------------------------

  
  /**
   * @param calledAetWrkList -> called ae title for the worklist find
   * @param calledFindMove -> called ae title for find and move
   * @param callingAet -> calling ae title
   * @param moveDestinationAet -> move destination ae title
   * @param mainCodeMapStr -> Mapper key
   * @param daemonSleepTimeSec -> sleep time between the polls
   * @param logMapper -> log the mapping
   * @param isActive -> matching active
   * @throws Exception
   */
  public void setSettings(String calledAetWrkList,
                          String calledFindMove,
                          String callingAet,
                          String moveDestinationAet,
                          String mainCodeMapStr,
                          int daemonSleepTimeSec,
                          boolean logMapper,
                          boolean isActive) throws Exception 
  {
    // Both called AE names are resolved to AEData here. The calling and move-destination AEs are
    // kept only as strings.
    this.calledAetWrklist = AeDataMap.getAeData(calledAetWrkList);
    this.calledAetFindMove = AeDataMap.getAeData(calledFindMove);
    this.isActive = isActive;
    this.callingAet = callingAet;
    this.moveDestinationAet = moveDestinationAet;
    this.logMapping = logMapper;
    this.daemonSleepTimeSec = daemonSleepTimeSec;
     
    // mainCodeMap must be assigned first, because each following lookup reads a map name from it.
    // If any lookup throws, the fields assigned above keep their new values and the remaining maps
    // keep their previous ones.
    this.mainCodeMap = ArchiveCodeMapper.getCodeMapper().getCodeMapNotNull(mainCodeMapStr);
    // The key in the main map is "wrkListToStoreDsMapping", which differs from this field's name.
    this.wrklistToStoreMapping = ArchiveCodeMapper.getCodeMapper().getCodeMapNotNull(
        mainCodeMap.getNotNull("wrkListToStoreDsMapping"));
    // The map is looked up by the key "wrkListToFindRequestMapping".
    this.wrkListToFindRequestMapping = ArchiveCodeMapper.getCodeMapper().getCodeMapNotNull(
        mainCodeMap.getNotNull("wrkListToFindRequestMapping"));
    // The key read from the main map is "wrkListFilterMap".
    this.wrklistFiterMap = ArchiveCodeMapper.getCodeMapper().getCodeMapNotNull(
        mainCodeMap.getNotNull("wrkListFilterMap"));
    this.cFindFilterMap = ArchiveCodeMapper.getCodeMapper().getCodeMapNotNull(
        mainCodeMap.getNotNull("cFindFilterMap"));
    // wrkListFindMatchingMap is resolved last, so it changes only if every earlier lookup
    // succeeds.
    this.wrkListFindMatchingMap = ArchiveCodeMapper.getCodeMapper().getCodeMapNotNull(
        mainCodeMap.getNotNull("wrkListFindMatchingMap"));
  }
  
  @Override
  public String toString()
  {
    // Prints the settings except isActive and wrkListToFindRequestMapping. The AEData and CodeMap
    // entries print through their own toString.
    StringBuffer sb = new StringBuffer("\r\n------------------------ WrklistStoreMatchingCfg ------------------------\r\n");
    sb.append("daemonSleepTimeSec = " + daemonSleepTimeSec+ "\r\n");
    sb.append("calledAetWrklist = " + calledAetWrklist+ "\r\n");
    sb.append("calledAetFindMove = " + calledAetFindMove+ "\r\n");
    sb.append("moveDestinationAet = " + moveDestinationAet+ "\r\n");
    sb.append("callingAet = " + callingAet+ "\r\n");
    sb.append("logMapping = " + logMapping+ "\r\n");
    sb.append("mainCodeMap = " + mainCodeMap+ "\r\n");
    sb.append("wrklistToStoreMapping = " + wrklistToStoreMapping+ "\r\n");
    sb.append("wrklistFiterMap = " + wrklistFiterMap+ "\r\n");
    sb.append("cFindFilterMap = " + cFindFilterMap+ "\r\n");
    sb.append("wrkListFindMatchingMap = " + wrkListFindMatchingMap+ "\r\n");

    return sb.toString();
  }
  
  
  public void logSettings(ArchiveLogMessage log)
  {
    // Writes the header through addFine and each value through addFinest, covering the same fields
    // as toString.
    log.addFine(" ------------------------ WrklistStoreMatchingCfg ------------------------");
    log.addFinest("daemonSleepTimeSec = " + daemonSleepTimeSec);
    log.addFinest("calledAetWrklist = " + calledAetWrklist);
    log.addFinest("calledAetFindMove = " + calledAetFindMove);
    log.addFinest("moveDestinationAet = " + moveDestinationAet);
    log.addFinest("callingAet = " + callingAet);
    log.addFinest("logMapping = " + logMapping);
    log.addFinest("mainCodeMap = " + mainCodeMap);
    log.addFinest("wrklistToStoreMapping = " + wrklistToStoreMapping);
    log.addFinest("wrklistFiterMap = " + wrklistFiterMap);
    log.addFinest("cFindFilterMap = " + cFindFilterMap);
    log.addFinest("wrkListFindMatchingMap = " + wrkListFindMatchingMap);  }
}
