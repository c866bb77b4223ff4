/*
 * Repairs a leftover file-location cache directory and resends its stored instances to the local
 * store service. checkAndCorrect runs only while DBFlusher refuses input. It deletes an empty
 * directory through handleEmptyFLCache; otherwise it reloads the cache entry and its writer.
 * Entries whose holder ID starts with resend_ are resent directly. Other entries have their .write
 * files deleted and their .flush files moved under a new resend_ entry, which is then resent.
 * resend reads each .resend file, sends it with C-STORE to the called AE on localhost and removes
 * each sent instance. Each path ends by decreasing the writer's use count and asking FLCache to
 * drop the entry.
 */
package com.melvitro.archive.dicom.service.storescp.holders;

import com.lanbelor.dicom.service.cfg.AEDataBase;
import com.lanbelor.dicom.service.cfg.DcmConnectSettings;
import com.lanbelor.dicom.service.scu.store.CStoreScu;
import com.lanbelor.dicom.service.scu.store.StoreScuDataSource;
import com.lanbelor.dicom.service.scu.store.StoreScuListener;
import com.lanbelor.dicom.service.util.DcmSrvSocketFac;
import com.lanbelor.dicom.service.util.GroupedTsxInfo;
import com.lanbelor.dicom.service.util.reader.DatasetReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.util.flreadwrite.FLCache;
import com.melvitro.util.flreadwrite.FLCacheInstanceWriter;
import com.melvitro.util.flreadwrite.FlCacheInstance;

import config.AEData;
import config.AeDataMap;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.dcm4che.data.Dataset;

public class FLCachCorrection
{
  /**
   * Written into every dataset sent by resend, through the listener's headerParsed.
   */
  public static final String ForwardFindDestinationStr = "SpiritCStoreResend";

  /**
   * Selects files with the .write suffix, all of which checkAndCorrect deletes.
   */
  private static FileFilter fileFilterWrite = new FileFilter()
  {
    public boolean accept(File pathname)
    {
      if (pathname.getName().endsWith(".write"))
        return true;
      return false;
    }
  };

  /**
   * Selects files with the .flush suffix, which checkAndCorrect hands over to a resend_ entry and
   * renames to .resend.
   */
  private static FileFilter fileFilterFlush = new FileFilter()
  {
    public boolean accept(File pathname)
    {
      if (pathname.getName().endsWith(".flush"))
        return true;
      return false;
    }
  };

