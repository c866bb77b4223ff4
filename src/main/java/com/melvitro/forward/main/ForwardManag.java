/*
 * Keeps one ForwardGroupHandle per forward group and the error state of blocked groups, in two
 * maps guarded by this object's lock. start launches a scanner thread that every poll interval
 * queries which groups have pending orders and creates workers for unknown ones; notify does the
 * same for one group on demand and wakes an existing worker. Workers read their poll interval,
 * retry limit and error entries back from here. stop clears the map and then terminates every
 * worker.
 */
package com.melvitro.forward.main;

import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The forward queue manager: runs one ForwardGroupHandle (worker thread) per forward group with
 * orders in table PFW. start() looks for groups with orders every poll interval, notify(group)
 * wakes (or starts) a group's worker at once. Groups stopped by a blocking error are kept in the
 * error groups until their retry time (ErrorGroupInfo).
 * 
 * Settings from code map FQ_DEFAULT_CFG: pollIntervalSec (default 10), defaultErrorBehavior and
 * defaultErrorBehavior_<group> (default ERROR_BLOCKING).
 */
public class ForwardManag
{
	private static final ForwardManag instance = new ForwardManag();

	private final HashMap<String, ForwardGroupHandle> groups = new HashMap<String, ForwardGroupHandle>();
	private final HashMap<String, ErrorGroupInfo> errorGroups = new HashMap<String, ErrorGroupInfo>();
	private volatile boolean running = false;
	private Thread scanner = null;

	public static ForwardManag getInstance()
	{
		return instance;
	}

