/*
 * Watches disk use of configured containers from one background thread started by start and ended
 * by stop. After a five-second delay the thread loops: it retries deletes recorded as marker
 * files, then compares each container's used space with its high and low water marks, then sleeps
 * the configured seconds. Files that could not be deleted are kept in memory by
 * addToUndeletableFiles and written by saveUndeletables as empty marker files whose path below
 * undeletableFilesDir repeats the file's absolute path; tryUndeletables maps markers back and
 * deletes target and marker. All synchronized methods share the class lock, so a check round, a
 * save and a start or stop never overlap.
 */
package com.melvitro.archive.spacekeeper;

import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.spacekeeper.SpaceKeeperSettings;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.os.diskinfo.DiskInfo;
import com.melvitro.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * <p>Title: SpaceKeeper</p>
 * <p>Description: used disk space manager </p>
 */
public class SpaceKeeper
{
  /**
   * Current watcher thread, replaced on each successful start and interrupted by stop.
   */
  private static Thread td = null;
  /**
   * Set by start, cleared by stop; the loop ends once it reads false, and start refuses a second
   * thread while it is true.
   */
  private static boolean running = false;

  /** files which could not be deleted yet **/
  private static ArrayList undeletableFiles = new ArrayList();

  public static final File SpaceKeeperDir                 = ArchiveCodeMapper.instance().getPropFile("SpaceKeeperDir","SpaceKeeper","|SpaceKeeper");
  /**
   * Root of the marker tree; each marker's path below it equals the absolute path of the file it
   * stands for.
   */
  private static final File undeletableFilesDir            = ArchiveCodeMapper.instance().getPropFile("SpaceKeeperUndeletableFiles","SpaceKeeper"+File.separatorChar+"undeletableFiles");
  /** static init **/
  static
  {
    // Created at class load so saving and collecting markers find the directory; if it already
    // exists mkdirs just returns false.
    undeletableFilesDir.mkdirs();
  }
  
  private static Category sysLog = Category.getInstance("spirit.archive.SpaceKeeper");

  /**
   * Only fills the in-memory list; entries survive only once saveUndeletables writes them, and
   * each element must be a File because saveUndeletables casts it.
   */
  public synchronized static void addToUndeletableFiles(ArrayList list)
  {
    undeletableFiles.addAll(list);
  }
  
  /**
   * stop SpaceKeeper
   **/
  public synchronized static void stop(ArchiveLogMessage log)
  {
    log.addFine("try to stop SpaceKeeper !!!");
    // The flag is cleared before the interrupt, so the woken thread sees false at the loop test
    // and ends.
    running = false;
    if(td != null) td.interrupt();
    log.addInfo("SpaceKeeper stoped !!!");
  }
  
