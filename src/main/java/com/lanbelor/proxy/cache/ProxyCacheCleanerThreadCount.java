/*
 * A monitor-thread listener whose run only logs the current cache-clean settings and copies the
 * device's write-daemon-logs flag onto the transaction log; it removes nothing. Its sleep interval
 * uses the same setting as ProxyCacheCleanerThreadTime.
 */
package com.lanbelor.proxy.cache;

import com.lanbelor.ehr.base.monitor.EhrBaseMonitorThreadListener;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.melvitro.archive.log.transaction.Transaction;

public class ProxyCacheCleanerThreadCount implements EhrBaseMonitorThreadListener {

	@Override
	public int getDesiredSleepInSec() {
		return ProxyDevice.instanceNullAble().getCacheCleanSettings().getCacheTimeCleanThreadSleepTime();
	}

	@Override
	public String getName() {
		return "ProxyCacheCleanerThreadCount";
	}

	@Override
	public void run(Transaction trans) throws Exception {
		trans.addInfo("run ProxyCacheCleanerThreadCount '" + ProxyDevice.instanceNullAble().getCacheCleanSettings());
		
		trans.getLog().setWriteDaemonLogs(ProxyDevice.instanceNullAble().isWriteDaemonLogs());
	}

}
