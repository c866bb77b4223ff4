/*
 * Frees space on one store container by deleting archived studies until the container's usage
 * falls below the configured low-water value. run takes candidate studies one at a time, in the
 * order getNextStys returns them. Each study is re-read with its series, file locations and
 * instances through filters that fillUpHandles builds. Only the file locations on this container
 * are removed. Series, studies and the patient are then deleted once empty, or have their counters
 * lowered. All database work shares one DtoConnect, and tree deletes call back into deleteWithPk,
 * which removes header rows once per series.
 */
package com.melvitro.archive.spacekeeper;

import com.melvitro.archive.config.container.StoreContainer;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.spacekeeper.SpaceKeeperSettings;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.base.delete.DeleteListener;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.instance.DcmHeaderDto;
import com.melvitro.dto.instance.DcmHeaderDtoHandle;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.log.base.Action;
import com.melvitro.os.diskinfo.DiskInfo;
import com.melvitro.os.diskinfo.DiskInfoHolder;
import com.melvitro.token.session.IconCreator;
import com.melvitro.util.DeleteInfo;
import com.melvitro.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Implements the SpaceKeeper logic deleting studies and patients from a container.
 */

public class SpaceKeeperDelete extends Thread implements DeleteListener {
  /**
   * Supplies the container being cleaned, the low- and high-water values and the addresses for the
   * clean report.
   */
  private SpaceKeeperSettings settings;
  /**
   * Single connection used by every fetch, update and tree delete in this object; run releases it
   * in its finally block and nothing reopens it, so one object serves one run.
   */
  private DtoConnect connect = new DtoConnect();
  /**
   * Current batch of candidate StudyDto rows; run works on index 0, refills the batch through
   * getNextStys only when it is empty, and clears it when a study changed after it was listed.
   */
  private ArrayList listSty = new ArrayList();
  
  private ArchiveLogMessage log = null;

  // handling of DCMHeaderDTO's
  private java.util.HashMap mapHeaderDelete = new HashMap();
  /**
   * Delete handle shared by the tree deletes of file locations, series, studies and instances; the
   * constructor registers this object as its listener, so each deleted node passes through
   * deleteWithPk first.
   */
  private DeleteHandle delHandle = new DeleteHandle();

  /**
   * Deletes the file-system directories of removed file locations and their icon copies.
   */
  private Util util = new Util();
  private String hostName = "";
  
  /**
   * Sets up the log and the delete handle before checking the container, so a rejection is
   * recorded; a container whose used FL type is not "DD" is logged, flushed and refused, since
   * deleteSty only removes locations of that type on this container.
   */
  public SpaceKeeperDelete(SpaceKeeperSettings settings) throws Exception {
    log = new ArchiveLogMessage(Action.SPACE_KEEPER_DELETE,"Example-PACS SpaceKeeperDelete " + settings.getUsedStoreContainer().getSeriesContainerName());        

    log.addInfo("try to delete from container : " + settings.getUsedStoreContainer().getSeriesContainerName());
    this.settings = settings;
    delHandle.setOutputListener(log);
    delHandle.setDeleteListener(this);
    
    // getLocalHost throws when the local host name cannot be resolved, which aborts construction.
    hostName = InetAddress.getLocalHost().getHostName();
    if (settings.getUsedStoreContainer().getUsedFlType().equals("DD") == false) {
      log.addError("FlType of SpaceKeeperContainer != FlType_DD " + settings.getUsedStoreContainer());
      log.log();
      throw new Exception("FlType of SpaceKeeperContainer != FlType_DD !!!!");
    }
    
  }

