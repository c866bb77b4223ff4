/*
 * Contract for periodic background work: the monitor thread reads the sleep interval, a name for
 * its logs, and the work step itself.
 */
package com.lanbelor.ehr.base.monitor;

import com.melvitro.archive.log.transaction.Transaction;

/**
 * Work the {@link com.lanbelor.ehr.base.session.EhrBaseMonitorThread} runs again and again (e.g. a
 * cache cleaner), each run in a transaction of its own.
 */
public interface EhrBaseMonitorThreadListener
{
	/**
	 * @return seconds between two runs
	 */
	int getDesiredSleepInSec();

	String getName();

	void run(Transaction trans) throws Exception;
}
