/*
 * Runs a background loop that periodically fetches worklist entries and uses C-FIND to look for
 * the single PACS study matching each entry. For each match it triggers a C-MOVE of that study to
 * a configured destination AE, unless the archive database already holds the study. Before each
 * move, the worklist dataset is remembered in matchingMap under patient ID plus study UID.
 * matchWithStoreDs later looks up stored datasets by the same key and maps worklist values into
 * them. The instance is a singleton: start spawns the worker thread, and stop ends it through
 * isStarted and the shared lock.
 */
package com.melvitro.archive.dicom.service.wrkliststorematch;

import com.lanbelor.dicom.service.util.reader.DatasetReader;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.aesettings.WrklistStoreMatchingCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.network.DcmConnectSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.forward.send.DcmCFind;
import com.melvitro.forward.send.MoveScu;
import com.melvitro.log.base.Action;
import com.melvitro.util.LockObject;
import com.melvitro.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UID;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;

public class WrkListMatchDaemon
{
   private static final DcmObjectFactory oFact        = DcmObjectFactory.getInstance();

   private static Logger l = Logger.getLogger(WrkListMatchDaemon.class);

   private static WrkListMatchDaemon instance      = new WrkListMatchDaemon();
   private Thread                    wrkListMatchDaemonThread;
   /**
    * Loop condition of the worker thread; start sets it and stop clears it.
    */
   private boolean                   isStarted = false;
   private LockObject                lock      = new LockObject("WrkListMatchDaemon Lock");
   /**
    * The worker thread and every matching helper read this field. start replaces it, so a restart
    * picks up new settings.
    */
   private WrklistStoreMatchingCfg   cfg       = DcmDeviceCfg.getInstance().getWrklistStoreMatchingCfg();
   /**
    * Maps patient ID concatenated with study UID to the worklist dataset that led to the move.
    * Access is guarded by synchronizing on the map, because the worker thread writes it while
    * matchWithStoreDs may run on other threads.
    */
   private HashMap<String, Dataset>  matchingMap = new HashMap<String, Dataset>();
   /**
    * These handles are reused for every existence check, and their output listener is reset to the
    * current log each time.
    */
   private PatientDtoHandle              patHandle = new PatientDtoHandle();
   private StudyDtoHandle                styHandle = new StudyDtoHandle();

   public static WrkListMatchDaemon instance()
   {
      return instance;
   }

   /**
    * Synchronized so that concurrent calls cannot create two threads. When matching is inactive,
    * it calls stop so that any running loop ends. If a thread is still alive, start only sets
    * isStarted again, so a stop followed quickly by a start keeps the same thread.
    */
   public synchronized void start(final ArchiveLogMessage log) throws Exception
   {
      cfg = DcmDeviceCfg.getInstance().getWrklistStoreMatchingCfg(); // the configuration loaded last
      if (!cfg.isActive())
      {
         log.addInfo("WrkListMatchDaemon - do NOT start - WrkListMatchDaemon is NOT active");
         stop(log);
         return;
      }

      log.addInfo("WrkListMatchDaemon try to start WrkListMatchDaemon ...");
      if (wrkListMatchDaemonThread != null && wrkListMatchDaemonThread.isAlive())
      {
         isStarted = true;
         log.addInfo("WrkListMatchDaemon already started ... ");
         return;
      }

      isStarted = true;
      wrkListMatchDaemonThread = new Thread()
      {
         public void run()
         {
            while (isStarted)
            {
               // The wait is recomputed on every pass as seconds times 1000; for example, 60
               // becomes 60000 ms.
               lock.setWaitTime(cfg.getDaemonSleepTimeSec() * 1000);
               try
               {
                  l.debug("start sleep :" + cfg.getDaemonSleepTimeSec() + ".sec");
                  lock.lockAndWait();
               }
               catch (Exception e1)
               {
                  l.error(e1);
               }

               // Work runs only when the lock reports it was auto-released. stop calls releaseLock
               // to wake the waiting thread, which then leaves the loop because isStarted is
               // false.
               if (lock.isAutoReleased())
               {
                  final ArchiveLogMessage log = new ArchiveLogMessage(new Action("WrkListMatchDaemon-run"), "WrkListMatchDaemon run now");
                  try
                  {
                     log.addFine("start to query worklist SCP ");
                     // Each pass builds a fresh worklist SCU from the current cfg. Any exception
                     // is logged, and the loop goes back to waiting.
                     WrkListStoreMatchScu wrklistScu = new WrkListStoreMatchScu(new DcmSrvSocketFac(), new DcmConnectSettings(), cfg, log);
                     ArrayList<Dataset> wrkListResults = wrklistScu.doCFind(null);
                     queryPacsToMatchWrkListEntries(wrkListResults, log);
                  }
                  catch (Exception e)
                  {
                     log.addError("WrkListMatchDaemon run error: ", e);
                  }
                  // Writes out the messages collected during this pass in one go.
                  log.log();
               }

            }
         }
      };
      wrkListMatchDaemonThread.start();
      log.addInfo("WrkListMatchDaemon started ...");
   }