  /**
   * The method is static and synchronized, so only one directory is corrected at a time, and never
   * while resend or handleEmptyFLCache runs on another thread.
   */
  public static synchronized void checkAndCorrect(File dir, ArchiveLogMessage log) throws Exception
  {
    // The flusher must be refusing input, so no new data reaches the cache during the repair.
    // Otherwise this throws before touching anything.
    if (com.melvitro.archive.dicom.service.storescp.holders.DBFlusher.instance().acceptInput(null) == true)
      throw new Exception("FLCachCorrection checkAndCorrect DBFlusher.acceptInput() == TRUE");

    // A final copy so the anonymous filter can log the files it skips.
    final ArchiveLogMessage l = log;

    log.addWarn("FLCachCorrection.checkAndCorrect ############ START ############ for dir :"
        + dir.getName());
    // ignore files starting with "."
    File[] files = dir.listFiles(new FileFilter()
    {
      public boolean accept(File pathname)
      {
        if (pathname.getName().startsWith("."))
        {
          l.addInfo("FLCachCorrection checkAndCorrect ignore file :" + pathname.getName());
          return false;
        }
        return true;
      }
    });
    // listFiles returns null when dir is not a readable directory, and that case is handled like
    // an empty one.
    if (files == null || files.length == 0)
    {
      log.addWarn("FLCachCorrection checkAndCorrect EmptyFLCache dir found ..");
      handleEmptyFLCache(dir, log);
    } else
    {
      log.addWarn("FLCachCorrection checkAndCorrect .. is not an empty FLCache dir .... "
          + dir.getName() + " try to handle ...");

      // A writer already registered for this directory means the entry is still loaded. The
      // directory is then left untouched and only an error is logged.
      FLCacheInstanceWriter fiW = FLCacheInstanceWriter.getFLCacheInstanceWriterFor(dir.getName());
      if (fiW != null)
      {
        log.addError("FLCachCorrection checkAndCorrect FLCacheInstanceWriter != null ... but should be null ??? : "
            + dir.getName());
      } else
      {
        FileLocationDto fl = null;
        // Records whether some path already released the writer, so the finally block releases it
        // only when none did.
        boolean useCntDecreased = false;
        try
        {
          // This call is expected to recreate the writer for the directory, which the lookup just
          // below checks.
          fl = FLCache.getFileLocation(dir.getName(), log, true);
          if (fl == null)
            throw new Exception("FLCachCorrection checkAndCorrect FileLocationDto for "
                + dir.getName() + " is NULL ");

          fiW = FLCacheInstanceWriter.getFLCacheInstanceWriterFor(dir.getName());
          if (fiW == null)
            throw new Exception(
                "FLCachCorrection checkAndCorrect FLCacheInstanceWriter == NULL ... but should NOT be null after recreate ??? : "
                    + dir.getName());

          // A resend_ entry is left over from an earlier correction, so its .resend files are sent
          // again without any renaming.
          if (fl.getFileLocationTmpHolderID().startsWith("resend_"))
          {
            log.addWarn("FLCachCorrection checkAndCorrect resend_ found ...");
            // resend releases the use count of this writer itself.
            useCntDecreased = true;
            resend(fl, log);
          } else
          {
            FileLocationDto newFlDto = null;
            synchronized (fiW.getSyncObj())
            {
              // The lock is the writer's sync object. A use count other than 1 means another user
              // holds the writer, and correcting would then interfere with it.
              if (fiW.getUseCnt() != 1)
                throw new Exception(
                    "FLCachCorrection checkAndCorrect useCnt of FLCacheInstanceWriter must be 1 "
                        + fiW.getDir());
              File flDir = fl.toDir();
              // 1. delete all .write files !
              File[] writeFiles = flDir.listFiles(fileFilterWrite);
              if (writeFiles != null && writeFiles.length > 0)
              {
                log.addWarn("FLCachCorrection checkAndCorrect found " + writeFiles.length
                    + " writeFiles in dir :" + dir.getAbsolutePath()
                    + " start to delte files....");
                for (int i = 0; i < writeFiles.length; i++)
                {
                  if (!writeFiles[i].getName().endsWith(".write"))
                    throw new Exception("java FileFilter returned file :"
                        + writeFiles[i].getName() + " but filtered for :" + ".write");
                  // A failed delete is only logged, as false, and the loop continues with the next
                  // file.
                  boolean delete = writeFiles[i].delete();
                  log.addWarn("FLCachCorrection checkAndCorrect removed file: "
                      + writeFiles[i].getAbsolutePath() + ", " + delete);
                }
              } else
              {
                log.addWarn("FLCachCorrection checkAndCorrect NO .write files found in dir "
                    + flDir.getAbsolutePath());
              }
              // 2. move all .flush files to a resend_ entry
              File[] flushFiles = flDir.listFiles(fileFilterFlush);
              if (flushFiles != null && flushFiles.length > 0)
              {
                newFlDto = new FileLocationDto();
                // copy old dto to new ...
                for (int i = 0; i < fl.getValues().length; i++)
                {
                  newFlDto.setDtoValueFast(i, fl.getDtoValue(i));
                }
                newFlDto.setAssocStoreCalling(fl.getAssocStoreCalling());
                newFlDto.setAssocStoreCalled(fl.getAssocStoreCalled());
                // The new holder ID is the old one with resend_ in front, e.g. abc becomes
                // resend_abc. That is the prefix a later checkAndCorrect looks for.
                newFlDto.setFileLocationTmpHolderID("resend_" + fl.getFileLocationTmpHolderID());
                FLCacheInstanceWriter fiWNew = FLCacheInstanceWriter
                    .getFLCacheInstanceWriterFor("resend_" + fl.getFileLocationTmpHolderID());
                // An entry left by an earlier interrupted correction is reused, so instances are
                // merged into it rather than duplicated.
                if (fiWNew == null)
                {
                  // create a new entry if not exist ...
                  FLCache.addFileLocation("resend_" + fl.getFileLocationTmpHolderID(), newFlDto,
                      log, true);
                }

                // Looked up again because addFileLocation may just have created the writer.
                fiWNew = FLCacheInstanceWriter
                    .getFLCacheInstanceWriterFor(newFlDto.getFileLocationTmpHolderID());
                log.addWarn("FLCachCorrection checkAndCorrect found " + flushFiles.length
                    + " flushFiles in dir :" + dir.getAbsolutePath() + " start to log files ......");
                for (int i = 0; i < flushFiles.length; i++)
                {
                  // The SOP instance UID is the file name before .flush, e.g. 1.2.3.flush gives
                  // 1.2.3. It is the key into the writer's instance map.
                  String sopUid = flushFiles[i].getName().substring(0,
                      flushFiles[i].getName().indexOf(".flush"));
                  FlCacheInstance instance = (FlCacheInstance) fiW.getMapInstances().get(sopUid);
                  if (instance == null)
                  {
                    // Files unknown to the old writer are renamed to .unableToResend. Neither
                    // filter nor resend picks that suffix up.
                    File fNew = new File(flushFiles[i].getParent(), sopUid + ".unableToResend");
                    log.addError("instance in FLCacheInstanceWriter == null ?? :"
                        + flushFiles[i].getAbsolutePath() + ", rename to :" + fNew.getName());
                    flushFiles[i].renameTo(fNew);
                  } else
                  {
                    FlCacheInstance instanceNew = (FlCacheInstance) fiWNew.getMapInstances().get(
                        sopUid);
                    // Registers the instance in the new writer with the old value minus its md5:
                    // prefix. The step is skipped if the instance is already there, so a repeated
                    // run adds it only once.
                    if (instanceNew == null)
                    {
                      fiWNew.startInstanceWrite(sopUid, null, log);
                      fiWNew.endInstanceWrite(sopUid, instance.getValue().substring("md5:".length()),
                          log);
                    }
                    // remove one Instance DELETE from holder -> rename to
                    // .resend
                    fiW.removeOneInstance(log, sopUid, fl.getFlName(), instance.getValue(), ".flush",
                        ".resend");
                  }
                }
              } else
              {
                log.addWarn("FLCachCorrection checkAndCorrect NO .flush files found in dir "
                    + flDir.getAbsolutePath());
              }

              log
                  .addWarn("FLCachCorrection checkAndCorrect decreaseUseCnt and  try to remove FLCache");
              // Released while still inside the lock, so checkRemoveFLCache can drop the old
              // entry.
              fiW.decreaseUseCnt();
              useCntDecreased = true;
              FLCache.checkRemoveFLCache(fiW, fl, log);
            }
            // Resending happens after the sync block is left, so the old writer's lock is not held
            // while sending.
            if (newFlDto != null)
            {
              resend(newFlDto, log);
            }
          }
        } catch (Exception e)
        {
          throw e;
        } finally
        {
          // Releases the writer when an exception came before any release, e.g. from the use-count
          // check. The resend_ path is excluded because resend releases in its own finally.
          if (fl != null && !useCntDecreased)
          {
            log.addWarn("FLCachCorrection checkAndCorrect useCntDecreased == false .. decreaseUseCnt and  try to remove FLCache");
            fiW.decreaseUseCnt();
            FLCache.checkRemoveFLCache(fiW, fl, log);
            log.addWarn("FLCachCorrection checkAndCorrect #### END #### for dir :" + dir.getName());
          }
        }
      }
    }
  }

