/*
 * Process-wide static buffer of store-association handles and forward handles that wait for a
 * database flush, plus two counters that slow producers down. Every add or increase method first
 * asks DBFlusher.instance().acceptInput with the caller's resend marker and throws
 * DBFlusherException when it is refused. The increase methods call checkIfOverflow before
 * counting, which may start a background flush and may make the caller sleep. The flusher drains
 * the buffers through getForwardDtosForFlush and getAssocHandlesForFlush, and each of these resets
 * one counter to zero. The counters and the overflow flag are plain static fields, shared by
 * caller threads and the flush thread started on overflow.
 */
package com.melvitro.archive.dicom.service.storescp.holders;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.forward.ordermanag.ForwardHandle;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Holder object to store the association handles and forward handles waiting for the db flush.
 */
public abstract class DbFlushHolder
{

  /**
   * Association handles registered for flushing. An entry stays until its association is released
   * or its socket closes, so one handle can be drained by many flushes.
   */
  private static final Vector listAssocHandles = new Vector();

  /**
   * Forward handles waiting for the next flush. Each one is removed once its instances have been
   * copied into a flush holder.
   */
  private static final Vector listForwardDtos = new Vector();

  /**
   * Set while a background flush started by checkMaxFlusherCounts is running, and cleared in that
   * thread's finally block. While it is set, callers of checkIfOverflow sleep instead of starting
   * another flush.
   */
  private static boolean overflow = false;

  /**
   * Sum of the counts passed to increaseFLCount since the last getForwardDtosForFlush. It is added
   * to pacsInstanceCount and compared against the configured maximum.
   */
  private static int flCount = 0;

  /**
   * Instances counted by increasePacsInstanceCount since the last getAssocHandlesForFlush.
   */
  private static int pacsInstanceCount = 0;

  public static void addAssocHandle(AssocHandle ah, String ownResendMarker)
      throws DBFlusherException
  {
    // The refusal check comes before the add, so a rejected handle is never queued.
    if (!DBFlusher.instance().acceptInput(ownResendMarker))
      throw new DBFlusherException(
          "DBFlusher.acceptInput=FALSE, reason: " + DBFlusher.instance().notAcceptInputReason());
    listAssocHandles.add(ah);
  }

  public static void addForwardDto(ForwardHandle forwardHandle, String ownResendMarker)
      throws DBFlusherException
  {
    if (!DBFlusher.instance().acceptInput(ownResendMarker))
      throw new DBFlusherException(
          "DBFlusher.acceptInput=FALSE, reason: " + DBFlusher.instance().notAcceptInputReason());

    listForwardDtos.add(forwardHandle);
  }

  public static void increaseFLCount(int cnt, ArchiveLogMessage log, String ownResendMarker)
      throws DBFlusherException
  {
    if (!DBFlusher.instance().acceptInput(ownResendMarker))
      throw new DBFlusherException(
          "DBFlusher.acceptInput=FALSE, reason: " + DBFlusher.instance().notAcceptInputReason());
    // The check runs before adding, so the batch that pushes the total over the limit only
    // triggers on the next call. With max 100, a total of 98 and cnt 5, this call passes and the
    // total becomes 103.
    checkIfOverflow(log);
    flCount += cnt;
  }

  public static void increasePacsInstanceCount(ArchiveLogMessage log, String ownResendMarker)
      throws DBFlusherException
  {
    if (!DBFlusher.instance().acceptInput(ownResendMarker))
      throw new DBFlusherException(
          "DBFlusher.acceptInput=FALSE, reason: " + DBFlusher.instance().notAcceptInputReason());
    checkIfOverflow(log);
    pacsInstanceCount++;
  }

  public static void checkIfOverflow(ArchiveLogMessage log)
  {
    int maxInstancesInFluser = DcmDeviceCfg.getInstance().getMaxInstancesInFluser();
    // This may start the background flush and set overflow, so the test below takes the sleeping
    // branch on the same call that detected the overflow.
    checkMaxFlusherCounts(log);
    log.addFine("----------- DbFlushHolder !! overflow ?? !! overflow >" + overflow + " act > "
        + (DbFlushHolder.flCount + DbFlushHolder.pacsInstanceCount) + " max >"
        + maxInstancesInFluser);
    // Equality with the maximum still counts as no overflow. Otherwise the caller sleeps once for
    // the configured wait, not in a loop, and then continues even if the flush has not finished.
    if (!overflow && (DbFlushHolder.flCount + DbFlushHolder.pacsInstanceCount) <= maxInstancesInFluser)
    {
      if (log.shouldLog(Level.FINE))
        log.addFine("DbFlushHolder !! no overflow !! act > "
            + (DbFlushHolder.flCount + DbFlushHolder.pacsInstanceCount) + " max >"
            + maxInstancesInFluser);
    } else
    {
      try
      {
        log.addWarn("DbFlushHolder !! overflow !! act > "
            + (DbFlushHolder.flCount + DbFlushHolder.pacsInstanceCount) + " max >"
            + maxInstancesInFluser + " sleep "
            + DcmDeviceCfg.getInstance().getWaitIfFlusherOverflow());
        Thread.currentThread().sleep(DcmDeviceCfg.getInstance().getWaitIfFlusherOverflow());
        log.addWarn("sleepFinish");
      } catch (InterruptedException e)
      {
        // An interrupt only ends the wait early: the stack trace is printed and the caller goes on
        // counting.
        e.printStackTrace();
      }
    }
  }

