/*
 * Store listener that, in its notification step, builds one Instance Availability Notification
 * dataset per stored study and queues it as a forward order for each configured destination AE.
 * doNotification drives createIan, which walks the study, series and instance info from the
 * StoreInfoHandler. It fills a new dataset through createIanDataset, addSeries and addInstance,
 * then serialises it as Explicit VR Little Endian and passes the bytes to send. The called and
 * calling AE titles come from the constructor and are stamped on every order. The called AE is
 * also the retrieve AE of each instance, and the start and before hooks do nothing.
 */
package com.melvitro.archive.notification.ian;

import com.melvitro.archive.config.forward.DcmImgToIan;
import com.melvitro.archive.dicom.service.storescp.StoreSCP;
import com.melvitro.archive.dicom.service.storescp.holders.DbFlushHolder;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.forward.ordermanag.ForwardHandle;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoListener;
import com.melvitro.notification.archive.store.StoreInstanceInfo;
import com.melvitro.notification.archive.store.StoreSeriesInfo;
import com.melvitro.notification.archive.store.StoreStudyInfo;
import com.melvitro.util.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.util.UIDGenerator;

public class StoreIanNotification implements StoreInfoListener {
  
  private String called;
  private String calling;
  /**
   * Holds DcmImgToIan entries, and each one contributes its own destination AEs to send.
   */
  private ArrayList listCfgs;
  
  
  public StoreIanNotification(ArrayList cfgs, String called, String calling) {
    listCfgs = cfgs;
    this.called = called;
    this.calling = calling;
  }
  
  
  public void startNotification(StoreInfoHandler storeHandler, ArchiveLogMessage logMessage) {
    // do nothing
  }


  public void beforeNotification(StoreInfoHandler storeHandler, ArchiveLogMessage logMessage) {
    // do nothing
  }


  public void doNotification(StoreInfoHandler storeHandler, ArchiveLogMessage logMessage) {
    logMessage.addInfo("StoreIanNotification ...doNotification.... " + storeHandler.getId());
    
    // Errors are logged rather than thrown, and the finally block writes the log message whether
    // or not the IAN was built.
    try {
      createIan( storeHandler, logMessage);
    } 
    catch (Exception e) {
      logMessage.addError(e.getMessage(), e);
    } 
    finally {
      logMessage.log();
    }
  }


  /**
   * Builds one dataset and makes one send per study key. An exception in any study leaves the
   * loop, so the later studies get no IAN.
   */
  private void createIan(StoreInfoHandler storeHandler, ArchiveLogMessage logMessage) throws Exception {
    System.currentTimeMillis();
    Dataset ds;

    Hashtable mapStyInfo = storeHandler.getMapStyInfo();
    Util util = new Util();

    Iterator it = mapStyInfo.keySet().iterator();
    while (it.hasNext()) {
      String key = it.next().toString();
      StoreStudyInfo storeStudyInfo = (StoreStudyInfo) mapStyInfo.get(key);
      ds = createIanDataset(storeStudyInfo.getDs().getString(Tags.StudyInstanceUID));
      Hashtable mapSer = storeStudyInfo.getMapSerInfo();

      Iterator ite = mapSer.keySet().iterator();
      while (ite.hasNext()) {
        StoreSeriesInfo storeSeriesInfo = (StoreSeriesInfo) mapSer.get(ite.next()
            .toString());
        Dataset seriesDs = addSeries(ds, storeSeriesInfo.getDs()
            .getString(Tags.SeriesInstanceUID));
        ArrayList listInstances = storeSeriesInfo.getListInst();
        HashMap mapInstances = storeSeriesInfo.getMapInst();
        // Instances follow the order of the list; the map only supplies each one's SOP class UID.
        // An instance UID missing from the map throws NullPointerException.
        for(int i= 0; i< listInstances.size(); i++) {
          String instUid = listInstances.get(i).toString();
          String classUid = ((StoreInstanceInfo)mapInstances.get(instUid)).getClassUid();
          addInstance(seriesDs, instUid, classUid);
        }
      }
      // Instance Availability Notification SOP class
      ds.setFileMetaInfo(StoreSCP.getDcmObjectFactory().newFileMetaInfo(
            "1.2.840.10008.5.1.4.33", "", UIDs.ExplicitVRLittleEndian));

      byte[] dsB = util.datesetToByteA(ds, UIDs.ExplicitVRLittleEndian);
      send( dsB, logMessage);
    }

  }


