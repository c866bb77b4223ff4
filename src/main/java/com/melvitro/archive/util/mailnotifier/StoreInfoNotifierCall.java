/*
 * Attaches notification objects to a StoreInfoHandler when a new store or forward session starts,
 * picking each one from device-wide settings in the DcmDeviceCfg singleton and from per-AE
 * settings. newCStoreInfoHandlerCreated serves incoming C-STORE and may add mail, audit, XDS-I
 * KOS, unified patient XML, IAN and transport-log listeners. newStoreForwardInfoHandlerCreated
 * serves forwarding and may add mail, transport-log and MPPS notification. Each doFor step checks
 * its own setting and either logs why it adds nothing or creates one object bound to
 * storeInfoHandler.
 */
package com.melvitro.archive.util.mailnotifier;

import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.notification.ian.StoreIanNotification;
import com.melvitro.archive.notification.xdsi.dicom.XdsIDicomNotification;
import com.melvitro.archive.notification.xml.UnifiedPatientXmlNotification;
import com.melvitro.forward.send.StoreFwMppsNotification;
import com.melvitro.notification.archive.audit.StoreAuditHandler;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoListener;
import com.melvitro.notification.archive.store.mail.StoreMailHandler;

import config.AeDataMap;

import java.util.ArrayList;

public class StoreInfoNotifierCall {


  /**
   * Steps run in a fixed order: mail, audit, XDS-I, XML, IAN, then transport log. An exception
   * that escapes doForCStoreMail propagates and skips every later step.
   */
  public void newCStoreInfoHandlerCreated(String id, long notifyDelay,
      String called,String calling,DcmSrvNetworkAeCfg dcmSrvNAe,ArchiveLogMessage log,
      StoreInfoHandler storeInfoHandler) throws Exception{
    doForCStoreMail(id,notifyDelay, called, calling, dcmSrvNAe, log, storeInfoHandler);
    doForCStoreAudit(id,notifyDelay, called, calling, dcmSrvNAe, log, storeInfoHandler);
    doForCStoreXdsIDicomNotification(id,notifyDelay, called, calling, dcmSrvNAe, log, storeInfoHandler);
    doForCStoreXmlNotification(id,notifyDelay, called, calling, dcmSrvNAe, log, storeInfoHandler);
    doForCStoreIaNotification(id,notifyDelay, called, calling, dcmSrvNAe, log, storeInfoHandler);

    // false selects StoreTransportInfo, so the report is logged under the store action name.
    doForStoreLogNotification(id,notifyDelay, called, calling,log,storeInfoHandler,false);
  }

  public void newStoreForwardInfoHandlerCreated(String id, long notifyDelay,
      String called,String calling,ArchiveLogMessage log,
      StoreInfoHandler storeInfoHandler,StoreForwardGroupCfg storeFGCfg)  throws Exception {
    log.addInfo("StoreInfoNotifierCall newStoreForwardInfoHandlerCreated...");
    // The forward path has no audit, XDS-I, XML or IAN steps, and its transport log uses the
    // forward action name (isForward true).
    doForStoreForward(id,notifyDelay, called, calling,log,storeInfoHandler,storeFGCfg);
    doForStoreLogNotification(id,notifyDelay, called, calling,log,storeInfoHandler,true);
    doForMppsNotify(id,notifyDelay, called, calling,log,storeInfoHandler,storeFGCfg);
  }

  private void doForStoreForward(String id, long notifyDelay, String called,String calling, ArchiveLogMessage log,
      StoreInfoHandler storeInfoHandler, StoreForwardGroupCfg storeFGCfg) throws Exception{
    // Reads length on both arrays directly, so the forward group config must return non-null
    // arrays for both lists.
    if (storeFGCfg.getListStoreEmails().length > 0  || storeFGCfg.getListTxtEmails().length > 0 ){
      log.addInfo("doForStoreForward.add StoreMailHandler...");
      // Unlike the store path, this passes null where the store path passes the portal link, uses
      // the forward subject, and sets the flag to true.
      new StoreMailHandler(
          null
          , DcmDeviceCfg.getInstance().getForwardSub()
          , calling
          , called
          , storeFGCfg.getListStoreEmails()
          , storeFGCfg.getListTxtEmails()
          , true
          , DcmDeviceCfg.getInstance().getMailIconSize()
          , storeInfoHandler);
    }      
    else log.addInfo("doForStoreForward   add no StoreMailHandler ...");
  }