  /**
   * Starts a flush in a separate thread if the flusher counts exceed the configured maximum.
   *
   * @return - true if overflow detected
   */
  private static boolean checkMaxFlusherCounts(ArchiveLogMessage logOut)
  {
    int maxInstancesInFluser = DcmDeviceCfg.getInstance().getMaxInstancesInFluser();
    // The overflow test keeps a second flush thread from starting while one runs. The flag is set
    // before the thread is started.
    if (!overflow && (DbFlushHolder.flCount + DbFlushHolder.pacsInstanceCount) > maxInstancesInFluser)
    {
      overflow = true;
      logOut.addWarn("DbFlushHolder overflow act > "
          + (DbFlushHolder.flCount + DbFlushHolder.pacsInstanceCount) + " max >"
          + maxInstancesInFluser);
      logOut.addWarn("DbFlushHolder set overflow to true !!");
      Thread td = new Thread()
      {
        public void run()
        {
          try
          {
            // The thread logs through its own message object, which is written out with log()
            // after the flush.
            ArchiveLogMessage log = new ArchiveLogMessage(new Action("DbFlushHolder overflow "),
                "DbFlushHolder overflow act > "
                    + (DbFlushHolder.flCount + DbFlushHolder.pacsInstanceCount) + " max >"
                    + maxInstancesInFluser);
            log.addWarn("DbFlushHolder overflow act > "
                + (DbFlushHolder.flCount + DbFlushHolder.pacsInstanceCount) + " max >"
                + maxInstancesInFluser);
            log.addWarn(" -----------checkMaxFlusherCounts try DBFlusher.instance().flush !! ");
            DBFlusher.instance().flush(log);
            log.addWarn(" -----------checkMaxFlusherCounts finish DBFlusher.instance().flush !! ");
            log.log();
          } finally
          {
            // Cleared even when flush throws, so a later call can detect a new overflow and
            // callers stop sleeping.
            overflow = false;
          }
        }
      };
      td.start();
      return true;
    }
    return false;
  }

  public static DtoHolder getForwardDtosForFlush(ArchiveLogMessage log) throws Exception
  {
    long stop = System.currentTimeMillis();
    // Returns null rather than an empty holder when nothing is queued. In that case flCount keeps
    // its value.
    if (listForwardDtos.size() == 0)
      return null;

    DtoHolder dtoHolder = new DtoHolder("Default");

    // Each pass removes index i and then decrements it, so the loop always reads index 0 until the
    // Vector is empty, including handles added during the drain.
    for (int i = 0; i < listForwardDtos.size() && listForwardDtos.size() > 0; i++)
    {
      ForwardHandle forwardHandle = (ForwardHandle) listForwardDtos.get(i);

      // Locking the handle makes updating its instance string, removing it and marking it as used
      // by the flusher one step for any other code that synchronizes on the same handle.
      synchronized (forwardHandle)
      {
        forwardHandle.updateInstancesStringAndAddToHolder(dtoHolder);
        listForwardDtos.remove(i--);
        forwardHandle.setUsedFromDBFlusher(true);
      }

    }

    if (dtoHolder.size() > 0)
      log.addFinest("DbFlushHolder.getForwardDtosForFlush in : " + (System.currentTimeMillis() - stop));

    // The forward count restarts from zero once the list has been drained.
    flCount = 0;
    return dtoHolder;
  }

  public static ArrayList getAssocHandlesForFlush(ArchiveLogMessage log) throws Exception
  {
    long stop = System.currentTimeMillis();
    ArrayList list = new ArrayList();

    // Unlike forward handles, association handles are removed only when released or when their
    // socket is closed. Open associations stay and are drained again on the next flush.
    for (int i = 0; i < listAssocHandles.size() && listAssocHandles.size() > 0; i++)
    {
      AssocHandle ah = (AssocHandle) listAssocHandles.get(i);

      DtoHolder dtoHolder = ah.getDtoHolder();

      // Under the holder's lock, its contents are cloned into the result and then cleared, so
      // instances arriving later wait for the next flush. Empty holders add nothing.
      synchronized (dtoHolder)
      {
        if (dtoHolder.size() > 0)
        {
          DtoHolder newHolder = (DtoHolder) dtoHolder.clone();
          list.add(newHolder);
          dtoHolder.clear();
        }
      }

      boolean sockClosed = ah.getAssoc().getSocket().isClosed();
      // The removal check runs after the drain, so the last data of a released association is
      // still included.
      if (ah.getReleased() || sockClosed)
      {
        listAssocHandles.remove(i--);
        log.addFine("AssocHandle isReleased remove !!!!!!!!!!! assoc : " + ah.getAssoc());
        log.addFinest("assoc Socket isClosed >" + sockClosed);
        // A closed socket without a release means the association ended without a proper release.
        // The handle is closed and logged as a not-released store association.
        if (!ah.getReleased() && sockClosed)
        {
          log.addWarn("DbFlushHolder assoc is not released but socket is closed !!!!!!!!!"
              + ah.getAssoc().getSocket());
          ah.closeAssocsHandle(log);
          ah.logNotReleasedStoreAssoc();
        }
      }
    }

    if (list.size() > 0)
      log.addFine("DbFlushHolder.getAssocHandlesForFlush in : " + (System.currentTimeMillis() - stop));

    // The result holds one DtoHolder clone per association that had data, and is empty when none
    // did.
    pacsInstanceCount = 0;
    return list;
  }

  public static Vector getListAssocHandles()
  {
    // Returns the shared Vector itself, so callers see and can change the queued handles directly.
    return listAssocHandles;
  }

}
