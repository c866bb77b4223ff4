/*
 * Answers DICOM C-STORE and C-ECHO requests as a dcm4che service and listens to association
 * events. Per-association state lives in association properties. "AssocLog" holds the logger set,
 * and "BaseCStoreImpl" holds the storage implementation picked from the called AE's configuration
 * on the first C-STORE. Each C-STORE is delegated to that cached implementation, and failures are
 * mapped to DcmServiceExceptions. When an outgoing PDU is written in association state 8,
 * write(Association, PDU) runs the release cleanup: it releases the implementation, marks the
 * AssocHandle released, optionally flushes to the database, closes the handle and writes the
 * association log.
 */
package com.melvitro.archive.dicom.service.storescp;

import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.service.storescp.holders.AssocHandle;
import com.melvitro.archive.dicom.service.storescp.holders.DBFlusher;
import com.melvitro.archive.dicom.service.storescp.holders.DBFlusherException;
import com.melvitro.archive.dicom.service.storescp.holders.DBFlusherTread;
import com.melvitro.archive.dicom.service.storescp.storeImpl.BaseCStoreImpl;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.AssocLog;
import com.melvitro.log.base.Action;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.DictionaryFactory;
import org.dcm4che.dict.UIDDictionary;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationListener;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.PDU;

/**
 * <p>Description: SCP for CStore</p>
 *
 */
public class StoreSCP extends DcmServiceBase implements AssociationListener {

    /**
     * Used to look up the network AE settings for a called AE title; setDcmSrvCfg can replace it
     * after construction.
     */
    private DcmSrvCfg dcmSrvCfg;
    
    private static final UIDDictionary UID_DICT =
    DictionaryFactory.getInstance().getDefaultUIDDictionary();
    
    public StoreSCP(DcmSrvCfg dcmSrvCfg) throws Exception {
        super();
        this.dcmSrvCfg = dcmSrvCfg;
    }
    
    public void setDcmSrvCfg(DcmSrvCfg dcSrvCfg){
        this.dcmSrvCfg=dcSrvCfg;
    }
    
    
    public void stop(){
    	
    }
    
    
    public void start() throws Exception{
    	
    }
    
    
    /**
     * Exposes the DcmObjectFactory that DcmServiceBase provides.
     */
    public static DcmObjectFactory getDcmObjectFactory() {
        return objFact;
    }
  
    
    protected void doCStore(ActiveAssociation activeAssoc, Dimse rq, Command rspCmd)
    throws IOException, DcmServiceException {
    	ArchiveLogMessage log=null;
        try{
            long startTime = System.currentTimeMillis();
            
            Association assoc=activeAssoc.getAssociation();
            // The AssocLog is created lazily and stored on the association so later C-STOREs,
            // C-ECHOs and the release handler share it.
            AssocLog assocLog = (AssocLog)assoc.getProperty("AssocLog");
            if (assocLog==null){
                assocLog = new AssocLog(assoc);
                assoc.putProperty("AssocLog",assocLog);
            }
            
            // A logger per C-STORE, with the actor instance formed as "CALLING->CALLED".
            log = assocLog.getLoggerFor(Action.CSTORE,
                                           "StoreSCP c-store",
                                           STLActor.StoreSCP,
                                           new STLActorInstance(activeAssoc.getAssociation().getCallingAET()+"->"+activeAssoc.getAssociation().getCalledAET()),
                                           assoc.getSocket().getInetAddress());
            
            
            
            // The implementation is chosen once per association from the called AE's configuration
            // and cached. Later C-STOREs on the same association reuse it without calling setLog
            // again, so it keeps the logger from the first request.
            BaseCStoreImpl baseCStoreImpl = (BaseCStoreImpl)assoc.getProperty("BaseCStoreImpl");
            if (baseCStoreImpl==null){
                log.addInfo("new StoreSCP Association from "+assoc.getCallingAET()+" to "+assoc.getCalledAET());
                baseCStoreImpl = dcmSrvCfg.
                getDcmSrvNetworkAeCfgFor(assoc.getCalledAET()).getUsedCStoreImpl();
                baseCStoreImpl.setLog(log);
                assoc.putProperty("BaseCStoreImpl",baseCStoreImpl);
            }
 
            // Any exception from the delegate skips the success status below and is mapped by the
            // catch blocks.
            baseCStoreImpl.doCStore(assoc,rq,rspCmd);            
            // status (0000,0900) = success
            rspCmd.putUS(2304, 0);

        } catch(com.melvitro.archive.dicom.service.storescp.holders.DBFlusherException e){
            // log is still null if the failure happened before a logger was obtained, so the stack
            // trace is printed instead.
            if (log!=null) log.addError("StoreSCP-ERROR->DBFlusherException error : "+e.getMessage());
            else e.printStackTrace();
            // 272 = processing failure
            throw new DcmServiceException(272, e.getMessage(),e);
        }catch(DcmServiceException e){
        //specific handled exp - just rethrow them
            if (log!=null) log.addError("StoreSCP-ERROR doCStore error : ",e);
            else e.printStackTrace();
            // Rethrown unchanged so the status it carries reaches the peer.
            throw e;
        }catch(Exception e){
            if (log!=null) log.addError("StoreSCP-ERROR doCStore error : ",e);
            else e.printStackTrace();
            // Any other exception is wrapped with status 272, the same processing failure used for
            // DBFlusherException.
            throw new DcmServiceException(272, e);
        }

    }
    
