/*
 * Each request is dispatched by its command field to an overridable do* method. C-GET and N-GET
 * are handled along with the commands the class comment names. For C-FIND, C-MOVE and C-GET, a
 * cancel listener is registered under the request's message ID while responses stream. Whether the
 * stream ends normally or fails, that listener is removed and release() is called in a finally
 * block. Each pending or final response is written as a fresh copy of the response command.
 */
package org.dcm4che.net;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.DcmServiceBase (dcm4che is served by no registry).
 * Written from the services of com.melvitro that extend it: process() answers a request by calling the
 * do* method of its command (C-STORE, C-ECHO, C-FIND, C-MOVE, N-CREATE, N-SET, N-ACTION,
 * N-EVENT-REPORT) with a response command prepared with status Success, and sends the response;
 * a DcmServiceException gives its status. C-FIND and C-MOVE return a MultiDimseRsp whose next()
 * gives one pending response (with data set) per call until it returns null. Methods not
 * overridden answer "unrecognized operation".
 */
public class DcmServiceBase implements DcmService {

    protected static final DcmObjectFactory objFact = DcmObjectFactory.getInstance();
    protected static final AssociationFactory assocFact = AssociationFactory.getInstance();

    /** Successive responses of a C-FIND or C-MOVE. */
    public interface MultiDimseRsp {
        /** Listener for the C-CANCEL-RQ of the operation, or null. */
        DimseListener getCancelListener();

        /** The data set of the next pending response, or null after the last (rspCmd then holds the final status). */
        Dataset next(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws DcmServiceException;

        void release();
    }

    public DcmServiceBase() {
    }

    public void process(ActiveAssociation assoc, Dimse rq) throws IOException {
        Command rqCmd = rq.getCommand();
        Command rspCmd = objFact.newCommand().initResponse(rqCmd, Status.Success);
        Dataset rspData = null;
        try {
            switch (rqCmd.getCommandField()) {
            case Command.C_STORE_RQ:
                doCStore(assoc, rq, rspCmd);
                break;
            case Command.C_ECHO_RQ:
                doCEcho(assoc, rq, rspCmd);
                break;
            case Command.C_FIND_RQ:
                doMultiRsp(assoc, rq, rspCmd, doCFind(assoc, rq, rspCmd));
                return;
            case Command.C_MOVE_RQ:
                doMultiRsp(assoc, rq, rspCmd, doCMove(assoc, rq, rspCmd));
                return;
            case Command.C_GET_RQ:
                doMultiRsp(assoc, rq, rspCmd, doCGet(assoc, rq, rspCmd));
                return;
            case Command.N_CREATE_RQ:
                rspData = doNCreate(assoc, rq, rspCmd);
                break;
            case Command.N_SET_RQ:
                rspData = doNSet(assoc, rq, rspCmd);
                break;
            case Command.N_ACTION_RQ:
                rspData = doNAction(assoc, rq, rspCmd);
                break;
            case Command.N_EVENT_REPORT_RQ:
                rspData = doNEventReport(assoc, rq, rspCmd);
                break;
            case Command.N_GET_RQ:
                rspData = doNGet(assoc, rq, rspCmd);
                break;
            default:
                throw new DcmServiceException(Status.UnrecognizedOperation);
            }
        } catch (DcmServiceException e) {
            e.writeTo(rspCmd);
            rspData = null;
        }
        assoc.getAssociation().write(assocFact.newDimse(rq.pcid(), rspCmd, rspData));
    }

    private void doMultiRsp(ActiveAssociation assoc, Dimse rq, Command rspCmd, MultiDimseRsp mdr) throws IOException {
        Association a = assoc.getAssociation();
        if (mdr == null) {
            a.write(assocFact.newDimse(rq.pcid(), rspCmd));
            return;
        }
        int msgID = rq.getCommand().getMessageID();
        DimseListener cl = mdr.getCancelListener();
        if (cl != null)
            assoc.addCancelListener(msgID, cl);
        try {
            while (true) {
                rspCmd.putUS(Tags.Status, Status.Pending);
                Dataset ds;
                try {
                    ds = mdr.next(assoc, rq, rspCmd);
                } catch (DcmServiceException e) {
                    e.writeTo(rspCmd);
                    a.write(assocFact.newDimse(rq.pcid(), copy(rspCmd)));
                    return;
                }
                if (ds == null) {
                    if (rspCmd.isPending())
                        rspCmd.putUS(Tags.Status, Status.Success);
                    a.write(assocFact.newDimse(rq.pcid(), copy(rspCmd)));
                    return;
                }
                a.write(assocFact.newDimse(rq.pcid(), copy(rspCmd), ds));
            }
        } finally {
            assoc.removeCancelListener(msgID);
            mdr.release();
        }
    }

    private static Command copy(Command c) {
        Command n = objFact.newCommand();
        n.putAll(c);
        return n;
    }

    protected void doCStore(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }

    protected void doCEcho(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        rspCmd.putUS(Tags.Status, Status.Success);
    }

    protected MultiDimseRsp doCFind(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }

    protected MultiDimseRsp doCMove(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }

    protected MultiDimseRsp doCGet(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }

    protected Dataset doNCreate(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }

    protected Dataset doNSet(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }

    protected Dataset doNAction(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }

    protected Dataset doNEventReport(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }

    protected Dataset doNGet(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }
}
