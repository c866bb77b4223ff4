/*
 * Forwards the DICOM instances of a forward order to a remote node as C-STORE requests, and hooks
 * into store-info notifications. The association is negotiated from the order's file locations.
 * sendCStoreOrder then sends each instance UID in turn through send, which builds the request with
 * makeCStoreRQ and retries once over a reopened association. Parsing the first dataset lazily
 * creates the notification handler and registers this object as its listener. The current
 * ForwardDataSource and series info are shared between makeCStoreRQ and the send loop, which reads
 * them right after each send.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.dicom.service.NoPresContextException;
import com.melvitro.archive.dicom.service.storescp.ForwardLogWritter;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.StyFLocTouchedUpdater;
import com.melvitro.archive.util.mailnotifier.StoreInfoNotifierCall;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.forward.main.ForwardGroupHandle;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.forward.main.ForwardOrderInfo;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoListener;
import com.melvitro.notification.archive.store.StoreInfoNotifier;
import com.melvitro.notification.archive.store.StoreSeriesInfo;
import com.melvitro.notification.archive.store.StoreStudyInfo;
import com.melvitro.util.Util;

import config.AEData;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PresContext;

/**
 * <p>
 * Klasse zum senden von Dicom Daten.
 * <p>
 * 
 * 
 */
public class CStoreOrderSend extends BaseDcmSend implements StoreInfoListener {

    /**
     * True for the two uncompressed little-endian syntaxes; createAAssociateRQ already proposes
     * these for every SOP class, so it uses this check to avoid proposing them a second time.
     */
    static boolean isNativeLittleEndianTS(String uid) {
        return UIDs.ExplicitVRLittleEndian.equals(uid) || UIDs.ImplicitVRLittleEndian.equals(uid);
    }

    /**
     * Ensures updateUsedFL does its work only on the first call for this sender.
     */
    private boolean isFirstSend = true;

    /**
     * Created on the first parsed dataset, and only when notifications or emails are configured;
     * null otherwise.
     */
    private StoreInfoHandler storeInfoHandler = null;

    /**
     * Series info for the instance being sent, reset on each parsed dataset and filled in by the
     * send loop with dataset, time and file size.
     */
    private StoreSeriesInfo mailSeriesInfo = null;

    /**
     * Data source of the most recent C-STORE request, read by sendCStoreOrder right after send
     * returns to log and report that instance.
     */
    private ForwardDataSource lastUsedForwardDs = null;

    private HashMap<String, String> flUpd = new HashMap<String, String>();

    protected ForwardOrderInfo forwardOrderInfo;

    protected ForwardGroupHandle orderGroup;

    protected ArchiveLogMessage log = null;

    /**
     * The MPPS listener found among the handler's listeners, if any; its checkNewCreate result is
     * returned from datasetParsed.
     */
    private StoreFwMppsNotification mpps = null;

    /**
     * Keeps createMailHandler to a single call per sender, even if several instances are parsed.
     */
    private boolean infoHandlerInitDone = false;

    /**
     * @param forwardOrderInfo
     * @param orderGroup
     * @param log
     */
    public CStoreOrderSend(ForwardOrderInfo forwardOrderInfo, ForwardGroupHandle orderGroup, ArchiveLogMessage log) {
        // The group configuration must be a StoreForwardGroupCfg, otherwise the cast throws before
        // any field is set.
        super(((StoreForwardGroupCfg) orderGroup.getForwardGrCfg()).getDcmSrvSocketFac(), log);

        this.log = log;
        log.addFine("new CStoreOrderSend ...");
        this.forwardOrderInfo = forwardOrderInfo;
        this.orderGroup = orderGroup;
    }