  /**
   * @param isForward - true - for forward - false for store - only differend action
   */
  private void doForStoreLogNotification(String id, long notifyDelay,
      final String called, final String calling,ArchiveLogMessage log, StoreInfoHandler storeInfoHandler,final boolean isForward) {
    // A device-wide switch that applies to both the store and forward paths.
    if (DcmDeviceCfg.getInstance().isWriteCStoreTransportLog()){
      log.addInfo("StoreInfoNotifierCall doForStoreLogNotification isWriteCStoreTransportLog == true - add StoreInfoListener for StoreTransportInfo"
          + " - isForward :" + isForward );
      // The parameters are final so this anonymous listener can capture them. Only doNotification
      // does any work, and the report is built when it runs, so it reads the handler's totals at
      // notification time rather than at registration.
      storeInfoHandler.addStoreInfoListener(new StoreInfoListener(){
        public void beforeNotification(StoreInfoHandler mailHandler,ArchiveLogMessage log){}
        public void doNotification(StoreInfoHandler storeInfoHandler,ArchiveLogMessage log){
          if (isForward) new ForwardTransportInfo().logInfo(storeInfoHandler, called, calling, log);
          else new StoreTransportInfo().logInfo(storeInfoHandler, called, calling, log);
        }
        public void startNotification(StoreInfoHandler mailHandler,ArchiveLogMessage log){}
      });
      
    }      
    else log.addInfo("StoreInfoNotifierCall doForStoreLogNotification  - isWriteCStoreTransportLog is false - do not use it"
        + " - isForward :" + isForward);
  }

  private void doForMppsNotify(String id, long notifyDelay, String called,
      String calling, ArchiveLogMessage log, StoreInfoHandler storeInfoHandler,
      StoreForwardGroupCfg storeFGCfg) {
    // MPPS notification is created only when the forward group names a target AE for it.
    if (storeFGCfg.mppsNotifyAet() != null)  {
      new StoreFwMppsNotification(storeFGCfg,called,calling,storeInfoHandler,log);
    }
  }

  /**
   * Mail goes to the addresses configured for the called AE, the calling AE, or both, depending on
   * the two flags of the receiving AE.
   */
  public void doForCStoreMail(String id, long notifyDelay, String called,String calling,DcmSrvNetworkAeCfg dcmSrvNAe,ArchiveLogMessage log, StoreInfoHandler storeInfoHandler) throws Exception {
    log.addFine("doForCStoreMail.dcmSrvNAe.isSendEmailToCalled() >" + dcmSrvNAe.isSendEmailToCalled());
    log.addFine("doForCStoreMail.dcmSrvNAe.isSendEmailToCalling() >" + dcmSrvNAe.isSendEmailToCalling());
    String[] storeEmails = null;
    String[] txtStoreEmails = null;
    // Both lists gather addresses from the called and calling AEs, and addEmails keeps each
    // address only once.
    ArrayList allMails = new ArrayList();
    ArrayList allTxtMails = new ArrayList();
    if (dcmSrvNAe.isSendEmailToCalled()){
      // Each AE lookup has its own try, so missing AeData for one side is logged and the other
      // side is still read. If the text-mail lookup fails after the first, the plain addresses
      // already added stay in the list.
      try{
        addEmails( allMails,AeDataMap.getAeData(called).getEmails());
        addEmails( allTxtMails,AeDataMap.getAeData(called).getTxtEmails());
      }
      catch(Exception e){
        log.addWarn("doForCStoreMail SendEmailToCalled configured but no AeData found called >"  + called);
        log.addError("AeData (E-mail) not found for >" + called , e);
      }
    }
    if (dcmSrvNAe.isSendEmailToCalling()){
      try{
        addEmails( allMails,AeDataMap.getAeData(calling).getEmails());
        addEmails( allTxtMails,AeDataMap.getAeData(calling).getTxtEmails());
      }
      catch(Exception e){
        log.addWarn("doForCStoreMail SendEmailToCalling configured but no AeData found calling >"  + calling);
        log.addError(" AeData (E-mail) not found for >" + calling , e);
      }
    }
    // An empty list leaves its array null. For example, with two plain addresses and no text
    // addresses, StoreMailHandler receives a two-element array and null.
    if (allMails.size() > 0) storeEmails = (String[])allMails.toArray(new String[allMails.size()]);
    log.addFine("doForCStoreMail.storeEmails  >" + allMails);
    if (allTxtMails.size() > 0) txtStoreEmails = (String[])allTxtMails.toArray(new String[allTxtMails.size()]);
    log.addFine("doForCStoreMail.txtMails  >" + allTxtMails);
    // A handler is created when either list has at least one address.
    if (allMails.size() > 0  || allTxtMails.size() > 0){
      log.addInfo("doForCStoreMail.add StoreMailHandler...");
      new StoreMailHandler(
          DcmDeviceCfg.getInstance().getPortalLink()
          , DcmDeviceCfg.getInstance().getStoreSub()
          , calling
          , called
          , storeEmails
          , txtStoreEmails
          , false
          , DcmDeviceCfg.getInstance().getMailIconSize()
          , storeInfoHandler);
    }      
    else log.addInfo("doForCStoreMail   add no StoreMailHandler ...");
  }


