/*
 * Runs on the monitor thread at the configured sleep interval. Each step turns a configured
 * lifetime into a cutoff date with ProxyUtil.getDateForExtension, purges entries older than that
 * date, and is timed by its own transaction timer. The MDN step is skipped when its lifetime
 * setting is the string "0". If nothing was removed and daemon logging is off, the run's log is
 * marked not to be written.
 */
package com.lanbelor.proxy.cache;

import com.lanbelor.ehr.base.monitor.EhrBaseMonitorThreadListener;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.util.ProxyUtil;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.forward.handler.proxy.HispMdnStorage;

import java.util.Date;

/**
 * Each run purges three stores by age: XDS attribute cache rows (standard "XDS") in the DB, policy files, and HISP MDNs.
 */
public class ProxyCacheCleanerThreadTime implements EhrBaseMonitorThreadListener {

	@Override
	public int getDesiredSleepInSec() {
		return ProxyDevice.instanceNullAble().getCacheCleanSettings().getCacheTimeCleanThreadSleepTime();
	}

	@Override
	public String getName() {
		return "ProxyCacheCleanerThreadTime";
	}

	@Override
	public void run(Transaction trans) throws Exception {
		TransactionTimer tm =trans.getLog().addOrCreateTransactionTimer("ProxyCacheDbManag.clearWithDate");
		trans.addFine("run ProxyCacheCleanerThreadTime '" + ProxyDevice.instanceNullAble().getCacheCleanSettings());
		// The cutoff is derived from the XDS-attribute lifetime setting, and only rows with
		// standard "XDS" are cleared.
		Date date = ProxyUtil.getDateForExtension(ProxyDevice.instanceNullAble().getCacheCleanSettings().getMaxCacheLifeTimeXdsAttr());
		trans.addFine("evaluated fitlerDate :" + date + " for ProxyCacheDbManag.clearWithDate");
		int rowsCleared = ProxyCacheDbManag.instance().clearWithDate(date,"XDS",trans.getLog());
		tm.stopTimer();
		
		tm =trans.getLog().addOrCreateTransactionTimer("PolicyFsCache.clearCache");
		date = ProxyUtil.getDateForExtension(ProxyDevice.instanceNullAble().getCacheCleanSettings().getMaxCacheLifeTimePolicies());
		trans.addFine("evaluated fitlerDate :" + date + " for PolicyFsCache.clearCache");
		// The cutoff is passed in milliseconds and compared with each file's lastModified time, so
		// files modified at or before it are deleted.
		int polsDeleted = PolicyFsCache.instance().clearCache(trans.getLog(), date.getTime());
		tm.stopTimer();
		
		int mdnsDeleted=0;
		// An exact "0" turns off MDN cleanup, leaving mdnsDeleted at zero.
		if (!ProxyDevice.instanceNullAble().getCacheCleanSettings().getMaxCacheLifeTimeHispMDNs().equals("0")) {
			tm =trans.getLog().addOrCreateTransactionTimer("HispMdnStorage.checkMDNsForTime");
			date = ProxyUtil.getDateForExtension(ProxyDevice.instanceNullAble().getCacheCleanSettings().getMaxCacheLifeTimeHispMDNs());
			trans.addFine("evaluated fitlerDate :" + date + " for HispMdnStorage.checkMDNsForTime");
			mdnsDeleted = new HispMdnStorage().checkMDNsForTime(date,trans.getLog());
			tm.stopTimer();
		}
		
		// Quiet runs leave no daemon log unless the device asks for daemon logs.
		if (rowsCleared==0 && polsDeleted==0 && mdnsDeleted==0 && !ProxyDevice.instanceNullAble().isWriteDaemonLogs()){
			trans.addFine("setLogDaemon to false (rowsCleared == 0 && polsDeleted == 0 && mdnsDeleted == 0 && !ProxyDevice.instanceNullAble().isWriteDaemonLogs()) == TRUE");
			trans.getLog().setWriteDaemonLogs(false);
		}
	}

}