    /**
     * Sendet alle Instanzen des Forward Objekts ueber die offene Verbindung,
     * solange die Gruppe nicht gestoppt ist.
     * 
     * @param obj
     */
    public void sendCStoreOrder(ForwardObj obj) {
        ArchiveLogMessage log = obj.getLog();

        updateUsedFL();

        ArrayList listInst = obj.getListInstances();
        // Iterates over a copy because send removes each successfully stored UID from listInst;
        // removing from the list being indexed would skip entries. Failed UIDs stay in listInst.
        ArrayList listCloneInst = (ArrayList) listInst.clone();

        // File locations are keyed by study UID concatenated with series UID, and only the first
        // location of that series is used to resolve instance files.
        FileLocationDto fl = forwardOrderInfo.getMapFileLocs().get(
                obj.getDto().getStyUid() + obj.getDto().getSerUid()).get(0);
        try {
            if (fl == null) {
                throw new Exception("no FileLocationDto found for sty_uid >" + obj.getDto().getStyUid()
                        + "   serUID >" + obj.getDto().getSerUid());
            }
        } catch (Exception e) {
            log.addError("no FileLocationDto found ", e);
            return;
        }

        obj.addToInfoBuffer("CStoreOrderSend start send Instances ... size >" + listInst.size());
        // The loop ends early once the group is stopped; instances not reached remain in listInst.
        for (int i = 0; i < listCloneInst.size() && !orderGroup.isStopped(); i++) {
            long stop = System.currentTimeMillis();

            String iuid = listCloneInst.get(i).toString();

            try {
                obj.addToInfoBuffer("CStoreOrderSend start send Instance ... iuid >" + iuid);
                // A closed socket ends the whole order at once, because later instances would fail
                // the same way.
                if (this.assoc.getAssociation().getSocket().isClosed()) {
                    obj.addError(new Exception("Connection is closed isConnected() >"
                            + assoc.getAssociation().getSocket().isConnected() + "" + " isClosed() >"
                            + assoc.getAssociation().getSocket().isClosed()));
                    return;
                }

                File f = send(fl, iuid, listInst, obj);

                long sendIn = System.currentTimeMillis() - stop;
                // Valid only because send has just called makeCStoreRQ, which replaced
                // lastUsedForwardDs with the source for this iuid.
                Dataset ds = lastUsedForwardDs.getDs();

                ForwardLogWritter.writeLog(ds.getString(Tags.Modality), obj.getDto().getDestination(), obj.getDto()
                        .getCalled(), obj.getDto().getPatUid(), ds.getString(Tags.PatientName),
                        obj.getDto().getStyUid(), obj.getDto().getSerUid(), iuid, f.length() + "", sendIn + "");

                // mailSeriesInfo is null when no notification handler exists, so nothing is
                // recorded for mail then.
                if (mailSeriesInfo != null) {
                    mailSeriesInfo.addInstance(ds, lastUsedForwardDs.getLastTimeFile(), f.length());
                }

                obj.addToInfoBuffer("CStoreOrderSend instance ... iuid >" + iuid + " in >" + sendIn);
            } catch (Exception e) {
                obj.addToInfoBuffer("CStoreOrderSend send Instance failed  ... " + aeData);
                obj.addError(e);
            }
        }
    }