    /**
     * Handles verification by reusing or creating the association's AssocLog, logging the request
     * and association, and replying with success.
     */
    protected void doCEcho(ActiveAssociation activeAssoc, Dimse rq, Command rspCmd)
    throws IOException, DcmServiceException {
        Association assoc=activeAssoc.getAssociation();
        AssocLog assocLog = (AssocLog)assoc.getProperty("AssocLog");
        if (assocLog==null){
            assocLog = new AssocLog(assoc);
            assoc.putProperty("AssocLog",assocLog);
        }
        
        ArchiveLogMessage log = assocLog.getLoggerFor(Action.CECHO,
                                                      "Dcm C-Echo",
                                                      STLActor.StoreSCP,
                                                      new STLActorInstance(activeAssoc.getAssociation().getCallingAET()+"->"+activeAssoc.getAssociation().getCalledAET()),
                                                      assoc.getSocket().getInetAddress());
	
        log.addInfo("Dicom c-echo Dimse : "+rq);
        log.addInfo("Dicom c-echo assoc : "+assoc);
        // status (0000,0900) = success
        rspCmd.putUS(2304, 0);
    }
    
    /////////////////////////////////
    // AssociationListener methods //
    /////////////////////////////////
    public void closed(Association assoc) {
    }
    
    public void closing(Association assoc){
        
    }
    
    
    /**
     * Of the listener callbacks, only write(Association, PDU) acts; the others ignore their
     * events.
     */
    public void error(Association assoc, IOException e){
    }
    
    
    public void received(Association assoc, Dimse dimse){
    }
    
    public void received(Association assoc, PDU pdu){
    }
    
    public void write(Association assoc, Dimse dimse){
    }
    
