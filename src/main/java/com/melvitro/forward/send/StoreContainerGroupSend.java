/*
 * Copies the stored files of one series from a file location (FL) in a source store-container
 * group to an FL in a destination group, then writes the updated location data back to the
 * database. copy parses the destination string, loads the study/series/FL/instance tree through
 * the filter built by createFilter, picks the source FL with getSrcFL and the destination FL with
 * getDstFL, copies each instance with handleOneFile, then saves the tree with updateFL. The four
 * DTO handles are shared: createFilter sets their return fields for the fetch and updateFL passes
 * the same handles to the save. copy must run first, because it sets the log that the other
 * methods use.
 */
package com.melvitro.forward.send;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.archive.config.aesettings.StoreContainerRunning;
import com.melvitro.archive.config.container.StoreContainer;
import com.melvitro.archive.config.container.StoreContainerGroup;
import com.melvitro.archive.dicom.service.storescp.FileContainer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.NanoTimerMap;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.forward.main.ForwardGroupHandle;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.forward.main.ForwardOrderInfo;
import com.melvitro.util.flreadwrite.FLReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Moves one series' files between container groups for a forward object and trims that object's
 * pending instance list to what is still left to do.
 */
public class StoreContainerGroupSend {

    protected ForwardOrderInfo forwardOrderInfo;
    protected ForwardGroupHandle orderGroup;
    /**
     * Set at the start of each copy call and used by every private method, so those methods rely
     * on copy having run before them.
     */
    protected ArchiveLogMessage log = null;

    /**
     * Shared by createFilter and updateFL, so the fetch and the later insert-or-update work
     * through the same handle objects.
     */
    private StudyDtoHandle styH = new StudyDtoHandle();
    private SeriesDtoHandle serH = new SeriesDtoHandle();
    private InstanceDtoHandle insH = new InstanceDtoHandle();
    private FileLocationDtoHandle flH = new FileLocationDtoHandle();

    /**
     * Only stores the two references and logs through the group's log; the per-copy log comes
     * later from the forward object.
     */
    public StoreContainerGroupSend(final ForwardOrderInfo forwardOrderInfo, final ForwardGroupHandle orderGroup) {
        orderGroup.getLog().addFine("new StoreContainerGroupSend ...");
        this.forwardOrderInfo = forwardOrderInfo;
        this.orderGroup = orderGroup;
    }