  /**
   * start SpaceKeeper (for all managed containers is ListSpaceKeeperConfig)
   **/
  public synchronized static void start(ArchiveLogMessage log)
  {
    final ArchiveLogMessage ilog = log;
    ilog.addInfo("try to start SpaceKeeper !!!");

    // With no container configured, start turns into stop, which also ends a thread already
    // running.
    if(ArchiveSharedDeviceCfg.getInstance().getListSpaceKeeperConfig().size() == 0 )
    {
      log.addInfo("SpaceKeeper stop () ListSpaceKeeper size == 0 !!!!");
      stop(log);
      return;
    }

    // Start and stop hold the class lock, so this test and the set below cannot interleave with
    // another start.
    if(running)
    {
      log.addInfo("SpaceKeeper already running !!!");
      return;
    }
    running = true;
    
    
    
    td = new Thread()
    {
       public void run()
       {
        
         // Five-second delay before the first round; an interrupt here is only printed and the
         // loop test still decides whether to run.
         try{ sleep(5000); } catch(Exception e){e.printStackTrace();}
             
         while(running)
         {
           try
           {
             sysLog.info("SpaceKeeper run .. sleepTime in sec. >"+DcmDeviceCfg.getInstance().getSpaceKeeperSleepTime());
             long start = System.currentTimeMillis();
             // Inner catch logs a failed round and still reaches the sleep; without it the outer
             // catch would skip the sleep and start the next round at once.
             try
             {
               // Undeletable files go first, so space they free is already gone when the
               // containers are measured.
               tryUndeletables(); // try to delete the undeletable Files
               checkContainers(); 
             }
             catch(Exception e)
             {
               ilog.addError("error tryUndeletables or checkContainers ",e);
             }
             sysLog.info("SpaceKeeper checkContainers in >"+(System.currentTimeMillis()-start));
             // Configured seconds times 1000, e.g. 300 gives 300000 ms; read again each round, so
             // a changed value applies from the next sleep.
             sleep(DcmDeviceCfg.getInstance().getSpaceKeeperSleepTime()*1000);
           }
           catch(Exception e)
           {
             sysLog.info("SpaceKeeper.run interrupted");
           }
         }
       }
    };
    td.start();
    log.addInfo("SpaceKeeper started ");
  }
  
  
  /**
   * tries to delete all undeletable File 
   * the deleted File is deleted in undeletableFilesDir
   * deleteDirAndParentsDirsIfEmpty  for all marker files below undeletableFilesDir
   **/
  private synchronized static void tryUndeletables()
  {
    ArrayList markers = new ArrayList();
    collectMarkers(undeletableFilesDir, markers);
    File[] files = (File[])markers.toArray(new File[markers.size()]);
    
    sysLog.info("try undeletableFiles  ........................"+files.length);
    
    Util util = new Util();
    
    for (int i = 0; i < files.length; i++)
    {
      File f = files[i];
      
      // Removing the root prefix yields the target, e.g. marker
      // /arch/SpaceKeeper/undeletableFiles/data/a.dcm under root
      // /arch/SpaceKeeper/undeletableFiles gives /data/a.dcm.
      File delFile = new File(f.getAbsolutePath().substring(undeletableFilesDir.getAbsolutePath().length()));
      // If the target is already gone the marker is dropped and its now-empty directories are
      // pruned.
      if(!delFile.exists())
      {
        f.delete(); 
        util.deleteDirAndParentsDirsIfEmpty(f.getParentFile(),null);
      }
      else
      {
        // A failed delete leaves the marker, so the file is retried next round.
        if(delFile.delete())
        {
           f.delete(); 
           util.deleteDirAndParentsDirsIfEmpty(f.getParentFile(),null);
        }
      }
    }
  }

  /**
   * collects all marker files below dir
   **/
  private static void collectMarkers(File dir, ArrayList list)
  {
    File[] entries = dir.listFiles();
    // listFiles returns null for a non-directory or a read error; such a branch adds nothing.
    if(entries == null) return;
    for (int i = 0; i < entries.length; i++)
    {
      if(entries[i].isDirectory()) collectMarkers(entries[i], list);
      else list.add(entries[i]);
    }
  }

  /**
   * undeletableFiles in undeletableFilesDir save
   **/
  public synchronized static void saveUndeletables()
  {
    sysLog.info("save undeletableFiles >"+undeletableFiles);
    
    // Empty list returns before the loop, so no marker is written.
    if(undeletableFiles.size() == 0 ) return;
    try
    {
      for (int i = 0; i < undeletableFiles.size(); i++)
      {
        try
        {
          // Marker path is the root plus the file's absolute path, the reverse of the mapping in
          // tryUndeletables.
          File marker = new File(undeletableFilesDir, ((File)undeletableFiles.get(i)).getAbsolutePath());
          marker.getParentFile().mkdirs();
          marker.createNewFile();
        }
        catch(Exception e)
        {
          // One failing marker does not stop the others, but its entry is still cleared below and
          // not retried.
          e.printStackTrace();
        }
      }
    }
    finally
    {
      // The list is always emptied, so each entry is written at most once.
      undeletableFiles.clear();
    }
  }
  
  
  