   /**
    * Entries are handled one at a time. A failed move is logged and the next entry still runs, but
    * an exception from the PACS query ends the rest of this pass.
    */
   private void queryPacsToMatchWrkListEntries(ArrayList<Dataset> wrkListResults, ArchiveLogMessage log) throws Exception
   {
      if (wrkListResults.size() == 0)
      {
         log.info("queryPacsToMatchWrkListEntries - NO WrkList entries found - do nothing");
         return;
      }

      log.addInfo("queryPacsToMatchWrkListEntries - found '" + wrkListResults.size() + "' WrkList entries");
      for (int i = 0; i < wrkListResults.size(); i++)
      {
         Dataset dsWs = wrkListResults.get(i);

         Dataset matchingDs = queryPacsForMatchingStudy(dsWs, log);
         if (matchingDs != null)
         {
            try
            {
               moveStudy(dsWs, matchingDs, log);
            }
            catch (Exception e)
            {
               log.addError("Failed to move study :" + e.getMessage(), e);
            }
         }
      }
   }


   /**
    * storeKey uses the C-FIND result's values as read before studyAlreadyExists runs its mapping.
    * The entry is put in the map before the move starts, so data arriving during the move can be
    * matched. The destination AE's wrklistStoreMatch flag is set only around simpleMove. Success
    * requires status 0 and no failed UIDs; anything else throws, with the response in the message.
    */
   private void moveStudy(Dataset wrkListDs, Dataset matchingDs, ArchiveLogMessage log) throws Exception
   {
       String styUid = matchingDs.getString(Tags.StudyInstanceUID);
       String storeKey = matchingDs.getString(Tags.PatientID) + styUid;
       if(studyAlreadyExists(wrkListDs, matchingDs, log))
       {
          log.info("moveStudy - do NOT move study - studyUID '" + styUid + "' already exists!");
          return;
       }
       
       synchronized (matchingMap)
       {
          matchingMap.put(storeKey, wrkListDs);
       }
         
         log.info("moveStudy - using PatientRootQueryRetrieveInformationModelMOVE / QR_LEVEL_STUDY - styUID '" + styUid + "'");
      MoveScu move = new MoveScu(new DcmSrvSocketFac(), UID.PatientRootQueryRetrieveInformationModelMOVE, null, log);
      ArrayList<String> uids = new ArrayList<String>();
      uids.add(styUid);

      DcmSrvNetworkAeCfg aetCfg = DcmDeviceCfg.getInstance().getDcmSrvNetAetCfg(cfg.getMoveDestinationAet());
      if (aetCfg == null)
      {
         log.warn("DcmSrvNetworkAeCfg for AET '" + cfg.getMoveDestinationAet() + "' not found - unable to set setWrklistStoreMatch flag to TRUE");
      }
      else
      {
         aetCfg.setWrklistStoreMatch(true);
      }
      
      MoveScu.SimpleMoveRsp rsp = move.simpleMove(cfg.getCalledAetFindMove(), cfg.getCallingAet(), cfg.getMoveDestinationAet(), uids, "STUDY", new DcmConnectSettings());
      if (aetCfg != null)
      {
         aetCfg.setWrklistStoreMatch(false);
      }
      
      if (rsp.getStatus() == 0 && rsp.getFailedUIDs().size() == 0)
      {
         log.info("CMove of study '"+styUid+"' SUCCESS");
      }
      else
      {
         throw new Exception("CMove of study '"+styUid+"' FAILED, "+rsp);
      }
   }