  /**
   * Expects a writer registered under the entry's holder ID, and releases one use of it when done,
   * whatever the outcome.
   */
  private static synchronized void resend(FileLocationDto fl, ArchiveLogMessage log) throws Exception
  {
    log.addInfo("FLCachCorrection resend for fl ..........");
    GroupedTsxInfo groupedTsxInfo = new GroupedTsxInfo();
    File dir = fl.toDir();

    log.addInfo("FLCachCorrection resend from seriesDir :" + dir);

    FLCacheInstanceWriter fiW = FLCacheInstanceWriter.getFLCacheInstanceWriterFor(fl
        .getFileLocationTmpHolderID());

    HashMap instanceMap = fiW.getMapInstances();
    // One .resend file is built per instance key in the writer. Every file is read into
    // groupedTsxInfo before the association opens, because CStoreScu is built from it.
    Iterator it = instanceMap.keySet().iterator();
    DatasetReader dsReader = new DatasetReader();
    ArrayList listFiles = new ArrayList();
    while (it.hasNext())
    {
      String sopUid = it.next().toString();
      File f = new File(dir, sopUid + ".resend");
      if (log.shouldLog(Level.FINEST))
        log.addFinest("FLCachCorrection resend groupedTsxInfo for :" + f.getAbsolutePath());
      groupedTsxInfo.addFile(dsReader, f);
      listFiles.add(f);
    }

    CStoreScu storeScu = new CStoreScu(groupedTsxInfo, log);
    try
    {
      // The called AE title stored with the location selects the local AE and its port. The stored
      // calling AE title is reused as the sender.
      AEData aeData = AeDataMap.getAeData(fl.getAssocStoreCalled());
      storeScu.open(new AEDataBase(aeData.getAet(), "localhost", aeData.getPort(), null), fl
          .getAssocStoreCalling(), new DcmConnectSettings(), new DcmSrvSocketFac());
      storeScu.setListener(new StoreScuListener()
      {
        public void headerParsed(Dataset ds) throws Exception
        {
          // mark the resent dataset in private tag (0009,0012)
          ds.putXX(0x00090012, ForwardFindDestinationStr);
        }
      });
      // A file that fails is logged and skipped so the others are still sent. Its instance stays
      // registered in the writer.
      for (int i = 0; i < listFiles.size(); i++)
      {
        try
        {
          StoreScuDataSource dataSrc = storeScu.storeFile((File) listFiles.get(i));
          // Removes the sent instance, keyed by the UID read from the file, with file system
          // deletion allowed by the last argument, true.
          fiW.removeOneInstanceAllowFsDelete(log, dataSrc.getSopInstUId(), fl.getFlName(), null,
                                             ".resend", null, true);
        } catch (Exception e)
        {
          log.addError("Failed to send file >" + (File) listFiles.get(i), e);
        }
      }
    } finally
    {
      try
      {
        // Closed in finally so the association ends even after an open or send failure. A close
        // error is only logged, so the release below still runs.
        storeScu.closeAssoc();
      } catch (Exception e)
      {
        log.addError("Error storeScu.closeAssoc", e);
      }

      log
          .addWarn("FLCachCorrection resend check RESEND FLCacheInstanceWriter .... decreaseUseCnt and  try to remove FLCache"
              + fiW.getDir().getName());
      // This is the release that checkAndCorrect relies on for resend_ entries.
      fiW.decreaseUseCnt();
      FLCache.checkRemoveFLCache(fiW, fl, log);
    }
  }

  /**
   * Deletes the directory only when FLCache has no location for it. A location that is found, or
   * any error, is only logged.
   */
  public static synchronized void handleEmptyFLCache(File dir, ArchiveLogMessage log)
  {
    try
    {
      FileLocationDto fl = FLCache.getFileLocation(dir.getName(), log);
      if (fl != null)
      {
        throw new Exception("FLCachCorrection handleEmptyFLCache FileLocationDto not null ?? " + fl);
      } else
      {
        // File.delete fails without an exception on a non-empty directory, e.g. one holding only
        // dot files that checkAndCorrect skipped.
        dir.delete();
      }
    } catch (Exception e)
    {
      log.addError(e.getMessage(), e);
    }
  }
}
