/*
 * Runs one worker thread per forward group that repeatedly reads at most ORDERS_PER_ROUND pending
 * orders of the group and processes them one by one. Each order becomes a ForwardObj and goes to a
 * handler from FwHandlerRegistry or to a ForwardOrderSender created by reflection; its outcome is
 * then written back by updating or deleting the row. The worker shares error state with
 * ForwardManag: while a group's ErrorGroupInfo retry time lies ahead it sleeps, and any order done
 * without error clears that entry. wakeUp and terminate signal the worker through this object's
 * monitor, on which waitFor waits.
 */
package com.melvitro.forward.main;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.forward.handler.BaseFwHandle;
import com.melvitro.forward.handler.FwHandlerRegistry;
import com.melvitro.forward.ordermanag.DestinationGroupObj;
import com.melvitro.log.base.Action;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Worker of one forward group: processes the group's active orders (table PFW) one after the
 * other in the order they were created. Orders of a forward handler (type HANDLER:&lt;name&gt;) go to
 * that handler (FwHandlerRegistry), all others to the archive's ForwardOrderSender (loaded by name
 * when the first such order comes, so the proxy runs its queue without the DICOM senders). A
 * processed order is
 * deleted, or updated if it waits for an answer (storage commitment); a failed one is updated or
 * deleted as its ForwardObj decides. A blocking error stops the group until the retry time of its
 * ErrorGroupInfo has come.
 */
public class ForwardGroupHandle implements Runnable
{
	/** true: the logs of the processed orders are dropped instead of written */
	public static boolean discardLogMessage = false;

	/** orders read per round */
	public static final int ORDERS_PER_ROUND = 100;

	/** statuses of orders the queue does not process (finished with error, waiting for an answer) */
	private static final String[] NOT_PROCESSED = { "FAILED", "FAILED_NO_RETRY", "WAIT_FOR_ANSWER", "WAIT_FOR_MORE" };

	private final DestinationGroupObj gr;
	private final ArchiveLogMessage log;
	private final ForwardManag manag;
	/**
	 * Loaded lazily once per handle by getForwardGrCfg; a new handle, as ForwardManag.refreshGroup
	 * creates, is what picks up changed settings.
	 */
	private StoreForwardGroupCfg forwardGrCfg = null;
	private boolean forwardGrCfgLoaded = false;

	/**
	 * Read by the worker and set from other threads, hence volatile; stopped only ends the current
	 * round, while terminated ends the run loop for good.
	 */
	private volatile boolean stopped = false;
	private volatile boolean terminated = false;
	/**
	 * Set by wakeUp and cleared under the lock just before each round, so a wakeUp arriving during
	 * a round makes the following waitFor return at once instead of sleeping a poll interval.
	 */
	private boolean notified = true;
	private Thread thread;

	public ForwardGroupHandle(String group, ForwardManag manag)
	{
		this.gr = new DestinationGroupObj(null, group);
		this.manag = manag;
		this.log = new ArchiveLogMessage(new Action("ForwardGroup"), "forward group " + group);
	}

	/** the group this handle processes */
	public DestinationGroupObj getGr()
	{
		return gr;
	}

	public ArchiveLogMessage getLog()
	{
		return log;
	}

	/**
	 * the configuration of the group (DcmDeviceCfg); temporary groups ("Default-FG-&lt;called&gt;|-|...")
	 * get the one of "Default-FG-&lt;called&gt;" or a default one, groups of the proxy forward queue none (null)
	 */
	public synchronized StoreForwardGroupCfg getForwardGrCfg()
	{
		if (!forwardGrCfgLoaded)
		{
			// The flag is set before loading, so a failed load is not repeated: the handle keeps
			// null for its lifetime and ForwardOrderSender then fails every order that needs the
			// configuration.
			forwardGrCfgLoaded = true;
			try
			{
				forwardGrCfg = DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(gr.getGroup());
				if (forwardGrCfg == null && gr.getGroup().startsWith("Default-FG-"))
				{
					// a temporary group "Default-FG-<called>|-|..." takes the settings of "Default-FG-<called>"
					int i = gr.getGroup().indexOf("|-|");
					// Example: for "Default-FG-ARCH|-|7" the separator is at index 15, so the
					// settings of "Default-FG-ARCH" are used; without a separator i is -1 and this
					// lookup is skipped.
					if (i > 0)
						forwardGrCfg = DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(gr.getGroup().substring(0, i));
					// Still nothing found: a default configuration built for this group's own name
					// is used, so a Default-FG group never gets null here.
					if (forwardGrCfg == null)
						forwardGrCfg = new StoreForwardGroupCfg(gr.getGroup(), true);
				}
			}
			catch (Exception e)
			{
				log.addError("ForwardGroupHandle - no forward group configuration for '" + gr.getGroup() + "'", e);
			}
		}
		return forwardGrCfg;
	}