   /**
    * Applies the worklist-to-store mapping to the found dataset first, so the patient ID and study
    * UID it checks are the mapped ones. A null for either value throws instead of querying. The
    * filter joins a patient fetch and a study fetch, each with one equality condition, and any
    * returned row counts as existing.
    */
   private boolean studyAlreadyExists(Dataset wrkListDs, Dataset matchingDs, ArchiveLogMessage log) throws Exception
   {
       WrkListMatchUtil.mapDs(matchingDs, wrkListDs, cfg.getWrklistToStoreMapping(), cfg.isLogMapping(), log);
       String patID = matchingDs.getString(Tags.PatientID);
       if(patID == null)
       {
          throw new Exception("check if studyAlreadyExists patID is NULL");
       }
       
       String styUid = matchingDs.getString(Tags.StudyInstanceUID);
       if(styUid == null)
       {
          throw new Exception("check if studyAlreadyExists styUid is NULL");
       }
       
       Filter f = new Filter();
       f.setOutPutListener(log);
       patHandle.setOutPutListener(log);
       styHandle.setOutPutListener(log);
       
       FilterElement fePat = f.createFetchResultAndRelation(patHandle);
       FilterElement feSty = f.createFetchResultAndRelation(styHandle);
       
       fePat.createANDFilterGroup(new FilterValue(6, "=", patID));
       feSty.createANDFilterGroup(new FilterValue(2, "=", styUid));

       DtoConnect c = new DtoConnect();
       c.create(1);
       
       ArrayList patDtos = new DtoSqlFetcher(c,f).all();
       if(patDtos.size() > 0)
       {
          log.info("check if studyAlreadyExists - study already exists ! patient :"+patID+", studyUid :"+styUid);
          return true;
       }
       else
       {
          log.info("check if studyAlreadyExists - study does NOT exist! patient :"+patID+", studyUid :"+styUid);
          return false;
       }
   }

   /**
    * The early empty check lets most calls return without building a key. The key is the stored
    * dataset's patient ID plus study UID, and a missing value is concatenated as the text "null".
    * On a hit, the configured worklist-to-store mapping is applied to storeDs.
    */
   public void matchWithStoreDs(final Dataset storeDs, ArchiveLogMessage log) throws Exception
   {
      synchronized (matchingMap)
      {
         if (matchingMap.size() == 0)
         {
            return;
         }
      }

      String key = storeDs.getString(Tags.PatientID) + storeDs.getString(Tags.StudyInstanceUID);
      Dataset wrkListDs;
      synchronized (matchingMap)
      {
         wrkListDs = matchingMap.get(key);
      }
      if (wrkListDs == null)
      {
         log.fine("WrkListMatchDaemon - matchWithStoreDs - no matching dataset found for :" + key);
         return;
      }
      else
      {
         log.fine("WrkListMatchDaemon - matchWithStoreDs - FOUND matching dataset for :" + key + ", start to map wrkList entry to CStore");
         WrkListMatchUtil.mapDs(storeDs, wrkListDs, cfg.getWrklistToStoreMapping(), cfg.isLogMapping(), log);
      }
   }

