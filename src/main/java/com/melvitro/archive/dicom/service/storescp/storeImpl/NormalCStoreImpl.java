/*
 * Handles one C-STORE request: it parses the dataset up to pixel data, then either applies an IOCM
 * "records deleted" key object or stores the instance. For a deletion KOS it deletes every
 * referenced instance, then any series and study left empty. It may then queue the KOS for
 * forwarding through the inner IocmKosHandler, and it returns without storing the object.
 * Otherwise it creates or resets the AssocHandle kept on this object and checks DBFlusher
 * admission and dataset consistency. It then picks the file transfer syntax, checks for an
 * existing instance, writes the file with an MD5 digest and converts it to a DTO. On failure it
 * removes files created in this call and reports the error to the AssocHandle before rethrowing.
 */
package com.melvitro.archive.dicom.service.storescp.storeImpl;

import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.xds.dicom.kos.KeyObjectParser;
import com.lanbelor.xds.dicom.kos.dataobject.KeyObjectLoadData;
import com.lanbelor.xds.dicom.kos.dataobject.LoadableImage;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.compress.CompressRole;
import com.melvitro.archive.config.forward.DcmImgToKosToSubSetRunning;
import com.melvitro.archive.config.forward.KosToSubSet;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.service.storescp.StoreSCP;
import com.melvitro.archive.dicom.service.storescp.holders.AssocHandle;
import com.melvitro.archive.dicom.service.storescp.holders.DBFlusher;
import com.melvitro.archive.dicom.service.storescp.holders.DBFlusherException;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.delete.DtoAndFsDelete;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.forward.handler.BaseFwEntry;
import com.melvitro.forward.handler.BaseFwHandle;
import com.melvitro.forward.handler.FwHandlerRegistry;
import com.melvitro.forward.send.xds.KosToSS;
import com.melvitro.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmDecodeParam;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileMetaInfo;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public class NormalCStoreImpl extends BaseCStoreImpl {

    /**
     * Return codes of _checkObjectExist. Only OBJECT_NEW leads to writing the file.
     */
    private final static int OBJECT_NEW = 0;

    private final static int OBJECT_EXISTS = 1;

    private final static DcmParserFactory pf = DcmParserFactory.getInstance();

    /**
     * The base class keeps its own private copy, so this class holds a second reference to the
     * same configuration for doCStore to read.
     */
    private DcmSrvCfg dcmSrvCfg = null;

    /**
     * This field shadows the base class logger. doCStore fills it from getLog() at the start of
     * each call, and handleErrorFileDelete and _checkObjectExist read it, so they rely on doCStore
     * having run first.
     */
    private ArchiveLogMessage log = null;

    /**
     * This handle survives across doCStore calls on this object: the first call creates it and
     * later calls reset it. Null means no call has reached that point yet, and the error handlers
     * check for that.
     */
    private AssocHandle assocHandle = null;

    /**
     * Created along with each NormalCStoreImpl, so every instance builds, and thereby registers,
     * its own handler.
     */
    private IocmKosHandler iocmKosHandler = new IocmKosHandler();
    
    /**
     * Forward-queue handler that carries a deletion KOS to its destination. generateNewEntry fills
     * a ForwardDto and queues it, createqueueEntry passes the DTO through unchanged, and
     * processEntry later hands it to KosToSS to remove the key object.
     */
    class IocmKosHandler extends BaseFwHandle<ForwardDto, Object>{

        /**
         * Constructor
         */
        public IocmKosHandler(){
            // A failed registration is printed and ignored, so the handler object still exists but
            // is unregistered. doCStore checks the registry again by name and adds the handler
            // when the lookup throws.
            try {
                System.out.println("Register IocmKosHandler on FwHandlerRegistry");
                FwHandlerRegistry.instance().putHandler(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * @see com.melvitro.forward.handler.BaseFwHandle#getName()
         */
        @Override
        public String getName() {
            // doCStore looks the handler up in FwHandlerRegistry by this name.
            return "IocmKosHandler";
        }
        
        private void generateNewEntry(String adapterName, byte[] dsB, 
                String callingAet, String kosToSubSetName, String forwardGroup, 
                String calledAet, DtoOutputListner log, 
                boolean async, boolean addToFlusher) throws Exception {
            // Builds a forward order whose payload is the encoded KOS bytes. It starts with retry
            // 0 and status CREATED and is stamped with this host's name, a fresh creation time and
            // a generated GUID.
            ForwardDto dto = ForwardDto.createFreshInstance();
            dto.setForwardGroup(forwardGroup);
            dto.setCalled(calledAet);
            dto.setServiceCfgName(kosToSubSetName);
            // getLocalHost can throw UnknownHostException, which propagates out of
            // generateNewEntry. doCStore catches it in the IOCM block and only logs it.
            String node = InetAddress.getLocalHost().getHostName();
            dto.setCreationNode(node);
            dto.setDataFile(dsB);
            dto.setCalled(calledAet);
            dto.setCalling(callingAet);
            dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
            dto.setDestination(adapterName);
            dto.setUID(Utilities.generateGUID(dto));
            dto.setRetry(0);
            dto.setOrderStatus("CREATED");
            dto.setTouchedDateTime(Utilities.CreateActDateTime());
            // async and addToFlusher come from the KosToSubSet configuration and are passed to the
            // base class queueing unchanged.
            addEntry(new BaseFwEntry<ForwardDto>(dto, log),async, addToFlusher);
        }
        
        @Override
        protected ForwardDto createqueueEntry(BaseFwEntry<ForwardDto> data) throws Exception {
            // The queued entry is the DTO built in generateNewEntry, with no further conversion.
            return data.getData();
        }

        @Override
        public Object processEntry(DtoOutputListner log, ForwardDto dto, FQTimeLine timeLine) throws Exception {
            // The cast requires the log listener handed to processEntry to be an
            // ArchiveLogMessage.
            KosToSS ktss = new KosToSS(dto, timeLine, (ArchiveLogMessage)log);
            ktss.removeKeyObject();
            return null;           
        }
        
    }

    /**
     * NormalStoreImpl Constructor
     * 
     * @param dcmSrvCfg
     */
    public NormalCStoreImpl(DcmSrvCfg dcmSrvCfg) {
        super(dcmSrvCfg);
        this.dcmSrvCfg = dcmSrvCfg;
    }

    /**
     * 
     * @see com.melvitro.archive.dicom.service.storescp.storeImpl.BaseCStoreImpl#doCStore(org.dcm4che.net.Association,
     *      org.dcm4che.net.Dimse, org.dcm4che.data.Command)
     */
    @Override
    public void doCStore(Association activeAssoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException,
    Exception, DBFlusherException {

        // Start time of the call. The finally block uses it for the logged duration, and
        // instanceStored receives it.
        final long stop = System.currentTimeMillis();

        // get the log instance
        log = getLog();
        // The optional stl timeline opens a "doCStore" part here. The finally block closes it, so
        // every exit path pairs the two calls.
        if (log.stl() != null) {
            log.stl().startPart(getClass(), "doCStore");
        }
        log.addInfo("cStore from " + activeAssoc.getCallingAET() + " TO '" + activeAssoc.getCalledAET() + "'");

        try {                       
            // get the command values
            Command rqCmd = rq.getCommand();
            // get the decoded parameter
            DcmDecodeParam decParam = DcmDecodeParam.valueOf(rq.getTransferSyntaxUID());
            // create dataset from the parameter
            Dataset ds = StoreSCP.getDcmObjectFactory().newDataset();
            // parser is needed for storeToFile method
            DcmParser parser = pf.newDcmParser(rq.getDataAsStream());
            parser.setDcmHandler(ds.getDcmHandler());

            // Parsing stops at Pixel Data, so the pixel data stays in the stream. The parser is
            // kept so storeToFile can go on reading from there. Its last read tag and length also
            // decide the file transfer syntax below.
            parser.parseDataset(decParam, Tags.PixelData);
            /*
             * Concept Name Code Sequence (0040,A043) with Code Value 113037 ("records deleted")
             */
            Dataset cncsDs = ds.getItem(0x0040A043);
            // Only a dataset with a Concept Name Code Sequence item whose code value is 113037
            // takes the IOCM path. Any other dataset falls through to normal storage.
            if (cncsDs != null) {
                String codeValue = cncsDs.getString(Tags.CodeValue);
                if ("113037".equals(codeValue)) {
                    // got IOCM for Records Deleted
                    DcmSrvNetworkAeCfg dcmSrvNAe = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(activeAssoc.getCalledAET());
                    // The called AE's setting decides whether, after the deletions, the KOS itself
                    // is forwarded for removal.
                    boolean deleteKosInIocm = dcmSrvNAe.getDeleteKosInIocm();
                    if (log.shouldLogFine()){
                        log.addFine("got kos-dataset with title (" + codeValue + ") '" + cncsDs.getString(Tags.CodeMeaning)
                                + "' -> delete kos: " + deleteKosInIocm);
                    }
                    KeyObjectParser kop = new KeyObjectParser();
                    KeyObjectLoadData kold = kop.parseKOSDataset(ds);
                    LoadableImage[] lis = kold.getLoadableImage();
                    // Series and study UIDs are gathered into sets, so each is checked only once
                    // however many referenced instances share it.
                    Set<String> seriesFromKos = new HashSet<String>();
                    Set<String> studiesFromKos = new HashSet<String>();

                    for (LoadableImage li : lis) {
                        String siuid = li.getDataset().getString(Tags.SOPInstanceUID);
                        seriesFromKos.add(li.getDataset().getString(Tags.SeriesInstanceUID));
                        studiesFromKos.add(li.getDataset().getString(Tags.StudyInstanceUID));
                        // A new deleter is made for each instance. It gets a DTO that holds only
                        // the SOP Instance UID as the key for deleteTree.
                        DtoAndFsDelete deleter = new DtoAndFsDelete(log, 6);
                        InstanceDto instDto = new InstanceDto();
                        instDto.setSopInstanceUID(siuid);
                        try {
                            deleter.deleteTree(instDto);
                        } catch (Exception e) {
                            String eMessage = e.getMessage();
                            // A message starting with "dto for delete not found" is logged and
                            // skipped. Any other failure, or a null message, sets
                            // ProcessingFailure and an error comment in the response and aborts
                            // the whole request.
                            if (eMessage != null && e.getMessage().startsWith("dto for delete not found")) {
                                log.addFine(e.getMessage());
                                continue;
                            } else {
                                String errorString = "delete instance: " + e.getMessage();
                                rspCmd.putUS(Tags.Status, Status.ProcessingFailure);
                                rspCmd.putLO(Tags.ErrorComment, errorString);
                                throw new DcmServiceException(Status.ProcessingFailure, errorString);
                            }
                        }
                    }

                    // This runs only after every instance delete has finished, so a series is
                    // judged empty once all its referenced instances are gone. Errors are handled
                    // the same way as for instances.
                    DtoAndFsDelete seriesDeleter = new DtoAndFsDelete(log, 4);
                    for (String s : seriesFromKos) {
                        try {
                            seriesDeleter.deleteSeriesIfEmpty(s);
                        } catch (Exception e) {
                            String eMessage = e.getMessage();
                            if (eMessage != null && e.getMessage().startsWith("dto for delete not found")) {
                                log.addFine(e.getMessage());
                                continue;
                            } else {
                                String errorString = "delete series: " + e.getMessage();
                                rspCmd.putUS(Tags.Status, Status.ProcessingFailure);
                                rspCmd.putLO(Tags.ErrorComment, errorString);
                                throw new DcmServiceException(Status.ProcessingFailure, errorString);
                            }
                        }
                    }

                    // Studies come last for the same reason: by now their series have already been
                    // removed.
                    DtoAndFsDelete studyDeleter = new DtoAndFsDelete(log, 2);
                    for (String s : studiesFromKos) {
                        try {
                            studyDeleter.deleteStudyIfEmpty(s);
                        } catch (Exception e) {
                            String eMessage = e.getMessage();
                            if (eMessage != null && e.getMessage().startsWith("dto for delete not found")) {
                                log.addFine(e.getMessage());
                                continue;
                            } else {
                                String errorString = "delete study: " + e.getMessage();
                                rspCmd.putUS(Tags.Status, Status.ProcessingFailure);
                                rspCmd.putLO(Tags.ErrorComment, errorString);
                                throw new DcmServiceException(Status.ProcessingFailure, errorString);
                            }
                        }
                    }

                    // Without this setting the KOS is consumed here and never stored. The return
                    // skips AssocHandle, checkDataset and file writing.
                    if (deleteKosInIocm) {
                        // delete on kos in iocm wanted
                        ArrayList listCfgs = dcmSrvNAe.getOnlyIfDcmToKosList(activeAssoc.getCallingAET()); 
                        // Exactly one dicom-to-kos entry for the calling AE is required. Zero or
                        // several only log an error and return without throwing; for example, two
                        // matching entries log "dicom-to-kos config is 2".
                        if (listCfgs.size() == 1) {
                            // found a list !!
                            DcmImgToKosToSubSetRunning ktssr = (DcmImgToKosToSubSetRunning) listCfgs.get(0);
                            KosToSubSet ktss = ktssr.getKosToSubSet();
                            try {
                                // A synchronous adapter makes the queued entry synchronous, so
                                // async is simply the negation of isSyncAdapter.
                                boolean async = !ktss.getAdpater().isSyncAdapter();
                                boolean addToFlusher = ktss.isAddDcmImgToKoOrderToFlusher();  
                                String forwardGroup = ktss.getThreadGroup();
                                String kosToSubSetName = ktss.getName();
                                String adapterName = ktss.getAdpater().getAdapterName();
                                String callingAet = activeAssoc.getCallingAET();
                                String calledAet = activeAssoc.getCalledAET();
                                log.addFine("IOCM: called AET: " + calledAet);
                                log.addFine("IOCM: calling AET: " + callingAet);
                                log.addFine("IOCM: adapter name: " + adapterName);
                                log.addFine("IOCM: forward group: " + forwardGroup);
                                log.addFine("IOCM: kos-to-subset name: " + kosToSubSetName);
                                log.addFine("IOCM: async: " + async);
                                log.addFine("IOCM: add to flusher: " + addToFlusher);
                                try {
                                    // If getHandler throws, the handler is taken as not registered
                                    // and is added now.
                                    FwHandlerRegistry.instance().getHandler(iocmKosHandler.getName());
                                } catch ( Exception e) {
                                    FwHandlerRegistry.instance().addHandler(iocmKosHandler);
                                } 
                                Util util = new Util();
                                // The KOS is re-encoded in its received transfer syntax to become
                                // the forward order's payload.
                                byte[] dsB = util.datesetToByteA(ds, rq.getTransferSyntaxUID());
                                iocmKosHandler.generateNewEntry(adapterName, dsB, callingAet,
                                        kosToSubSetName, forwardGroup, calledAet, log, async, addToFlusher);                 
                                return;
                            }catch(Exception e) {
                                e.printStackTrace();
                                log.addError("Error deleting instances from KOS", e);
                                return;
                            }
                            
                        } else {
                            String errorString = "dicom-to-kos config is " + listCfgs.size();
                            log.addError(errorString);
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
            // get own resend-marker
            String ownResendMarker = ds.getString(0x00090012);

            // The first call on this object creates the handle with the resend marker read above,
            // which may be null. It stores the handle and the configured flush-on-release flag as
            // association properties. Later calls reuse the handle and reset it.
            if (assocHandle == null) {
                log.addFine("AssocHandle is null ... is a new Association ... create it");
                assocHandle = new AssocHandle(activeAssoc, dcmSrvCfg, log, ownResendMarker);
                activeAssoc.putProperty("AssocHandle", assocHandle);
                activeAssoc.putProperty("FlushOnReleaseImpl", assocHandle.getDcmSrvNAe().getStoreSettings()
                        .getFlushToDBOnRelease());
            } else {
                // reinit the AssocHandle for next CSTORE_RQ
                assocHandle.reset();
            }

            // The handle records init failures instead of throwing, so they are turned into a
            // ProcessingFailure here.
            if (assocHandle.isInitError()) {
                // init of the AssocHandle failed ... throw Exception
                throw new DcmServiceException(Status.ProcessingFailure, new Exception(assocHandle.getLastError()));
            }

            // DBFlusher may refuse input for this resend marker. In that case the request fails
            // with DBFlusher's reason before anything is written.
            if (!DBFlusher.instance().acceptInput(ownResendMarker)) {
                throw new DBFlusherException("DBFlusher.acceptInput=FALSE, reason: "
                        + DBFlusher.instance().notAcceptInputReason());
            }

            // The full dataset dump is built only when FINEST logging or stl tracing is on.
            if (log.shouldLog(Level.FINEST) || (log.stl() != null && log.stl().shouldLog().trace())) {
                log.bufferTraceMP(Util.getDsDump(ds, log).toString(), "StoreDataset");
            }
            // check the dataset ... throws DcmServiceException if mandatory attributes are missing
            checkDataset(rqCmd, ds);

            CompressRole compRole = assocHandle.getUsedComoressRole();

            // A compressed transfer syntax is chosen only when parsing stopped at Pixel Data with
            // a defined length and a compress role is set; a length of -1 marks undefined length.
            // Otherwise the file keeps the request's syntax. For example, native pixel data with a
            // compress role gets compRole.getCompressTsxFor(class, tsuid), while undefined-length
            // pixel data keeps its own syntax.
            FileMetaInfo fmi = StoreSCP.getDcmObjectFactory().newFileMetaInfo(
                    rqCmd.getAffectedSOPClassUID(),
                    rqCmd.getAffectedSOPInstanceUID(),
                    parser.getReadTag() == Tags.PixelData 
                        && parser.getReadLength() != -1 && compRole != null
                    ? compRole.getCompressTsxFor(rqCmd.getAffectedSOPClassUID(), rq.getTransferSyntaxUID())
                            : rq.getTransferSyntaxUID());
            ds.setFileMetaInfo(fmi);

            // The handle needs the dataset, with its file meta info, before the existence check
            // and storage.
            assocHandle.setUsedDataset(ds);

            if (log.stl() != null) {
                log.stl().startPart(getClass(), "checkObjectExist");
            }
            // This either returns a code or throws DuplicateSOPInstance, which then runs through
            // the DcmServiceException handler below.
            int objectExists = _checkObjectExist(assocHandle);
            if (log.stl() != null) {
                log.stl().stopActPart();
            }

            if (log.stl() != null) {
                log.stl().startPart(getClass(), "handleStorage");
            }
            if (objectExists == OBJECT_NEW) {

                // The digest is filled while the file is written and then used by convertToDto.
                MessageDigest md = MessageDigest.getInstance("MD5");             
                
                // When the handle's original patient ID differs from its current one, the file is
                // written with the original ID. The dataset is then switched back, so the DTO gets
                // the current ID. For example, with original "A" and current "B", the file holds A
                // and the DTO holds B.
                if (assocHandle.getOrigPatID() != null
                        && !assocHandle.getOrigPatID().equals(assocHandle.getPatientID())) {
                    ds.putLO(Tags.PatientID, assocHandle.getOrigPatID());
                }
                
                DcmEncodeParam encParam = assocHandle.storeToFile(parser, ds, assocHandle.getFile(), md);
                
                if (assocHandle.getOrigPatID() != null
                        && !assocHandle.getOrigPatID().equals(assocHandle.getPatientID())) {
                    ds.putLO(Tags.PatientID, assocHandle.getPatientID());
                }

                // A null encoding parameter means storeToFile produced no new stored data. In that
                // case no DTO conversion or DB update follows, and the stored instance is reported
                // as success.
                if (encParam != null) {
                    // should really store to file and update DB

                    if (log.stl() != null) {
                        log.stl().startPart(getClass(), "convertToDto");
                    }
                    log.addFine("NormalCStoreImpl << EncParam NOT NULL >> start to convert dataset to DTO, instance NEW or EXISTS_DB_UPD");
                    assocHandle.convertToDto(md, encParam);
                    if (log.stl() != null) {
                        log.stl().stopActPart();
                    }
                } else {
                    // no changes on stored image ... so no more need to do...
                    if (log.shouldLog(Level.FINE)) {
                        log.addFine("NormalCStoreImpl DcmEncodeParam == null ... no convertToDto... no DB update !!! (instanceFSCheckExists_SUCCESS) ");
                    }

                    assocHandle.instanceFSCheckExists_SUCCESS();
                }

            } else {
                // instance already exists
                if (log.shouldLog(Level.FINE)) {
                    log.addFine("NormalCStoreImpl _checkObjectExist NOT IS OBJECT_NEW !!! " + OBJECT_NEW);
                }
                // An existing instance skips writing and is reported as success. This only happens
                // when the DB check is on and configured to succeed.
                assocHandle.instanceFSCheckExists_SUCCESS();
            }

            if (log.stl() != null) {
                log.stl().stopActPart();
            }

            // mark instance as stored
            assocHandle.instanceStored(stop);

        } catch (DcmServiceException e) {
            // call the errorFileDelete ...
            handleErrorFileDelete("DcmServiceException");
            // When no handle exists yet, the error goes straight to the log. In both cases the
            // exception is rethrown, so the caller sees the original status.
            if (assocHandle != null) {
                assocHandle.instanceStoreError(e.getMessage());
            } else {
                log.addError("DcmServiceException", e);
            }
            throw e;
        } catch (Exception e) {
            handleErrorFileDelete("Throwable");
            if (assocHandle != null) {
                assocHandle.instanceStoreError(e.getMessage());
            }else {
                log.addError("Throwable", e);
            }
            throw e;
        } finally {

            // This runs on every path, including the early IOCM returns.
            log.addFine("doCStore in: " + (System.currentTimeMillis() - stop));
            if (log.stl() != null) {
                log.stl().stopActPart();
            }

        }
    }

    /**
     * Deletes the flush and write files only if the FLWriter reports that it created the original
     * file in this session, so a file that already existed is left in place. The delete results
     * are logged, not acted on.
     */
    private void handleErrorFileDelete(String excType) {

        if (assocHandle != null && assocHandle.getFLWriter() != null) {
            log.addError(excType
                    + " in NormalCStoreImpl.doCStore... handleErrorFileDelete.... try to delete stored File !!"
                    + assocHandle.getFile() + " / .write / .flush");

            if (assocHandle.getFLWriter().isOrigFileCreated()) {
                log.addError("FLWriter ... orig. file was created in this session !!! try to delete ");

                boolean deletedFlush = assocHandle.getFLWriter().getFlushFile().delete();
                boolean deletedWrite = assocHandle.getFLWriter().getWriteFile().delete();

                log.addError("deletedFlushFile >" + assocHandle.getFLWriter().getFlushFile() + " / " + deletedFlush);
                log.addError("deletedWriteFile >" + assocHandle.getFLWriter().getWriteFile() + " / " + deletedWrite);
            } else {
                log.addError("FLWriter ... orig. file was !! NOT !! created in this session !!! NO !!! delete ... ");
            }
        }

    }

    /**
     * checks via the AssocHandle if the instance is already stored in the DB (only if configured)
     * 
     * @param assocHandle
     * @return
     * @throws DcmServiceException
     * @throws Exception
     */
    private int _checkObjectExist(AssocHandle assocHandle) throws DcmServiceException, Exception {

        // we need the DcmSrvNetworkAE Config ..
        DcmSrvNetworkAeCfg dcmSrvNaeCfg = assocHandle.getDcmSrvNAe();
        // With this check off, every instance counts as new. With it on, a positive count either
        // returns OBJECT_EXISTS or throws DuplicateSOPInstance, depending on
        // isDBCheckInstanceExists_SUCCESS. For example, a count of 1 with that flag false rejects
        // the store.
        boolean DBCheckInstanceExists = dcmSrvNaeCfg.getStoreSettings().isDBCheckInstanceExists();
        if (DBCheckInstanceExists) {
            if (log.shouldLog(Level.FINE)) 
                log.addFine("NormalCStoreImpl.DBCheckInstanceExists -> check if Instance already stored (DBCheck) ");
            int cnt = assocHandle.getInstanceCount();

            if (cnt > 0) {
                if (dcmSrvNaeCfg.getStoreSettings().isDBCheckInstanceExists_SUCCESS()) {
                    log.addInfo("NormalCStoreImpl.DBCheckInstanceExists -> Instance already stored in DB ........DBCheckInstanceExists_SUCCESS = true ......return SUCCESS !! "
                            + assocHandle.getFile().getAbsolutePath());
                    return OBJECT_EXISTS;
                } else {
                    log.addInfo("NormalCStoreImpl.DBCheckInstanceExists -> Instance already stored in DB ........DBCheckInstanceExists_ERROR = true ......return ERROR DuplicateSOPInstance !! "
                            + assocHandle.getFile().getAbsolutePath());
                    throw new DcmServiceException(Status.DuplicateSOPInstance, "DBCheckInstanceExists_ERROR");
                }
            } else {
                if (log.shouldLog(Level.FINE))
                    log.addFine("NormalCStoreImpl.DBCheckInstanceExists -> Instance not stored in DB ... new Instance !!  "
                            + assocHandle.getFile().getAbsolutePath());
            }

        } else {
            if (log.shouldLog(Level.FINE)) log.addFine("NormalCStoreImpl.DBCheckInstanceExists -> Do NOT check return ... 'OBJECT_NEW' ..."
                    + assocHandle.getFile().getAbsolutePath());
        }
        return OBJECT_NEW;
    }
}