  /**
   * Runs one cleaning pass. It ends when usage drops below low water or when an exception occurs,
   * including the exception raised when no candidate studies remain. The finally block reports,
   * mails, saves undeletables and releases the connection in both cases.
   */
  public void run() {
    // Despite its name, stop holds the start time; the finally block subtracts it to report the
    // elapsed milliseconds.
    long stop = System.currentTimeMillis();
    // The used figure before cleaning, divided by 1024 as in isLowWaterReached; the finally block
    // subtracts the end figure from it to report how much was freed.
    float diskUsed = (float)DiskInfo.diskUsed(settings.getUsedStoreContainer().getSeriesContainer()) / 1024f;
    
    DiskInfoHolder diskInfoHolderStart = new DiskInfoHolder(settings.getUsedStoreContainer().getSeriesContainer());
    
    try {
      log.addInfo("start cleaning container :" + settings.getUsedStoreContainer());
      log.addInfo("container size :" + diskInfoHolderStart);
      
      // Starts true, so at least one study is deleted even if usage is already below low water
      // when the thread starts.
      boolean isLowWaterReached = true;
      while (isLowWaterReached) {
        log.addInfo("start handle next study - size :" + listSty.size() + ", isLowWaterReached :" + isLowWaterReached);
        log.addInfo("usedMB before delete study :" + Utilities.usedMemoryM());
        if (listSty.size() == 0) {
          log.addFine("handle next study listSty.size() == 0 ... try to getNextStys ...");
          getNextStys();
        }
        
        // An empty batch right after a refill means the query found no study on this container;
        // throwing ends the loop through the catch block.
        if (listSty.size() == 0) {
          throw new Exception("SpaceKeeperDelete nothing for delete on " + settings.getUsedStoreContainer() + " no more sty's in DB");
        }
        
        // delete returns false only when the study's touched date-time differs from the listed
        // value; the whole batch is then dropped, so the next pass queries fresh rows.
        boolean handled = delete((StudyDto)listSty.get(0));
        if (handled == false) {
          log.addFine("handle next study delted == false ......... listSty.clear() ");
          listSty.clear();
        }else{
          listSty.remove(0);
          log.addFine("handle next study delted == true ... listSty.remove(0)");
        }
        log.addInfo("usedMB after delete study :" + Utilities.usedMemoryM());
        // The loop repeats while usage stays at or above low water.
        isLowWaterReached = isLowWaterReached();
      }
    }catch(Exception e) {
      log.info("Error " + e.getMessage());
      log.addError("SpaceKeeperDelete error : ", e);
      return;
    }
    finally {
      DiskInfoHolder diskInfoHolderEnd = new DiskInfoHolder(settings.getUsedStoreContainer().getSeriesContainer());
      log.addInfo("SpaceKeeperThread container :" + settings.getUsedStoreContainer().getSeriesContainerName() 
          + " cleaned in " +"" + (System.currentTimeMillis() - stop) +
        " size in GB >" + (diskUsed - (float)DiskInfo.diskUsed(settings.getUsedStoreContainer().getSeriesContainer()) / 1024f));
      
      log.addFine("before space keeper run ........................... \n" + diskInfoHolderStart);
      log.addFine("after space keeper run ............................ \n" + diskInfoHolderEnd);
      
      // A report mail is built only when at least one address is configured; it receives the free
      // and used values at the start and the used value at the end.
      if (settings.getCleanReportEMails().length > 0) {
        new SpaceKeeperMail(settings, "CleanReport", 
            diskInfoHolderStart.getFree(), 
            diskInfoHolderStart.getUsed(), 
            diskInfoHolderEnd.getUsed()
        );
      }
      
      // Persists the undeletable files that deleteFLFromFS collected during this run.
      SpaceKeeper.saveUndeletables();
      // A failure to release the connection is only logged, so log.log below still flushes
      // everything.
      try {connect.remove();}catch(Exception e) {log.addError("DtoConnect remove error : ", e);}
      log.log();
    }
  }

  /**
   * Re-reads one listed study in full and deletes what lies on this container. It returns false
   * without deleting when the re-read touched date-time no longer matches the listed one. It
   * returns true otherwise, even when deleteSty or deleteOrUpdatePatient fails, because those
   * errors are only logged here. It throws when the study row no longer exists, which ends run.
   */
  private boolean delete(StudyDto styDto) throws Exception {
    log.info("[2] START fetch STY detail and delete " + styDto.getModalitiesInStudy() + " uid = " + styDto.getStudyUID() + " pk = " + styDto.getPk() + " patPk = " + styDto.getPatientPk());
    
    Filter f = new Filter();
    f.setOutPutListener(log);
    HashMap filterElem = new HashMap();
    DtoCreatorFacArchive cratorFacArchive = new DtoCreatorFacArchive();
    DTOBaseHandle baseHandle = (DTOBaseHandle)cratorFacArchive.getDtoCreator(4).getDtoHandle();
    baseHandle.setOutPutListener(log);

    // FETCH study
    FilterElement fE = f.createFetchResultAndRelation(baseHandle);
    baseHandle.addToTmpReturnFields(33);
    baseHandle.addToTmpReturnFields(34);
    FilterValue fv = new FilterValue(0, "=", styDto.getPk());
    fE.createANDFilterGroup(fv);
    // The study element is registered under key "4" by hand, so the recursive call below passes 4
    // as excluded from filters; otherwise _fillUpHandles would throw on the duplicate key.
    filterElem.put("4", fE);
    
    // children of the study
    fillUpHandles(styDto, cratorFacArchive, f, new short[]{19}, 
        new short[]{4}, new short[]{4}, 
        new short[]{18}, filterElem, "", false);

    baseHandle.addToTmpReturnFields(37);

    // The key "11" entry is created by the recursion from the study; it must exist, or get returns
    // null and this call fails.
    fE = ((FilterElement)filterElem.get("11"));
    fE.getDTOBaseUtil().addToTmpReturnFields(5);

    ArrayList list = (ArrayList)new DtoSqlFetcher(connect,f).all();
    
    // deleteSty reads the series and their file locations from the first row of this result.
    if (list.size() == 0) {
      throw new Exception("delete : sty not found " + styDto);
    }
    
    // start handling detailed STY
    
    if (((StudyDto)list.get(0)).getTouchedDateTime().equals(styDto.getTouchedDateTime()) == false) {
      // Returning false makes run clear its batch and fetch a new one.
      log.addWarn("[2] StudyDto touchedDateTime changed while SpaceKeeper delete .... reInit delete list ...  ");
      return false;
    }
    
    StudyDto sty = (StudyDto)list.get(0);
    // Patient handling runs only after deleteSty succeeds, using its counts; a failure in either
    // is logged, and the study still counts as handled.
    try {
      CounterObj counter = deleteSty(sty);
      deleteOrUpdatePatient(sty, counter);
    }catch(Exception delSty) {
      log.addError("[2] Error deleteSty", delSty);
    }
    return true;
  }
  