   /**
    * The request starts from the configured filter map, and worklist values are then mapped into
    * it. The association is closed in finally even when the find fails. Each pending response
    * carries one result dataset, which is kept only if isMatching accepts it.
    */
   private Dataset queryPacsForMatchingStudy(Dataset wrkListDs, ArchiveLogMessage log) throws Exception
   {
      Dataset rqData = WrkListMatchUtil.createDsFromCodeMap(cfg.getcFindFilterMap());
      rqData = WrkListMatchUtil.mapDs(rqData, wrkListDs, cfg.getWrkListToFindRequestMapping(), cfg.isLogMapping(), log);
      log.info("queryPacsForMatchingStudy :\n" + Util.getDsDump(rqData, log, Level.FINE));

      DcmCFind dcmCFind = new DcmCFind(new DcmSrvSocketFac(), UID.PatientRootQueryRetrieveInformationModelFIND, UID.ExplicitVRLittleEndian, null, log);
      
      dcmCFind.openAssociation(cfg.getCalledAetFindMove(),
                               new DcmConnectSettings(),
                               cfg.getCallingAet()
                              );

      FutureRSP f;
      try
      {
         f = dcmCFind.doCFindAsync(rqData);
         f.get();
      }
      finally
      {
         dcmCFind.closeAssoc();
      }
      List<Dimse> l = f.listPending();
      ArrayList<Dataset> matchingStudies = new ArrayList<Dataset>();
      
      int findCnt = 0;
      for (Dimse o : l)
      {
         findCnt ++;
         Dataset resultDs = o.getDataset();
         if(log.shouldLogFinest())
         {
            log.finest("queryPacsForMatchingStudy :\n" + Util.getDsDump(resultDs, log, Level.FINEST));
         }
         
         if(isMatching(wrkListDs,resultDs,log))
         {
            matchingStudies.add(resultDs);
         }
      }

      // findCnt counts every response, which separates the case where the PACS returned nothing
      // from the case where none of the results matched; both return null.
      if(findCnt == 0)
      {
         log.warn("NO CFind result found for F I N D - R E Q U E S T :");
         log.warn("\n" + Util.getDsDump(rqData, log, Level.WARNING).toString() + "\n");
                  
         log.warn("W O R K L I S T - E N T R Y:");
         log.warn("\n" + Util.getDsDump(wrkListDs, log, Level.WARNING).toString() + "\n");
         return null;
      }
      else if(matchingStudies.size() ==0)
      {
         log.warn("NO matching studies found for W O R K L I S T - E N T R Y :");
         log.warn("\n" + Util.getDsDump(wrkListDs, log, Level.WARNING).toString() + "\n");
         return null;
      }
      else if(matchingStudies.size() >1)
      {
         // With the filter set to "true", the study whose date and time lie closest to the
         // scheduled start, before or after, is chosen. For example, with an SPS start of 10:00
         // and studies at 09:00 and 10:30, the differences are 3600000 ms and 1800000 ms, so the
         // 10:30 study wins. Without the filter, several matches return null after logging.
         String multiMatchingStudyFilter = cfg.getMainCodeMap().getCIValue("MultiMatchingStudyFilter", null);
         if(multiMatchingStudyFilter != null && multiMatchingStudyFilter.equals("true"))
         {
            log.warn("Mutliple matching studies found for W O R K L I S T - E N T R Y but multiMatchingStudyFilter found :"+multiMatchingStudyFilter);
            
            //find nearest study to wrkList entry and set nearest study as found study
            Date spsDateTime = wrkListDs.get(Tags.ScheduledProcedureStepSeq).getItem().getDateTime(Tags.SPSStartDate,Tags.SPSStartTime);
            
            log.info("handle mutli matching studies spsDateTime is : "+spsDateTime);
            Dataset nearestStudy = null;
            for(int i=0;i<matchingStudies.size();i++)
            {
               
               Date styDateTime = matchingStudies.get(i).getDateTime(Tags.StudyDate,Tags.StudyTime);
               
               log.info("handle mutli matching studies - check for study date time : "+styDateTime);
               
               if(nearestStudy == null)
               {
                  nearestStudy = matchingStudies.get(i);
                  log.info("handle mutli matching studies - first nearestStudy is : "+styDateTime);
               }
               else
               {
                  // The difference is made absolute by negation, so a study before the scheduled
                  // start is ranked the same as one after it.
                  long difnearestSty = nearestStudy.getDateTime(Tags.StudyDate,Tags.StudyTime).getTime() - spsDateTime.getTime(); 
                  if(difnearestSty < 0)
                  {
                     difnearestSty = difnearestSty *-1;
                  }
                  
                  long difNewSty = styDateTime.getTime() - spsDateTime.getTime();
                  if(difNewSty < 0)
                  {
                     difNewSty = difNewSty*-1;
                  }
                     
                  // The comparison is strictly less-than, so on a tie the study met earlier stays
                  // chosen.
                  if(difNewSty < difnearestSty)
                  {
                     log.info("handle mutli matching studies - new nearestStudy is : "+styDateTime+", - difNewSty :"+difNewSty+".ms - difOldNearestSty :"+difnearestSty+".ms");
                     nearestStudy = matchingStudies.get(i);
                     
                  }
               }
            }
            
            log.info("handle mutli matching studies - nearestStudy IS : "+nearestStudy.getDateTime(Tags.StudyDate,Tags.StudyTime)+",  ID :"+ nearestStudy.getString(Tags.StudyInstanceUID));
            
            matchingStudies.clear();
            matchingStudies.add(nearestStudy);
         }
         else
         {
            log.warn("Mutliple matching studies found for W O R K L I S T - E N T R Y:");
            log.warn("\n" + Util.getDsDump(wrkListDs, log, Level.WARNING).toString() + "\n");
            for (int i = 0; i < matchingStudies.size(); i++)
            {
               log.warn("********************* M A T C H I N G - S T U D Y '" + i + "' *********************");
               log.warn("\n" + Util.getDsDump(matchingStudies.get(i), log, Level.WARNING).toString() + "\n");
            }
            return null;
         }
      }
      
      // Exactly one study remains here: either the single match or the nearest one chosen above.
      Dataset matchingStudy = matchingStudies.get(0);
      log.info("found M A T C H I N G - S T U D Y :"+matchingStudy.getString(Tags.PatientName)+"/"+matchingStudy.getString(Tags.PatientBirthDate)+"/"+matchingStudy.getString(Tags.PatientSex)+"/"+matchingStudy.getString(Tags.StudyDate)+"/"+matchingStudy.getString(Tags.Modality)+"/"+matchingStudy.getString(Tags.StudyDescription));
      return matchingStudy;
   }