	/**
	 * Any lookup failure gives null, and every caller then uses its built-in default.
	 */
	private static CodeMap cfg()
	{
		try
		{
			return ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** the poll interval of the groups and of the search for new groups */
	public long getPollMillis()
	{
		int sec = 10;
		CodeMap cm = cfg();
		if (cm != null)
		{
			try
			{
				sec = cm.getCIValueInt("pollIntervalSec", sec);
			}
			catch (Exception e)
			{
			}
		}
		// Read anew on each call, so a change applies at the next wait; e.g. 0 or -3 seconds gives
		// 1000 ms, the default 10 gives 10000 ms.
		return Math.max(1, sec) * 1000L;
	}

	/** the highest retry count of an order that is still processed */
	public int getMaxRetry()
	{
		int max = ForwardDto.MAX_RETRY;
		try
		{
			// The configured count can only raise the limit above ForwardDto.MAX_RETRY, never
			// lower it; a failed read keeps the constant.
			max = Math.max(max, ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt());
		}
		catch (Exception e)
		{
		}
		return max;
	}

	/** the error handling type of errors no NonBlockingForwardError matches */
	public String defaultErrorBehavior(String group)
	{
		String def = "ERROR_BLOCKING";
		CodeMap cm = cfg();
		if (cm == null)
			return def;
		try
		{
			def = cm.getCIValue("defaultErrorBehavior", def);
			// A group entry overrides the general one: for group CT, defaultErrorBehavior_CT wins
			// over defaultErrorBehavior, which wins over ERROR_BLOCKING.
			if (group != null)
				def = cm.getCIValue("defaultErrorBehavior_" + group, def);
		}
		catch (Exception e)
		{
		}
		return def;
	}

	public boolean isRunning()
	{
		return running;
	}

	public synchronized void start(ArchiveLogMessage log) throws Exception
	{
		if (running)
		{
			log.addInfo("ForwardManag already running");
			return;
		}
		// Set before the scanner starts so its first loop check sees true; thanks to the
		// synchronized check a second start only logs.
		running = true;
		log.addInfo("ForwardManag start, poll interval " + getPollMillis() + " ms, max retry " + getMaxRetry());
		scanner = new Thread(new Runnable()
		{
			public void run()
			{
				scan();
			}
		}, "ForwardManag");
		scanner.setDaemon(true);
		scanner.start();
	}

	public void stop(ArchiveLogMessage log) throws Exception
	{
		ArrayList<ForwardGroupHandle> l;
		Thread s;
		synchronized (this)
		{
			if (!running)
				return;
			running = false;
			// The map is copied and cleared under the lock, but workers are terminated outside it:
			// workers call synchronized methods such as getErrorGroupInfo, and joining while
			// holding the lock would block them until each 30 s timeout ran out.
			l = new ArrayList<ForwardGroupHandle>(groups.values());
			groups.clear();
			s = scanner;
			scanner = null;
			// Wakes the scanner from its poll wait so it sees running as false.
			notifyAll();
		}
		log.addInfo("ForwardManag stop, " + l.size() + " groups");
		for (int i = 0; i < l.size(); i++)
			l.get(i).terminate(30000);
		if (s != null)
			s.join(10000);
	}

	/** new orders in the group: its worker processes them at once */
	public void notify(String group)
	{
		// Ignored after stop so no new worker appears; otherwise handle creates and starts a
		// missing worker, which makes notify also the way a group is started.
		if (group == null || !running)
			return;
		handle(group).wakeUp();
	}

	/** restarts the worker of the group (e.g. after its configuration changed) */
	public void refreshGroup(String group, ArchiveLogMessage log) throws Exception
	{
		ForwardGroupHandle h;
		synchronized (this)
		{
			// Dropping the error entry as well lets the new worker process at once; the new handle
			// loads its group configuration afresh on first use.
			h = groups.remove(group);
			errorGroups.remove(group);
		}
		if (h != null)
			h.terminate(30000);
		log.addInfo("ForwardManag refreshGroup '" + group + "' " + (h != null ? "restarted" : "started"));
		notify(group);
	}

	/** stops the order's group until the retry time of its error */
	public synchronized void addErrorGroups(ForwardDto dto, long lastError)
	{
		// Keyed by group, so a newer error replaces the older entry of the same group.
		errorGroups.put(dto.getForwardGroup(), new ErrorGroupInfo(dto.getRetry().intValue(), lastError));
	}

	public synchronized ErrorGroupInfo getErrorGroupInfo(String group)
	{
		return errorGroups.get(group);
	}

	public synchronized void removeErrorGroup(String group)
	{
		errorGroups.remove(group);
	}

	private synchronized ForwardGroupHandle handle(String group)
	{
		// Lookup, creation and start happen under one lock, so concurrent notify calls never
		// create two workers for a group.
		ForwardGroupHandle h = groups.get(group);
		if (h == null)
		{
			h = new ForwardGroupHandle(group, this);
			groups.put(group, h);
			h.start();
		}
		return h;
	}

	/** starts a worker for every group with processable orders, every poll interval */
	private void scan()
	{
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("ForwardManag"), "forward queue scan");
		while (running)
		{
			try
			{
				ArrayList<String> l = groupsWithOrders(log);
				for (int i = 0; i < l.size() && running; i++)
				{
					boolean known;
					synchronized (this)
					{
						// Existing workers poll on their own, so only unknown groups are notified;
						// handle still guards against a worker created between this check and
						// notify.
						known = groups.containsKey(l.get(i));
					}
					if (!known)
						notify(l.get(i));
				}
			}
			catch (Throwable t)
			{
				log.addError("ForwardManag scan error", t);
				log.log();
			}
			synchronized (this)
			{
				// Checked under the same lock stop uses to clear running and call notifyAll, so a
				// stop cannot slip in between this check and the wait; an interrupt also ends the
				// scanner.
				if (!running)
					break;
				try
				{
					wait(getPollMillis());
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
	}

	private ArrayList<String> groupsWithOrders(ArchiveLogMessage log) throws Exception
	{
		ForwardDtoHandle handle = new ForwardDtoHandle();
		Filter f = new Filter();
		FilterElement fe = f.createFetchResultAndRelation(handle);
		// Distinct on the field fetchOrders compares with the group name, with the same status and
		// retry conditions as that method; rows with no group are skipped below.
		fe.setDistinctField(9);
		FilterGroup fg = fe.createANDFilterGroup(new FilterValue(12, "=", Integer.valueOf(1)));
		fg.setANDValue(new FilterValue(11, "<=", Integer.valueOf(getMaxRetry())));
		fg.setANDValue(new FilterValue(13, "!=", "FAILED"));
		fg.setANDValue(new FilterValue(13, "!=", "FAILED_NO_RETRY"));
		fg.setANDValue(new FilterValue(13, "!=", "WAIT_FOR_ANSWER"));
		fg.setANDValue(new FilterValue(13, "!=", "WAIT_FOR_MORE"));
		DtoConnect c = new DtoConnect();
		try
		{
			c.create(2);
			ArrayList<ForwardDto> l = new DtoSqlFetcher(c, f).all();
			ArrayList<String> names = new ArrayList<String>();
			for (int i = 0; i < l.size(); i++)
			{
				if (l.get(i).getForwardGroup() != null)
					names.add(l.get(i).getForwardGroup());
			}
			return names;
		}
		finally
		{
			c.remove();
		}
	}
}