  /**
   * A null array adds nothing. With all = [a] and mails = [a, b], all becomes [a, b].
   */
  private void addEmails(ArrayList all,String[] mails){
    if (mails != null) for (int i = 0 ; i < mails.length ; i++) if (!all.contains(mails[i])) all.add(mails[i]);      
  }

  private void doForCStoreAudit(String id, long notifyDelay, String called,String calling,DcmSrvNetworkAeCfg dcmSrvNAe,ArchiveLogMessage log, StoreInfoHandler storeInfoHandler) {
    // The audit listener depends only on the device setting, not on the receiving AE
    // configuration.
    if (!DcmDeviceCfg.getInstance().isSendAuditTrails())  {
      log.addInfo("doForCStoreAudit isSendAuditTrails is false ....  add no !!!! StoreAuditHandler...");
      return;
    }
    log.addInfo("doForCStoreAudit isSendAuditTrails is true ....  add new StoreAuditHandler...");
    storeInfoHandler.addStoreInfoListener(
        new StoreAuditHandler(
            DcmDeviceCfg.getHostname()
            ,DcmDeviceCfg.getIp()
            ,called
            ,calling
            ,DcmDeviceCfg.getInstance().getDeviceName()
            )
        );
  }


  private void doForCStoreXdsIDicomNotification(String id, long notifyDelay,
      String called,String calling,DcmSrvNetworkAeCfg dcmSrvNAe,
      ArchiveLogMessage log, StoreInfoHandler storeInfoHandler) {
    // The target list depends on the calling AE. An empty list means no XDS-I KOS listener, and
    // the list must not be null because size() is called on it.
    ArrayList list = dcmSrvNAe.getOnlyIfDcmToKosList(calling);
    if (list.size() == 0) {
      log.addInfo("doForCStoreDcmImgToKo dcmSrvNAe no isSndDcmImgToKo == false ..... return ... ");
      return;
    }    
    storeInfoHandler.addStoreInfoListener(new XdsIDicomNotification(list,called,calling));
  }

  private void doForCStoreIaNotification(String id, long notifyDelay,
      String called,String calling,DcmSrvNetworkAeCfg dcmSrvNAe,
      ArchiveLogMessage log, StoreInfoHandler storeInfoHandler) {
    // Works like the XDS-I step, but with the IAN target list for the calling AE.
    ArrayList list = dcmSrvNAe.getOnlyIfDcmToIanList(calling);
    if (list.size() == 0) {
      log.addInfo("doForCStoreIaNotification dcmSrvNAe no isSndDcmImgToIan == false ..... return ... ");
      return;
    }    
    storeInfoHandler.addStoreInfoListener(new StoreIanNotification(list,called,calling));
  }


  private void doForCStoreXmlNotification(String id, long notifyDelay,
      String called,String calling,DcmSrvNetworkAeCfg dcmSrvNAe,
      ArchiveLogMessage log, StoreInfoHandler storeInfoHandler) {
    // Controlled only by the receiving AE flag, and the listener is built from that AE's unified
    // patient XML settings.
    if (!dcmSrvNAe.isSendUnifiedPatientXml())  {
      log.addInfo("doForCStoreXmLNotification dcmSrvNAe no XmlNotification ..... return ... ");
      return;
    }
    storeInfoHandler.addStoreInfoListener(new UnifiedPatientXmlNotification(dcmSrvNAe.getUnifiedPatientXmlSettings()));

  }


}