   /**
    * Compare 'wrkListDs' with 'findDs' with matching-map from config (see wrkListFindMatchingMap in config)
    * 
    * @param log
    * @return true if all matching-map entries (from config) match (=equals) in 'wrkListDs'/'findDs', otherwise false
    * @throws Exception
    */
   private boolean isMatching(Dataset wrkListDs, Dataset findDs, ArchiveLogMessage log) throws Exception
   {
      // Each map key is a comma-separated worklist tag path, and its value is the find tag path;
      // the classification is applied to the worklist side only. A missing value becomes the text
      // "null", so two missing values count as equal. Values are compared case-insensitively, the
      // first mismatch returns false, and an empty map returns true.
      CodeMap matchingMap = cfg.getWrkListFindMatchingMap();
      Iterator<String> it = matchingMap.keySet().iterator();
      
      String findValues ="";
      String wrklistValues="";
      while (it.hasNext())
      {
         String wrkListTag = it.next();
         CodeItem ci = (CodeItem) matchingMap.get(wrkListTag);
         String classific = ci.getClassification();
        
         String wrkListVal = WrkListMatchUtil.getTagValue(wrkListTag.split(","), wrkListDs, classific);
         if(wrkListVal == null)
         {
            wrkListVal="null";
         }
         
         wrklistValues +=wrkListVal+"/";
         
         String findVal = WrkListMatchUtil.getTagValue(ci.getValue().split(","), findDs, null);
         if(findVal == null)
         {
            findVal="null";
         }
         
         findValues += findVal+"/";
         if(!wrkListVal.toUpperCase().equals(findVal.toUpperCase()))
         {
            log.info("isMatching - F A L S E - wrkListTag ("+wrkListTag+") with value '"+wrkListVal+"' is NOT matching findTag ("+ci.getValue()+") with value '"+findVal+"'");
            return false;
         }
         
         log.info("isMatching - T R U E - wrkListTag ("+wrkListTag+") with value '"+wrkListVal+"' IS matching findTag ("+ci.getValue()+") with value '"+findVal+"'");
      }
      
      log.info("isMatching - found matching entry \n"
            + "W R K L S I T :" + wrklistValues+"\n"
            + "C F I N D  DS :" + findValues+"\n"
            );
      
      return true;
   }

   /**
    * Only signals the thread and does not wait for it. A pass that is already running finishes
    * before the loop checks isStarted.
    */
   public void stop(ArchiveLogMessage log)
   {
      log.addInfo("stop WrkListMatchDaemon");
      isStarted = false;
      lock.releaseLock();
      log.addInfo("WrkListMatchDaemon stoped ...");
   }

   /**
    * Reads a worklist file from the working directory and prints its scheduled start date and
    * time.
    */
   public static void main(String[] args) throws Exception
   {
       Dataset ds = new DatasetReader().readDataSet(new File("110008_201058.wl"), false);
       Date date = ds.get(Tags.ScheduledProcedureStepSeq).getItem().getDateTime(Tags.SPSStartDate,Tags.SPSStartTime);
       System.out.println("date : "+date);
       System.out.println("date : "+-10);
       ds.getDateTime(Tags.StudyDate,Tags.StudyTime);
   }
}
