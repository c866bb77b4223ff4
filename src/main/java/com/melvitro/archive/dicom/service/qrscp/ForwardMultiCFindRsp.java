/*
 * Fans one C-FIND query out to several configured destinations, each run by its own ForwardFind
 * thread, and hands their results back one at a time as pending responses of a multi-response
 * DIMSE service. The threads fill per-destination buffers through newDs and wake the responder
 * through a per-destination lock object and this instance's monitor. next drains those buffers
 * either strictly in destination order or from whichever destination has data, and drops results
 * whose key for the query level was already sent. Once every destination is exhausted, a plain
 * find answers Success, or ProcessingFailure if any destination recorded an error.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.config.forward.RetrieveForwardGroupCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.send.DcmCFind;
import com.melvitro.util.LockObject;
import com.melvitro.util.Util;

import config.AEData;
import config.AeDataMap;

import java.util.ArrayList;
import java.util.HashMap;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public class ForwardMultiCFindRsp implements org.dcm4che.net.DcmServiceBase.MultiDimseRsp 
{
  /** Private tag (0009,0012) carrying the destination a forwarded result came from. */
  private static final int SOURCE_DST_TAG = 0x00090012;
  
  private final QRResultHandle qrhandle;
  private ArchiveLogMessage log;
  private boolean canceled = false;
  
  /**
   * Destinations still producing, in configured order; getNotOrderedResults and getOrderedResult
   * move each one to listFwFinished once it is done.
   */
  private ArrayList listFwFind;
  private ArrayList listFwFinished;
  
  /**
   * Tag whose value identifies one result at the query level; it stays 0 if the level is none of
   * the four handled below.
   */
  private int checkTag = 0;
  /**
   * Used as a set of key values already returned (the map values are null); ForwardFind threads
   * also read it in newDs to skip known keys.
   */
  private HashMap checkForwardMap;
  
  private RetrieveForwardGroupCfg fgr;
  private Dataset rqData;
  private String called;
  private boolean searchError = false;
  /**
   * When true, every destination after the first delays its start and its results by a time scaled
   * with its position.
   */
  private boolean setAllOtherWait = true;
  
  /**
   * Handshake flag between getNotOrderedResults, which sets it before checking buffers, and
   * releaseLock, which clears it when it notifies.
   */
  private boolean waitForAll = false;
  
  private String sopClass;
  private String tsxUid;
  private boolean isMoveFind = false;
  
  /**
   * cnt counts returned results and stop marks the end of startFind; both are only used in log
   * lines.
   */
  private int cnt = 0;
  private long stop = 0;
  
  /** Creates a new instance of ForwardMultiCFindRsp */
  public ForwardMultiCFindRsp(QRResultHandle qrhandle, RetrieveForwardGroupCfg fgr, Dataset rqData, 
                                String called, String sopClass, String tsxUid, boolean isMoveFind) 
  {
    this.listFwFind = new ArrayList();
    this.listFwFinished = new ArrayList();
    this.checkForwardMap = new HashMap();
    this.qrhandle = qrhandle;
    this.log = qrhandle.getLog();
    this.fgr = fgr;
    this.rqData = rqData;
    this.called = called;
    this.sopClass = sopClass;
    this.tsxUid = tsxUid;
    this.isMoveFind = isMoveFind;
    // The request must carry a query level; for example, STUDY makes StudyInstanceUID the key used
    // for duplicate checks.
    String qrLevel = rqData.getString(Tags.QueryRetrieveLevel);
    if(qrLevel.equals("PATIENT"))
      checkTag = Tags.PatientID;
    else if(qrLevel.equals("STUDY"))
      checkTag = Tags.StudyInstanceUID;
    else if(qrLevel.equals("SERIES"))
      checkTag = Tags.SeriesInstanceUID;
    else if(qrLevel.equals("IMAGE"))
      checkTag = Tags.SOPInstanceUID;
    
    // Holding back lower destinations only matters when results are taken in order and several
    // threads run at once.
    if(fgr.isIgnoreOrdering() || !fgr.isThreadedSearch())
      setAllOtherWait = false;
    
    // The timing in the log lines starts after the searches are launched.
    startFind();
    this.stop = System.currentTimeMillis();
  }
  
  /**
   * Joins with a trailing comma, e.g. {"A","B"} gives "A,B,".
   */
  private String stringAtoString(String[] arg)
  {
    if(arg == null)
      return "null";
    
    String sh = "";
    for(int i = 0; i < arg.length; ++i)
    {
      sh += arg[i]+",";
    }
    return sh;
  }
  
  /**
   * Creates one ForwardFind per configured destination; in threaded mode all are started here,
   * otherwise only the first, and the rest are started lazily when isFinished first asks about
   * them.
   */
  public void startFind()
  {
    String[] dest = fgr.getListCFindCMoveDest();
    log.addInfo("Forward Dst. : "+stringAtoString(dest));
    
    for(int i = 0; i < dest.length; ++i)
    {
      ForwardFind fwFind = new ForwardFind(fgr, called, dest[i], rqData);
      listFwFind.add(fwFind);
      // This reserved destination name is answered by the local query handle through ownSearch
      // instead of a remote association.
      if(fwFind.getDst().equals("spirit_db"))
      {
        fwFind.setOwnFind(true);
      }
      // The first destination is never held back; the position is stored so later hold times scale
      // with it.
      fwFind.setAllOtherWait(i == 0 ? false : setAllOtherWait, i);

      if(fgr.isThreadedSearch())
        fwFind.start();
    }
    
    if(!fgr.isThreadedSearch())
    {
      ForwardFind fwFind = (ForwardFind)listFwFind.get(0);
      fwFind.start();
    }
  }
  
  /** Returns the DimseListener for cancel. */
  public org.dcm4che.net.DimseListener getCancelListener()
  {
    return new org.dcm4che.net.DimseListener()
        {
          public void dimseReceived(Association assoc, Dimse dimse)
          {
            // The flag makes the next call to next return null; each destination's search is then
            // cancelled.
            canceled = true;
            log.addFine("Forward find Association is canceled Association : "+assoc+" dimse : "+dimse);
            for(int i = 0; i < listFwFind.size(); ++i)
            {
              log.addFine("try to cancle : "+((ForwardFind)listFwFind.get(i)).getDst());
              ((ForwardFind)listFwFind.get(i)).cancel();
            }
          }
        };
  }

  /** Returns the next forwarded result with pending status, or null when no more results are available. */
  public Dataset next(ActiveAssociation assoc, Dimse rq, Command rspCmd) 
                                                      throws DcmServiceException
  {   
    Dataset data = null;
    // After a cancel no more results are fetched; a plain find reports Cancel status, while a
    // move-find leaves the status untouched.
    if(canceled)
    {
      if(!isMoveFind)
      {
        log.addInfo("ForwardMultiCFindRsp is canceled .. ");
        if(rspCmd != null)
          rspCmd.putUS(Tags.Status, org.dcm4che.net.Status.Cancel);
        
        log.addInfo("Returned result Cnt : "+cnt+" in :" +(System.currentTimeMillis() - stop));
      }
    }
    else
    {
      try
      {
        data = getNextDs();
      }
      catch(Exception e)
      {
        log.addError("ForwardMultiCFindRsp next error : ", e);
      }
      // A null result means every destination is exhausted or fetching failed; collected
      // destination errors are then raised as ProcessingFailure for a plain find.
      if (data == null)
      {
        if(!isMoveFind && searchError)
        {
          throwErrors(true);
        }
        else if(!isMoveFind)
        {
          rspCmd.putUS(Tags.Status, org.dcm4che.net.Status.Success);
        }
        log.addFine("ForwardMultiCFindRsp next RSP dataset == null return Status.Success ");
        log.addInfo("Returned result Cnt : "+cnt+" in :" +(System.currentTimeMillis() - stop));
      } 
      else 
      {
        ++cnt;

        // SOURCE_DST_TAG was set by getOrderedResult or getNotOrderedResults to name the
        // destination that produced this result.
        log.addInfo(data.getString(checkTag) +" from: "+data.getString(SOURCE_DST_TAG));
        // When configured, the retrieve AE title is replaced by the called AE title.
        if(fgr.isSetOwnRetrieveAet())
          data.putST(Tags.RetrieveAETitle, called);
        
        if(rspCmd != null)
          rspCmd.putUS(Tags.Status, org.dcm4che.net.Status.Pending);
      }
    }
    
    // strip the internal source tag before the result is sent
    if(!isMoveFind && data != null)
    {
      // The trace dump is taken before the source tag is removed, so it still shows which
      // destination answered.
      if(log.shouldLog(java.util.logging.Level.FINEST) || 
         (log.stl() != null && log.stl().shouldLog().trace()))
        log.bufferTraceMP(Util.getDsDump(data, log).toString(), "CFindResponse");
      
      data.remove(SOURCE_DST_TAG);
    }
    return data;
  }
  
  public String getErrors() throws DcmServiceException
  {
    return throwErrors(false);
  }
  
  /**
   * Builds one line per recorded exception, e.g. "FindError :B : timeout\n"; only destinations
   * already moved to listFwFinished contribute.
   */
  public String throwErrors(boolean throwError) throws DcmServiceException
  {
    if(!searchError)
      return "";
    String error = "FindError :";
    for(int i=0; i < listFwFinished.size(); ++i)
    {
      java.util.Vector vecErrors = ((ForwardFind)listFwFinished.get(i)).getVecErrors();
      if(vecErrors.size() > 0)
      {
        for(int j = 0; j < vecErrors.size(); ++j)
        {
          error += ((ForwardFind)listFwFinished.get(i)).getDst()+" : "+((Exception)
                  vecErrors.elementAt(j)).getMessage()+"\n";
        }
      }
    }
    log.addInfo("ForwardMutliCFindRsp errors >"+error);
    if(throwError) throw new org.dcm4che.net.DcmServiceException(org.dcm4che.net.Status.ProcessingFailure, error);
    return error;
  }
  
  /**
   * Replaces the list that next drains; the threads started in the constructor keep running
   * regardless.
   */
  public void setForwardFinds(ArrayList list)
  {
    this.listFwFind = list;
  }
  
  private Dataset getNextDs() throws Exception
  {
    if(fgr.isIgnoreOrdering())
    {
      return getNotOrderedResults();
    }
    else
    {
      return getOrderedResult();
    }
  }
  
  /**
   * Takes the first destination in the list that has buffered data; if none has any, usedFw ends
   * as the last destination and its empty buffer leads to the finished check below.
   */
  private Dataset getNotOrderedResults() throws Exception
  {
    // waitForAll is set before the buffers are checked and the destinations polled, so that a
    // flush, finish or error from now on is not missed by the wait below.
    synchronized(this)
    {
      waitForAll = true;
    }
    ForwardFind usedFw = null;
    for(int i = 0; i < listFwFind.size(); ++i)
    {
      usedFw = (ForwardFind)listFwFind.get(i);
      if(usedFw.listForwardDs.size() > 0)
        break;
    }
    
    if(usedFw.listForwardDs.size() > 0)
    {
      Dataset ds = (Dataset)usedFw.listForwardDs.get(0);
      usedFw.listForwardDs.remove(0);
      if(!isMoveFind)
      {
        String checkTagStr = ds.getString(checkTag);
        // A key already returned is skipped by recursing for the next result.
        if(checkForwardMap.containsKey(checkTagStr))
        {
          return getNotOrderedResults();
        }
        checkForwardMap.put(checkTagStr, null);
      }
      
      ds.putST(SOURCE_DST_TAG, usedFw.getDst());
      return ds;
    }
    else
    {
      boolean allFinished = true;
      // Removes finished destinations while iterating: with three entries where the first is
      // finished, index 0 is removed at i=0, and i=1 then reads index 0, the former second entry.
      for(int i = 0, removed = 0, size = listFwFind.size(); 
                                              (i < size) && (i-removed>=0); i++)
      {
        if(!((ForwardFind)listFwFind.get(i-removed)).isFinished())
          allFinished = false;
        else
        {
          listFwFinished.add(listFwFind.get(i-removed));
          listFwFind.remove(i-removed);
          removed++;
        }
      }
      
      log.addFine(" allFinished >"+allFinished);
      
      // The wait only happens if no releaseLock ran since waitForAll was set at the top; otherwise
      // the flag is already false and the search recurses at once.
      if(!allFinished)
      {
        synchronized(this)
        {
          if(waitForAll)
            this.wait();
        }
        return getNotOrderedResults();
      }
      else return null;
    }
  }
  
  /**
   * Drains only the head destination; the next one is served only after the head has finished.
   */
  private Dataset getOrderedResult() throws Exception
  {
    if(listFwFind.size() > 0)
    {
      
      ForwardFind fwFind = (ForwardFind)listFwFind.get(0);
      if(fwFind.listForwardDs.size() > 0)
      {
        Dataset ds = (Dataset)fwFind.listForwardDs.get(0);
        fwFind.listForwardDs.remove(0);
        if(!isMoveFind)
        {
          String checkTagStr = ds.getString(checkTag);
          if(checkForwardMap.containsKey(checkTagStr))
          {
            return getOrderedResult();
          }
          checkForwardMap.put(checkTagStr, null);
        }
      
        ds.putST(SOURCE_DST_TAG, fwFind.getDst());
        return ds;
      }
      else
      {
        // Re-applies the hold flags so the current head is released from waitForSender and the
        // others move up one position.
        allOtherWait();
        
        Dataset ds = waitForOne(fwFind);
        // A null result from waitForOne means the head is finished, so it is moved to the finished
        // list and the next destination becomes the head.
        if(ds == null && listFwFind.size() > 0)
        {
          listFwFinished.add(fwFind);
          listFwFind.remove(0);
        }
        
        if(ds != null)
        {
          ds.putST(SOURCE_DST_TAG, fwFind.getDst());
          return ds;
        }
        return getOrderedResult();
      }
    }
    else return null;
  }
  
  private void allOtherWait() throws Exception
  {
    for(int i = 0; i < listFwFind.size(); ++i)
    {
      ((ForwardFind)listFwFind.get(i)).setAllOtherWait(i == 0 ? false : setAllOtherWait, i);
    }
  }
  
  /**
   * Blocks on the head's lock until its buffer passes the threshold, it finishes or it fails, then
   * re-enters getOrderedResult so the buffer is checked again.
   */
  private Dataset waitForOne(ForwardFind fwFind) throws Exception
  {
    if(fwFind.isFinished())
    {
      log.addFinest("oneFinished >"+fwFind.getDst());
      return null;
    }
    
    log.addFinest("wait for "+fwFind.getDst()+"no more results wait !!!");
    
    fwFind.waitMe();
    
    return getOrderedResult();
  }

  public void release()
  {
    // Flushes the messages collected in the shared log.
    log.log();
  }
  
  /**
   * One search thread per destination, holding that destination's result buffer, errors and lock.
   */
  public class ForwardFind extends Thread
  {
    /**
     * A Vector, because this thread appends while the responder thread reads and removes directly
     * from the outer class.
     */
    private java.util.Vector listForwardDs; 
    private RetrieveForwardGroupCfg fgr;
    private String calledAet;
    private String dst;
    private Dataset ds;
    
    private DcmCFind find;
    private boolean ownFind = false;
    private boolean ownFindFinished = false;
    
    private java.util.Vector vecErrors;
    
    private LockObject lockObjRq = null;
    
    private boolean isStarted = false;
    private boolean isAllOtherWait = false;
    private int retrievePos = 0;
    /**
     * The first release uses the first-find buffer size, all later ones the normal size.
     */
    private boolean isFirstResult = true;
    
    public ForwardFind(RetrieveForwardGroupCfg fg, String calledAet, String dst,
                       Dataset ds)
    {
      listForwardDs= new java.util.Vector();
      vecErrors = new java.util.Vector();
      this.fgr = fg;
      this.calledAet = calledAet;
      this.dst = dst;
      this.lockObjRq = new LockObject(dst+".Rq");
      this.ds = ds;
    
      // ownFind is still false here, since setOwnFind runs after construction, so a DcmCFind is
      // created for every destination; cancel and isFinished then check ownFind first.
      if(!ownFind)
      {
        find = new DcmCFind(fgr.getDcmSrvSocketFac(), sopClass, 
                tsxUid, this, log);
      }
    }
    
    public void setAllOtherWait(boolean b, int pos)
    {
      this.retrievePos = pos;
      boolean tmpB = this.isAllOtherWait;
      this.isAllOtherWait = b;
      // Only a change from held to released wakes a thread waiting in waitForSender.
      if(!b && tmpB)
      {
        try
        {
          synchronized(this)
          {
            this.notify();
          }
        }
        catch(Exception e)
        {
          log.addError("ForwardFind setAllOtherWait error : ", e);
        }
      }
    }
    
    private void waitMe() throws Exception
    {
      // Data already buffered means there is nothing to wait for.
      if(listForwardDs.size() > 0)
        return;
      lockObjRq.lockAndWait();
    }
    
    private void releaseLock()
    {
      lockObjRq.releaseLock();
      
      // Wakes the unordered responder too and clears waitForAll so it does not wait after this
      // release.
      synchronized(ForwardMultiCFindRsp.this)
      {
        if(waitForAll)
        {
          ForwardMultiCFindRsp.this.notify();
          waitForAll = false;
        }
      }
    }
    
    public void start()
    {
      // Guards against a second Thread.start, since both startFind and isFinished may call start.
      if(isStarted)
        return;
      isStarted = true;
      super.start();
    }
    
    public void waitForSender(long time)
    {
      if (isAllOtherWait)
      {
        try
        {
          // The hold scales with position, e.g. a time of 500 ms at position 2 waits up to 1000
          // ms; setAllOtherWait(false) ends it early.
          long waitTime = time * retrievePos;
          if (log.shouldLog(java.util.logging.Level.FINEST))
            log.addFinest(" lower prior find wait  " +
                          this.getDst() + " !!!!!!!!!!!! waitTime " + waitTime + " ! ");
          synchronized (this)
          {
            this.wait(waitTime);
          }
        }
        catch (Exception e)
        {
          log.addError("ForwardFind waitForSender error : ", e);
        }
      }
    }
    
    public void run()
    {
      // The configured initial hold applies before the association is opened.
      waitForSender(fgr.getAllOtherOpenWaitTime());
      isStarted = true;
      if(ownFind)
        ownSearch();
      else
      {
        try
        {
          // find was built with this thread, which provides the newDs and finished callbacks.
          AEData aeData = AeDataMap.getAeData(dst);
          find.openAssociation(aeData, fgr.getConnectSettings(), 
                                calledAet);

          find.doCFind(ds);
        }
        catch(Exception e)
        {
          log.addError("ForwardFind run error : ", e);
          addToVecErrors(e);
        }
      }
    }
    
    public void cancel()
    {
      if(find != null && !ownFind)
        find.cancel();
      else if(ownFind)
        ownFindFinished = true;
    }
    
    public boolean isFinished()
    {
      if(!isStarted)
      {
        start();
        return false;
      }
      // An error marks the destination finished even while results are still buffered.
      if(vecErrors.size() > 0)
      {
        return true;
      }
      
      else if(listForwardDs.size() > 0)
      {
        return false;
      }
      else if(find != null && !ownFind)
      {
        return find.isFinished();
      }
      else if(ownFind)
      {
        if(ownFindFinished)
          return true;
        else
          return false;
      }
      else
      {
        return true;
      }
    }
    
    public String getDst()
    {
      return dst;
    }
    
    public void finished()
    {
      log.addFinest(getDst()+" is finished !! releaseLock .. ");
      releaseLock();
    }
    
    /**
     * Called for each result; a held destination waits again before every result.
     */
    public void newDs(Dataset ds) throws Exception
    {
      if(isAllOtherWait)
        waitForSender(fgr.getAllOtherWaitTime());
      // Only keys already returned by next are known here; duplicates still in buffers are dropped
      // later when read.
      if(!isMoveFind)
      {
        String checkValue = ds.getString(checkTag);
        if(checkForwardMap.containsKey(checkValue))
        {
          return;
        }
      }
      listForwardDs.add(ds);
      // Exceeding the threshold wakes the responder, e.g. with a first size of 10 the 11th result
      // releases it, and each later result releases it again.
      if(listForwardDs.size() > 
                 (isFirstResult ? fgr.getFirstFindBufferSize() : fgr.getFindBufferSize()))
      {
        isFirstResult = false;
        releaseLock();
      }
    }
    
    public boolean isOwnFind()
    {
      return ownFind;
    }
    
    public void setOwnFind(boolean ownFind)
    {
      this.ownFind = ownFind;
    }
    
    /**
     * Runs the local query and feeds its results through newDs until it returns null or cancel
     * sets ownFindFinished.
     */
    private void ownSearch()
    {
      try
      {
        qrhandle.execute();
        while(!ownFindFinished)
        {
          Dataset ds = qrhandle.nextDataset();
          if(ds == null)
          {
            log.addFinest("ownSerach finished !!!");
            ownFindFinished = true;
            releaseLock();
          }
          else
            newDs(ds);
        }
      }
      catch(Exception e)
      {
        log.addError("Error in ownSearch >"+getDst(), e);
        addToVecErrors(e);
      }
      
    }
    
    /**
     * Recording an error also sets the shared searchError flag and wakes the responder so it can
     * see the destination as finished.
     */
    private void addToVecErrors(Exception e)
    {
      vecErrors.add(e);
      searchError = true;
      releaseLock();
    }
    
    public java.util.Vector getVecErrors()
    {
      return vecErrors;
    }
  }
}
