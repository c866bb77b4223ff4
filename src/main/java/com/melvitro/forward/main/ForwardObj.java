/*
 * Wraps one forward order (a ForwardDto) together with its audit log message, timeline and
 * transaction timer, and turns a failure of that order into status, retry and database-handling
 * decisions. The constructor builds the log from the order's patient, transaction, sender and
 * group identifiers, then hands the DTO and log to the timeline. addError classifies the exception
 * against the configured non-blocking error texts, or takes a type from the caller. It then sets
 * the DTO's error status, order status and retry count, and for ERROR_BLOCKING types may register
 * the group with ForwardManag and stop the ForwardGroupHandle. When a synch object is set, error
 * handling runs under its monitor.
 */
package com.melvitro.forward.main;

import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.NonBlockingForwardError;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ForwardObj
{
    /**
     * Values returned by getDbErrorHandling: NORMAL until an error is recorded, ERROR_UPDATE after
     * any addError, and ERROR_DELETE when the error type or max-retry path asks for the order to
     * be removed from the DB.
     */
    public static final int         DBHandling_NORMAL       = 0;
    public static final int         DBHandling_ERROR_UPDATE = 1;
    public static final int         DBHandling_ERROR_DELETE = 2;

    private int                     dbErrorHandling         = DBHandling_NORMAL;

    private ForwardDto              dto                     = null;
    private StringBuffer            sb                      = new StringBuffer();

    private ArrayList               listInstances           = null;

    /**
     * Group handle used to look up the group's default error behavior and stopped on blocking
     * errors.
     */
    private ForwardGroupHandle      orderGroup;

    private ArchiveLogMessage       log;

    private FQTimeLine              timeLine                = null;
    /**
     * Stays -1 until setOrderIndex is called.
     */
    private int                     orderIndex              = -1;

    private long                    startTime               = 0;

    /**
     * Set by addErrorInt: true when the last handled error type does not start with
     * ERROR_BLOCKING, false when it does.
     */
    private boolean                 hasIgnoreError          = false;

    /**
     * Optional monitor; when non-null, addError runs all its DTO and state updates inside a
     * synchronized block on it, so concurrent error reports on the same order are applied one at a
     * time.
     */
    private Object synchObj=null;
    
    
    /**
     * Set to true by every addError call and never reset within this class.
     */
    private boolean hasError = false;
    
    public boolean isHasIgnoreError()
	{
		return hasIgnoreError;
	}

	public ArchiveLogMessage getLog()
	{
		return log;
	}

	public Object getSynchObj()
    {
        return synchObj;
    }

    public void setSynchObj(Object synchObj)
    {
        this.synchObj = synchObj;
    }

    public ForwardDto getDto()
    {
        return dto;
    }

    public void setDto(ForwardDto dto)
    {
        this.dto = dto;
    }

    public ArrayList getListInstances()
    {
        return listInstances;
    }

    public void setListInstances(ArrayList listInstances)
    {
        this.listInstances = listInstances;
    }

    private TransactionTimer timer = null;

    public TransactionTimer getTimer()
    {
    	return timer;
    }

    public ForwardObj(ForwardDto dto, ForwardGroupHandle orderGroup) throws Exception
    {
        this.dto = dto;

        this.orderGroup = orderGroup;

        String type = dto.getForwardType();

        // Example: a forward type of "HANDLER:Foo" becomes the log action "Foo"; other types are
        // used unchanged, and a null type throws here.
        if (type.startsWith("HANDLER:"))
        {
            type = type.replaceAll("HANDLER:", "");
        }

        log = new ArchiveLogMessage(STLType.Daemon.name(), STLDevice.SpiritDcmServices.name(), STLActor.ForwardQueue.name(), dto.getForwardGroup(), new Action(type),
                "LP:" + dto.getPatUid() + ", MC:" + dto.getTransactionID() + ", sndInf(" + dto.getCalled() + ", " + dto.getCalling() + ", " + dto.getDestination() + "), FG: "
                        + dto.getForwardGroup());

        log.addIndexID(dto.getPatUid());
        log.addIndexID(dto.getTransactionID());
        log.addIndexID(dto.getCalled());
        log.addIndexID(dto.getCalling());
        log.addIndexID(dto.getDestination());
        log.addIndexID(dto.getForwardGroup());

        // The timeline receives the log only after all index IDs have been added to it.
        timeLine = new FQTimeLine(dto, log);
    }

    public void addToInfoBuffer(String s)
    {
        log.addInfo(s);
    }
    
    public void addWarnToInfoBuffer(String s)
    {
        log.addWarn(s);
    }

    public void addError(Throwable e)
    {
        // Passing null makes addErrorInt classify the error from its message and the group's
        // configuration.
        addError(e, null);
    }

    /**
     * A non-null isBlockingErrorStr skips classification and should be one of the ERROR_* type
     * names handled in addErrorInt; any other value changes no status or retry except through the
     * shared max-retry check, and counts as an ignorable error.
     */
    public void addError(Throwable e, String isBlockingErrorStr)
    {
        if (synchObj != null)
        {
             synchronized (synchObj)
             {
                 addErrorInt(e, isBlockingErrorStr);
             }
        } else
        {
            addErrorInt(e, isBlockingErrorStr);
        }
    }
    
    private void addErrorInt(Throwable e, String isBlockingErrorStr)
    {
        // Any error switches DB handling to update; only the REMOVE_FROM_DB paths below raise it
        // to delete.
        dbErrorHandling = DBHandling_ERROR_UPDATE;
        hasError        = true;

        // A null exception message yields the text "err: null".
        String err = "err: " + e.getMessage() + "";

        // 512 is the default passed to the code map lookup and is kept if reading FQ_DEFAULT_CFG
        // throws; that failure is logged, not rethrown.
        int maxErrorLength = 512;

        try
        {
            CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");

            maxErrorLength = cm.getCIValueInt("maxErrorLength", maxErrorLength);
        } catch (Exception e2)
        {
            log.error("Error accessing FQ_DEFAULT_CFG CodeMap ", e2);
        }

        // Example: with the default 512, a 600-character text is cut to its first 512 characters
        // before being stored as the DTO's last error.
        if (err.length() > maxErrorLength)
            err = err.substring(0, maxErrorLength);

        dto.setLastErr(err);

        log.addError("ForwardObj error : " + err, e);

        String isBlockingError = null;

        if (isBlockingErrorStr==null)
        {
            try
            {
                // Classification failures are rethrown unchecked, so the DTO keeps the new last
                // error and update handling but gets no status or retry change.
                isBlockingError = isBlockingError(e, log, orderGroup.getGr().getGroup());
            } catch (Exception e1)
            {
                throw new RuntimeException(e1);
            }
        } else
        {
            isBlockingError = isBlockingErrorStr;
        }

        // Retry count as it was before this error; the branches below compute retry + 1 from this
        // snapshot, not from the DTO's updated value.
        int retry = dto.getRetry().intValue();

        // Only the ERROR_BLOCKING* types act on this; the REMOVE_FROM_DB paths and an exhausted
        // ERROR_BLOCKING_MAX_RETRY_IGNORE clear it so the group keeps running.
        boolean stopGroup = true;

        log.warn("ForwardManag handle ERROR with type '" + isBlockingError + "'");

        // ERROR_IGNORE pushes retry one above the configured maximum; with a maximum of 3, retry
        // becomes 4, so the shared check below turns FAILED_NO_RETRY into FAILED.
        if (isBlockingError.equals("ERROR_IGNORE"))
        {
            log.warn("ForwardManag handle ERROR_IGNORE -->> SET TO MAX RETRY - STATUS_FAILED_NO_RETRY [PK:" + dto.getPk() + "]");

            dto.setErrorStatus("IGNORE");

            dto.setOrderStatus("FAILED_NO_RETRY");

            dto.setRetry(ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt() + 1);

        } else if (isBlockingError.equals("ERROR_IGNORE_INCREASE_RETRY"))
        {
            dto.setErrorStatus("IGNORE_INCREASE_RETRY");

            // Only the retry rises; once it exceeds the maximum, the shared check fails the order,
            // and since the name lacks REMOVE_FROM_DB it is updated, not deleted.
            log.warn("ForwardManag handle ERROR_IGNORE_INCREASE_RETRY -->> SET RETRY to retry +1 (" + (retry + 1) + ") - STATUS_FAILED_TEMPORARILY [PK:" + dto.getPk() + "]");

            dto.setOrderStatus("FAILED_TEMPORARILY");

            dto.setRetry((retry + 1));

        } else if (isBlockingError.equals("ERROR_IGNORE_MAX_RETRY_REMOVE_FROM_DB"))
        {
            log.warn("ForwardManag handle ERROR_IGNORE_MAX_RETRY_REMOVE_FROM_DB -->> SET RETRY to retry +1 (" + (retry + 1) + ") - STATUS_FAILED_TEMPORARILY [PK:" + dto.getPk() + "]");

            // Same retry step as the branch above, but once retry exceeds the maximum the
            // REMOVE_FROM_DB suffix makes the order deleted.
            dto.setErrorStatus("IGNORE_MAX_RETRY_REMOVE");

            dto.setOrderStatus("FAILED_TEMPORARILY");

            dto.setRetry((retry + 1));

        } else if (isBlockingError.equals("ERROR_IGNORE_REMOVE_FROM_DB"))
        {
            // Deletes at once, whatever the retry count, without stopping the group; retry is left
            // unchanged.
            log.warn("ForwardManag handle ERROR_IGNORE_REMOVE_FROM_DB -->> remove order from DB [PK:" + dto.getPk() + "]");

            dto.setErrorStatus("IGNORE_REMOVE");

            dbErrorHandling = DBHandling_ERROR_DELETE;

            stopGroup = false;

        } else if (isBlockingError.equals("ERROR_BLOCKING"))
        {
            // Example with a maximum of 3: retry 2 becomes 3 and stays FAILED_TEMPORARILY; retry 3
            // stays 3 and the order is FAILED.
            if (retry < ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt())
            {
                log.warn("ForwardManag handle ERROR_BLOCKING -->> INCREASE retry to '" + (retry + 1) + "' max retry not reached - STATUS_FAILED_TEMPORARILY [PK:" + dto.getPk() + "]");

                dto.setErrorStatus("BLOCKING");

                dto.setOrderStatus("FAILED_TEMPORARILY");

                dto.setRetry((retry + 1));

            } else
            {
                log.warn("ForwardManag handle ERROR_BLOCKING -->> max retry '" + retry + "' reached - STATUS_FAILED [PK:" + dto.getPk() + "]");
                dto.setOrderStatus("FAILED");
            }

        }
        // the order is removed from the DB once the max retry is reached
        else if (isBlockingError.equals("ERROR_BLOCKING_MAX_RETRY_REMOVE_FROM_DB"))
        {

            // Unlike ERROR_BLOCKING, retry keeps rising; once it passes the maximum, the shared
            // check below deletes the order and lets the group continue.
            log.warn("ForwardManag handle ERROR_BLOCKING_MAX_RETRY_REMOVE_FROM_DB -->> SET RETRY to retry +1 (" + (retry + 1) + ") - STATUS_FAILED_TEMPORARILY [PK:" + dto.getPk() + "]");

            dto.setErrorStatus("BLOCKING_MAX_RETRY_REMOVE");

            dto.setOrderStatus("FAILED_TEMPORARILY");

            dto.setRetry((retry + 1));

        } else if (isBlockingError.equals("ERROR_BLOCKING_MAX_RETRY_IGNORE"))
        {
            log.warn("ForwardManag handle ERROR_BLOCKING_MAX_RETRY_IGNORE -->> SET RETRY to retry +1 (" + (retry + 1) + ") - STATUS_FAILED_TEMPORARILY [PK:" + dto.getPk() + "]");

            dto.setErrorStatus("BLOCKING_MAX_RETRY_IGNORE");

            dto.setRetry((retry + 1));

            // max retry exceeded: the order fails and the group is not stopped
            if (dto.getRetry().intValue() > ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt())
            {
                dto.setOrderStatus("FAILED");
                stopGroup = false;
            } else
            {
                dto.setOrderStatus("FAILED_TEMPORARILY");
            }
        }

        // Shared max-retry check for every type: with a maximum of 3, a retry of 4 fails the
        // order, and any type ending in REMOVE_FROM_DB is then deleted instead of updated.
        if (dto.getRetry().intValue() > ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt())
        {
            dto.setOrderStatus("FAILED");

            log.warn("ForwardManag handle '" + isBlockingError + "' - MAX RETRY reached ('" + dto.getRetry() + "') - last time seeing this order ! [PK:" + dto.getPk() + "]");

            // use any error type which ends with REMOVE_FROM_DB !
            if (isBlockingError.endsWith("REMOVE_FROM_DB"))
            {
                log.warn("ForwardManag handle '" + isBlockingError + "' - MAX RETRY reached ('" + dto.getRetry() + "') - REMOVE FROM DB - MARKER FOUND ! [PK:" + dto.getPk() + "]");

                // if REMOVE_FROM_DB is marked -->> delete
                dbErrorHandling = DBHandling_ERROR_DELETE;

                stopGroup = false;
            }

        }

        // Covers ERROR_BLOCKING, ERROR_BLOCKING_MAX_RETRY_REMOVE_FROM_DB and
        // ERROR_BLOCKING_MAX_RETRY_IGNORE; every other type, including unrecognised ones, counts
        // as an ignorable error.
        if (isBlockingError.startsWith("ERROR_BLOCKING"))
        {
            hasIgnoreError = false;
            
            if (stopGroup)
            {
                log.warn("ForwardManag handle ERROR - IS BlockingError (ERROR_BLOCKING*) stopOrder.... STOP Group - STATUS_FAILED ...");

                //the order gets only a retry if the orders current retry counter does not exceed the max retry counter
    			//and the order will be stored/updated to the DB with this retry number
                if (retry < ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt())
                {
                	dto.setRetry((retry + 1));
                }

                //add the group to the ForwardManag error handling HashMap with the current time for a temporarily stop of the orders group
                ForwardManag.getInstance().addErrorGroups(dto, System.currentTimeMillis());
                
                //stop the ForwardGroup to prevent further execution of this orders group
                orderGroup.stopForwardGroup();
                
            } 
        } else 
        {
            hasIgnoreError = true;
        }
        
        dto.setRetry(dto.getRetry());
    }

    /**
     * Classifies with a null group, so the default behavior comes from ForwardManag's lookup for a
     * null group.
     */
    public static String isBlockingError(Throwable e, ArchiveLogMessage log) throws Exception
    {
        return isBlockingError(e, log, null);
    }

    
    /**
     * returns the error handling type of the first configured non blocking error
     * whose text is contained in the error message
     * 
     * returns the default behavior of the group otherwise
     *
     */
    public static String isBlockingError(Throwable e, ArchiveLogMessage log, String group) throws Exception
    {
        String msg = e.getMessage();

        String defaultBehavior = ForwardManag.getInstance().defaultErrorBehavior(group);
        
        // A null message skips matching and returns the group's default behavior.
        if (msg == null)
        {
            log.addError("unable to handle is BlockingError  (Exception.getMessage == null) - return defaultBehavior " + defaultBehavior);

            return defaultBehavior;
        }

        // Each configured error text is tested as a substring of the message; the first match in
        // HashMap key order wins, and that order is unspecified.
        HashMap<String, NonBlockingForwardError> map = DcmDeviceCfg.getInstance().getListNonBlockingForwardErrors();

        log.warn("ForwardObj check if isBlockingError,  found '" + map.size() + "' NonBlockingForwardErrors .... start to check ");

        Iterator it = map.keySet().iterator();

        NonBlockingForwardError nonBlockingError = null;

        while (it.hasNext())
        {
            String errorName = it.next().toString();

            // Example: a configured text "timeout" matches the message "Association timeout after
            // 30s".
            if (msg.indexOf(map.get(errorName).getNonBlockingErrorTxt()) != -1)
            {
                nonBlockingError = map.get(errorName);

                // found one...we break out !
                log.warn("ForwardObj check if isBlockingError, found NON BLOCKING ERROR '" + nonBlockingError + "'");

                break;
            }

            log.warn("ForwardObj check if isBlockingError, NO MATCH for NonBlocking ERRROR '" + errorName + "' continue searching ....");
        }

        if (nonBlockingError != null)
        {
            return nonBlockingError.getErrorHandlingType();
        } else
        {
            log.addError("NO ignore ERROR found - return defaultBehavior " + defaultBehavior);
            
            return  defaultBehavior;
           
        }
    }

    public FQTimeLine getTimeLine()
    {
        return timeLine;
    }

    public void setTimeLine(FQTimeLine timeLine)
    {
        this.timeLine = timeLine;
    }

    public int getOrderIndex()
    {
        return orderIndex;
    }

    public int getDbErrorHandling()
    {
        return dbErrorHandling;
    }

    /**
     * @return the hasError
     */
    public boolean isHasError()
    {
        return hasError;
    }

    /**
     * @param orderIndex
     *            the orderIndex to set
     */
    public void setOrderIndex(int orderIndex)
    {
        this.orderIndex = orderIndex;
    }

    public long getStartTime()
    {
    	return startTime;
    }

    /**
     * Besides storing the time, creates or reuses the log's transaction timer named after the
     * group and forward type; getTimer returns null until this has been called.
     */
    public void setStartTime(long startTime)
    {
    	timer = log.addOrCreateTransactionTimer("[SpiritFQ] handleOrder "+dto.getForwardGroup()+" / "+dto.getForwardType());

    	this.startTime = startTime;
    }
}