  /**
   * Counts that deleteSty removed for one study: study 0 or 1, series and instances.
   * deleteOrUpdatePatient reads these fields directly to lower the patient's counters.
   */
  class CounterObj {
    private int StyDeleted = 0;
    private int SerDeleted = 0;
    private int InstDeleted = 0;
    
    public CounterObj(int styDeleted,int serDeleted,int instDeleted) {
      this.StyDeleted = styDeleted;
      this.SerDeleted = serDeleted;
      this.InstDeleted = instDeleted;
    }
  }
  
  /**
   * Re-fetches one series by pk together with its instances and the entries registered under keys
   * 44 and 19, and returns that fresh copy. With deleteSeries true, the fetched series tree is
   * deleted through delHandle, which routes dict index 44 nodes to deleteWithPk. With false, it
   * only loads the instances for deleteOrUpdateInstances. It throws unless exactly one row comes
   * back.
   */
  private SeriesDto searchAndDeleteImagesOfSeries(SeriesDto serDto, boolean deleteSeries) throws Exception {
    log.info("[3] deleteImagesOfSeries " + serDto.getModality() + ", " +  serDto.getSeriesDateTime()  + ", "+ serDto.getPk());
    Filter f = new Filter();
    f.setOutPutListener(log);
    HashMap filterElem = new HashMap();
    DtoCreatorFacArchive cratorFacArchive = new DtoCreatorFacArchive();
    DTOBaseHandle baseHandle = (DTOBaseHandle)cratorFacArchive.getDtoCreator(11).getDtoHandle();
    baseHandle.setOutPutListener(log);

    // FETCH series
    FilterElement fE = f.createFetchResultAndRelation(baseHandle);
    baseHandle.addToTmpReturnFields(0);
    FilterValue fv = new FilterValue(0, "=", serDto.getPk());
    fE.createANDFilterGroup(fv);
    // Key "11" then serves as the parent of the instance node, so the instance filter is joined to
    // this series.
    filterElem.put("11", fE);
    
    // children SERIES 2 INSTANCE
    fillUpHandles(new InstanceDto(), cratorFacArchive, f, new short[]{}, 
        new short[]{}, new short[]{}, 
        new short[]{}, filterElem, "11", false);

    ((FilterElement)filterElem.get("44")).getDTOBaseUtil().addToTmpReturnFields(2);
    ((FilterElement)filterElem.get("19")).getDTOBaseUtil().addToTmpReturnFields(26);
    ((FilterElement)filterElem.get("19")).getDTOBaseUtil().addToTmpReturnFields(12);
    ((FilterElement)filterElem.get("19")).getDTOBaseUtil().addToTmpReturnFields(27);
    
    // Keys 44 and 19 must have been registered by the recursion from InstanceDto above, since the
    // return-field calls just before this look them up without a null check.
    ArrayList list = (ArrayList)new DtoSqlFetcher(connect,f).all();

    if (list.size() == 0) {
      throw new Exception("delete : ser not found " + serDto.getPk());
    }else if (list.size() > 1) {
      throw new Exception("multiple serieses found with DTO "  + serDto.getPk());
    }
    
    // The caller's DTO is replaced by the fetched copy, so the returned object carries the loaded
    // instances.
    serDto = (SeriesDto)list.get(0);
    if (deleteSeries) connect.deleteTree(serDto, delHandle);
    return serDto;
  }

  
  /**
   * Removes this container's file locations from every series of the study and handles three cases
   * per series. If none matched but some remain, the series is only logged. If no locations are
   * left, the whole series is deleted. Otherwise its instances are deleted or updated and its
   * instance counter is lowered. The study is then deleted when it has no series left, or has its
   * counters lowered.
   */
  private CounterObj deleteSty(StudyDto sty) throws Exception {
    // update sty
    SeriesDtoHandle serHandle = null;
    StudyDtoHandle styHandle = null;
    
    ArrayList listSer = sty.getSeries();
    int serDel = 0;
    int styInstDel = 0;
    Exception error = null;
    log.fine("start to delete study :" + sty.getPk() + ", series count :" + sty.getSeries().size());
    
    // A series removed from listSer is followed by i--, so the element shifted into that index is
    // still visited.
    for (int i=0; i < listSer.size(); i++) {
      SeriesDto ser = (SeriesDto)listSer.get(i);
      ArrayList listFL = ser.getFileLocations();
      ArrayList flDeleted = new ArrayList();
      ArrayList serDeleted = new ArrayList();
      boolean oneDeleted = false;
      log.fine("start to delete series :" + ser.getPk() + ", FL count :" + listFL.size());
      // Example: with locations [A,B] and A matching, A is removed at j=0 and j becomes -1; the
      // loop then increments to 0 and checks B at its shifted position.
      for (int j=0; j < listFL.size(); j++) {
        FileLocationDto fl = (FileLocationDto)listFL.get(j);
        log.fine("start to delete FL :" + settings.getUsedStoreContainer().getSeriesContainer()+ ", type :" + fl.getDtype());
        // delete all FL and Files from FileSystem
        if (fl.getMnt().equals(settings.getUsedStoreContainer().getSeriesContainer()) &&
          fl.getDtype().equals("DD")
        ) {
          // Only locations on this container's mount with type "DD" are removed, the database tree
          // first and then the files; the DTO is kept in flDeleted so instances can drop its name
          // later.
          log.fine("FL does match - start to delete FL :" + fl.getPk());
          
          connect.deleteTree(fl, delHandle);
          deleteFLFromFS(fl);
          flDeleted.add(fl);
          listFL.remove(j);
          oneDeleted = true;
          j--;
        }else{
          log.finest("FL does NOT match - fl.getDtype :" + fl.getDtype() + ", fl.getMnt :" + fl.getMnt() + ", seachr for Dtype :" + "DD" + " and for mnt :" + settings.getUsedStoreContainer().getSeriesContainer());
        }
      }
      
      // No match while locations remain means none of this series' locations belong to this
      // container; the series is left unchanged.
      if (oneDeleted == false && listFL.size() != 0) {
        log.addError("No FL found for delete ( searching for fl.getDtype() == 'DD' && fl.getMnt() == '" + settings.getUsedStoreContainer().getSeriesContainer() + "'");
        log.addError(sty.toStringDto(true, true));
      }else if (listFL.size() == 0) {
        // Also reached when the series had no locations at all; the whole series is deleted with
        // its instances, and its instance count is added to the study total.
        log.addInfo("all Fl from Series deleted :" + ser.getPk() + " delete Series now");
        searchAndDeleteImagesOfSeries(ser, true);
        
        serDeleted.add(ser);
        listSer.remove(i);
        i--;
        serDel++;
        styInstDel += ser.getNumberOfSeriesRelatedInstancesIntValue();
      }else{
        // Some locations remain elsewhere, so the series stays. Example: a series counting 10
        // instances, 3 of which lost their last location, is saved with 7.
        log.addInfo("not all Fl's from Series deleted :" + ser.getPk() + " do NOT delete Series");
        int instDeleted = deleteOrUpdateInstances(ser, flDeleted);
        styInstDel += instDeleted;
        
        if (instDeleted > 0) {
          // Each handle is created at most once per call and reused for every update of that type.
          if (serHandle == null) serHandle = new SeriesDtoHandle();
          Vector vec = new Vector();
          vec.add(serHandle);
          int newVal = ser.getNumberOfSeriesRelatedInstancesIntValue() - instDeleted;
          log.addInfo("setNumberOfSeriesRelatedInstances to " + newVal + " oldValue >" + ser.getNumberOfSeriesRelatedInstancesIntValue());
          ser.setNumberOfSeriesRelatedInstances(newVal);
          connect.updateWithPk(ser, vec);
        }
      }
    }
    boolean isStyDelted = false;
    // Example for the update branch: 5 related series with 2 deleted gives 3, written both to
    // SeriesInStudy and to NumberOfStudyRelatedSeries; the instance counter drops by styInstDel.
    if (listSer.size() == 0) {
      log.addInfo("all Ser. from Sty " + sty.getPk() + " deleted delete Study");
      connect.deleteTree(sty, delHandle);
      isStyDelted = true;
    }else{
      if (serDel > 0 || styInstDel > 0) {
        if (styHandle == null) styHandle = new StudyDtoHandle();
        Vector vec = new Vector();
        vec.add(styHandle);
        int val = sty.getNumberOfStudyRelatedSeriesIntValue() - serDel;
        log.addInfo("setSeriesInStudy and NumberOfStudyRelatedSeries to >" + val + " old Values >" + sty.getSeriesInStudyIntValue() + " / " + sty.getNumberOfStudyRelatedInstancesIntValue());
        sty.setSeriesInStudy(val);
        sty.setNumberOfStudyRelatedSeries(val);
        int newVal = sty.getNumberOfStudyRelatedInstancesIntValue() - styInstDel;
        log.addInfo("setNumberOfStudyRelatedInstances to >" + newVal+ " old Value >" + sty.getNumberOfStudyRelatedInstancesIntValue());
        sty.setNumberOfStudyRelatedInstances(newVal);
        connect.updateWithPk(sty, vec);
      }
    }
    // The study count is 1 only when the study row itself was deleted.
    return new CounterObj(isStyDelted == true ? 1 : 0, serDel, styInstDel);
  }
  