    /**
     * Updates the list from obj.getListInstances() in place: it is emptied when every fetched
     * instance was handled, otherwise handled UIDs are removed one by one. An exception from any
     * step ends the call before the database update and before the list is changed.
     */
    public void copy(final ForwardObj obj) throws Exception {
        this.log = obj.getLog();
        this.log.addInfo("StoreContainerGroupSend start to copy '" + obj.getDto().getInstCnt() + "' instances to :" + obj.getDto().getDestination());
        final ArrayList<String> listInst = obj.getListInstances();
        final TransactionTimerSwap tms = new TransactionTimerSwap("StoreContainerGroupSend.COPY", this.log);
        try {
            // load DB tree
            TransactionTimer tm = this.log.addOrCreateTransactionTimer("loadDBTree");
            // The instance list narrows the fetch, so the tree holds only the instances still
            // pending for this series.
            final StudyDto dbTree = this.loadDBTree(obj.getDto().getStyUid(), obj.getDto().getSerUid(), listInst);
            tm.stopTimer();
            final ArrayList<SeriesDto> serieses = dbTree.getSeries();
            // The filter matches one series UID, so more than one series is an error; with no
            // series the loop below does nothing and the list stays as it was.
            if (serieses.size() > 1) {
                throw new Exception("Multiple serieses found !" + serieses);
            }
            for (int i = 0; i < serieses.size(); i++) {
                final SeriesDto ser = serieses.get(i);
                // The split uses the literal separator "|-|": "A|-|B" gives ["A","B"], while
                // "A|-|B|-|C" gives three parts and "A|-|" gives one, because trailing empty
                // strings are dropped, and both of these throw.
                final String[] groups = obj.getDto().getDestination().split("\\|-\\|");
                if (groups.length != 2) {
                    throw new Exception("StoreContainerGroupSend - need two arguments in destination 'sourceGroup|-|destinationGroup'");
                }
                final String srcGr = groups[0];
                final String dstGr = groups[1];
                tm = this.log.addOrCreateTransactionTimer("getSourceFL");
                // Throws if none of the series' FLs belongs to the source group.
                final FileLocationDto flSrc = this.getSrcFL(ser.getFileLocations(), srcGr);
                tm.stopTimer();
                tm = this.log.addOrCreateTransactionTimer("getDestinationFL");
                // May return an FL that is not yet in the database (null pk); it is then appended
                // to the series' FL list so that updateFL saves it along with the tree.
                final FileLocationDto flDst = this.getDstFL(ser.getFileLocations(), dstGr, obj.getDto());
                final File serDir = flDst.toDir();
                if (!serDir.exists()) {
                    serDir.mkdirs();
                }
                this.log.info("StoreContainerGroupSend - copy\n"
                        + "\t\t\tfrom - GROUP :" + srcGr + ", FL :" + flSrc.getFlName() + ", FlType :" + flSrc.getDtype() + ""
                        + "\n\t\t\tto   - GROUP :" + dstGr + ", FL :" + flDst.getFlName() + ", FlType :" + flDst.getDtype() + ", isNewFL :"
                        + (flDst.getPk() == null ? "true" : "false"));
                tm.stopTimer();
                final NanoTimerMap ntM = new NanoTimerMap();
                final ArrayList<InstanceDto> instances = ser.getInstances();
                // Keyed by SOP instance UID; the value is null for instances that were already on
                // the destination, and those still count as handled.
                final HashMap<String, ImageInfo> successInstances = new HashMap<String, ImageInfo>();
                // Files are copied byte for byte, so the destination FL takes the source FL's Tsx
                // value.
                if (!flSrc.getTsx().equals(flDst.getTsx())) {
                    flDst.setTsx(flSrc.getTsx());
                }
                // Files are handled one at a time; the first failure throws and stops the rest of
                // the loop.
                for (int j = 0; j < instances.size(); j++) {
                    ntM.startTimer("CopyInstanceOnFs");
                    final InstanceDto inst = instances.get(j);
                    final ImageInfo imgInfo = this.handleOneFile(flSrc, flDst, inst);
                    successInstances.put(inst.getSopInstanceUID(), imgInfo);
                    ntM.stopTimer("CopyInstanceOnFs");
                }
                ntM.setNanoTimerMapToTransactionTimer(obj.getLog().getTransactionTimer());
                // The tree now carries the destination FL entries added to each copied instance,
                // so a single save writes both the FL and the instance changes.
                if (successInstances.size() > 0) {
                    dbTree.setTouchedDateTime(Utilities.CreateActDateTime());
                    // save
                    tm = this.log.addOrCreateTransactionTimer("updateFL");
                    this.updateFL(dbTree);
                    tm.stopTimer();
                }
                // Example: with three pending UIDs and three instances handled, the list is
                // cleared; with five pending and three handled, only those three UIDs are removed.
                if (successInstances.size() == listInst.size()) {
                    this.log.finest("all isntances are success  - clear DB list");
                    listInst.clear();
                } else {
                    final Iterator<String> it = successInstances.keySet().iterator();
                    while (it.hasNext()) {
                        // key is the instance UID; the value is null for instances already on the destination
                        final String id = it.next();
                        if (this.log.shouldLogFine()) {
                            this.log.finest("remove successInstance '" + id + "' from DB list");
                        }
                        // ArrayList.remove(Object) removes the first entry equal to the UID.
                        listInst.remove(id);
                    }
                }
            }
        } finally {
            // Runs even when the copy throws, so the swapped transaction timer is always stopped
            // and reset.
            tms.stopAndReset();
        }
    }