	public boolean isStopped()
	{
		return stopped || terminated;
	}

	/** stops the processing of the group until its error retry time has come */
	public void stopForwardGroup()
	{
		stopped = true;
	}

	/** starts the worker thread */
	synchronized void start()
	{
		// Only the first call creates the thread, so a handle never runs two workers; it is a
		// daemon so it does not keep the JVM alive.
		if (thread != null)
			return;
		thread = new Thread(this, "ForwardGroup-" + gr.getGroup());
		thread.setDaemon(true);
		thread.start();
	}

	/** there are new orders: process at once */
	public synchronized void wakeUp()
	{
		notified = true;
		notifyAll();
	}

	/** ends the worker after the order in process; waits up to maxWaitMillis for it */
	void terminate(long maxWaitMillis)
	{
		Thread t;
		synchronized (this)
		{
			// Set and notified under the lock so a worker inside waitFor wakes at once and sees
			// the flag.
			terminated = true;
			notifyAll();
			t = thread;
		}
		// The worker itself may call terminate; joining the current thread would only block for
		// the whole timeout, so that join is skipped.
		if (t != null && t != Thread.currentThread())
		{
			try
			{
				t.join(maxWaitMillis);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	public void run()
	{
		log.addInfo("ForwardGroupHandle '" + gr.getGroup() + "' started");
		while (!terminated)
		{
			try
			{
				long wait = manag.getPollMillis();
				ErrorGroupInfo err = manag.getErrorGroupInfo(gr.getGroup());
				if (err != null)
				{
					// Example: a retry time 5000 ms ahead gives a 5000 ms wait that ignores wakeUp
					// (endOnNotify false); continue then checks the error entry again before any
					// processing.
					long left = err.getNextRetry() - System.currentTimeMillis();
					if (left > 0)
					{
						waitFor(left, false);
						continue;
					}
				}
				// Reaching here means no error wait is pending, so a stop from an earlier round is
				// cleared and notified is reset before orders are read.
				stopped = false;
				synchronized (this)
				{
					notified = false;
				}
				// r[0] is the number read and r[1] the number done without error; e.g. {100, 3}
				// loops straight on, while {100, 0} or {40, 40} waits for the poll interval or a
				// wakeUp.
				int[] r = processRound();
				if (r[1] > 0 && !stopped)
					manag.removeErrorGroup(gr.getGroup());
				// a full round may have more orders waiting; an empty or failing one waits for new orders
				if (r[0] == ORDERS_PER_ROUND && r[1] > 0 && !stopped)
					continue;
				// A stopped group skips the poll wait and returns to the error check, where its
				// ErrorGroupInfo decides how long to sleep.
				if (!stopped)
					waitFor(wait, true);
			}
			catch (Throwable t)
			{
				// Any throwable, e.g. a failing order query, is logged and followed by a poll
				// wait, so a lasting failure does not spin the loop.
				log.addError("ForwardGroupHandle '" + gr.getGroup() + "' error", t);
				writeLog(log);
				waitFor(manag.getPollMillis(), true);
			}
		}
		log.addInfo("ForwardGroupHandle '" + gr.getGroup() + "' terminated");
		writeLog(log);
	}

	private synchronized void waitFor(long millis, boolean endOnNotify)
	{
		// Waits against a fixed end time, since wait can return early on notifyAll or spuriously;
		// it returns on termination, on timeout, or, if endOnNotify, on a wakeUp.
		long end = System.currentTimeMillis() + millis;
		while (!terminated && !(endOnNotify && notified))
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return;
			try
			{
				// wait releases the monitor, so wakeUp, terminate and getForwardGrCfg can run
				// meanwhile; an interrupt is taken as a request to end the worker.
				wait(left);
			}
			catch (InterruptedException e)
			{
				terminated = true;
			}
		}
	}

	/** @return {orders read, orders done without error} */
	private int[] processRound() throws Exception
	{
		ArrayList<ForwardDto> orders = fetchOrders();
		// One-element holder so the ForwardOrderSender is created on first use and reused for the
		// rest of this round; each round starts with a new sender and so with an empty set of
		// handled multi storage commitment transactions.
		Object[] sender = new Object[1];
		int ok = 0;
		// isStopped is checked before each order, so after a blocking error the remaining orders
		// of the round stay untouched in the table for a later round.
		for (int i = 0; i < orders.size() && !isStopped(); i++)
		{
			if (processOrder(orders.get(i), sender))
				ok++;
		}
		return new int[] { orders.size(), ok };
	}

	/** the next processable orders of the group, the oldest first */
	private ArrayList<ForwardDto> fetchOrders() throws Exception
	{
		ForwardDtoHandle handle = new ForwardDtoHandle();
		handle.setOutPutListener(log);
		Filter f = new Filter();
		f.setOutPutListener(log);
		// Caps the fetch at ORDERS_PER_ROUND rows; run compares the count read with this cap to
		// decide on an immediate next round.
		f.setStopJdbcRow(ORDERS_PER_ROUND);
		FilterElement fe = f.createFetchResultAndRelation(handle);
		FilterGroup fg = fe.createANDFilterGroup(new FilterValue(9, "=", gr.getGroup()));
		fg.setANDValue(new FilterValue(12, "=", Integer.valueOf(1)));
		fg.setANDValue(new FilterValue(11, "<=", Integer.valueOf(manag.getMaxRetry())));
		// Same status and retry conditions as ForwardManag.groupsWithOrders plus the match on this
		// group; the two status lists must stay alike, or the scanner would start workers that
		// fetch nothing.
		for (int i = 0; i < NOT_PROCESSED.length; i++)
			fg.setANDValue(new FilterValue(13, "!=", NOT_PROCESSED[i]));
		fe.createOrderBy(5, true);
		DtoConnect c = new DtoConnect();
		try
		{
			c.create(2);
			return new DtoSqlFetcher(c, f).all();
		}
		finally
		{
			c.remove();
		}
	}

	/** processes one order and stores its outcome; @return true if it was done without error */
	private boolean processOrder(ForwardDto dto, Object[] sender)
	{
		ForwardObj obj = null;
		try
		{
			// ForwardObj is built inside the outer try, so a failure here is logged on the group
			// log and the order's row is not touched.
			obj = new ForwardObj(dto, this);
			obj.setStartTime(System.currentTimeMillis());
			obj.addToInfoBuffer("ForwardGroupHandle '" + gr.getGroup() + "' process order " + dto.getPk() + " type " + dto.getForwardType() + " to " + dto.getDestination()
					+ " retry " + dto.getRetry());
			boolean store = true;
			try
			{
				// false means the sender wrote the outcome itself; store stays true when send
				// throws, so the recorded error is stored.
				store = send(obj, sender);
			}
			catch (Throwable t)
			{
				// a sender that recorded the error on the order already (e.g. BaseDcmSend.open) counts it once
				if (!obj.isHasError())
					obj.addError(t);
			}
			// Example: a sender that returned false but recorded an error still gets its order
			// written by storeResult.
			if (store || obj.isHasError())
				storeResult(obj);
			return !obj.isHasError();
		}
		catch (Throwable t)
		{
			// Reached when building the ForwardObj or storeResult fails; the order is not counted
			// as done.
			log.addError("ForwardGroupHandle '" + gr.getGroup() + "' failed to handle order " + dto.getPk(), t);
			writeLog(log);
			return false;
		}
		finally
		{
			if (obj != null)
			{
				// Runs on every path, so the timer stops and the order's own log is written even
				// after a failure.
				if (obj.getTimer() != null)
					obj.getTimer().stopTimer();
				obj.addToInfoBuffer("order " + dto.getPk() + " handled in " + (System.currentTimeMillis() - obj.getStartTime()) + " ms, status " + dto.getOrderStatus());
				writeLog(obj.getLog());
			}
		}
	}

	/**
	 * hands the order to its forward handler or to the ForwardOrderSender of this round (created in
	 * sender[0] at its first use)
	 * 
	 * @return false if the outcome of the order is stored already
	 */
	private boolean send(ForwardObj obj, Object[] sender) throws Throwable
	{
		String type = obj.getDto().getForwardType();
		if (type == null)
			throw new Exception("ForwardGroupHandle - order " + obj.getDto().getPk() + " has no forward type");
		if (type.startsWith("HANDLER:"))
		{
			// Example: "HANDLER:PACS:x" gives "PACS:x" after the prefix and "PACS" after the
			// split, the name looked up in FwHandlerRegistry.
			BaseFwHandle<?, ?> handler = FwHandlerRegistry.instance().getHandler(type.substring("HANDLER:".length()).split(":")[0]);
			handler.processEntry(obj.getLog(), obj.getDto(), obj.getTimeLine());
			// Handler orders always go on to storeResult, so their row is deleted or updated by
			// the status and error they leave behind.
			return true;
		}
		try
		{
			// Loaded by name, so this class has no compile-time tie to the sender package; created
			// only once per round through sender[0].
			if (sender[0] == null)
				sender[0] = Class.forName("com.melvitro.forward.send.ForwardOrderSender").getConstructor(ForwardGroupHandle.class).newInstance(this);
			return ((Boolean) sender[0].getClass().getMethod("sendOrder", ForwardObj.class).invoke(sender[0], obj)).booleanValue();
		}
		catch (InvocationTargetException e)
		{
			// Unwraps the sender's own exception so processOrder records the real cause, not the
			// reflection wrapper.
			throw e.getCause();
		}
	}

	/**
	 * done orders are deleted (or updated while they wait for an answer); failed ones are updated or
	 * deleted as the ForwardObj decided
	 */
	private void storeResult(ForwardObj obj) throws Exception
	{
		ForwardDto dto = obj.getDto();
		ForwardDtoHandle handle = new ForwardDtoHandle();
		handle.setOutPutListener(obj.getLog());
		Vector v = new Vector();
		v.add(handle);
		boolean update;
		if (obj.isHasError())
		{
			// A failed order is deleted only when its ForwardObj chose DBHandling_ERROR_DELETE;
			// otherwise its row is updated, with the instance list rewritten if the ForwardObj
			// holds one.
			update = obj.getDbErrorHandling() != ForwardObj.DBHandling_ERROR_DELETE;
			if (update && obj.getListInstances() != null)
				setRemainingInstances(obj);
		}
		else
		{
			String st = dto.getOrderStatus();
			// A successful order is kept only while waiting, e.g. a CMT_FORWARD set to
			// WAIT_FOR_ANSWER by ForwardOrderSender; later fetches skip such rows through
			// NOT_PROCESSED.
			update = "WAIT_FOR_ANSWER".equals(st) || "WAIT_FOR_MORE".equals(st);
		}
		DtoConnect c = new DtoConnect();
		try
		{
			c.create();
			if (update)
			{
				dto.setTouchedDateTime(new java.util.Date());
				c.updateWithPk(dto, v);
				obj.addToInfoBuffer("order " + dto.getPk() + " updated, status " + dto.getOrderStatus() + ", retry " + dto.getRetry());
			}
			else
			{
				c.deleteWithPk(dto, v);
				obj.addToInfoBuffer("order " + dto.getPk() + " removed from the queue");
			}
		}
		finally
		{
			c.remove();
		}
	}

	/** an image order keeps only the instances not sent yet */
	private void setRemainingInstances(ForwardObj obj)
	{
		String t = obj.getDto().getForwardType();
		// Only these image types carry an instance list in their data file; other types keep
		// theirs unchanged.
		if (!(t.equals("IMG_FORWARD") || t.equals("IMG_FILE_FORWARD") || t.equals("STORE_CONTAINER_FORWARD")))
			return;
		StringBuffer sb = new StringBuffer();
		ArrayList l = obj.getListInstances();
		// Example: instances 1.2 and 1.3 give "1.2,1.3," and count 2; ForwardOrderSender.instances
		// drops the trailing empty piece when reading it back. An empty list gives empty data and
		// count 0.
		for (int i = 0; i < l.size(); i++)
			sb.append(l.get(i)).append(',');
		obj.getDto().setDataFile(sb.toString().getBytes());
		obj.getDto().setInstCnt(l.size());
	}

	private static void writeLog(ArchiveLogMessage l)
	{
		// clearLog drops the collected entries, so they neither pile up nor get written.
		if (discardLogMessage)
			l.clearLog();
		else
			l.log();
	}
}