  /**
   * Loads the series' instances, strips every deleted location name from each one, and then
   * deletes or updates each instance. Returns the number of instances deleted, which deleteSty
   * subtracts from the series and study counters.
   */
  private int deleteOrUpdateInstances(SeriesDto ser, ArrayList flDeleted) throws Exception {
    int instDeleted = 0;
    // The passed series is replaced by a fresh copy with its instances loaded; deleteSeries false
    // means nothing is deleted at series level.
    ser = searchAndDeleteImagesOfSeries(ser, false);
    
    
    log.fine("deleteOrUpdateInstances - having '" + ser.getInstances().size() + "' instances to update or delete for series :" + ser.getPk());
    
    InstanceDtoHandle instHandle = new InstanceDtoHandle();
    ArrayList listInst = ser.getInstances();
    for (int j=0; j < listInst.size(); j++) {
      InstanceDto inst = (InstanceDto)listInst.get(j);
      
      // Each deleted location is removed from the instance by its FL name, so an instance that
      // shared several deleted locations loses all of them.
      for (int k=0; k < flDeleted.size(); k++) {
        FileLocationDto fl = (FileLocationDto)flDeleted.get(k);
        inst.removeFL(fl.getFlName());
      }
      
      // An instance whose location list is null or blank after removal has no file left; both
      // branches delete it and count it.
      if (inst.getFlList() == null) {
        log.addFine("deleteOrUpdateInstances - FList for instance == null delete Instance :" + inst.getPk());
        connect.deleteTree(inst, delHandle);
        instDeleted++;
      }else if (inst.getFlList() != null && inst.getFlList().trim().length() == 0) {
        log.addFine("deleteOrUpdateInstances - FList for instance == null delete Instance :" + inst.getPk());
        connect.deleteTree(inst, delHandle);
        instDeleted++;
      }else{
        // An instance that still lists other locations is kept and saved with its reduced list.
        log.addFine("deleteOrUpdateInstances - FList for instance != null update Instance :" + inst.getPk());
        Vector vec = new Vector();
        vec.add(instHandle);
        connect.updateWithPk(inst, vec);
      }

    }
    return instDeleted;
  }
  
  
  /**
   * Deletes the files of one file location and their icon copies, then reports leftovers. Files
   * that cannot be removed are added to SpaceKeeper's undeletable list, which run saves at its
   * end.
   */
  private void deleteFLFromFS(FileLocationDto fl) throws Exception {
    long stop = System.currentTimeMillis();
    
    log.addFine("deleteFLFromFS ....");
    File dir = fl.toDir();
    DeleteInfo deleteInfo = null;
    
    log.addInfo("delete Dir : " + dir.getAbsolutePath());
    log.addFine("deleteAllFilesAndParentsIfEmpty ... ");
    // Removes the files of the location directory and then each parent directory that is left
    // empty.
    deleteInfo = util.deleteAllFilesAndParentsIfEmpty(dir);
    
    // delete icon
    File iconContainer = IconCreator.getIconContainer();
    DeleteInfo deleteInfoIcon = null;
    
    if (iconContainer != null) {
      // Icons mirror the location path under the icon container: new File resolves the absolute
      // path as a child, so a location directory /a/b maps to the icon directory
      // <iconContainer>/a/b.
      File dirIcons = new File(iconContainer, dir.getAbsolutePath());
      log.addFine("delete from iconContainer : " + dirIcons.getAbsolutePath());
      deleteInfoIcon = util.deleteAllFilesAndParentsIfEmpty(dirIcons);
    }else{
      log.addFine("iconContainer == null, no separate delete of icons needed..");
    }
    
    ArrayList listUndel = deleteInfo.getUndeletableFiles();
    for (int j=0; j < listUndel.size(); j++) {
      log.addWarn("can not delete ... " + listUndel.get(j) + " add to undeletable ..");
    }
    SpaceKeeper.addToUndeletableFiles(listUndel);
    
    // Icon leftovers are reported only when an icon container exists, since deleteInfoIcon stays
    // null otherwise.
    if (deleteInfoIcon != null) {
      listUndel = deleteInfoIcon.getUndeletableFiles();
      for (int j=0; j < listUndel.size(); j++) {
        log.addWarn("can not delete Icon ... " + listUndel.get(j) + " add to undeletable ..");
      }
      SpaceKeeper.addToUndeletableFiles(listUndel);
    }

    log.addInfo("deleteFs :" + dir.getAbsolutePath() + " in :" + (System.currentTimeMillis() - stop));
  }

  
  /**
   * this method checks if all study relations to the patient are empty
   * if yes deletes the patient - means from itstelf not the childs !!
   * otherwise the patient's counters are updated
   * 
   * @param styDto
   * @param counterObj
   * @throws Exception
   */
  private void deleteOrUpdatePatient(StudyDto styDto, CounterObj counterObj) throws Exception {
    // The patient is re-read with its direct children. It is deleted only when the device setting
    // allows it and every child except index 1 is empty. The local DeleteHandle shadows the field
    // but is wired the same way. Otherwise each counter drops by the matching CounterObj value;
    // for example, 3 related studies minus 1 deleted study gives 2.
    log.addFine("deleteOrUpdatePatient : ");
    
    DtoCreatorFacArchive dtoCreatorFacArch = new DtoCreatorFacArchive();
    boolean isDeleted = false;

    PatientDto patDto = getPatient(styDto, dtoCreatorFacArch);
    if (DcmDeviceCfg.getInstance().isSpaceKeeperDeletePatient() == true) {
      log.addFinest("check If allChildsEmpty");
      if (allChildsEmpty(patDto, new short[]{1})) {
        log.info("delete Pat " + patDto.getFamilyName() + "," + patDto.getMiddleName() + "," + patDto.getGivenName() + " pk = " + patDto.getPk());
        log.addFine("deleteTree of patient : " + patDto.getPk() + " / " + patDto.getPatID());
        DeleteHandle delHandle = new DeleteHandle();
        delHandle.setOutputListener(log);
        delHandle.setDeleteListener(this);
        connect.deleteTree(patDto, delHandle);
        isDeleted = true;
      }
    }
    
    if (isDeleted == false) {
      // update patient
      log.info("update Pat " + patDto.getFamilyName() + "," + patDto.getMiddleName() + "," + patDto.getGivenName() + " pk = " + patDto.getPk());
      
      int newVal = patDto.getNumberOfRelatedStudiesIntValue() - counterObj.StyDeleted;
      log.addInfo("setNumberOfRelatedStudies >" + newVal + " oldValue >" + patDto.getNumberOfRelatedStudiesIntValue());
      patDto.setNumberOfRelatedStudies(newVal);
      
      newVal = patDto.getNumberOfPatientRelatedSeriesIntValue() - counterObj.SerDeleted;
      log.addInfo("setNumberOfPatientRelatedSeries >" + newVal + " oldValue >" + patDto.getNumberOfPatientRelatedSeriesIntValue());
      patDto.setNumberOfPatientRelatedSeries(newVal);
      
      newVal = patDto.getNumberOfPatientRelatedInstancesIntValue() - counterObj.InstDeleted;
      log.addInfo("setNumberOfPatientRelatedInstances >" + newVal + " oldValue >" + patDto.getNumberOfPatientRelatedInstancesIntValue());
      patDto.setNumberOfPatientRelatedInstances(newVal);
      
      Vector vec = new Vector();
      // Dict index 0 is the same type that getPatient fetched the patient with, so the update uses
      // that type's handle.
      DTOBaseHandle handle = (DTOBaseHandle)dtoCreatorFacArch.getDtoCreator(0).getDtoHandle();
      handle.setOutPutListener(log);
      vec.addElement(handle);
      connect.updateWithPk(patDto, vec);

    }
  }