  /**
   * The Referenced SOP sequence is created on first use and reused after that, so a series with
   * three instances ends up with three items in one sequence.
   */
  private void addInstance(Dataset seriesDs, String instUid, String classUid) {
    DcmElement e = seriesDs.get(Tags.RefSOPSeq);
    if (e == null) {
      e = seriesDs.putSQ(Tags.RefSOPSeq);
    }
    Dataset newRefSopSeq = e.addNewItem();
    newRefSopSeq.putUI(Tags.RefSOPInstanceUID, instUid);
    newRefSopSeq.putUI(Tags.RefSOPClassUID, classUid);
    newRefSopSeq.putCS(Tags.InstanceAvailability, "ONLINE");
    newRefSopSeq.putAE(Tags.RetrieveAET, called);
  }


  /**
   * Each call mints a fresh SOP instance UID, so every study's notification gets its own identity.
   */
  private Dataset createIanDataset(String studyInstanceUid) {
    Dataset ds = DcmObjectFactory.getInstance().newDataset();
    ds.putUI(Tags.SOPClassUID, "1.2.840.10008.5.1.4.33");
    String newInstUid = UIDGenerator.getInstance().createUID();
    ds.putUI(Tags.SOPInstanceUID, newInstUid);
    ds.putUI(Tags.StudyInstanceUID, studyInstanceUid);
    return ds;
  }


  /**
   * Like addInstance, this creates RefSerSeq once per dataset and appends one item per series. It
   * returns that item so the instances nest under it.
   */
  public Dataset addSeries(Dataset ds, String seriesInstanceUid) {
    DcmElement e = ds.get(Tags.RefSerSeq);
    if (e == null) {
      e = ds.putSQ(Tags.RefSerSeq);      
    }
    Dataset newDs = e.addNewItem();
    newDs.putUI(Tags.SeriesInstanceUID, seriesInstanceUid);
    return newDs;
  }


  private void send( byte[] dsB, ArchiveLogMessage logMessage) throws Exception {

    for (int i = 0; i < listCfgs.size(); i++) {
      DcmImgToIan dcmImgToIan = (DcmImgToIan) listCfgs.get(i);
      String[] dstAets = dcmImgToIan.getDstAets();
      // For example, two configs with two and three destination AEs give five orders for one study
      // dataset.
      for (int j = 0; j < dstAets.length; j++) {
        // one order list per destination, so no order is handed on twice
        ArrayList list = new ArrayList();
        ForwardDto dto = new ForwardDto();
        String node = InetAddress.getLocalHost().getHostName();
        dto.setServiceCfgName(null);
        dto.setCreationNode(node);
        dto.setDataFile(dsB);
        dto.setCalled(called);
        dto.setCalling(calling);
        dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
        dto.setDestination(dstAets[j]);
        dto.setForwardGroup(dcmImgToIan.getThreadGroup());
        dto.setForwardType("CSTORE_IMG_TO_IAN");
        dto.setServiceCfgName(dcmImgToIan.getName());
        dto.setUID(Utilities.generateGUID(dto));
        dto.setRetry(0);
        dto.setOrderStatus("CREATED");
        dto.setTouchedDateTime(Utilities.CreateActDateTime());
        list.add(dto);
        logMessage.addInfo("StoreIanNotification.dcmImgToIan.isAddDcmImgToIanOrderToFlusher == " + dcmImgToIan.isAddDcmImgToIanOrderToFlusher() );
        // Either the order goes to the DB flusher after its count is raised, or it is inserted at
        // once and the forward manager is optionally woken for that thread group. It never takes
        // both paths.
        if (dcmImgToIan.isAddDcmImgToIanOrderToFlusher()) {
          DbFlushHolder.increaseFLCount(list.size(),
              logMessage, null);
          DbFlushHolder.addForwardDto(new ForwardHandle(list,
              "CSTORE_IMG_TO_IAN"), null);
        } else {
          StoreForwardManag.insertOrders(list, logMessage);
          logMessage.addInfo("StoreIanNotification.dcmImgToIan.isNotifyFwManagForIanOrder == " + dcmImgToIan.isNotifyFwManagForIanOrder() );
          if (dcmImgToIan.isNotifyFwManagForIanOrder()) {
            ForwardManag.getInstance().notify( dcmImgToIan.getThreadGroup());
          }
        }
      }
    }
  }
}
