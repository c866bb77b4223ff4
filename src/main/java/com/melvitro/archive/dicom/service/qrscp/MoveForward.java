/*
 * Answers an incoming C-MOVE by forwarding it to one or more configured remote archives and then
 * sending the final C-MOVE response on the requester's association. With one destination the
 * request identifier is moved straight through. With several, an IMAGE-level C-FIND is run first,
 * and its results are buffered per destination in MoveForwardDstInfo entries. Each instance is
 * then requested from one destination at a time, chosen either by the configured order or by batch
 * size. Each batch runs on its own thread, whose C-MOVE responses come back through dimseReceived;
 * a failure marks that destination bad and hands its instances out again.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.config.forward.RetrieveForwardGroupCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.send.MoveScu;
import com.melvitro.util.LockObject;
import com.melvitro.util.LockObjectControlTable;
import com.melvitro.util.Util;

import config.AEData;
import config.AeDataMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.DimseListener;

public class MoveForward implements DimseListener
{
    private ArchiveLogMessage log;
    private DcmSrvCfg dcmSrvCfg;
    private Association moveAssoc; 
    private int movePcid;
    private Dimse moveRQ;
    private Dataset moveData;
    private final static DcmObjectFactory objFact = DcmObjectFactory.getInstance();
    /**
     * Set by cancelListener when the requester sends C-CANCEL for this message ID. It stops the
     * C-FIND loop and the final distribution, and turns the final status into the cancel status.
     */
    private boolean canceled = false;
    /**
     * Set of failure keys, each mapped to itself. These are normally SOP Instance UIDs, but in the
     * single-destination case the table can hold the patient, study or series ID of the request
     * instead. A UID is removed again when a retry gives it to another destination, so whatever is
     * left at the end is reported as failed.
     */
    private final Hashtable failedIUIDsTable = new Hashtable();
    private int warnings = 0;
    private int completed = 0;
    private int remaining = Integer.MAX_VALUE;
    private static final AssociationFactory af = AssociationFactory.getInstance();
    private static final DcmObjectFactory of = DcmObjectFactory.getInstance();
    /**
     * Maps each SOP Instance UID to the destination it was last requested from. Both distribution
     * methods skip an instance already present here; tryOnOtherDst removes it so it can be
     * requested elsewhere.
     */
    private HashMap requestedInstances = new HashMap();
    /**
     * Becomes true once the first buffer reaches the find buffer size, so only one early
     * distribution happens during the C-FIND; the rest waits until the query ends.
     */
    private boolean isFirstMove = false;
    private RetrieveForwardGroupCfg fgr = null;
    /**
     * Maps each destination name to its MoveForwardDstInfo buffer, created on the first result
     * from that destination.
     */
    private HashMap mapAllDst = new HashMap();
    private String moveUid;
    private String calling;
    private String moveDst;
    private String called;
    /**
     * Error texts added by this class and by the move threads; any entry makes the constructor
     * throw instead of answering.
     */
    private Vector vecErrors = new Vector();
    private LockObject lock = new LockObject("MoveForward");
    /**
     * Holds one entry per started move thread, keyed by the thread's hash code. An entry is
     * removed when its thread ends or when its destination reports a failed response.
     */
    private LockObjectControlTable moveControlTable = new LockObjectControlTable(lock);
    
    public MoveForward(
        ArchiveLogMessage log,
        DcmSrvCfg dcmSrvCfg,
        ActiveAssociation actMoveAssoc,
        int movePcid,
        Dimse moveRQ,
        Dataset moveData,
        RetrieveForwardGroupCfg fgr,
        String moveDst)
        throws Exception
    {
        try
        {
            this.log = log;
            this.dcmSrvCfg = dcmSrvCfg;
            this.moveAssoc = actMoveAssoc.getAssociation();
            this.movePcid = movePcid;
            this.moveRQ = moveRQ;
            this.moveData = moveData;
            this.fgr = fgr;
            // The requested move destination is mapped once here and passed on unchanged to every
            // forwarded C-MOVE.
            this.moveDst = AeDataMap.mapAet(moveDst);
            log.addInfo("MoveForward ...");
            
            // The forwarded C-MOVEs reuse the SOP class the requester proposed on this
            // presentation context.
            this.moveUid = moveAssoc.getProposedPresContext(movePcid).getAbstractSyntaxUID();
            this.calling = moveAssoc.getCallingAET();

            Command moveRQCmd = moveRQ.getCommand();
            // cancelListener is a field initializer, so it already exists at this point.
            // Registering it under the request's message ID routes that requester's C-CANCEL to
            // it.
            actMoveAssoc.addCancelListener(moveRQCmd.getMessageID(), cancelListener);
            
            this.called = moveAssoc.getCalledAET();
            
            // With one destination no C-FIND is done: the request identifier is forwarded in a
            // single C-MOVE on this thread, and the final response is sent right after, even if
            // that move failed. If the association or the request itself fails, the error is
            // thrown instead, as with several destinations.
            if(fgr.getListCFindCMoveDest().length == 1)
            {
                // special handling for only one dest, avoid preCFind before CMove
                log.info("having a single destination '" +  fgr.getListCFindCMoveDest()[0] + "' - avoid preCFind before CMove");

                // This object is passed as the DimseListener, so dimseReceived counts the
                // forwarded move's responses and collects any failed UIDs before the final
                // response is built.
                MoveScu move = new MoveScu(fgr.getDcmSrvSocketFac(),moveUid,this,log);
                String dst = fgr.getListCFindCMoveDest()[0];
                try 
                {
                    AEData aeData = AeDataMap.getAeData(dst);
                    move.openAssociation(aeData,getFgr().getConnectSettings(),getCalling());
                    move.move(moveData,getMoveDst());
                } 
                catch (Exception e) 
                {
                    log.addError("MoveForwardThread error : " + dst + " :" + e.getMessage(),e);
                    getVecErrors().addElement(dst + ":" + e.getMessage());
                    throw e;
                } 
                finally 
                {
                    move.closeAssoc();
                    getMoveControlTable().remove(this.hashCode() + "");
                }
                notifyMoveFinished();
            }
            else
            {
                log.info("having multiple destinations '" +  fgr.getListCFindCMoveDest().length + "' - do preCFind before CMove");

                Dataset findDs = buildFindDS();
                log.addInfo("start ForwardMultiCFindRsp ....");
                // Queries the configured destinations and yields their results one at a time
                // through next(); each result carries the destination it came from.
                ForwardMultiCFindRsp multiDimseRsp =
                    new ForwardMultiCFindRsp(
                        new QRResultHandle(findDs,called,calling,dcmSrvCfg,log),
                        fgr,
                        findDs,
                        moveAssoc.getCalledAET(),
                        // Patient Root Query/Retrieve Information Model - FIND
                        "1.2.840.10008.5.1.4.1.2.1.1",
                        moveRQ.getTransferSyntaxUID(),
                        true);
    
                Dataset ds = null;
                // Each result is handled under this object's monitor, the same one the
                // synchronized tryOnOtherDst methods use. Failure handling from move threads
                // therefore cannot interleave with buffering and distribution. next() runs before
                // canceled is checked, so a cancel takes effect after the current call.
                while ((ds = multiDimseRsp.next(null,null,null)) != null && !canceled)
                synchronized (this)
                {
                    // destination AE title of the found instance
                    String dst = ds.getString(0x00090012);
                    MoveForwardDstInfo dstInfo = (MoveForwardDstInfo)mapAllDst.get(dst);
                    if(dstInfo == null)
                    {
                        dstInfo = new MoveForwardDstInfo(dst,this,log);
                        mapAllDst.put(dst,dstInfo);
                    }
                    
                    // After a destination reports a failure, its further C-FIND results are
                    // dropped so no new instances go to it.
                    if(dstInfo.isErrorDst())
                    {
                        log.addInfo("isErrorDst >" + dst);
                        continue;
                    }
                    
                    // Results are buffered by SOP Instance UID; a duplicate UID from the same
                    // destination replaces the earlier dataset.
                    dstInfo.put(ds.getString(Tags.SOPInstanceUID),ds);
                    
                    // Example: with a find buffer size of 50, the 50th result for any one
                    // destination triggers a single distribution of everything buffered so far,
                    // across all destinations. Later results only accumulate until the query ends.
                    if(!isFirstMove && dstInfo.size() >= fgr.getFindBufferSize())
                    {
                        log.addInfo("MoveForward move fist  dstInfo.size() = " + dstInfo.size());
                        isFirstMove = true;
                        if(!fgr.isIgnoreOrdering())
                        {
                            log.addInfo("MoveForward moveOrdered ...");
                            moveOrdered(null);
                        }
                        else
                        {
                            log.addInfo("MoveForward moveIgnoreOrdering ...");
                            moveIgnoreOrdering(null);
                        }
                    }
                }
                log.addInfo("MoveForward C-FIND finished move rest  ----------------------");
                // After the query, the remaining unrequested instances are handed out; those
                // already requested in the first pass are skipped through requestedInstances.
                if(!canceled)
                synchronized (this)
                {
                    if(!fgr.isIgnoreOrdering())
                    {
                        log.addInfo("MoveForward moveOrdered ...");
                        moveOrdered(null);
                    }
                    else
                    {
                        log.addInfo("MoveForward moveIgnoreOrdering ...");
                        moveIgnoreOrdering(null);
                    }
                }
                log.addInfo("MoveForward C-FIND finished ----------------------");
                // Blocks on the lock shared with moveControlTable while the started move threads
                // run. Retries started from dimseReceived add entries of their own.
                lock.lockAndWait();
                
                String errors = "";
                try 
                {
                    // A failure to read the C-FIND errors is printed and otherwise ignored,
                    // leaving only the move errors.
                    errors = multiDimseRsp.getErrors();
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
                
                for(int i = 0;i< vecErrors.size();i++)
                {
                    errors += vecErrors.get(i) + "\n";
                }
                
                // Any C-FIND or move error makes the constructor throw, so in that case no final
                // response is sent from here.
                if(errors.trim().length() > 0)
                    throw new Exception(errors);
                
                notifyMoveFinished();
            }
        }
        catch (Exception e)
        {
            log.addError("MoveForward error :",e);
            throw e;
        }
    }
    
    /**
     * Walks the destinations in configured order and gives each unrequested instance to the first
     * one that has it buffered. Example: with list [A, B] and X buffered at both, A claims X in
     * requestedInstances and B's pass skips it. One move thread starts per destination with a
     * non-empty batch. When failedUIDs is given, each instance handed out here is removed from it.
     */
    private void moveOrdered(Hashtable failedUIDs)
    {
        log.addInfo("moveOrdered ....");
        
        long stop = System.currentTimeMillis();
        String[] dst = fgr.getListCFindCMoveDest();
        for(int i = 0;i < dst.length;i++)
        {
            HashMap map = new HashMap();
            // A configured destination that returned no C-FIND results has no buffer and is
            // skipped.
            if(mapAllDst.containsKey(dst[i]))
            {
                MoveForwardDstInfo dstInfo = (MoveForwardDstInfo)mapAllDst.get(dst[i]);
                Iterator it = dstInfo.keySet().iterator();
                while(it.hasNext())
                {
                    String key = it.next().toString();
                    if(requestedInstances.containsKey(key))
                    {
                        log.addFine("allready moved ..." + key);
                        continue;
                    }

                    requestedInstances.put(key,dstInfo.getDst());
                    
                    if(failedUIDs != null)
                    {
                        log.addInfo("is failed uid :" + key + " try again on Dst: " + dstInfo.getDst());
                        failedUIDs.remove(key);
                    }
                    
                    log.addInfo("move uid :" + key + " on Dst: " + dstInfo.getDst());
                    map.put(key,dstInfo.get(key));
                }
                log.addInfo("move from dst >" + dstInfo.getDst() + " size >" + map.size());
                if(map.size() > 0)
                    dstInfo.move(map,objFact.newDataset());
            }
            else
            {
                log.addInfo("calculateOrderedMove .. no move data found for >" + dst[i]);
            }
        }
        log.addInfo("handle moveOrdered start in >" + (System.currentTimeMillis() - stop));
    }
    
    /**
     * Spreads instances without regard to configured order. Each unrequested UID goes wherever
     * addToIgnoreOrdering puts it, batches are collected per destination in map, and then one move
     * thread starts for each destination that has a batch.
     */
    private void moveIgnoreOrdering(Hashtable failedUIDs)
    {
        log.addInfo("moveIgnoreOrdering ....");
        long stop = System.currentTimeMillis();
        
        Iterator it = mapAllDst.keySet().iterator();
        HashMap map = new HashMap();
        while(it.hasNext())
        {
            String dst = it.next().toString();

            MoveForwardDstInfo dstInfo = (MoveForwardDstInfo)mapAllDst.get(dst);
            Iterator ite = dstInfo.keySet().iterator();
            while(ite.hasNext())
            {
                String id = ite.next().toString();
                if(requestedInstances.containsKey(id))
                    continue;
                              
                String usedDst = addToIgnoreOrdering(id,map);

                if(failedUIDs != null)
                {
                    log.addInfo("is failed uid :" + id + " try again on other dst ");
                    failedUIDs.remove(id);
                }
                
                log.addInfo("move uid :" + id + " on Dst: " + usedDst);
                requestedInstances.put(id,usedDst);
            }
        }

        it = mapAllDst.keySet().iterator();
        while(it.hasNext())
        {
            String dst = it.next().toString();
            MoveForwardDstInfo dstInfo = (MoveForwardDstInfo)mapAllDst.get(dst);
            
            HashMap mapDst = (HashMap)map.get(dst);
            if(mapDst == null)
            {
                log.addInfo("no move from dst >" + dst + " map null");
                continue;
            }
            else
            {
                log.addInfo("move from dst >" + dst + " size >" + mapDst.size());
                dstInfo.move(mapDst,objFact.newDataset());
            }
        }
        System.out.println("handle moveIgnoreOrdering start in >" + (System.currentTimeMillis() - stop));
    }
    
    /**
     * Picks a destination for one instance among those that buffered it. The first such
     * destination met that has no batch yet takes it at once; otherwise the one with the smallest
     * batch does. Example: X is buffered at A (batch of 3) and B (batch of 1), so X joins B's
     * batch and "B" is returned. The id always comes from one of the buffers, so at least one
     * destination matches.
     */
    private String addToIgnoreOrdering(String id,HashMap map)
    {
        Iterator it = mapAllDst.keySet().iterator();
        int lastCnt = Integer.MAX_VALUE;
        HashMap usedMap = null;
        MoveForwardDstInfo usedDstInfo = null;
        while(it.hasNext())
        {
            String dst = it.next().toString();
            MoveForwardDstInfo dstInfo = (MoveForwardDstInfo)mapAllDst.get(dst);
            if(dstInfo.containsKey(id))
            {
                HashMap mapDst = (HashMap)map.get(dst);
                if(mapDst == null)
                {
                    mapDst = new HashMap();
                    mapDst.put(id,dstInfo.get(id));
                    map.put(dst,mapDst);
                    return dst;
                }
                else if(mapDst.size() < lastCnt)
                {
                    usedMap = mapDst;
                    usedDstInfo = dstInfo;
                    lastCnt = mapDst.size();
                }
            }
        }
        
        usedMap.put(id,usedDstInfo.get(id));
        return usedDstInfo.getDst();
    }
    
    /**
     * @see org.dcm4che.net.DimseListener#dimseReceived(org.dcm4che.net.Association, org.dcm4che.net.Dimse)
     */
    public void dimseReceived(Association assoc, Dimse dimse)
    {
        // Handles C-MOVE responses from every forwarded move, whether from the single-destination
        // path or from a move thread. Each success response adds one to completed, pending is
        // ignored, and any other status counts as a failure.
        Command cmd = dimse.getCommand();
        Dataset ds = null;
        try
        {
            ds = dimse.getDataset();
        }
        catch (IOException e)
        {
            log.addError("Error read Move Response :" + e.getMessage(),e);
        }
        int status = cmd.getStatus();
        switch (status) 
        {
            case 0:
                completed++;
                break;
            case 65280:
                // PENDING, Ignore
                break;
            default:
            {
                // Other error
                if(fgr.getListCFindCMoveDest().length > 1)
                {
                    // With several destinations, the failed UIDs in the response are retried
                    // elsewhere; if the response lists none, every instance buffered for that
                    // destination is retried. The destination comes from the association property
                    // set by the move thread.
                    String[] failedUIDs = ds != null ? ds.getStrings(Tags.FailedSOPInstanceUIDList) : null;
                    if(failedUIDs != null)
                    {
                        tryOnOtherDst(failedUIDs,assoc.getProperty("PrivateForwardDst") + "");
                    }
                    else
                    {
                        tryOnOtherDst(assoc.getProperty("PrivateForwardDst") + "");
                    }
                    vecErrors.addElement("moveErr : " + assoc.getProperty("PrivateForwardDst") + " " + dimse.getCommand().getString(Tags.ErrorComment));
                    // The failing thread's entry leaves moveControlTable here; the thread's own
                    // finally block removes the same key again.
                    moveControlTable.remove(assoc.getProperty("MoveThreadID") + "");
                }
                else
                {
                     // With one destination there is nowhere to retry, so the failed UIDs are
                     // recorded. If the response lists none, the first present key of the request
                     // is recorded instead: patient ID, then study, series and SOP instance UID. A
                     // non-empty table turns the final status into the failure status.
                     String[] failedUIDs = ds != null ? ds.getStrings(Tags.FailedSOPInstanceUIDList) : null;
                    if(failedUIDs != null)
                    {
                        for(String uid : failedUIDs)
                        {
                            failedIUIDsTable.put(uid,uid);
                        }
                    }
                    else
                    {
                        if(moveData.getString(Tags.PatientID) != null)
                        {
                            failedIUIDsTable.put(moveData.getString(Tags.PatientID),moveData.getString(Tags.PatientID));
                        }
                        else if(moveData.getString(Tags.StudyInstanceUID) != null)
                        {
                            failedIUIDsTable.put(moveData.getString(Tags.StudyInstanceUID),moveData.getString(Tags.StudyInstanceUID));
                        }
                        else if(moveData.getString(Tags.SeriesInstanceUID) != null)
                        {
                            failedIUIDsTable.put(moveData.getString(Tags.SeriesInstanceUID),moveData.getString(Tags.SeriesInstanceUID));
                        }
                        else if(moveData.getString(Tags.SOPInstanceUID) != null)
                        {
                            failedIUIDsTable.put(moveData.getString(Tags.SOPInstanceUID),moveData.getString(Tags.SOPInstanceUID));
                        }
                    }
                    vecErrors.addElement("moveErr : " + dimse.getCommand().getString(Tags.ErrorComment));
                }
            }
        }
    }
    
    /**
     * Marks the destination as errored, records each failed UID, and drops it from that
     * destination's buffer. A UID is freed in requestedInstances only if it was requested from
     * this destination, so an instance already given elsewhere is not requested twice.
     * Distribution then runs again, which also starts moves for anything buffered but not yet
     * requested. Example: X fails at A and is buffered at B, so the rerun gives X to B and removes
     * it from failedIUIDsTable.
     */
    private synchronized void tryOnOtherDst(String[] failedUIDs,String dst)
    {
            // protect against cocurrent modification
        synchronized (requestedInstances)
        {
            MoveForwardDstInfo dstInfo = (MoveForwardDstInfo)mapAllDst.get(dst);
            synchronized(dstInfo)
            {
                dstInfo.setIsErrorDst(true);
                
                for(int i = 0;i < failedUIDs.length;i++)
                {
                    String uid = failedUIDs[i];
                    failedIUIDsTable.put(uid,uid);
                    if(dst.equals(requestedInstances.get(uid)))
                    {
                        requestedInstances.remove(uid);
                        System.out.println("tryOnOtherDst >" + failedUIDs[i]);
                    }
                    else
                    {
                        System.out.println("do not remove uid >" + failedUIDs[i] + " .. not on this dst requested !!");
                    }
                    
                    dstInfo.remove(uid);
                }
            }
        }
        
        if(!fgr.isIgnoreOrdering())
        {
            moveOrdered(failedIUIDsTable);
        }
        else
        {
            moveIgnoreOrdering(failedIUIDsTable);
        }
    }
    
    /**
     * Same as the other overload, but for a failed response without a UID list: every instance
     * buffered for the destination is treated as failed.
     */
    private synchronized void tryOnOtherDst(String dst)
    {
        // protect against cocurrent modification
        synchronized (requestedInstances)
        {
         
            synchronized(mapAllDst)
            {
                MoveForwardDstInfo dstInfo = (MoveForwardDstInfo)mapAllDst.get(dst);
                synchronized(dstInfo)
                {
                    dstInfo.setIsErrorDst(true);
                    // Iterates a copy because the loop removes entries from dstInfo itself.
                    Iterator it = ((HashMap)dstInfo.clone()).keySet().iterator();
                    while(it.hasNext())
                    {
                        String uid = it.next().toString();
                        System.out.println("requestedInstances.get(uid) >" + requestedInstances.get(uid));
                        failedIUIDsTable.put(uid,uid);
                        Object rqDst = requestedInstances.get(uid);
                        if(rqDst != null && rqDst.toString().equals(dst))
                        {
                            requestedInstances.remove(uid);
                            System.out.println("tryOnOtherDst >" + uid);
                        }
                        else if(rqDst != null)
                        {
                            System.out.println("do not remove uid >" + uid + " .. not on this dst requested !!");
                        }
                        else
                            System.out.println("rqDst UID is null >" + uid);
                        
                        dstInfo.remove(uid);
                        
                    }
                }
            }
            
        }
        
        if(!fgr.isIgnoreOrdering())
        {
            moveOrdered(failedIUIDsTable);
        }
        else
        {
            moveIgnoreOrdering(failedIUIDsTable);
        }
    }
    
    /**
     * Builds the C-FIND identifier at IMAGE level, copying the patient, study, series and SOP
     * instance keys from the move request so that matches are asked for at instance level.
     */
    private Dataset buildFindDS() throws Exception
    {
        log.addFine("buildFindDS ..................");
        if(log.shouldLog(Level.FINEST))
            log.addFine("buildFindDS moveDataset :",Util.getDsDump(moveData,log,Level.FINEST));
        
        Dataset findDs = objFact.newDataset();
        findDs.putST(Tags.QueryRetrieveLevel,"IMAGE");
        findDs.putST(Tags.PatientID,moveData.getString(Tags.PatientID));
        findDs.putST(Tags.StudyInstanceUID,moveData.getString(Tags.StudyInstanceUID));
        findDs.putST(Tags.SeriesInstanceUID,moveData.getString(Tags.SeriesInstanceUID));
        findDs.putST(Tags.SOPInstanceUID,moveData.getString(Tags.SOPInstanceUID));
        
        if(log.shouldLog(Level.FINEST))
            log.addFine("buildFindDS findDataset :",Util.getDsDump(findDs,log,Level.FINEST));
         
        return findDs;
    }
    
    private void notifyMoveFinished()
    {
        log.addFine("notifyMoveFinished");
        // Uses the cancel status when canceled, otherwise the failure status when failedIUIDsTable
        // has entries, otherwise 0. The failed keys go out as the Failed SOP Instance UID List
        // only when there are any.
        int status = canceled ? 65024 : !failedIUIDsTable.isEmpty() ? 45056 : 0;
        Dataset ds = null;
        if(!failedIUIDsTable.isEmpty())
        {
            ds = of.newDataset();
            ds.putUI(Tags.FailedSOPInstanceUIDList,mapToArray(failedIUIDsTable));
        }
        notifyMoveSCU(status,ds);
    }
    
    /**
     * Sends one response on the requester's presentation context. A write failure clears
     * moveAssoc, after which nothing more is sent.
     */
    private void notifyMoveSCU(int status,Dataset ds)
    {
        if (moveAssoc != null)
        {
            Command cmd = makeMoveRsp(status);
            try 
            {
                if(log.shouldLog(Level.FINEST))
                    log.addFinest("makeMoveRsp :",Util.getDsDump(ds,log,Level.FINEST));
                moveAssoc.write(af.newDimse(movePcid,cmd,ds));
            } catch (Exception e)
            {
                moveAssoc = null;
            }
        }
    }
    
    /**
     * Echoes the request's message ID and affected SOP class. completed counts success responses
     * from the forwarded moves, and the failed count is the number of keys still in
     * failedIUIDsTable.
     */
    private Command makeMoveRsp(int status)
    {
        Command rspCmd = of.newCommand();
        Command cmd = moveRQ.getCommand();        
        rspCmd.initCMoveRSP(cmd.getMessageID(),cmd.getAffectedSOPClassUID(),status);
        // Number of Completed Sub-operations
        rspCmd.putUS(0x1021,completed);
        // Number of Warning Sub-operations
        rspCmd.putUS(0x1023,warnings);
        // Number of Failed Sub-operations
        rspCmd.putUS(0x1022,failedIUIDsTable.size());
        return rspCmd;
    }

    /**
     * @return Returns the calling.
     */
    public String getCalling()
    {
        return calling;
    }

    /**
     * @return Returns the fgr.
     */
    public RetrieveForwardGroupCfg getFgr()
    {
        return fgr;
    }

    /**
     * @return Returns the movePcid.
     */
    public int getMovePcid()
    {
        return movePcid;
    }

    /**
     * @return Returns the moveUid.
     */
    public String getMoveUid()
    {
        return moveUid;
    }

    /**
     * @return Returns the moveDst.
     */
    public String getMoveDst()
    {
        return moveDst;
    }
    
    /**
     * Setting canceled only affects steps that check it later; moves already started keep running.
     */
    private DimseListener cancelListener = new DimseListener()
    {
        public void dimseReceived(Association assoc, Dimse dimse)
        {
            canceled = true;
            log.addFine("forward move Association is canceled Association : " + assoc + " dimse : " + dimse);
        }
    };

    /**
     * @return Returns the moveControlTable.
     */
    public LockObjectControlTable getMoveControlTable()
    {
        // Shared with MoveForwardDstInfo, which adds an entry for each thread it starts.
        return moveControlTable;
    }

    /**
     * Shared with the move threads, which add their errors to it.
     */
    public Vector getVecErrors()
    {
        return vecErrors;
    }
    
    /**
     * Collects the table's keys in iteration order; the values are ignored.
     */
    private String[] mapToArray(Hashtable map) 
    {
        Iterator it = map.keySet().iterator();
        int i = 0;
        String[] str = new String[map.size()];
        while (it.hasNext()) 
        {
            String id = it.next().toString();
            str[i] = id;
            i++;
        }
        return str;
    }
    
    public String getCalled()
    {
        return called;
    }

}
