package org.dcm4che.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.Command (dcm4che is served by no registry).
 * Written from its callers in com.melvitro: the command set (group 0000) of a DIMSE message
 * (DICOM PS3.7 section 9 and 10), built with the init* methods and always encoded in implicit VR
 * little endian with its group length.
 */
public class Command extends DcmObject {

    public static final int C_STORE_RQ = 0x0001, C_STORE_RSP = 0x8001;
    public static final int C_GET_RQ = 0x0010, C_GET_RSP = 0x8010;
    public static final int C_FIND_RQ = 0x0020, C_FIND_RSP = 0x8020;
    public static final int C_MOVE_RQ = 0x0021, C_MOVE_RSP = 0x8021;
    public static final int C_ECHO_RQ = 0x0030, C_ECHO_RSP = 0x8030;
    public static final int N_EVENT_REPORT_RQ = 0x0100, N_EVENT_REPORT_RSP = 0x8100;
    public static final int N_GET_RQ = 0x0110, N_GET_RSP = 0x8110;
    public static final int N_SET_RQ = 0x0120, N_SET_RSP = 0x8120;
    public static final int N_ACTION_RQ = 0x0130, N_ACTION_RSP = 0x8130;
    public static final int N_CREATE_RQ = 0x0140, N_CREATE_RSP = 0x8140;
    public static final int N_DELETE_RQ = 0x0150, N_DELETE_RSP = 0x8150;
    public static final int C_CANCEL_RQ = 0x0FFF;

    public static final int MEDIUM = 0, HIGH = 1, LOW = 2;

    /** Data Set Type (0000,0800) value meaning "no data set". */
    public static final int NO_DATASET = 0x0101;

    /**
     * Package-private here, so only code in this package can create one. In dcm4che 1.4, Command
     * is an interface, and instances come from DcmObjectFactory.
     */
    Command() {
    }

    // ------------------------------------------------------------------ init

    private Command init(int field, int msgID, String cuid, boolean rq, boolean hasData) {
        clear();
        if (cuid != null)
            putUI(Tags.AffectedSOPClassUID, cuid);
        putUS(Tags.CommandField, field);
        putUS(rq ? Tags.MessageID : Tags.MessageIDToBeingRespondedTo, msgID);
        putUS(Tags.DataSetType, hasData ? 0 : NO_DATASET);
        return this;
    }

    public Command initCStoreRQ(int msgID, String cuid, String iuid, int priority) {
        init(C_STORE_RQ, msgID, cuid, true, true);
        putUS(Tags.Priority, priority);
        putUI(Tags.AffectedSOPInstanceUID, iuid);
        return this;
    }

    public Command initCStoreRSP(int msgID, String cuid, String iuid, int status) {
        init(C_STORE_RSP, msgID, cuid, false, false);
        putUS(Tags.Status, status);
        putUI(Tags.AffectedSOPInstanceUID, iuid);
        return this;
    }

    public Command initCEchoRQ(int msgID) {
        return init(C_ECHO_RQ, msgID, org.dcm4che.dict.UIDs.Verification, true, false);
    }

    public Command initCEchoRSP(int msgID, String cuid, int status) {
        init(C_ECHO_RSP, msgID, cuid, false, false);
        putUS(Tags.Status, status);
        return this;
    }

    public Command initCFindRQ(int msgID, String cuid, int priority) {
        init(C_FIND_RQ, msgID, cuid, true, true);
        putUS(Tags.Priority, priority);
        return this;
    }

    public Command initCFindRSP(int msgID, String cuid, int status) {
        init(C_FIND_RSP, msgID, cuid, false, false);
        putUS(Tags.Status, status);
        return this;
    }

    public Command initCMoveRQ(int msgID, String cuid, int priority, String moveDest) {
        init(C_MOVE_RQ, msgID, cuid, true, true);
        putUS(Tags.Priority, priority);
        putAE(Tags.MoveDestination, moveDest);
        return this;
    }

    public Command initCMoveRSP(int msgID, String cuid, int status) {
        init(C_MOVE_RSP, msgID, cuid, false, false);
        putUS(Tags.Status, status);
        return this;
    }