    /**
     * Runs for every outgoing PDU, but only does work when the association is in state 8. The
     * outer catch keeps any failure from reaching the caller.
     */
    public void write(Association assoc, PDU pdu){
        
        try{
            
            
            if (assoc.getState() == 8) {
                // association is being released
                BaseCStoreImpl baseCStoreImpl = (BaseCStoreImpl)assoc.getProperty("BaseCStoreImpl");
                // The implementation is released before any flush, and only if a C-STORE created
                // one on this association.
                if (baseCStoreImpl != null)
                    baseCStoreImpl.releaseAssoc(assoc);
                // do the flush here

                AssocLog assocLog = null;
                ArchiveLogMessage log = null;
                try{
                    
                    assocLog = (AssocLog)assoc.getProperty("AssocLog");
                    // No AssocLog means no C-STORE or C-ECHO ran. A new one is made for the
                    // release entries but is not stored on the association.
                    if (assocLog==null){
                        assocLog = new AssocLog(assoc);
                        log = assocLog.getLoggerFor(Action.General_Assoc_Info,
                                                      "release assoc",
                                                      STLActor.StoreSCP,
                                                      new STLActorInstance(assoc.getCallingAET()+"->"+assoc.getCalledAET()),
                                                      assoc.getSocket().getInetAddress());
                    }
                    else {
                        // Reusing the last logger keeps the release entries with the last
                        // operation's log; a new one is made only if none was used.
                        log = assocLog.getLastUsedLogger();
                        if (log==null){
                            log = assocLog.getLoggerFor(Action.General_Assoc_Info,
                                                            "release assoc",
                                                            STLActor.StoreSCP,
                                                            new STLActorInstance(assoc.getCallingAET()+"->"+assoc.getCalledAET()),
                                                            assoc.getSocket().getInetAddress());
                        }
                    }
                    
                    
                    // Paired with stopActPart in the finally block so the part is closed even when
                    // the release steps fail.
                    log.startPart(this.getClass(),"releaseAssoc");
                                        
                    AssocHandle assocHandle = (AssocHandle)assoc.getProperty("AssocHandle");

                    // When an AssocHandle exists, the flush mode comes only from this property.
                    // Otherwise the network AE config stored on the association supplies it.
                    Integer flushToDB = (Integer)assoc.getProperty("FlushOnReleaseImpl");
                    
                    log.addFinest("............. release assoc .............");
                    
                    if (assocHandle!=null) {
                        assocHandle.setReleased(true);
                    }else{
                        log.addFine("release assoc AssocHandle for assoc not found >"+assoc.hashCode());
                        log.addFine("release assoc check if DcmSrvNetworkAeCfg for assoc exists ..");
                        DcmSrvNetworkAeCfg dcmSrvNetworkAeCfg = (DcmSrvNetworkAeCfg)assoc.getProperty("DcmSrvNetworkAeCfg");
                        if (dcmSrvNetworkAeCfg!=null) 
                            flushToDB = dcmSrvNetworkAeCfg.getStoreSettings().getFlushToDBOnRelease();
                        else log.addFine("release assoc DcmSrvNetworkAeCfg for assoc not found >"+assoc.hashCode());
                    }

                    //check if flush_on_release is defined && do the flush
                    if (flushToDB != null){
                        // Mode 1 only constructs a DBFlusherTread with the logger; nothing else is
                        // called on it here.
                        if (flushToDB.intValue() == 1){
                            log.addFine(".. release assoc FLUSH_THREADED_ON_RELEASE.... ");
                            DBFlusherTread dft=new DBFlusherTread(log);

                        }else if (flushToDB.intValue() == 2) {
                            log.addFine(".. release assoc FLUSH_NOT_THREADED_ON_RELEASE.... ");
                            
                            // Mode 2 flushes synchronously through the DBFlusher singleton, so
                            // release waits for it. An exception here passes through the finally
                            // block to the outer catch.
                            DBFlusher.instance().flush(log);
                        }else {
                            // Any other non-null value, such as 0, skips flushing; a null mode
                            // skips this whole block.
                            log.addFine("........ release assoc NO_FLUSH_ON_RELEASE  ........");
                        }
                        
                    }
                    
                    // Closed after the flush decision, so a synchronous flush finishes before the
                    // handle closes.
                    if (assocHandle != null)
                        assocHandle.closeAssocsHandle(log);
                    
                }finally{
                    
                    // The part is stopped and the association log written whether or not the
                    // release steps succeeded.
                    log.stopActPart();
                    assocLog.log();
                    
                }
            }
            
        }catch(Exception e){
            // Exceptions are only printed so the release of the association is not interrupted.
            e.printStackTrace();
            //all exps should be catched at this point since we dont want that anything or anyone disturb the closure of this assoc
        }
    }
    
    public DcmSrvCfg getDcmSrvCfg(){
        return this.dcmSrvCfg;
    }
    
}