    protected void updateUsedFL() {
        // The updater is built from the order's study list and all its file locations. Exceptions
        // are printed and ignored, so sending goes ahead anyway.
        if (this.isFirstSend) {
            try {
                log.addFine("sendCStoreOrder call StyFLocTouchedUpdater");
                new StyFLocTouchedUpdater(forwardOrderInfo.getListSty(), new Util().mapToList(forwardOrderInfo
                        .getMapFileLocs()), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Set outside the if so that the flag is cleared even when the updater throws.
        isFirstSend = false;
    }

    /**
     * 
     * @param obj
     * @param ds
     * @throws Exception
     */
    private void createMailHandler(ForwardObj obj, Dataset ds) throws Exception {
        StoreForwardGroupCfg storeCfg = (StoreForwardGroupCfg) orderGroup.getForwardGrCfg();

        // A handler is only needed when an MPPS notify AET is set or at least one store or text
        // email address is configured.
        if (storeCfg.mppsNotifyAet() != null || storeCfg.getListStoreEmails().length > 0
                || storeCfg.getListTxtEmails().length > 0) {
            // Handler key is patient ID plus forward group name, so orders for the same patient in
            // the same group share one handler. The configured delay is in seconds, hence the
            // factor 1000.
            String id = ds.getString(Tags.PatientID) + obj.getDto().getForwardGroup();
            String logId = obj.getDto().getForwardGroup();

            storeInfoHandler = StoreInfoNotifier.getInstance().getStoreInfoHandler(logId, id, ds,
                    DcmDeviceCfg.getInstance().getForwardNotifierDelay() * 1000);

            // A handler that is not old was just created here, so creation is announced and its
            // MPPS listener is looked up. A reused handler keeps the earlier mpps value, which
            // starts as null.
            if (!storeInfoHandler.isOld()) {
                long stop = System.currentTimeMillis();
                new StoreInfoNotifierCall().newStoreForwardInfoHandlerCreated(id, DcmDeviceCfg.getInstance()
                        .getForwardNotifierDelay()
                        * 1000, aeData.getAet(), obj.getDto().getCalling(), log, storeInfoHandler, storeCfg);
                log.addInfo("newStoreForwardInfoHandlerCreated in >" + (System.currentTimeMillis() - stop));

                List<StoreInfoListener> list = storeInfoHandler.getListener();
                // If several MPPS listeners are registered, the last one in the list is the one
                // kept.
                for (StoreInfoListener l : list) {
                    if (l instanceof StoreFwMppsNotification) {
                        mpps = (StoreFwMppsNotification) l;
                    }
                }
            }
        }

    }

    private void reOpenAssoc(ForwardObj obj) throws Exception {
        // The association is reopened only when its state equals 1. Any other state throws, and
        // send passes that on to the caller.
        if (assoc.getAssociation().getState() == 1) {
            obj.getLog().addWarn(" ??? CStoreOrderSend Connection closed ????");
            obj.getLog().addWarn("try openAssociation again ... ");
            StoreForwardGroupCfg fgrcfg = (StoreForwardGroupCfg) orderGroup.getForwardGrCfg();
            openForwardAssociation(aeData, fgrcfg.getConnectSettings(), obj, obj.getDto().getCalled());
        }else{
            throw new Exception ("assoc.getAssociation().status != 1 unable to reOpen !!");
        }

    }

    /**
     * Sendet eine Instanz aus der File Location. Schlaegt der Aufruf fehl,
     * wird die Verbindung einmal neu aufgebaut und erneut gesendet.
     * 
     * @param fl
     * @param iuid
     * @param listInst
     * @param obj
     * @return das gesendete File
     * @throws Exception
     */
    private File send(FileLocationDto fl, String iuid, ArrayList listInst, ForwardObj obj) throws Exception {
        ArchiveLogMessage log = obj.getLog();
        log.addInfo("CStoreOrderSend send instance : " + iuid);
        // The file is resolved from the file location and instance UID. A non-success status
        // throws and leaves the UID in listInst for the caller.
        File f = fl.toFile(iuid);

        Dimse dim = makeCStoreRQ(iuid, f, obj);
        FutureRSP fRsp = null;
        try {
            fRsp = this.assoc.invoke(dim);
        } catch (Exception e) {
            
            // Only one retry is made. If the reopen or the second invoke fails, the error is added
            // to obj and rethrown.
            log.addError("Error by assoc invoke ??? try to reopen !!! ",e);
            
            try {
                reOpenAssoc(obj);

                // The request is rebuilt after the reopen, which gives a new message ID and data
                // source and looks the presentation context up on the reopened association.
                dim = makeCStoreRQ(iuid, f, obj);
                fRsp = this.assoc.invoke(dim);
            } catch (Exception ee) {
                obj.addError(ee);
                throw ee;
            }
        }
        // Blocks until the remote response arrives.
        int status = fRsp.get().getCommand().getStatus();

        if (status == Status.Success) {
            log.addFine("remove instance " + iuid + " from listInst");
            listInst.remove(iuid);
            obj.addToInfoBuffer("CStoreOrderSend sendInstance FutureRSP status IS success !!!");
        } else {
            throw new Exception("sendInstance FutureRSP status NOT success !!!" + fRsp.get());
        }

        return f;
    }

    /**
     * <p>
     * Erzeugt aus den übergebenen Parametern einen C-STORE Dicom Befehl.
     * <br>
     * <p>
     * 
     * @param instanceUid
     * @param f
     * @param obj
     * @return
     * @throws Exception
     */
    private Dimse makeCStoreRQ(String instanceUid, File f, ForwardObj obj) throws NoPresContextException, Exception {
        Association ass = assoc.getAssociation();

        log.addFine("makeCStoreRQ for instance : " + f.getAbsolutePath());
        // The data source reads the file itself. Its listener callback datasetParsed runs when the
        // dataset is parsed, and that is where the notification handler and series info are set
        // up.
        lastUsedForwardDs = new ForwardDataSource(f, (StoreForwardGroupCfg) orderGroup.getForwardGrCfg(), log,
                new ForwardDsListener() {
                    @Override
                    public void startStore(Dataset ds) {
                    }

                    @Override
                    public void endStore(Dataset ds) {
                    }

                    @Override
                    public String datasetParsed(Dataset ds) throws Exception {
                        // Runs once per sender: the first parsed dataset creates the handler, and
                        // this sender registers as its listener so that it receives
                        // beforeNotification.
                        if (!infoHandlerInitDone) {
                            infoHandlerInitDone = true;
                            log.addFine("createMailHandler - read first DS from FS :" + f.getAbsolutePath());
                            createMailHandler(obj, ds);

                            if (storeInfoHandler != null) {
                                storeInfoHandler.addStoreInfoListener(CStoreOrderSend.this);
                            }
                        }

                        if (storeInfoHandler != null) {
                            /**
                             * Wenn es eine Serie ist die gerade zum ersten Mal
                             * in bearbeitung ist dann wird der mailHandler
                             * gestartet.
                             */
                            StoreStudyInfo mailStudyInfo = storeInfoHandler.getStyInfo(
                                    ds.getString(Tags.StudyInstanceUID), ds);
                            mailSeriesInfo = mailStudyInfo.getSerInfo(f, obj.getDto().getSerUid(), ds);
                            // Restarts the handler's start time for each instance, but only for a
                            // handler this sender created.
                            if (!storeInfoHandler.isOld()) {
                                storeInfoHandler.setStartTime(System.currentTimeMillis());
                            }
                        } else {
                            log.addFine("no MailHandler found ... ");
                        }

                        if (mpps != null) {
                            return mpps.checkNewCreate(ds, log);
                        } else {
                            return null;
                        }

                    }
                });

        // SOP class and transfer syntax come from the parsed file, so the data source must exist
        // before the presentation context is chosen.
        log.addFine("Try Store forward with class-----tsx >" + lastUsedForwardDs.getSopClassUId() + "-----------"
                + lastUsedForwardDs.getTsUId());

        // TODO TS stimmt nicht unbedingt
        PresContext presCtx = ass.getAcceptedPresContext(lastUsedForwardDs.getSopClassUId(),
                lastUsedForwardDs.getTsUId());
        log.addFine("presCtx.............. >" + presCtx);

        // Fallback auf Explicit und danach Implicit VR Little Endian
        if (presCtx == null) {
            presCtx = ass.getAcceptedPresContext(lastUsedForwardDs.getSopClassUId(), UIDs.ExplicitVRLittleEndian);
            if (presCtx == null) {
                presCtx = ass.getAcceptedPresContext(lastUsedForwardDs.getSopClassUId(), UIDs.ImplicitVRLittleEndian);
                if (presCtx == null) {
                    throw new NoPresContextException("Presentation Ctx not accepted");
                }
            }
        }

        Command storeRqCmd = of.newCommand();
        // Priority 0 is passed, and the message ID is the association's next one, so each request,
        // including a retry, gets its own ID.
        storeRqCmd.initCStoreRQ(ass.nextMsgID(), lastUsedForwardDs.getSopClassUId(), instanceUid, 0);
        return af.newDimse(presCtx.pcid(), storeRqCmd, lastUsedForwardDs);
    }

    @Override
    protected AAssociateRQ createAAssociateRQ(AEData aeData, String calling) throws DcmServiceException {

        AAssociateRQ rq = this.af.newAAssociateRQ();
        rq.setCalledAET(aeData.getAet());
        rq.setCallingAET(calling);

        // Maps each SOP class UID to the set of non-native transfer syntaxes already proposed for
        // it, so a context is proposed at most once per class and syntax pair.
        HashMap cuidMap = new HashMap();

        HashMap<String, ArrayList<FileLocationDto>> mapFileLocations = forwardOrderInfo.getMapFileLocs();
        Iterator iter = mapFileLocations.keySet().iterator();
        while (iter.hasNext()) {
            // Example: class C listed with syntaxes Explicit LE and X in two file locations. The
            // first visit of C adds Implicit LE, Explicit LE and X; the second adds nothing.
            String key = iter.next().toString();
            // TODO my only use the first one ( all should be the same !!! )
            FileLocationDto fileLocDto = mapFileLocations.get(key).get(0);

            HashMap mapCuids = fileLocDto.getFileLocationTsxInfo().getMapClassUids();
            log.addFine("mapCuids >" + mapCuids);
            Iterator it = mapCuids.keySet().iterator();

            while (it.hasNext()) {
                String cuid = it.next().toString();
                Vector vecTsx = (Vector) mapCuids.get(cuid);

                for (int a = 0; a < vecTsx.size(); a++) {
                    String tsUid = vecTsx.elementAt(a).toString();
                    HashSet tsuids = (HashSet) cuidMap.get(cuid);

                    // The first time a class is seen, it gets two separate contexts, one for each
                    // native little-endian syntax, whatever syntaxes the file lists.
                    if (tsuids == null) {
                        tsuids = new HashSet();
                        cuidMap.put(cuid, tsuids);
                        log.addFine("ForwardOrderSender.createCStoreAAssociateRQ.add cuid >" + cuid
                                + " ImplicitVRLittleEndian & ExplicitVRLittleEndian");
                        rq.addPresContext(af.newPresContext(rq.nextPCID(), cuid, new String[] { UIDs.ImplicitVRLittleEndian }));
                        rq.addPresContext(af.newPresContext(rq.nextPCID(), cuid, new String[] { UIDs.ExplicitVRLittleEndian }));
                    }

                    // HashSet.add returns false for a duplicate, so a repeated syntax does not add
                    // a context.
                    if (!isNativeLittleEndianTS(tsUid)) {
                        if (tsuids.add(tsUid)) {
                            log.addFine("ForwardOrderSender.createCStoreAAssociateRQ.add cuid >" + cuid + " tsUid >"
                                    + tsUid);
                            rq.addPresContext(af.newPresContext(rq.nextPCID(), cuid, new String[] { tsUid }));
                        }
                    }

                }
            }
        }

        return rq;
    }

    public StoreInfoHandler getStoreInfoHandler() {
        return storeInfoHandler;
    }

    @Override
    public void beforeNotification(StoreInfoHandler mailHandler, ArchiveLogMessage log) {
        // TODO cancel if already send via other
        log.fine("CStoreOrderSender received beforeNotification");

        // When the device-level check is disabled, the notification goes ahead without any
        // database query.
        if (!DcmDeviceCfg.getInstance().isForwardSendQueryCheck()) {
            log.addFine("beforeMailSending no ForwardSendQueryCheck return ..");
            return;
        }

        log.addFine("beforeMailSending new ForwardSendQueryCheck ....");
        DtoConnect connect = new DtoConnect();
        try {
            ForwardDtoHandle handle = new ForwardDtoHandle();
            Filter f = new Filter();
            f.setOutPutListener(log);
            handle.setOutPutListener(log);
            FilterElement fe = f.createFetchResultAndRelation(handle);

            // Builds an OR group whose conditions are joined by AND: a numeric field at or below
            // 0, type IMG_FORWARD, this forward group, the handler's patient ID and the local host
            // name.
            FilterValue fv = new FilterValue(11, "<=", new Integer(0));
            FilterGroup fg = fe.createORFilterGroup(fv);
            fg.setANDValue(new FilterValue(10, "=", "IMG_FORWARD"));
            fg.setANDValue(new FilterValue(9, "=", orderGroup.getForwardGrCfg()
                    .getGroupName()));
            fg.setANDValue(new FilterValue(18, "=", mailHandler.getPatientId()));

            FilterValue ffv = new FilterValue(19, "=", InetAddress.getLocalHost()
                    .getHostName());
            fg.setANDValue(ffv);

            connect.create();
            int cnt = connect.count(f, handle);

            // A count above 0 means matching forward entries are still pending for this patient.
            // The handler is touched in that case, and the log marks the notification as not sent.
            if (cnt > 0) {
                log.addInfo("CStoreOrderSend beforeMailSending count > 0 updateTouched do not send !!!");
                mailHandler.updateTouched();
            } else {
                log.addInfo("CStoreOrderSend beforeMailSending count == 0 send !!!");
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                // The connection is released even when the query failed. Errors on release are
                // only printed.
                connect.remove();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public ArchiveLogMessage getLog() {
        return log;
    }

    @Override
    public void startNotification(StoreInfoHandler mailHandler, ArchiveLogMessage log) {
        log.fine("CStoreOrderSender received startNotification");
    }

    @Override
    public void doNotification(StoreInfoHandler mailHandler, ArchiveLogMessage log) {
        log.fine("CStoreOrderSender received doNotification");
    }
}