    public Command initCCancelRQ(int msgID) {
        clear();
        putUS(Tags.CommandField, C_CANCEL_RQ);
        putUS(Tags.MessageIDToBeingRespondedTo, msgID);
        putUS(Tags.DataSetType, NO_DATASET);
        return this;
    }

    public Command initNCreateRQ(int msgID, String cuid, String iuid) {
        init(N_CREATE_RQ, msgID, cuid, true, true);
        if (iuid != null)
            putUI(Tags.AffectedSOPInstanceUID, iuid);
        return this;
    }

    public Command initNSetRQ(int msgID, String cuid, String iuid) {
        clear();
        putUI(Tags.RequestedSOPClassUID, cuid);
        putUS(Tags.CommandField, N_SET_RQ);
        putUS(Tags.MessageID, msgID);
        putUS(Tags.DataSetType, 0);
        putUI(Tags.RequestedSOPInstanceUID, iuid);
        return this;
    }

    public Command initNActionRQ(int msgID, String cuid, String iuid, int actionTypeID) {
        clear();
        putUI(Tags.RequestedSOPClassUID, cuid);
        putUS(Tags.CommandField, N_ACTION_RQ);
        putUS(Tags.MessageID, msgID);
        putUS(Tags.DataSetType, 0);
        putUI(Tags.RequestedSOPInstanceUID, iuid);
        putUS(Tags.ActionTypeID, actionTypeID);
        return this;
    }

    public Command initNEventReportRQ(int msgID, String cuid, String iuid, int eventTypeID) {
        init(N_EVENT_REPORT_RQ, msgID, cuid, true, true);
        putUI(Tags.AffectedSOPInstanceUID, iuid);
        putUS(Tags.EventTypeID, eventTypeID);
        return this;
    }

    /** A response to a request command: field | 0x8000, message ID, SOP class and instance, status. */
    public Command initResponse(Command rq, int status) {
        int field = rq.getCommandField() | 0x8000;
        String cuid = rq.getAffectedSOPClassUID();
        if (cuid == null)
            cuid = rq.getString(Tags.RequestedSOPClassUID);
        init(field, rq.getMessageID(), cuid, false, false);
        putUS(Tags.Status, status);
        String iuid = rq.getAffectedSOPInstanceUID();
        if (iuid == null)
            iuid = rq.getRequestedSOPInstanceUID();
        if (iuid != null && field != C_FIND_RSP && field != C_MOVE_RSP && field != C_GET_RSP && field != C_ECHO_RSP)
            putUI(Tags.AffectedSOPInstanceUID, iuid);
        if (field == N_EVENT_REPORT_RSP && rq.contains(Tags.EventTypeID))
            putUS(Tags.EventTypeID, rq.getInt(Tags.EventTypeID, 0));
        if (field == N_ACTION_RSP && rq.contains(Tags.ActionTypeID))
            putUS(Tags.ActionTypeID, rq.getInt(Tags.ActionTypeID, 0));
        return this;
    }

    // ------------------------------------------------------------------ getters

    public int getCommandField() {
        return getInt(Tags.CommandField, -1);
    }

    public int getMessageID() {
        return getInt(Tags.MessageID, -1);
    }

    public int getMessageIDToBeingRespondedTo() {
        return getInt(Tags.MessageIDToBeingRespondedTo, -1);
    }

    // As in dcm4che 1.4, affected and requested SOP class (instance) UID are one value: the
    // getters give whichever of the two the command holds.

    public String getAffectedSOPClassUID() {
        return either(Tags.AffectedSOPClassUID, Tags.RequestedSOPClassUID);
    }

    public String getAffectedSOPInstanceUID() {
        return either(Tags.AffectedSOPInstanceUID, Tags.RequestedSOPInstanceUID);
    }

    public String getRequestedSOPClassUID() {
        return either(Tags.RequestedSOPClassUID, Tags.AffectedSOPClassUID);
    }

    public String getRequestedSOPInstanceUID() {
        return either(Tags.RequestedSOPInstanceUID, Tags.AffectedSOPInstanceUID);
    }