  /**
   * checks all managed containers 
   **/
  private synchronized static void checkContainers() throws Exception 
  {
    HashMap map = ArchiveSharedDeviceCfg.getInstance().getListSpaceKeeperConfig();
    Iterator it = map.keySet().iterator();
    while(it.hasNext()) 
    { 
      String container = it.next().toString();
      SpaceKeeperSettings spaceKeeper = (SpaceKeeperSettings)map.get(container);

      
      sysLog.info("check Container >"+spaceKeeper.getUsedStoreContainer().getSeriesContainer());
      // Low water is checked only when high water is not reached, so at most one kind of mail goes
      // out per container per round; both checks also store used, free and size on the settings.
      if(isHighWaterReached(spaceKeeper)) // HIGH WATER reached => try to clean container
      {
        sysLog.info("high water is reached");

        if(spaceKeeper.getHighWaterEMails().length > 0) // send HIGH WATER mail
        {
          sysLog.info("new SpaceKeeperMail send HighWater mails");
          new SpaceKeeperMail(spaceKeeper,"HighWater" , -1, -1, -1);
        }
        if(spaceKeeper.isNoDelete())
        {
          sysLog.info("NoDelete on this container");
          // NoDelete containers get the mail but are never cleaned.
          continue;
        }
        
        sysLog.info("clean this container");
        SpaceKeeperDelete spaceKeeperThread = new SpaceKeeperDelete(spaceKeeper);
        // Because it runs while this method holds the class lock, later containers and any start,
        // stop or save wait until the delete finishes.
        spaceKeeperThread.run(); // runs in this thread
        
      }
      else if(isLowWaterReached(spaceKeeper)) // LOW WATER reached => send LOW WATER mail
      {
        sysLog.info("low water is reached");
        if(spaceKeeper.getLowWaterEMails().length > 0 )
        {
          sysLog.info("new SpaceKeeperMail send LowWater mails");
          new SpaceKeeperMail(spaceKeeper,"LowWater" , -1, -1, -1);
        }
      }
      else
      {
        sysLog.info("high water not reached and low water not reached ");
      }
    }
  }

  /**
   * true if the used disk space (MB) reached the high water mark,
   * within the nightly check slot the low water mark is used instead
   **/
  private static boolean isHighWaterReached(SpaceKeeperSettings spaceKeeper)
  {
    // Each DiskInfo value is divided by 1024 and stored on the settings, e.g. 2048000 becomes
    // 2000.0.
    float diskUsed = DiskInfo.diskUsed (spaceKeeper.getUsedStoreContainer().getSeriesContainer() ) / 1024.0F;
    spaceKeeper.setDiskUsed(diskUsed);

    float diskFree = DiskInfo.diskFree (spaceKeeper.getUsedStoreContainer().getSeriesContainer() ) / 1024.0F;
    spaceKeeper.setDiskFree(diskFree);

    float diskSize = DiskInfo.diskSize (spaceKeeper.getUsedStoreContainer().getSeriesContainer() ) / 1024.0F;
    spaceKeeper.setDiskSize(diskSize);

    // High water is the threshold unless the current time falls inside the nightly slot.
    float checkValue = spaceKeeper.getHighWater();
    if(spaceKeeper.isUseNightlyCheck())
    {
      Calendar calStart = Calendar.getInstance();
      // Start and end are set on today's date with only hour and minute changed; e.g. slot 01:00
      // to 04:00 and time 02:30 selects the low water mark.
      calStart.set(Calendar.HOUR_OF_DAY,spaceKeeper.getNightlyCheckStartHour());
      calStart.set(Calendar.MINUTE,spaceKeeper.getNightlyCheckStartMin());
      
      Calendar calEnd = Calendar.getInstance();
      calEnd.set(Calendar.HOUR_OF_DAY,spaceKeeper.getNightlyCheckEndHour());
      calEnd.set(Calendar.MINUTE,spaceKeeper.getNightlyCheckEndMin());

      Calendar act = Calendar.getInstance();
      
      if(act.getTime().getTime() >= calStart.getTime().getTime() && act.getTime().getTime() <= calEnd.getTime().getTime())
      {
        sysLog.info("NightlyCheck slot found !!! ");
        checkValue = spaceKeeper.getLowWater();
      }
    }
    
    sysLog.info("diskUsed >"+diskUsed+"      checkValue >"+checkValue);
    
    // Equality counts as reached.
    if(diskUsed >= checkValue) return true;
    else return false;
  }

  /**
   * true if the used disk space (MB) reached the low water mark
   **/
  private static boolean isLowWaterReached(SpaceKeeperSettings spaceKeeper)
  {
    float diskUsed = DiskInfo.diskUsed (spaceKeeper.getUsedStoreContainer().getSeriesContainer() ) / 1024.0F;
    spaceKeeper.setDiskUsed(diskUsed);

    float diskFree = DiskInfo.diskFree (spaceKeeper.getUsedStoreContainer().getSeriesContainer() ) / 1024.0F;
    spaceKeeper.setDiskFree(diskFree);

    float diskSize = DiskInfo.diskSize (spaceKeeper.getUsedStoreContainer().getSeriesContainer() ) / 1024.0F;
    spaceKeeper.setDiskSize(diskSize);

    // Same measurement as the high check, compared only with the low water mark.
    float checkValue = spaceKeeper.getLowWater();
    
    if(diskUsed >= checkValue) return true;
    else return false;
  }
  
}
