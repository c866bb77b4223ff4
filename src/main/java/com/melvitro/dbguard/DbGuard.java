/*
 * Periodically exports, deletes or does both to archive log events in the database, following a
 * list of validated configurations. setCfgs drops entries bound to another host and rejects
 * invalid or duplicate ones. startDbGuard then sorts the list and starts a background thread. On
 * each pass, that thread builds a filter per configuration, runs a day-based pass, a
 * high/low-water pass or both through _handleExportAndDelete, and then pauses for the configured
 * seconds. Rows are written as one file each under a year/month/day tree, deleted by primary key,
 * or both, while simulate mode only counts. setCfgs must run before startDbGuard, and stopDbGuard
 * clears the running flags and releases the locks.
 */
package com.melvitro.dbguard;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dbguard.DbGuardException.DbGuardHandleExportAndDeleteException;
import com.melvitro.dbguard.DbGuardException.DbGuardSetCfgsException;
import com.melvitro.dbguard.DbGuardException.FetcherNextException;
import com.melvitro.dbguard.config.CfgSorter;
import com.melvitro.dbguard.config.DbGuardCfg;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.log.LogEventDto;
import com.melvitro.dto.log.LogEventDtoHandle;
import com.melvitro.dto.log.LogExceptionDtoHandle;
import com.melvitro.log.base.Action;
import com.melvitro.util.LockObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public final class DbGuard {

	/**
	 * Static, so these thread handles are shared by every DbGuard instance. th is the guard thread
	 * started in startDbGuard, thx the test-log thread started in _createLogs, and both are
	 * checked for liveness on start.
	 */
	private static Thread 		 									th, thx;
	/**
	 * Loop condition of the guard thread and of the row loop in _handleExportAndDelete. It is set
	 * by startDbGuard and cleared by stopDbGuard, so a stop also ends a pass early, between two
	 * rows.
	 */
	private boolean 												running											= false;
	/**
	 * Loop condition of the test-log thread; set before that thread starts and cleared by
	 * stopDbGuard.
	 */
	private boolean 												runningThx										= false;
	/**
	 * Reset at the start of each configuration and reported after it; in simulate mode they count
	 * what would have been written and deleted.
	 */
	private long 													writeCnt, delCnt								= 0;
	private LogQuery 												logQuery 										= new LogQuery();
	/**
	 * Paces the pause between passes; its wait time is set from sleep before each pause, and
	 * stopDbGuard releases it.
	 */
	private LockObject 												lockSleep 										= new LockObject("DbGuardSleepLock", 3600);
	/**
	 * Used for the guard thread's 60 s start delay and then held across a whole pass over
	 * listCfgs; stopDbGuard waits on it before releasing the sleep lock.
	 */
	private LockObject 												lockRun 										= new LockObject("DbGuardRunLock");
	private LockObject 												lockRunThx 										= new LockObject("DbGuardCreateLogLock");
	/**
	 * Reset to 0 at the start of every pass, not per configuration, and reported with each
	 * configuration's results.
	 */
	private int 													fetExcCnt										= 0;
	/**
	 * Set by setCfgs to the caller's own list, which setCfgs then filters in place and _sortCfg
	 * reorders, so the caller sees both changes.
	 */
	private ArrayList<DbGuardCfg> 									listCfgs										= null;
	/**
	 * When false, _writeFile leaves an already existing export file untouched.
	 */
	private boolean													overwrite										= false;
	/**
	 * Pause between passes in seconds.
	 */
	private int														sleep											= 3600;
	/**
	 * createLogs and amount drive the test-log thread: when createLogs is true, startDbGuard
	 * starts it to write amount entries.
	 */
	private boolean													createLogs										= false;
	private int														amount											= 1000;

	
	public DbGuard() {
		System.out.println("#AY# DbGuard(): a new DbGuard is born ... ");
	}
	

	/**
	 * Keeps the passed list as listCfgs and removes entries bound to another host. It then checks
	 * the rest in order and throws DbGuardSetCfgsException at the first violation, after logging
	 * it as an error. On a throw the list is already filtered but only partly checked.
	 */
	public void setCfgs(ArrayList<DbGuardCfg> dbg_cfg, ArchiveLogMessage log) throws DbGuardSetCfgsException {
		/**
		 * validates the DbGuardCfg's
		 */
		listCfgs = dbg_cfg;

		log.addInfo(" DbGuard.setCfgs(): having " + listCfgs.size() + " ConfigurationSet(s), will validate them now");
		
		//-- remove unmatched config (runHost):
		DbGuardCfg cfg;
		// Removes by index while iterating; i-- steps back so the element shifted into slot i is
		// not skipped. Example: removing index 1 of A, B, C moves C to index 1, and the next round
		// checks index 1 again.
		for(int i = 0; i < listCfgs.size(); i++) {
			cfg = listCfgs.get(i);
			// A null or blank runHost lets the entry run on any host; the host name comparison
			// ignores case.
			if (cfg.getRunHost() != null && cfg.getRunHost().trim().length() > 0 && !cfg.getRunHost().equalsIgnoreCase(DcmDeviceCfg.getHostname())) {
				listCfgs.remove(i);
				i--;
				log.addInfo(" DbGuard.setCfgs(): Removing Config with Name: " + cfg.getName() + ", Reason: configurated RunHost (" + cfg.getRunHost() + ") != this Host (" + DcmDeviceCfg.getHostname());
			}
		}
		//-- End: remove unmatched config (runHost) ---
		
		HashMap contrMap = new HashMap();
		// contrMap keeps NAME_ and ORDNR_ keys in one map, each mapped to the other key, so a
		// duplicate order number can be reported together with the entry that first used it. The
		// prefixes keep a name and an order number with the same text from colliding.
		for (Iterator it = listCfgs.iterator(); it.hasNext();) {
			cfg = (DbGuardCfg) it.next();
			log.addInfo(" DbGuard.setDbGuardCfgs(): Validating: " + cfg.toString());

			// The name is checked before the order number, so an entry repeating both is reported
			// as a duplicate name.
			if (contrMap.containsKey("NAME_" + cfg.getName())) {
				log.addError(" DbGuard.setCfgs(): Duplicate DbGuardName: " + cfg.getName());
				throw new DbGuardSetCfgsException(" DbGuard.setCfgs(): Duplicate DbGuardName: " + cfg.getName(), cfg);
			} else if (contrMap.containsKey("ORDNR_" + cfg.getOrdNr())) {
				// The earlier entry appears with its NAME_ prefix, exactly as stored in contrMap.
				log.addError(" DbGuard.setCfgs(): Duplicate OrdNr: " + cfg.getOrdNr() + " for DbGuard's with Name: " + cfg.getName() + " and " + contrMap.get("ORDNR_" + cfg.getOrdNr()));
				throw new DbGuardSetCfgsException(" DbGuard.setCfgs(): Duplicate OrdNr: " + cfg.getOrdNr() + " for DbGuard's with Name: " + cfg.getName() + " and " + contrMap.get("ORDNR_" + cfg.getOrdNr()), cfg);
			}
			contrMap.put("NAME_" + cfg.getName(), "ORDNR_" + cfg.getOrdNr());
			contrMap.put("ORDNR_" + cfg.getOrdNr(), "NAME_" + cfg.getName());
			
			// -1 marks an unset DayCnt, HighWater or LowWater. Rules: DayCnt or HighWater must be
			// set, HighWater needs LowWater, and HighWater must exceed LowWater (HW 1000 with LW
			// 1000 fails). At least one of export and delete must also be on.
			if (cfg.getDayCnt() == -1 && cfg.getHighWater() == -1) {
				log.addError(" DbGuard.setCfgs(): DayCnt AND HighWater not set for DbGuard with Name: " + cfg.getName());
				throw new DbGuardSetCfgsException(" DbGuard.setCfgs(): DayCnt AND HighWater not set for DbGuard with Name: " + cfg.getName(), cfg);
			} else if (cfg.getHighWater() != -1 && cfg.getLowWater() == -1) {
				log.addError(" DbGuard.setCfgs(): HighWater set, but NO LowWater set for DbGuard with Name: " + cfg.getName());
				throw new DbGuardSetCfgsException(" DbGuard.setCfgs(): HighWater set, but NO LowWater set for DbGuard with Name: " + cfg.getName(), cfg);
			} else if (cfg.getHighWater() != -1 && cfg.getHighWater() <= cfg.getLowWater()) {
				log.addError(" DbGuard.setCfgs(): HighWater <= LowWater for DbGuard with Name: " + cfg.getName());
				throw new DbGuardSetCfgsException(" DbGuard.setCfgs(): HighWater <= LowWater for DbGuard with Name: " + cfg.getName(), cfg);
			} else if (!cfg.isDelete() && !cfg.isExport()) {
				log.addError(" DbGuard.setCfgs(): No Export AND no Delete for DbGuard with Name: " + cfg.getName());
				throw new DbGuardSetCfgsException(" DbGuard.setCfgs(): No Export AND no Delete for DbGuard with Name: " + cfg.getName(), cfg);
			}
		}
	}

	
	/**
	 * Logs the settings and refuses a second start while either running flag is set. It optionally
	 * starts the test-log thread and, if any configuration is left, sorts listCfgs and starts the
	 * guard thread. A thread still alive from an earlier start is only logged as an error and does
	 * not stop a new one. listCfgs must already be set by setCfgs.
	 */
	public synchronized void startDbGuard(ArchiveLogMessage log) throws Exception {
		/**
		 * starts the DbGuard
		 */
		log.addInfo(" DbGuard.startDbGuard: General DbGuard-Settings:");
		log.addInfo(" DbGuard.startDbGuard:  SleepSec   : " + sleep);
		log.addInfo(" DbGuard.startDbGuard:  Overwrite  : " + overwrite);
		log.addInfo(" DbGuard.startDbGuard:  CreateLogs : " + createLogs);
		log.addInfo(" DbGuard.startDbGuard:  Amount     : " + amount);
		
		// Both checks throw before any flag or thread changes, so a refused start leaves the
		// running state as it was.
		if (running) {
			throw new Exception(" DbGuard.startDbGuard: starting DbGuard, but running is already true !!!!!");
			
		} else if (runningThx) {
			throw new Exception(" DbGuard.startDbGuard: starting DbGuard, but runningThx is already true !!!!!");

		} else if (th != null && th.isAlive()) {
			log.addError(" DbGuard.startDbGuard: DbGuard-Thread (ThreadId= " + th.getId() + ") is already running  !!!");
 
		} else {
			log.addFine(" DbGuard.startDbGuard: DbGuard-Thread is not yet running, everthing is fine !!!!");
		}
		
		if (thx != null && thx.isAlive()) {
			log.addError(" DbGuard.startDbGuard: CreateLog-Thread (ThreadId= " + thx.getId() + ") is already running  !!!");
 
		} else {
			log.addFine(" DbGuard.startDbGuard: CreateLog-Thread is not yet running, everthing is fine !!!!");
		}

		//---- GENERATE TEST-LOGS ---------------------------------------
		if (createLogs) {
			log.addInfo(" DbGuard.startDbGuard: createLogs=true -> creating " + amount + " TestLog's");
			// Set before the thread starts, so its loop condition already holds on the first
			// entry.
			runningThx = true;
			_createLogs(amount);
		} else {
			log.addInfo(" DbGuard.startDbGuard: createLogs=false -> NOT creating TestLog's");			
		}
		//---------------------------------------------------------------
		
		if (listCfgs.isEmpty()) {
			log.addInfo(" DbGuard.startDbGuard: No configured DbGuard(s) -> nothing to start");
			
		} else {
			// Set before the thread starts; if stopDbGuard clears it during the 60 s delay, the
			// loop body never runs.
			running = true;
			_sortCfg();
			
			//---- Start the DbGuard T H R E A D
			th = new Thread() {
				public void run() {
					System.out.println("#AY# DbGuard.run: DbGuard-Thread (ThreadId= " + th.getId() + ") created, and will wait 60 sec. before start");

					//--- Wait 60 sec. before working ------------------------------
					try {
						// Start delay: the wait time is set to 60000 ms, the 60 s announced above.
						// An exception during the wait releases the lock, and the thread goes
						// straight on into the loop.
						lockRun.setWaitTime(60000);
						lockRun.lockAndWait();
						
					} catch (Exception ie) {
						System.err.println("#AY# DbGuard.run: DbGuard-Thread (ThreadId= " + th.getId() + ") was interrupted (Reload?)");
						lockRun.releaseLock();
					}
					//--------------------------------------------------------------
					ArchiveLogMessage myLog;
					LogEventDto dtoFilter;
					LogEventDtoHandle eventHandle;
					long start1, start2, stop2;

					// One iteration is one pass: run every configuration in sorted order, log the
					// totals, then pause sleep seconds unless stopped.
					while (running) {
						// A fresh message per pass collects everything logged during that pass
						// until log() writes it.
						myLog = new ArchiveLogMessage(Action.DBG_RUN, "Running DbGuard(s)", DcmDeviceCfg.getInstance().getDeviceName());
						myLog.addInfo(" DbGuard.run: DbGuard-Thread (ThreadId= " + th.getId() + ") now starts");
						
						fetExcCnt = 0;
						start1 = System.currentTimeMillis();
						try {
							/**
							 * stopDbGuard waits for this lock, so a running pass
							 * over the DbGuardCfg's is finished first
							 */
							lockRun.waitAndLock();

							// An exception from any configuration leaves this for loop, so the
							// configurations after it in the sorted list wait until the next pass.
							for (Iterator it = listCfgs.iterator(); it.hasNext();) {
								start2 = System.currentTimeMillis();
								writeCnt = 0;
								delCnt = 0;
								DbGuardCfg cfg = (DbGuardCfg) it.next();
								myLog.addInfo(" DbGuard.run: E x e c u t i n g  DbGuard with OrdNr " + cfg.getOrdNr() + ", Name: " + cfg.getName() + (cfg.isSimulate() ? " in SIMULATION MODE !!!" : ""));

								dtoFilter = new LogEventDto();
								eventHandle = new LogEventDtoHandle();
								_setDtoFilter(cfg, myLog, dtoFilter, eventHandle);
								
								// Both limits set runs the day pass and then the water pass:
								// DayCnt 30 with HW 100000 first handles rows older than 30 days,
								// then trims to LowWater if at least HW rows still match. Only
								// DayCnt gives the day pass, only HighWater the water pass;
								// setCfgs has rejected the case with neither.
								if (cfg.getHighWater() != -1 && cfg.getDayCnt() != -1) {
									myLog.addInfo(" DbGuard.run: HighWater AND DayCnt set: handle DayCheck, then handle HW/LW Check");
									_handleExportAndDelete(cfg, false, myLog, dtoFilter, eventHandle, false);
									_handleExportAndDelete(cfg, true, myLog, dtoFilter, eventHandle, false);
									
								} else if (cfg.getHighWater() == -1) {
									myLog.addInfo(" DbGuard.run: HighWater NOT set: handle only DayCheck");
									_handleExportAndDelete(cfg, false, myLog, dtoFilter, eventHandle, false);
									
								} else {
									myLog.addInfo(" DbGuard.run: DayCnt NOT set: handle only HW/LW Check");
									_handleExportAndDelete(cfg, true, myLog, dtoFilter, eventHandle, false);
								}
								
								stop2 = System.currentTimeMillis() - start2;
								myLog.addInfo(" DbGuard.run: R e s u l t  for DbGuard #" + cfg.getOrdNr() + ", Name: " + cfg.getName() + " took: " +  (stop2 / 1000) + " sec.");

								if (cfg.isSimulate()) {
									myLog.addInfo(" DbGuard.run: S I M U L A T I O N - M O D E  Results");
									myLog.addInfo(" DbGuard.run:  would have written " + writeCnt + " LogEntries to " + cfg.getExportdir());
									myLog.addInfo(" DbGuard.run:  would have deleted " + delCnt + " LogEntries from database");
									myLog.addInfo(" DbGuard.run:  INFO: " + fetExcCnt + " FetcherNextExceptions occurred !!!");
								} else {
									myLog.addInfo(" DbGuard.run:  have written " + writeCnt + " LogEntries to " + cfg.getExportdir());
									myLog.addInfo(" DbGuard.run:  have deleted " + delCnt + " LogEntries from database");
									myLog.addInfo(" DbGuard.run:  INFO: " + fetExcCnt + " FetcherNextExceptions occurred !!!");
								}
							}
						} catch (DbGuardHandleExportAndDeleteException hede) {
							// Both catches only log, and the pass ends. The finally releases
							// lockRun in every case; stopDbGuard waits on that lock.
							myLog.addError(" DbGuard.run: Error on _handleExportAndDelete", hede);

						} catch (Exception e) {
							myLog.addError(" DbGuard.run: Error on lockRun.waitAndLock() or _setDtoFilter", e);
							
						} finally {
							lockRun.releaseLock();
						}
						
						try {
							myLog.addInfo(" DbGuard.run: DbGuard executed " + listCfgs.size() + " DbGuard's in " + (System.currentTimeMillis() - start1) + " millisec.");
							myLog.addInfo(" DbGuard.run: DbGuard now going for siesta, will be back in " + sleep + " sec.");
							myLog.log();
							
							// Checked again, so a stop that arrived during the pass skips the
							// pause and the loop ends right away.
							if (running) {
								// sleep is in seconds: the default 3600 becomes a wait of
								// 3,600,000 ms.
								lockSleep.setWaitTime((sleep * 1000));
								lockSleep.lockAndWait();
							}
							
						} catch (Exception e) {
							myLog.addError(" DbGuard.run: Siesta-Error ...", e);
							lockSleep.releaseLock();
							
						} finally {
							myLog.log();
						}
					} // while(running)
				}
			};
			th.start();
			log.addInfo(" DbGuard.startDbGuard: started " + listCfgs.size() + " DbGuard(s) .... ");
		}
	}


	/**
	 * Clears both flags first, so the guard loop, the row loop and the test-log loop see the stop
	 * at their next check. It then waits on lockRun so an ongoing pass finishes before the sleep
	 * lock is released. The threads are checked only for null and are not joined.
	 */
	public synchronized void stopDbGuard(ArchiveLogMessage log) {
		/**
		 * stops the DbGuard
		 */
		running = false;
		runningThx = false;
		log.addInfo(" DbGuard.stopDbGuard: stopping ....");

		if (th != null) {
			log.addWarn(" DbGuard.stopDbGuard: DbGuard-Thread (ThreadId= " + th.getId() + ") still running => releasing Lock !!! ....");
			try {
				lockRun.waitForRelease();

			} catch (Exception e) {
				log.addError(" DbGuard.stopDbGuard: Error on lockRun.waitForRelease()", e);				
			}

			lockSleep.releaseLock();
		}
		
		if (thx != null) {
			log.addWarn(" DbGuard.stopDbGuard: CreateLog-Thread (ThreadId= " + thx.getId() + ") still running => releasing Lock !!! ....");
			lockRunThx.releaseLock();
		}

		log.addInfo(" DbGuard.stopDbGuard: stopped ....");
	}


	/**
	 * Starts thx to write count test entries after a 60 s delay. It pauses with a 10 ms lock wait
	 * on every tenth entry and prints progress every thousandth, so count 25 pauses at i = 0, 10
	 * and 20.
	 */
	private void _createLogs(final int count) {
		/**
		 * just to generate lots of ArchiveLog's, to test DbGuard functionality
		 */
		
		thx = new Thread() {
			public void run() {
				System.out.println("#AY# DbGuard._createLogs: CreateLog-Thread (ThreadId= " + thx.getId() + ") created, and will wait 60 sec. before start");

				try {
					lockRunThx.setWaitTime(60000);
					lockRunThx.lockAndWait();				
					
				} catch (Exception ie) {
					System.err.println("#AY# DbGuard._createLogs: CreateLog-Thread-Sleep (ThreadID: " + thx.getId() + ") was interrupted (Reload?)");
					lockRunThx.releaseLock();
				}

				System.out.println("#AY# DbGuard._createLogs: CreateLog-Thread (ThreadId= " + thx.getId() + ") now starts !!!");
				long start = System.currentTimeMillis();
				int i;
				
				// runningThx is checked before each entry, so a stop ends the loop after the
				// current one; i then holds the number of entries written, as the last line
				// reports.
				for(i = 0; runningThx && i < count; i++) {
					ArchiveLogMessage testLog = new ArchiveLogMessage(new Action("TESTACTION"),"TESTMESSAGE_" + String.valueOf(i), "TESTDEVICE");
					testLog.addInfo("TESTTESTTESTTESTTESTTESTTESTTESTTEST");
					testLog.log();
					
					// Also true for i = 0, so progress prints once at the very start.
					if ((i % 1000) == 0) {
						System.out.println("#AY# DbGuard._createLogs: (ThreadId= " + thx.getId() + ") " + i + "/" + count);
					}

					if ((i % 10) == 0) {
						try {
							lockRunThx.setWaitTime(10);
							lockRunThx.lockAndWait();
							
						} catch (Exception ie) {
							System.err.println("#AY# DbGuard._createLogs: CreateLog-Thread-Sleep (ThreadID: " + thx.getId() + ") was interrupted (Reload?)");
							lockRunThx.releaseLock();
						}
					}
				}
				
				System.out.println("#AY# DbGuard._createLogs: CreateLog-Thread (ThreadID: " + thx.getId() + ") took me: " + ((System.currentTimeMillis() - start) / 1000) + " sec. for " + i + " Logs");
			}
		};
		
		thx.start();
	}


	/**
	 * Runs one day pass (isHWCheck false) or one water pass (true) for a configuration on its own
	 * DtoConnect, which the finally always removes. Each fetched row is exported, deleted by
	 * primary key, or both, and writeCnt and delCnt add up into the configuration's totals. After
	 * a fetch error the method may call itself again; isRetry marks those nested calls so they
	 * start no retry loop of their own.
	 */
	private void _handleExportAndDelete(DbGuardCfg cfg, boolean isHWCheck, ArchiveLogMessage myLog, LogEventDto dtoFilter, LogEventDtoHandle eventHandle, boolean isRetry) throws DbGuardHandleExportAndDeleteException, FetcherNextException, Exception {
		/**
		 * does the Export and Delete of LogEventDto's
		 */
		DtoSqlFetcher fetcher;
		LogEventDto dto;
		Vector vectLogException;
		Filter sqlFilter;
		DtoConnect connect = new DtoConnect();
		int handledRows = 0;

		try {
			myLog.addFine(" DbGuard._handleExportAndDelete: New DtoConnect with Id= " + connect.hashCode() + ", isRetry= " + isRetry);
			connect.create(2);
			int rowCnt = 0;
			int myLowWater = cfg.getLowWater();
			sqlFilter = null;

			if (!isHWCheck) {
				myLog.addFine(" DbGuard._handleExportAndDelete: isHWCheck= false: using DayCnt for sqlFilter (not checking rowCnt !!)");
				// The day pass runs from the fixed start of 1900 to the end of the day DayCnt days
				// back, so every matching row up to that day is handled, with no count beforehand.
				sqlFilter = logQuery.getFilter(dtoFilter, eventHandle, _getStartDate(myLog), _getEndDate(cfg, myLog), true);
			
			} else {
				/**
				 * isHWCheck= true: counting rows, check if rowCnt >= HighWater,
				 * then handle rows until only LowWater rows are left
				 */
				myLog.addFine(" DbGuard._handleExportAndDelete: isHWCheck= true: ignoring DayCnt for sqlFilter");				
				myLog.addFine(" DbGuard._handleExportAndDelete: Counting Logs ... ");
				long start = System.currentTimeMillis();

				//-- count with one filter, then build the filter used for fetching
				sqlFilter = logQuery.getFilter(dtoFilter, eventHandle, null, null, false);
				rowCnt = connect.count(sqlFilter, eventHandle);				
				sqlFilter = logQuery.getFilter(dtoFilter, eventHandle, null, null, true);

				myLog.addFine(" DbGuard._handleExportAndDelete: count(*)= " + rowCnt + " (HW= " + cfg.getHighWater() + ", LW= " + myLowWater + ") (in: " + (System.currentTimeMillis() - start) + " millisec.)");

				// Below HighWater the pass ends here. With HW 100000 and LW 80000, 99999 rows
				// return, while 120000 rows go on to handle 120000 - 80000 = 40000 rows.
				if (rowCnt < cfg.getHighWater()) {
					myLog.addFine(" DbGuard._handleExportAndDelete: HighWater not reached, nothing todo");
					return; //-- Nichts tun, HW noch nicht erreicht ------------
				}
			} 
			
			// Lifts the row ceiling and fetches in chunks of 10, so the loop below decides how
			// many rows are handled.
			sqlFilter.setStopJdbcRow(Integer.MAX_VALUE);
			sqlFilter.setFetchDTORows(10); //-- reduce to max of 10 rows fetched
			myLog.addFine(" DbGuard._handleExportAndDelete: StopJdbcRow is set to Integer.MAX_VALUE, FetchDTORows ist set to 10 !!!");
			// -------------------------------------------------------------------------------

			vectLogException = new Vector();
			// Built once per call and passed with every deleteWithPk below: the event handle
			// followed by an exception handle.
			vectLogException.addElement(eventHandle);
			vectLogException.addElement(new LogExceptionDtoHandle());

			long stop2;
			long start1 = System.currentTimeMillis();
			myLog.addFine(" DbGuard._handleExportAndDelete: DtoSqlFetcher: fetching " + (cfg.isExport() ? "whole Log's ..." : "only Pk's ..."));
			long start2 = System.currentTimeMillis(); //-- timing Fetcher Opening			

			fetcher = new DtoSqlFetcher(connect, sqlFilter);

			stop2 = (System.currentTimeMillis() - start2);
			myLog.addFine(" DbGuard._handleExportAndDelete: DtoSqlFetcher: fetched Rows, in " + stop2 + " millisec.");

			// The loop stops at the first of three things: no more rows, the water target reached,
			// or a stop. A water pass targets rowCnt - LowWater rows, so 120000 counted with LW
			// 80000 stops after 40000. A day pass has no target. A fetch failure arrives as
			// FetcherNextException from _getNextDto and leaves through the catch below.
			dto = null;
			// -- termination on HW/LW-Check: LowWater reached, don't handle other rows
			while ((dto = (LogEventDto) _getNextDto(fetcher)) != null
					&& (!isHWCheck || handledRows < (rowCnt - myLowWater)) && running) {
				// With export off only the Pk was fetched (see _setDtoFilter), so the row can only
				// be deleted.
				if (!cfg.isExport()) {
					if(!cfg.isDelete()) {
						myLog.addError(" DbGuard._handleExportAndDelete:  no export, no delete, do nothing");
						throw new DbGuardHandleExportAndDeleteException(" DbGuard._handleExportAndDelete: !cfg.isDelete() && !cfg.isExport(), this should not be !!!");
						
					} else {
						// In simulate mode the counters still advance, so the totals show what a
						// real run would have deleted.
						if (!cfg.isSimulate()) {
							//-- only Delete -----------------------------------------------------
							connect.deleteWithPk(dto, vectLogException);
							handledRows++;
							delCnt++;
							myLog.addFinest(" DbGuard._handleExportAndDelete: (export= false, delete= true): deleted with Pk: " + dto.getPk());
						
						} else { 
							handledRows++;
							delCnt++;
							myLog.addFinest(" DbGuard._handleExportAndDelete: simulate= true: (export= false, delete= true): deleted with Pk: " + dto.getPk());
						}
					}
				} else {
					//-- Export, mit Delete nur wenn konfiguriert ------------------------
					_writeFile(cfg, dto, myLog, eventHandle);
					// Also counts rows whose file already existed and was skipped, and rows in
					// simulate mode, since _writeFile returns normally in both cases.
					writeCnt++;

					// The delete follows the export, so a row leaves the database only after its
					// file write returned without exception.
					if (!cfg.isSimulate() && cfg.isDelete()) {
						connect.deleteWithPk(dto, vectLogException);
						delCnt++;
						myLog.addFinest(" DbGuard._handleExportAndDelete: (export= true, delete= true): exported and deleted with Pk: " + dto.getPk() + " LogMsgTime: " + dto.getTime());
						
					} else if (cfg.isSimulate() && cfg.isDelete()) {
						myLog.addFinest(" DbGuard._handleExportAndDelete: simulate= true: (export= true, delete= true): exported and deleted with Pk: " + dto.getPk() + " LogMsgTime: " + dto.getTime());
						delCnt++;
					}

					// Counts each exported row once, whether or not it was also deleted.
					handledRows++;
				}

				if ((handledRows % 1000) == 0 && handledRows != 0) {
					myLog.addFine(" DbGuard._handleExportAndDelete: STILL RUNNING: handled " + handledRows + " Log's");						
				}
			}

			long stop1 = System.currentTimeMillis() - start1;

			// Rate example: 500 rows in 250 ms logs 500 / 0.25 = 2000 rows/sec; a run under one
			// millisecond counts as 1 ms.
			if (stop1 == 0) { //-- DIVISOR-0 BUG verhindern
				stop1 = 1;
			}

			myLog.addFine(" DbGuard._handleExportAndDelete: FINISHED: handled " + handledRows + " Rows in " + stop1 + " millisec., Avg: " + (handledRows / (stop1 / 1000.0)) + " Rows/sec. (export= " + cfg.isExport() + ")");
			myLog.addFine(" DbGuard._handleExportAndDelete: " + Utilities.usedMemoryToString());

		} catch (DbGuardHandleExportAndDeleteException dbe) {
			// Rethrown unchanged, so it skips the retry handling below and reaches the guard
			// thread's own catch for it.
			throw dbe;

		} catch (FetcherNextException fe) {
			myLog.addWarn(" DbGuard._handleExportAndDelete: !!! FetcherNextException occurred !!!! ");

			// -- throwing exception on ExportAndDelete -------------------------------
			if (cfg.isExport() && !cfg.isDelete()) {
				/**
				 * hier dürfen keine retries gelaufen werden, weil es sonst ein
				 * doppeltes exportieren von daten gibt !!		
				 */				
				myLog.addError(" DbGuard._handleExportAndDelete: Fetcher returned " + handledRows + " Dto's to handle, NOT trying again because ONLY-Export is configured, Siesta will follow !!!! ");
				throw fe;
			} else if (cfg.isSimulate()) {
				/**
				 * im simulation mode wird nichts gelöscht, ein retry würde
				 * dieselben rows erneut holen
				 */
				myLog.addError(" DbGuard._handleExportAndDelete: Fetcher returned " + handledRows + " Dto's to handle, NOT trying again because Simulate is configured, Siesta will follow !!!! ");
				throw fe;
			}

			// Only the outer call retries, and only after progress: handledRows > 0 means rows
			// were deleted, so a re-run starts on what remains. A failure with no handled rows, or
			// inside a retry, goes back to the caller; for a nested retry that is the loop's
			// FetcherNextException catch.
			if (handledRows > 0 && !isRetry) {
				myLog.addWarn(" DbGuard._handleExportAndDelete: Fetcher returned " + handledRows + " Dto's to handle, trying again for max. 5 Times !!!! ");
				boolean againFetcherException = false;
				boolean done = false;

				int i = 1;
				// Up to five attempts, i = 1 to 5, each after a 10 s sleep. A clean attempt sets
				// done and ends the loop. A new FetcherNextException breaks out to a fresh outer
				// call, and any other exception moves on to the next attempt.
				while (i < 6) {
					try {
						Thread.currentThread().sleep(10000);
						myLog.addWarn(" DbGuard._handleExportAndDelete: RETRY #" + i + ", sleep(10000) finished, now retrying");
						_handleExportAndDelete(cfg, isHWCheck, myLog, dtoFilter, eventHandle, true);
						myLog.addWarn(" DbGuard._handleExportAndDelete: RETRY #" + i + ", handled ALL remaining Log's successfully");
						done = true;

						break;

					} catch (FetcherNextException fex) {
						myLog.addWarn(" DbGuard._handleExportAndDelete: RETRY #" + i + ", handled SOME remaining Log's, again FetcherNextException occurred, Retries end and trying again normaly");
						againFetcherException = true;

						break;

					} catch (Exception ex) {
						myLog.addWarn(" DbGuard._handleExportAndDelete: RETRY #" + i + ",  Other (not FetcherNext) Exception occurred, next retry will follow ");
					}

					i++;
				}
				if (againFetcherException) {
					// A fresh non-retry call can itself start another round of up to five retries,
					// so handling goes on as long as each round makes progress.
					_handleExportAndDelete(cfg, isHWCheck, myLog, dtoFilter, eventHandle, false);
					done = true;
				}
				if (!done) {
					// Reached after five attempts that each failed with another exception; i is 6
					// by then, the number shown in the message.
					throw new Exception(" DbGuard._handleExportAndDelete: RETRY #" + i + ", NO MORE RETRIES AND NOT DONE !!!");
				}
			} else {
				myLog.addWarn(" DbGuard._handleExportAndDelete: Fetcher returned " + handledRows + " Dto's to handle, or it is already a retry");
				throw fe;
			}
		} catch (Exception e) {
			throw e;
		
		} finally {
			myLog.addFine(" DbGuard._handleExportAndDelete: finally removing DtoConnect with Id= " + connect.hashCode());	
			try {
				// Errors while removing are only logged, so they never replace the body's own
				// exception or result.
				connect.remove();

			} catch (Exception ex) {
				myLog.addError(" DbGuard._handleExportAndDelete: Error removing DtoConnect with Id= " + connect.hashCode(), ex);
			}
		}
	}


	/**
	 * Turns any exception from fetcher.next() into FetcherNextException, the type the retry
	 * handling in _handleExportAndDelete catches. A null return means no rows are left.
	 */
	private DtoBase _getNextDto(DtoSqlFetcher fetcher) throws FetcherNextException {
		/**
		 * because dtoFetcher.next throws Exception, we must catch-re-throw...
		 */
		try {
			return fetcher.next();

		} catch (Exception e) {
			throw new FetcherNextException(e);
		}
	}


	/**
	 * Copies device, action, host name and level from the configuration into the filter DTO,
	 * turning null or empty strings into null. With export off only field 0 is requested, which
	 * the delete branch reads as the Pk. With export on every field is requested for the file.
	 */
	private void _setDtoFilter(DbGuardCfg cfg, ArchiveLogMessage myLog, LogEventDto dtoFilter, LogEventDtoHandle eventHandle) throws Exception {
		/**
		 * sets the DTO's for the selection, checks for unset or missing values
		 */
		dtoFilter.setDevice(cfg.getDevice() != null && !cfg.getDevice().equals("") ? cfg.getDevice() : null);
		dtoFilter.setAction(cfg.getAction() != null && !cfg.getAction().equals("") ? cfg.getAction() : null);
		dtoFilter.setHost_name(cfg.getHostname() != null && !cfg.getHostname().equals("") ? cfg.getHostname() : null);
		dtoFilter.setLevel(cfg.getLevel() != null && !cfg.getLevel().equals("") ? cfg.getLevel() : null);

		myLog.addFinest(" DbGuard._setDtoFilter: " + dtoFilter.toStringDto(false, false));

		if (!cfg.isExport()) {
			//-- fetch only the Pk
			eventHandle.addToTmpReturnFields(0);

		} else {
			//-- fetch all fields
			eventHandle.addAllToTmpReturnFields();
		}
	}


	/**
	 * Writes one row as a text file named after its primary key, under exportdir/year/month/day
	 * taken from the row's time. Month and day are padded to two digits, so month 3 and day 7
	 * become 03 and 07. An existing file is kept unless overwrite is set. In simulate mode no file
	 * is written, though directories are still created.
	 */
	private void _writeFile(DbGuardCfg cfg, LogEventDto dto, ArchiveLogMessage myLog, LogEventDtoHandle eventHandle) throws Exception {
		/**
		 * The fileformat look like: <exportdir>/JJJJ/MM/TT/<pk>.log
		 * where MM & TT are zerofilled
		 */
		File exprtDir = new File(cfg.getExportdir());

		if (!exprtDir.exists()) {
			// -- creating dirs
			exprtDir.mkdirs();
			myLog.addInfo(" DbGuard._writeFile: ExportDir doesn't exist, creating: " + exprtDir);
		}

		// Uses the default time zone, so the day folder follows this host's local date for the
		// row's time.
		Calendar cal = Calendar.getInstance();

		if (dto.getTime() == null) {
			myLog.addError(" DbGuard._writeFile: dto.getTime= " + dto.getTime() + "!!!! Pk= " + dto.getPk());
		}

		// A row without time is filed under the day of the export.
		cal.setTime(dto.getTime() != null ? dto.getTime() : new Date());
		String y = "" + cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, hence the + 1 before padding.
		String m = (cal.get(Calendar.MONTH) + 1 < 10 ? "0" + (cal.get(Calendar.MONTH) + 1) : "" + (cal.get(Calendar.MONTH) + 1));
		String d = (cal.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + cal.get(Calendar.DAY_OF_MONTH) : "" + cal.get(Calendar.DAY_OF_MONTH));

		String sep = File.separator;
		String fname = cfg.getExportdir() + sep + y + sep + m + sep + d + sep + dto.getPk() + ".log";

		File f = new File(fname);

		if (!f.getParentFile().exists()) {
			// -- creating dirs
			f.getParentFile().mkdirs();
			myLog.addFinest(" DbGuard._writeFile: ParentDir for LogFile doesn't exists, creating: " + f.getParentFile());
		}

		if (!overwrite && f.exists()) {
			if (!cfg.isSimulate()) {
				myLog.addFinest(" DbGuard._writeFile: File exists and overwrite= " + overwrite + ", will not write file " + fname);
			} else {
				myLog.addFinest(" DbGuard._writeFile: simulate= true: File exists and overwrite= " + overwrite + ", will not write file " + fname);
			}
		} else {
			if (!cfg.isSimulate()) {
				// false truncates an existing file; this branch only sees one when overwrite is
				// set.
				FileOutputStream out = new FileOutputStream(f, false);

				try {
					//---- write non-exception-data first
					myLog.addFinest(" DbGuard._writeFile: try to write file: " + fname);
					// getBytes uses the platform's default charset.
					byte[] b = dto.toStringForFileExport(eventHandle).toString().getBytes();
					out.write(b);

					//---- write exception-data then
					if (dto.getLogExceptionDto() != null) {
						// Any exception data follows the event text after a separator line, in the
						// same file.
						String n = "\n LogExceptionDto: \n";
						out.write(n.getBytes());

						byte[] be = dto.getLogExceptionDto().toStringForFileExport(new LogExceptionDtoHandle()).toString().getBytes();
						out.write(be);
					}
				} finally {
					if (out != null) {
						out.close();
					}
				}
			} else {
				myLog.addFinest(" DbGuard._writeFile: simulate= true: try to write file: " + fname);
			}
		}
	}


	/**
	 * Returns midnight at the start of 1900 in the default time zone, a fixed lower bound that
	 * puts no practical start limit on the day pass.
	 */
	private Date _getStartDate(ArchiveLogMessage myLog) {
		/**
		 * holt den startdatum für das sql-statement 
		 */
		GregorianCalendar cal = new GregorianCalendar();

		cal.set(Calendar.YEAR, 1900);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		myLog.addFinest(" DbGuard._getStartDate: " + new Date(cal.getTimeInMillis()));

		return new Date(cal.getTimeInMillis());
	}


	/**
	 * Only the day pass calls this, and only for a set DayCnt, so the -1 branch is a guard. The
	 * result is the last millisecond of the local day DayCnt days back: DayCnt 30 gives
	 * 23:59:59.999 thirty days ago, so that whole day is included.
	 */
	private Date _getEndDate(DbGuardCfg cfg, ArchiveLogMessage myLog) throws Exception {
		GregorianCalendar cal = new GregorianCalendar();

		if (cfg.getDayCnt() == -1) {
			throw new Exception(" DbGuard._getEndDate: cfg.getDayCnt() = -1, and this schould not be !!!!!");

		} else {
			// The long cast keeps the product out of int range trouble: 25 days is 2,160,000,000
			// ms, already above the int maximum.
			cal.setTimeInMillis((System.currentTimeMillis() - ((long) cfg.getDayCnt() * 24 * 60 * 60 * 1000)));
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			myLog.addFinest(" DbGuard._getEndDate: " + new Date(cal.getTimeInMillis()));

			return new Date(cal.getTimeInMillis());
		}
	}


	/**
	 * Sorts in place, so the list the caller passed to setCfgs is reordered too; a null list is
	 * left alone.
	 */
	private void _sortCfg() {
		/**
		 * sorts the listCfgs by the Comparator CfgSorter
		 */
		if (listCfgs != null) {
			Collections.sort(listCfgs, new CfgSorter());
		}
	}


	public boolean isOverwrite() {
		return overwrite;
	}


	/**
	 * Read by _writeFile for every row, so a change applies to the next file written.
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}


	public int getSleep() {
		return sleep;
	}


	/**
	 * Read by the guard thread before each pause, so a change applies from the next pause on.
	 */
	public void setSleep(int sleep) {
		this.sleep = sleep;
	}


	public int getAmount() {
		return amount;
	}


	/**
	 * Read only when startDbGuard starts the test-log thread.
	 */
	public void setAmount(int amount) {
		this.amount = amount;
	}


	public boolean isCreateLogs() {
		return createLogs;
	}


	/**
	 * Takes effect at the next startDbGuard.
	 */
	public void setCreateLogs(boolean createLogs) {
		this.createLogs = createLogs;
	}
}