    private String either(int tag, int other) {
        String s = getString(tag);
        return s != null ? s : getString(other);
    }

    public int getStatus() {
        return getInt(Tags.Status, -1);
    }

    public boolean isPending() {
        int s = getStatus();
        return s == Status.Pending || s == Status.PendingWarning;
    }

    public boolean isRequest() {
        return (getCommandField() & 0x8000) == 0;
    }

    public boolean isResponse() {
        return (getCommandField() & 0x8000) != 0;
    }

    public boolean hasDataset() {
        return getInt(Tags.DataSetType, NO_DATASET) != NO_DATASET;
    }

    /** Sets Data Set Type (0000,0800) to tell whether a data set follows. */
    public void setHasDataset(boolean has) {
        putUS(Tags.DataSetType, has ? 0 : NO_DATASET);
    }

    // ------------------------------------------------------------------ encoding

    /** Writes the command set in implicit VR little endian with (0000,0000). */
    public void write(OutputStream out) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (DcmElement e : elements.values())
            if (e.tag != Tags.CommandGroupLength)
                DcmCodec.writeElement(bout, DcmDecodeParam.IVR_LE, e);
        DcmCodec.writeHeader(out, DcmDecodeParam.IVR_LE, Tags.CommandGroupLength, VRs.UL, 4);
        DcmCodec.write32(out, bout.size());
        bout.writeTo(out);
    }

    /** Reads a command set (implicit VR little endian) from the stream. */
    public Command read(InputStream in) throws IOException {
        DcmParser p = new DcmParser(in);
        p.parse(this, DcmDecodeParam.IVR_LE, -1);
        return this;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(fieldName(getCommandField()));
        int id = isRequest() ? getMessageID() : getMessageIDToBeingRespondedTo();
        sb.append("[id=").append(id);
        if (isResponse())
            sb.append(", status=").append(Integer.toHexString(getStatus())).append('H');
        String cuid = getAffectedSOPClassUID() != null ? getAffectedSOPClassUID() : getRequestedSOPClassUID();
        if (cuid != null)
            sb.append(", cuid=").append(cuid);
        String iuid = getAffectedSOPInstanceUID() != null ? getAffectedSOPInstanceUID() : getRequestedSOPInstanceUID();
        if (iuid != null)
            sb.append(", iuid=").append(iuid);
        String err = getString(Tags.ErrorComment);
        if (err != null)
            sb.append(", error=").append(err);
        return sb.append(']').toString();
    }

    static String fieldName(int f) {
        switch (f) {
        case C_STORE_RQ: return "C-STORE-RQ";
        case C_STORE_RSP: return "C-STORE-RSP";
        case C_GET_RQ: return "C-GET-RQ";
        case C_GET_RSP: return "C-GET-RSP";
        case C_FIND_RQ: return "C-FIND-RQ";
        case C_FIND_RSP: return "C-FIND-RSP";
        case C_MOVE_RQ: return "C-MOVE-RQ";
        case C_MOVE_RSP: return "C-MOVE-RSP";
        case C_ECHO_RQ: return "C-ECHO-RQ";
        case C_ECHO_RSP: return "C-ECHO-RSP";
        case N_EVENT_REPORT_RQ: return "N-EVENT-REPORT-RQ";
        case N_EVENT_REPORT_RSP: return "N-EVENT-REPORT-RSP";
        case N_GET_RQ: return "N-GET-RQ";
        case N_GET_RSP: return "N-GET-RSP";
        case N_SET_RQ: return "N-SET-RQ";
        case N_SET_RSP: return "N-SET-RSP";
        case N_ACTION_RQ: return "N-ACTION-RQ";
        case N_ACTION_RSP: return "N-ACTION-RSP";
        case N_CREATE_RQ: return "N-CREATE-RQ";
        case N_CREATE_RSP: return "N-CREATE-RSP";
        case N_DELETE_RQ: return "N-DELETE-RQ";
        case N_DELETE_RSP: return "N-DELETE-RSP";
        case C_CANCEL_RQ: return "C-CANCEL-RQ";
        default: return "DIMSE-" + Integer.toHexString(f);
        }
    }
}