  /**
   * Fetches the patient by the study's patient pk with extra return fields and only its direct
   * children, since onlyFistChilds is true; those children are what allChildsEmpty inspects. Key
   * "0" is registered by hand, so 0 is excluded from filters in the recursion. Throws when no
   * patient row exists.
   */
  private PatientDto getPatient(StudyDto styDto, DtoCreatorFacArchive dtoCreator) throws Exception {
    Filter f = new Filter();
    f.setOutPutListener(log);
    HashMap filterElem = new HashMap();
    DTOBaseHandle baseHandle = (DTOBaseHandle)dtoCreator.getDtoCreator(0).getDtoHandle();
    baseHandle.setOutPutListener(log);
    
    // FETCH patient
    FilterElement fE = f.createFetchResultAndRelation(baseHandle);
    baseHandle.addToTmpReturnFields(1);
    baseHandle.addToTmpReturnFields(2);
    baseHandle.addToTmpReturnFields(3);
    baseHandle.addToTmpReturnFields(15);          
    baseHandle.addToTmpReturnFields(14);  
    baseHandle.addToTmpReturnFields(13);        

    FilterValue fv = new FilterValue(0, "=", styDto.getPatientPk());
    fE.createANDFilterGroup(fv);
    filterElem.put("0", fE);
    
    // direct children of the patient
    fillUpHandles(new PatientDto(), dtoCreator, f, new short[]{}, 
        new short[]{0}, new short[]{}, 
        new short[]{}, filterElem, "", true);
    ArrayList list = (ArrayList)new DtoSqlFetcher(connect,f).all();

    if (list.size() == 0) {
      throw new Exception("deleteOrUpdatePatient patient not found with PK >"  + styDto.getPatientPk());
    }
    return (PatientDto)list.get(0);
  }
  
  
  /**
   * check if all childs are empty execpt the child indexes in the doNotCheck array !!!
   */
  private boolean allChildsEmpty(DtoBase dto, short[] doNotCheck) throws Exception {
    // Visits child indices from 0 up to getChildEndIndex. A non-empty list or any non-null child
    // object makes the result false, and a DTO without a child map counts as empty. Example:
    // doNotCheck {1} ignores whatever is stored under child index 1.
    short[] childs = dto.getChildsParentsDictMap();
    if (childs == null) return true;

    for (int i=0; i < dto.getChildEndIndex(); i++) {
      if (contains(doNotCheck, childs[i]) == false) {
        Object o = dto.getDto(childs[i]);
        if (o instanceof ArrayList) {
          if (o != null && ((ArrayList)o).size() > 0) return false;
        }else{
          if (o != null) return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Entry point that starts _fillUpHandles with isFirstRun true, so onlyFistChilds can stop the
   * walk after the direct children.
   */
  private void fillUpHandles(DtoBase dto, DtoCreatorFacArchive dtoCreator, Filter f, short[] excludeTree, 
      short[] excludeFilter, short[] noJoins, short[] fullSelect, HashMap filterElem, String parent, boolean onlyFistChilds) throws Exception {
    _fillUpHandles(dto, dtoCreator, f, excludeTree, excludeFilter, noJoins, fullSelect, filterElem, parent, onlyFistChilds, true);
  }

  /**
   * Walks the DTO tree from dto and registers one FilterElement per dict index in filterElem,
   * keyed by the index as a string. Each element is joined to its parent's element unless the
   * index is in noJoins. The lists tune the walk: excludeTree prunes a subtree, excludeFilter
   * skips only the element, and fullSelect keeps all return fields instead of only keys.
   */
  private void _fillUpHandles(DtoBase dto, DtoCreatorFacArchive dtoCreator, Filter f, short[] excludeTree, 
      short[] excludeFilter, short[] noJoins, short[] fullSelect, HashMap filterElem, String parent, boolean onlyFistChilds,
      boolean isFirstRun) throws Exception {
    
    // excludeTree drops this node together with its whole subtree.
    if (contains(excludeTree, dto.getDtoDictIndex()))                  return;
    // excludeFilter only skips creating this node's element; its children are still visited, with
    // this node's key as their parent.
    if (contains(excludeFilter, dto.getDtoDictIndex()) == false) {
      DTOBaseHandle baseHandle = (DTOBaseHandle)dtoCreator.getDtoCreator(dto.getDtoDictIndex()).getDtoHandle();
      baseHandle.setOutPutListener(log);
      
      // Each dict index may be registered only once; reaching an index that already has an element
      // throws.
      if (filterElem.containsKey(dto.getDtoDictIndex() + "")) throw new Exception("filterElem exists !!!!!!!! " + baseHandle.getName());
      // Nodes outside fullSelect return only their primary and foreign keys.
      if (contains(fullSelect, dto.getDtoDictIndex()) == false) {
        baseHandle.addPksAndForeignsToTmpReturnFields();
      }
          
      if (contains(noJoins, dto.getDtoDictIndex()) == false) {
        // The parent element is looked up by key; for the top call the parent is the caller's key,
        // or "" when none is given.
        filterElem.put(dto.getDtoDictIndex() + "", f.createFetchResultAndRelationJoin(
            (FilterElement)filterElem.get(parent), baseHandle));
      }else{
        filterElem.put(dto.getDtoDictIndex() + "", f.createFetchResultAndRelation(baseHandle));
      }
    }
    
    short[] childs = dto.getChildsParentsDictMap();
    if (childs == null) return;
    // With onlyFistChilds, only the top call recurses, so the walk stops one level below the start
    // DTO.
    if (onlyFistChilds && isFirstRun == false) return;
    
    for (int i=0; i < dto.getChildEndIndex(); i++) {
      // A fresh DTO from the creator provides each child's own child map for the next level.
      DtoBase localDto = dtoCreator.getDtoCreator(childs[i]).getDto();
      
      _fillUpHandles(localDto, dtoCreator, f, excludeTree, excludeFilter, noJoins, 
          fullSelect, filterElem, dto.getDtoDictIndex() + "", onlyFistChilds, false);
    }

  }

  /**
   * Linear search; an empty array returns false, so an empty exclusion list excludes nothing.
   */
  private boolean contains(short[] exclude, short index) {
    for (int i=0; i < exclude.length; i++) {
      if (exclude[i] == index) return true;
    }
    return false;
  }

  /**
   * Restricts file locations to those whose field 17 equals this container's series container
   * name, which keeps the candidate studies to ones with files here.
   */
  private void addFLFilter(DTOBaseHandle baseHandle, FilterElement feFileLoc) {
    FilterValue fv = null;
    fv = new FilterValue(17, "=", settings.getUsedStoreContainer().getSeriesContainerName());
    feFileLoc.createANDFilterGroup(fv);
  }
  
  /**
   * Lists candidate studies that have a file location on this container. It fetches only study
   * fields, joined through file locations and series without fetching those, and orders the result
   * by field 37.
   */
  private ArrayList getNextStys() throws Exception {
    log.addInfo("[1] start to getNextStudies");
    SeriesDtoHandle seriesDtoHandle = new SeriesDtoHandle();
    StudyDtoHandle studyDtoHandle = new StudyDtoHandle();

    seriesDtoHandle.setOutPutListener(log);
    studyDtoHandle.setOutPutListener(log);
    
    FileLocationDtoHandle fileLocationDtoHandle = new FileLocationDtoHandle();
    fileLocationDtoHandle.setOutPutListener(log);
    
    connect.create(2);

    Filter f = new Filter();
    f.setOutPutListener(log);
    
    FilterElement feSty = f.createFetchResultAndRelation(studyDtoHandle);
    FilterElement feFileLoc = f.createOnlyRelationWithoutFetchResult(fileLocationDtoHandle);
    f.createOnlyRelationWithoutFetchResult(seriesDtoHandle);

    studyDtoHandle.addToTmpReturnFields(37);
    // At most 100 rows per batch; run refills the batch once it is used up.
    f.setStopJdbcRow(100);
    feSty.createOrderBy(37, true);
    
    addFLFilter(fileLocationDtoHandle, feFileLoc);            
    // Assigns the field directly; run works from listSty, not from the return value.
    listSty = (ArrayList)new DtoSqlFetcher(connect, f).all();
    log.addInfo("[1] getNextStudies end found '" + listSty.size() + "' studies, continue fetching details of studies now");
    log.addInfo("usedMB after getNextStudies :" + Utilities.usedMemoryM());
    
    return listSty;
  }
  
  /**
   * Returns true while used space divided by 1024 is at or above getLowWater, so run keeps
   * deleting. Example: a used value of 10240 gives 10, which continues with a low water of 10 and
   * stops with 12. High water is only logged.
   */
  private boolean isLowWaterReached() {
    float diskUsed = (float)DiskInfo.diskUsed(settings.getUsedStoreContainer().getSeriesContainer());
    StoreContainer container = settings.getUsedStoreContainer();
    log.addInfo("isLowWaterReached >" + container.getSeriesContainer() + " diskUsed >" + (diskUsed / 1024f) + " HighWater >" + settings.getHighWater() + " LowWater >" + settings.getLowWater());
    log.addFine(container.toString());

    if ((diskUsed / 1024f) >= settings.getLowWater()) {
      return true;
    }else{
      return false;
    }
  }
  
  /***********************************************************************************
   * this method intercepts the tree delete so we can delete the HeaderDto's here
   ***********************************************************************************/
  public boolean deleteWithPk(DtoBase dto, DBConnect connect) throws Exception {
    // Tree-delete callback. A dict index 44 node removes all header rows of its series with one
    // statement and returns false, so the node itself is not deleted by pk; a series already
    // recorded in mapHeaderDelete is skipped. Keys are only ever added to that map, so each series
    // pk triggers at most one bulk delete for the life of this object.
    if (dto.getDtoDictIndex() == 44) {
      String seriesPK = ((DcmHeaderDto)dto).getSeriesPK();
      
      if (mapHeaderDelete.containsKey(seriesPK)) return false;
      
      log.addInfo("delete DcmHeaderDto's with series PK >" + seriesPK);
      DcmHeaderDtoHandle handle = new DcmHeaderDtoHandle();
      handle.setOutPutListener(log);
      PreparedStatement sql = handle.createDeleteSql(connect, seriesPK, 2);
      connect.executeInsertUpdate(sql);
      mapHeaderDelete.put(seriesPK, null);
      return false;
    }
    
    // not HeaderDto delte the object with pk !!
    return true;
  }

  /**
   * Returns true for every call, without reading the child list or the parent.
   */
  public boolean deleteWithForeign(ArrayList childs, DtoBase parent, DBConnect connect) throws Exception {
    return true;
  }
}