    /**
     * Returns image info for a file it copied, or null when the instance already lists the
     * destination FL and that file exists. It throws when the instance is listed but its file is
     * missing, when the source file is missing or empty, when the MD5 check fails, or when there
     * is no Tsx value.
     */
    private ImageInfo handleOneFile(final FileLocationDto flSrc, final FileLocationDto flDst, final InstanceDto inst) throws Exception {
        final File fileSrc = flSrc.toFile(inst.getSopInstanceUID());
        final File fileDst = flDst.toFile(inst.getSopInstanceUID());
        this.log.info("StoreContainerGroupSend - copy - instance '" + inst.getSopInstanceUID() + "' from :" + fileSrc.getAbsolutePath()
                + ", TO :" + fileDst.getAbsolutePath());
        // The instance's own FL list decides whether to copy; the file system is checked only
        // afterwards, to confirm the listed file exists.
        if (!inst.containsFl(flDst)) {
            // A zero-length source file is treated the same as a missing one.
            if (!fileSrc.exists() || fileSrc.length() == 0) {
                throw new Exception("Source file not found :" + fileSrc.getAbsolutePath());
            }
            final FLReader reader = new FLReader();
            DigestInputStream dis = null;
            FileOutputStream out = null;
            try {
                final BufferedInputStream in = new BufferedInputStream((reader.openInput(fileSrc, this.log, true)));
                final MessageDigest md = MessageDigest.getInstance("MD5");
                dis = new DigestInputStream(in, md);
                out = new FileOutputStream(fileDst);
                // The digest updates as the bytes pass through the stream, so md holds the MD5 of
                // exactly the bytes that were written out.
                FileSystemUtil.copyInOut(dis, out);
                final String md5 = FileSystemUtil.getMd5String(md.digest());
                final String tsx = inst.getTsxForFl(flSrc.getFlName());
                final String oldMd5 = inst.getMd5ForFl(flSrc.getFlName());
                // The stored MD5 for the source FL must match the bytes just read; if it does not,
                // the copy is rejected by throwing.
                if (!oldMd5.equals(md5)) {
                    throw new Exception("oldMd5 :" + oldMd5 + " does not equal newMd5 :" + md5);
                }
                // The destination entry reuses the verified MD5 and the source's Tsx value, so
                // both locations describe the same content.
                inst.addToFlList(flDst.getFlName(), md5, tsx);
                if (tsx == null) {
                    throw new Exception("NO TSX found for FL :" + flSrc);
                }
                return new ImageInfo(inst.getSopClassUID(), tsx, md5, inst.getSopInstanceUID());
            } finally {
                // Closing the digest stream also closes the wrapped buffered input.
                if (dis != null) {
                    dis.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        } else {
            if (!fileDst.exists()) {
                throw new Exception("StoreContainerGroupSend - copy - instance '" + inst.getSopInstanceUID()
                        + "' already found on destination group - FL: " + flDst.getFlName() + "- BUT file not exists :"
                        + fileDst.getAbsolutePath());
            }
            this.log.info("StoreContainerGroupSend - copy - instance '" + inst.getSopInstanceUID()
                    + "' already found on destination group - FL: " + flDst.getFlName() + ",\n" + "\t\t\tfileSrc :"
                    + fileSrc.getAbsolutePath() + "\n" + "\t\t\tfileSrc :" + fileDst.getAbsolutePath());

        }
        return null;
    }

    /**
     * Runs the filter on a connection of its own and requires exactly one study in the result,
     * whether the result is empty or holds several. The connection is removed in the finally block
     * even when the fetch throws.
     */
    private StudyDto loadDBTree(final String styId, final String serId, final ArrayList<String> instList) throws Exception {
        final Filter f = this.createFilter(styId, serId, instList);
        final DtoConnect connect = new DtoConnect();
        try {
            final ArrayList<StudyDto> studies = new DtoSqlFetcher(connect, f).all();
            if (studies.size() == 0) {
                throw new Exception("NO patient found");
            }
            if (studies.size() > 1) {
                throw new Exception("NOT exact one patient found :" + studies);
            }
            return studies.get(0);
        } finally {
            connect.remove();
        }
    }

    /**
     * Registers four relations (study, series, FL, instances), each with its return fields given
     * as field indices, and adds equality conditions on the study and series UIDs.
     */
    private Filter createFilter(final String styUid, final String serUid, final ArrayList<String> instUidList) throws Exception {
        final Filter f = new Filter();
        final HashMap<String, FilterElement> fes = new HashMap<String, FilterElement>();
        // define Study-Relation
        FilterElement feSty = null;
        feSty = this.createDtoHandle(null, fes, f, this.styH, false);
        this.styH.addToTmpReturnFields(0);
        this.styH.addToTmpReturnFields(37);
        feSty.createANDFilterGroup(new FilterValue(2, "=", styUid));
        // define Series-Relation
        FilterElement feSer = null;
        feSer = this.createDtoHandle(null, fes, f, this.serH, false);
        this.serH.addToTmpReturnFields(0);
        this.serH.addToTmpReturnFields(4);
        this.serH.addToTmpReturnFields(1);
        feSer.createANDFilterGroup(new FilterValue(4, "=", serUid));
        // define Fl-Relation

        this.createDtoHandle(null, fes, f, this.flH, false);
        // define Instances-Relation
        FilterElement feIns = null;
        feIns = this.createDtoHandle(null, fes, f, this.insH, false);
        this.insH.addToTmpReturnFields(0);
        this.insH.addToTmpReturnFields(6);
        this.insH.addToTmpReturnFields(26);
        this.insH.addToTmpReturnFields(12);
        this.insH.addToTmpReturnFields(27);
        FilterGroup fgInst = null;
        // Example: for ["u1","u2"], the first UID creates the OR group and the second is added to
        // it, so the query matches u1 or u2. A null or empty list adds no instance condition, so
        // every instance of the series is loaded.
        if (instUidList != null) {
            for (int i = 0; i < instUidList.size(); i++) {
                if (i == 0) {
                    fgInst = feIns.createORFilterGroup(new FilterValue(6, "=", instUidList.get(i)));
                } else {
                    fgInst.setORValue(new FilterValue(6, "=", instUidList.get(i)));
                }
            }
        }
        return f;
    }

    /**
     * Chooses between a plain fetch relation and a join under parentFe; every call in this class
     * passes false, so each relation is created without a join.
     */
    private FilterElement createDtoHandle(final FilterElement parentFe, final HashMap<String, FilterElement> fe, final Filter f,
            final DTOBaseHandle h, final boolean joined) throws Exception {
        FilterElement elem = null;
        if (!joined) {
            elem = f.createFetchResultAndRelation(h);
        } else {
            elem = f.createFetchResultAndRelationJoin(parentFe, h);
        }
        return elem;
    }

    /**
     * Returns the first FL in the list whose store container belongs to dstGr and marks it with
     * the current time. If none exists, it builds a new FL from the group's containers. It throws
     * if dstGr is not a configured group.
     */
    private FileLocationDto getDstFL(final ArrayList<FileLocationDto> flList, final String dstGr, final ForwardDto fwDto) throws Exception {
        final StoreContainerGroup dstGroup = ArchiveSharedDeviceCfg.getInstance().getStoreContainerGroupCfg(dstGr);
        if (dstGroup == null) {
            throw new Exception("StoreContainerGroupSend - getDstFL - destination GROUP '" + dstGr + "' not found");
        }
        // is Fl part in our group ?
        for (int i = 0; i < flList.size(); i++) {
            final String flName = flList.get(i).getFlName();
            final StoreContainer sc = ArchiveSharedDeviceCfg.getInstance().getStoreContainerCfg(flName);
            // FLs whose container is not in the configuration, or belongs to no group, are skipped
            // and do not cause an error.
            if (sc == null) {
                this.log.warn("StoreContainerGroupSend - getDstFL - StoreContainer with name '" + flName + "' not found - skip this container..");
            } else if (sc.getContainerGroup() == null) {
                this.log.fine("StoreContainerGroupSend - getDstFL - StoreContainer with name '" + flName + "' is not part of any group - skip this container..");
            } else {
                if (sc.getContainerGroup().getStoreContainerGroupName().equals(dstGr)) {
                    this.log.info("StoreContainerGroupSend - getDstFL - StoreContainer with name '" + flName + "' is my destination GROUP :" + dstGr
                            + ", use this container as FL SrcContainer");
                    final FileLocationDto fl = flList.get(i);
                    fl.setTouchedDateTime(Utilities.CreateActDateTime());
                    return fl;
                } else {
                    this.log.info("StoreContainerGroupSend - getDstFL - StoreContainer with name '" + flName + "' is NOT my destination GROUP :" + dstGr
                            + ", is part of group :" + sc.getContainerGroup() + ", do not use this FL");
                }
            }
        }
        this.log.info("StoreContainerGroupSend - getDstFL - for destination GROUP :" + dstGr + ", is NULL ! - create new FL");
        // if not found - create new FL
        final FileContainer fc = new FileContainer(new StoreContainerRunning((StoreContainer[]) dstGroup.getListContainers()
                .toArray(new StoreContainer[dstGroup.getListContainers().size()]), false), fwDto.getCalling(), this.log);
        final FileLocationDto fl = fc.getFileLocationDto(fwDto.getSerUid());
        fl.setAssocStoreCalling(fwDto.getCalling());
        fl.setAssocStoreCalled(fwDto.getCalled());
        // Appending the new FL to the series' list is what lets updateFL insert it with the rest
        // of the tree.
        flList.add(fl);
        return fl;
    }

    /**
     * Same matching rule as getDstFL, but with no fallback: the first FL whose container belongs
     * to srcGr is returned unchanged, and if none matches it throws, listing the available FLs.
     */
    private FileLocationDto getSrcFL(final ArrayList<FileLocationDto> flList, final String srcGr) throws Exception {
        for (int i = 0; i < flList.size(); i++) {
            final String flName = flList.get(i).getFlName();
            final StoreContainer sc = ArchiveSharedDeviceCfg.getInstance().getStoreContainerCfg(flName);
            if (sc == null) {
                this.log.warn("StoreContainerGroupSend - getSrcFL - StoreContainer with name '" + flName + "' not found - skip this container..");
            } else if (sc.getContainerGroup() == null) {
                this.log.fine("StoreContainerGroupSend - getSrcFL - StoreContainer with name '" + flName + "' is not part of any group - skip this container..");
            } else {
                if (sc.getContainerGroup().getStoreContainerGroupName().equals(srcGr)) {
                    this.log.info("StoreContainerGroupSend - getSrcFL - StoreContainer with name '" + flName + "' is my source GROUP :" + srcGr
                            + ", use this container as FL SrcContainer");
                    return flList.get(i);
                } else {
                    this.log.info("StoreContainerGroupSend - getSrcFL - StoreContainer with name '" + flName + "' is NOT my source GROUP :" + srcGr
                            + ", is part of group :" + sc.getContainerGroup().getStoreContainerGroupName() + ", do not use this FL");
                }
            }
        }
        throw new Exception("StoreContainerGroupSend - getSrcFL - NO FL found for source GROUP :" + srcGr + ", availalbe FLs :" + flList);
    }

    /**
     * Passes the study, series, FL and instance handles in that order to a single insert-or-update
     * of the whole tree, on a connection that is removed afterwards even if the save fails.
     */
    private void updateFL(final StudyDto study) throws Exception {
        this.log.info("StoreContainerGroupSend updateFL start to do DB update");
        if (this.log.shouldLogFinest()) {
            this.log.finest("StoreContainerGroupSend updateFL dbTree :" + study.toStringDto(true, true));
        }
        final Vector vecHandlers = new Vector();
        vecHandlers.add(this.styH);
        vecHandlers.add(this.serH);
        vecHandlers.add(this.flH);
        vecHandlers.add(this.insH);
        final DtoConnect connect = new DtoConnect();
        try {
            connect.insertOrUpdate(study, vecHandlers);
        } finally {
            connect.remove();
        }

    }

}
