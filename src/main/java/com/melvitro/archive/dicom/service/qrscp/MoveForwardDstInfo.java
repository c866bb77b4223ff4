/*
 * Buffers the C-FIND results for one forwarding destination, keyed by SOP Instance UID, and sends
 * a batch of them as one C-MOVE on a new thread. The thread builds an IMAGE-level identifier
 * listing every distinct patient, study and series ID in the batch plus the instance UIDs. It then
 * opens an association to the destination and tags it, so MoveForward.dimseReceived can tell which
 * destination and thread a failed response belongs to.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.send.MoveScu;

import config.AEData;
import config.AeDataMap;

import java.util.HashMap;
import java.util.Iterator;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

public class MoveForwardDstInfo extends HashMap
{
    private String dst = "";
    private MoveForward moveForward = null;
    /**
     * Set by MoveForward once this destination reports a failure; its later C-FIND results are
     * then dropped.
     */
    private boolean isErrorDst = false;
    public static final String PrivateForwardDst = "PrivateForwardDst";
    public static final String MoveThreadID = "MoveThreadID";
    private ArchiveLogMessage log = null;
    
    public MoveForwardDstInfo(String dst,MoveForward moveForward, ArchiveLogMessage log)
    {
        super();
        this.dst = dst;
        this.log = log;
        this.moveForward = moveForward;
    }
    
    public boolean isErrorDst()
    {
        return isErrorDst;
    }
    
    public void setIsErrorDst(boolean b)
    {
        isErrorDst = b;
    }
    
    private boolean firstMoveDone = false;
    
    public boolean isFirstMoveDone()
    {
        return firstMoveDone;
    }

    public void setFirstMoveDone(boolean firstMoveDone)
    {
        this.firstMoveDone = firstMoveDone;
    }



    public String getDst()
    {
        return dst;
    }
    
    public void move(HashMap toMove,Dataset ds)
    {
        MoveThread moveThred = new MoveThread(toMove,ds);
        // The key is the thread's hash code, the same value run() later passes through hashCode().
        // Putting it before start means the thread's removal can never come before the put.
        moveForward.getMoveControlTable().put(moveThred.hashCode() + "",dst);
        moveThred.start();
    }
    
    class MoveThread extends Thread
    {
        private HashMap mapInstances = null;
        private Dataset ds  = null;
        
        public MoveThread(HashMap mapInstances,Dataset ds)
        {
            this.mapInstances = mapInstances;
            this.ds = ds;
        }
        
        public void run()
        {
            Iterator it = mapInstances.keySet().iterator();
            
            // Used as sets, since only the keys matter, so each ID appears once in the identifier.
            // Example: ten instances of one series give one patient, one study and one series ID.
            HashMap mapPat = new HashMap();
            HashMap mapSty = new HashMap();
            HashMap mapSer = new HashMap();
            
            String instIds = "";
            String[] str = new String[mapInstances.size()];
            int i = 0;
            while(it.hasNext())
            {
                String inst = it.next().toString();
                Dataset ds = (Dataset)mapInstances.get(inst);
                
                String patID = ds.getString(Tags.PatientID);
                String styID = ds.getString(Tags.StudyInstanceUID);
                String serID = ds.getString(Tags.SeriesInstanceUID);
                
                if(!mapPat.containsKey(patID))
                    mapPat.put(patID,null);
                if(!mapSty.containsKey(styID))
                    mapSty.put(styID,null);
                if(!mapSer.containsKey(serID))
                    mapSer.put(serID,null);
                
                str[i] = inst;
                i++;
            }
                
            // Here ds is the dataset passed to move, because the loop's ds was local to the loop;
            // MoveForward passes a new empty dataset for each batch.
            ds.putST( Tags.QueryRetrieveLevel,"IMAGE");
            ds.putUI( Tags.PatientID,mapToArray(mapPat));
            ds.putUI( Tags.StudyInstanceUID,mapToArray(mapSty));
            ds.putUI( Tags.SeriesInstanceUID,mapToArray(mapSer));
            ds.putUI( Tags.SOPInstanceUID,str);

            MoveScu move = new MoveScu(moveForward.getFgr().getDcmSrvSocketFac(),moveForward.getMoveUid(),moveForward,log);
            try 
            {
                String privateDst = dst;
                String aeTitle = dst;
                // For that one literal destination name, the called AE title of the incoming
                // association is looked up instead, while the association is still tagged with the
                // literal name.
                if(dst.equals("spirit_db"))
                    aeTitle = moveForward.getCalled();
                AEData aeData = AeDataMap.getAeData(aeTitle);
                move.openAssociation(aeData,moveForward.getFgr().getConnectSettings(),moveForward.getCalling());
                // dimseReceived reads both properties back to find the buffer to retry and the
                // control table entry to remove.
                move.getAsoc().putProperty(PrivateForwardDst,privateDst);
                move.getAsoc().putProperty(MoveThreadID,hashCode() + "");
                move.move(ds,moveForward.getMoveDst());
            } 
            catch (Exception e) 
            {
                // Connection or request failures go to the shared error list, which makes the
                // MoveForward constructor throw at the end.
                log.addError("MoveForwardThread error : " + dst + " :" + e.getMessage(),e);
                moveForward.getVecErrors().addElement(dst + " :" + e.getMessage());
            } 
            finally 
            {
                move.closeAssoc();
                moveForward.getMoveControlTable().remove(this.hashCode() + "");
            }
        }
        
        /**
         * Returns the keys only; the null values are ignored.
         */
        private String[] mapToArray(HashMap map) 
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
    }
}
