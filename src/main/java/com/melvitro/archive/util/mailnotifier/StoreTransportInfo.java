/*
 * Builds one multi-line transfer report from a StoreInfoHandler's counters and study datasets,
 * then writes it as a single log entry under the action name held in action. Sizes arrive in bytes
 * and times in milliseconds. logInfo converts them to megabytes and seconds, derives throughput,
 * and replaces both AE titles with display names when the AE data map can supply them.
 */
package com.melvitro.archive.util.mailnotifier;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreStudyInfo;

import config.AeDataMap;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class StoreTransportInfo {
  /**
   * Subclasses overwrite this before calling logInfo, because the Action for the report is created
   * from it.
   */
  protected String action = "StoreTransportInfo";

  public void logInfo(StoreInfoHandler storeInfoHandler,String called,String calling,ArchiveLogMessage log) {
    // Bytes to megabytes: 5,242,880 bytes gives 5.0.
    double mbSize = (double)storeInfoHandler.getTotSize() / (double)1024 / (double)1024;
    double streamMbSize = (double)storeInfoHandler.getStreamSize() / (double)1024 / (double)1024;
    double sndTime = storeInfoHandler.getImgSendTime();
    // Start 1000 ms and last touch 13000 ms give 12.0 seconds.
    double totTimeSec = ((double)storeInfoHandler.getLastTouched() - (double)storeInfoHandler.getStartTime()) / (double)1000 ;
    String calledTxt = called;
    String callingTxt = calling;
    // If the lookup throws, the raw AE title is kept as the display text.
    try {
      calledTxt = AeDataMap.getAeData(calledTxt,false).getDisplayname();
    }
    catch (Exception e) {
      log.addError("Error: AeDataMap.getAeData(sender).getDisplayname() sender aet >" + calledTxt, e);
    }
    try {
      callingTxt = AeDataMap.getAeData(callingTxt,false).getDisplayname();
    }
    catch (Exception e) {
      log.addError("Error: AeDataMap.getAeData(sender).getDisplayname() sendTo aet >" + calling, e);
    }
    log.info("StoreTransportInfo logInfo .. start");
    // The report is collected in its own message, separate from the caller's log, and headed
    // "'<called name>' <TO> '<calling name>'" followed by the handler info.
    ArchiveLogMessage l = new ArchiveLogMessage(new Action(action),"'" + calledTxt + "' <TO> '" + callingTxt + "'  "  
        + storeInfoHandler.getInfo());
    l.info("CALLED:" + called + "," +  calledTxt);
    l.info("CALLING:" + calling + "," +  callingTxt);
    l.info("PATIENT:" + storeInfoHandler.getInfo());
    Hashtable mapStyInfo = storeInfoHandler.getMapStyInfo();
    // Studies are numbered from 1 in the iteration order of the table's keys.
    Iterator it = mapStyInfo.keySet().iterator();
    int cnt = 0;
    while (it.hasNext()){
      StoreStudyInfo storeMailStudyInfo = (StoreStudyInfo)mapStyInfo.get(it.next().toString());
      storeMailStudyInfo.getMapSerInfo();
      cnt ++;
      String study = "STUDY (" + cnt + ") :"  ;
      // DICOM tags: StudyDate, StudyTime, StudyDescription, PerformingPhysicianName, ReferringPhysicianName, ModalitiesInStudy
      study += storeInfoHandler.getDate(0x00080020,storeMailStudyInfo.getDs())  ;
      study += "/" + storeInfoHandler.getDate(0x00080030,storeMailStudyInfo.getDs());
      study += " " + storeInfoHandler.getString(0x00081030,storeMailStudyInfo.getDs()) + "\n"  ;
      study += "         PerformingPhysician :" + storeInfoHandler.getString(0x00081050,storeMailStudyInfo.getDs())     + "\n"  ;
      study += "         ReferringPhysician :" + storeInfoHandler.getString(0x00080090,storeMailStudyInfo.getDs()) + "\n"  ;
      study += "         ModalitiesInStudy :" + storeInfoHandler.getString(0x00080061 ,storeMailStudyInfo.getDs())     + "\n"  ;
      
      l.info(study);    
    }
    // These times are epoch milliseconds, as the Date constructor expects.
    l.info("StartTransfer:" + new Date(storeInfoHandler.getStartTime()));
    l.info("EndTransfer:" + new Date(storeInfoHandler.getLastTouched()));
    l.info("NotifyTime:" + new Date(storeInfoHandler.getNotifyTime()));
    l.info("InstanceCount:" + storeInfoHandler.calculateInstCount());
    l.info("InOutTimeSec:" + StoreInfoHandler.cut((sndTime / (double)1000) + ""));
    l.info("TotTimeSec:" + StoreInfoHandler.cut(totTimeSec  + ""));
    l.info("SizeMB:" + StoreInfoHandler.cut(mbSize  + ""));
    // Measures only the streamed bytes over the send time: 10 MB streamed in 4000 ms gives 2.5
    // MB/s. TotMbSec instead divides the total size by the whole session time.
    l.info("InOutMbSec:" + StoreInfoHandler.cut((streamMbSize / (sndTime / (double)1000)) + ""));
    l.info("TotMbSec:" + StoreInfoHandler.cut(mbSize / totTimeSec  + ""));
    l.info("InOutTimeSec:" + StoreInfoHandler.cut(sndTime / (double)1000 + ""));
    l.info("InOutTimeSec:" + StoreInfoHandler.cut(sndTime / (double)1000 + ""));
    // Writes all the collected lines as one entry.
    l.log();
    log.info("StoreTransportInfo logInfo .. end");
  }
}
