/*
 * Runs one background thread that regularly moves what DbFlushHolder has queued into the database,
 * using one DtoConnect per flush. Each flush first finds existing primary keys with resolvePks,
 * then writes the DTO trees and forward orders, then renames the stored files and wakes forward
 * groups. flushLock lets only one flush run at a time, whether the thread, stop or correct started
 * it. A failed write clears accept, which callers read through acceptInput. The thread then probes
 * the database each round in correct, and sets accept again only after a later good flush.
 */
package com.melvitro.archive.dicom.service.storescp.holders;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoTableDef;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.log.base.Action;
import com.melvitro.util.flreadwrite.FLCache;
import com.melvitro.util.flreadwrite.FLCacheInstanceWriter;
import com.melvitro.util.flreadwrite.FLWriter;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Writes what the store associations and forward order managers queued in {@link DbFlushHolder}
 * to the database: the patient / study / series / file location / instance trees of the stored
 * instances and the new forward orders. A DTO without primary key is first looked up by its
 * identifying fields (below its parent, except a UID), so a known patient, study or series is updated, not
 * inserted again. After a successful flush the stored files lose their ".flush" suffix and the
 * forward groups of new orders are woken.
 * <p>
 * If writing fails, the flusher stops taking input (except re-sends marked
 * {@link FLCachCorrection#ForwardFindDestinationStr}); its thread then waits for the database,
 * corrects the file location cache ({@link FLCachCorrection}) and takes input again.
 */
public class DBFlusher implements Runnable {

	private static final DBFlusher instance = new DBFlusher();

	/**
	 * Held for the whole of each flush, so flushes from the thread, from stop and from correct
	 * never overlap.
	 */
	private final Object flushLock = new Object();
	/**
	 * False from the first failed write until correct sees a good flush that is newer than the
	 * failure.
	 */
	private volatile boolean accept = true;
	private volatile String notAcceptReason = null;
	private volatile boolean running = false;
	private volatile boolean flushing = false;
	private Thread thread;

	private DBFlusher() {
	}

	public static DBFlusher instance() {
		return instance;
	}

	// ------------------------------------------------------------------ input

	/** True if input is taken: always while the database is writable, else only marked re-sends. */
	public boolean acceptInput(String ownResendMarker) {
		if (accept)
			return true;
		// While input is refused, only a caller passing exactly the re-send marker is accepted; a
		// null marker is refused.
		return FLCachCorrection.ForwardFindDestinationStr.equals(ownResendMarker);
	}

	public String notAcceptInputReason() {
		return notAcceptReason;
	}

	// ------------------------------------------------------------------ thread

	/** Starts the thread that flushes every DbFlushThreadSleepTime ms. */
	public synchronized void start(ArchiveLogMessage log) {
		// A second start while the thread is running does nothing, so only one flush thread
		// exists.
		if (running)
			return;
		running = true;
		thread = new Thread(this, "DBFlusher");
		thread.setDaemon(true);
		thread.start();
		log.addInfo("DBFlusher started, sleep time " + sleepTime() + " ms");
	}

	/** Stops the thread after a last flush. */
	public void stop(ArchiveLogMessage log) {
		Thread t;
		synchronized (this) {
			// Cleared before the interrupt, so the run loop ends instead of starting another round
			// when it wakes.
			running = false;
			t = thread;
			thread = null;
		}
		if (t != null) {
			t.interrupt();
			try {
				// Waits at most 30 s for a running round. The final flush below then runs on the
				// caller's thread, and through flushLock only after any round still in progress.
				t.join(30000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		flush(log);
		log.addInfo("DBFlusher stopped");
	}

	public boolean isRunning() {
		return running;
	}

	private static int sleepTime() {
		int t = DcmDeviceCfg.getInstance().getDbFlushThreadSleepTime();
		// A non-positive configured sleep time falls back to 1000 ms; the value is read again
		// every round.
		return t > 0 ? t : 1000;
	}

	public void run() {
		while (running) {
			try {
				Thread.sleep(sleepTime());
			} catch (InterruptedException e) {
				// An interrupt without stop only cuts the sleep short, so a flush follows at once.
				if (!running)
					return;
			}
			ArchiveLogMessage log = new ArchiveLogMessage(new Action("DBFlusher"), "DBFlusher");
			// The round's log is written only when input is refused, something was flushed or an
			// error occurred; an empty round writes nothing.
			boolean write = !accept;
			try {
				if (!accept)
					correct(log);
				// Reset because an empty flush leaves it untouched and so counts as nothing
				// written. A failed flush sets -1, which also makes the log be written.
				lastFlushCount = 0;
				flush(log);
				write |= lastFlushCount != 0;
			} catch (Exception e) {
				write = true;
				log.addError("DBFlusher run error", e);
			} finally {
				if (write)
					log.log();
			}
		}
	}

	/** While input is refused: if the database answers again, correct the file location cache. */
	private void correct(ArchiveLogMessage log) throws Exception {
		// A short-lived connection runs SELECT 1 as the probe and is removed whether or not the
		// probe works.
		DtoConnect c = new DtoConnect();
		try {
			c.create();
			c.getConnection(DtoCreatorFacArchive.GROUP).createStatement().executeQuery("SELECT 1").close();
		} catch (Exception e) {
			log.addWarn("DBFlusher: database still not writable: " + e.getMessage());
			// While the database is still down, the round ends here and input stays refused.
			return;
		} finally {
			c.remove();
		}
		// Cache directories whose writer is still registered are in use and are left alone; the
		// others are checked and corrected.
		File[] dirs = FLCache.getCacheRootDir().listFiles();
		if (dirs != null)
			for (File d : dirs)
				if (d.isDirectory() && FLCacheInstanceWriter.getFLCacheInstanceWriterFor(d.getName()) == null)
					FLCachCorrection.checkAndCorrect(d, log);
		flush(log);
		// Input is taken again only after a flush that succeeded later than the failure. For
		// example, refused at t=1000 and flushed well at t=5000 gives 1000 < 5000. An empty flush
		// also counts, because it sets lastGoodFlush.
		if (accept == false && notAcceptReasonSince < lastGoodFlush) {
			accept = true;
			notAcceptReason = null;
			log.addWarn("DBFlusher takes input again");
		}
	}

	/**
	 * Time input was first refused; it is set only when accept switches to false.
	 */
	private volatile long notAcceptReasonSince = 0;
	/** DTO trees written by the last flush, -1 if it failed */
	private volatile int lastFlushCount = 0;
	/**
	 * Time of the last flush that ended without a write error, including a flush with nothing to
	 * write.
	 */
	private volatile long lastGoodFlush = 0;

	/** Waits until a running flush has ended. */
	public void waitForFlusher() {
		// Returns once no flush holds the lock; a flush that starts right after is not waited for.
		synchronized (flushLock) {
			// entering the lock means no flush runs
		}
	}

	// ------------------------------------------------------------------ flush

	/** Writes everything queued now; failures are logged and make the flusher refuse input. */
	public void flush(ArchiveLogMessage log) {
		synchronized (flushLock) {
			flushing = true;
			List<DtoHolder> holders = new ArrayList<DtoHolder>();
			DtoHolder fwHolder = null;
			try {
				// If collecting fails, whatever was gathered before the failure is still written.
				for (Object o : DbFlushHolder.getAssocHandlesForFlush(log))
					holders.add((DtoHolder) o);
				fwHolder = DbFlushHolder.getForwardDtosForFlush(log);
			} catch (Exception e) {
				log.addError("DBFlusher: collecting the queued data failed", e);
			}
			// Nothing queued still counts as a good flush, which lets correct lift the refusal.
			if (holders.isEmpty() && (fwHolder == null || fwHolder.size() == 0)) {
				lastGoodFlush = System.currentTimeMillis();
				flushing = false;
				return;
			}
			long stop = System.currentTimeMillis();
			List<InstanceDto> instances = new ArrayList<InstanceDto>();
			for (DtoHolder h : holders)
				for (String key : h.keySet())
					collectInstances(h.get(key), instances);
			// The instances being written are registered in FlusherInstances while the write runs,
			// and the finally block removes them even when the write fails.
			for (InstanceDto i : instances)
				if (i.getSopInstanceUID() != null)
					FlusherInstances.getActUsedFlusherInstances().put(i.getSopInstanceUID(), i);
			DtoConnect c = new DtoConnect();
			Set<String> groups = new HashSet<String>();
			int roots = 0;
			try {
				c.create();
				// One handle per archive table, all logging to this flush's log, passed to the
				// write of each tree.
				Vector<DTOBaseHandle> handles = archiveHandles(log);
				for (DtoHolder h : holders) {
					for (String key : new ArrayList<String>(h.keySet())) {
						DtoBase root = h.get(key);
						// Keys are found before the write, so a known patient, study or series is
						// updated instead of inserted again.
						resolvePks(c, root, null);
						c.insertOrUpdate(root, handles);
						roots++;
					}
				}
				if (fwHolder != null) {
					for (String key : new ArrayList<String>(fwHolder.keySet())) {
						DtoBase dto = fwHolder.get(key);
						// Forward orders are written without table handles and without key lookup.
						c.insertOrUpdate(dto, null);
						if (dto instanceof ForwardDto && ((ForwardDto) dto).getForwardGroup() != null)
							groups.add(((ForwardDto) dto).getForwardGroup());
						roots++;
					}
				}
				lastGoodFlush = System.currentTimeMillis();
			} catch (Exception e) {
				// On failure the method returns before finishFiles and before the forward
				// notifications. The files keep their .flush suffix and no group is woken.
				lastFlushCount = -1;
				log.addError("DBFlusher: writing to the database failed, refusing input", e);
				// Only the first failure sets the reason and the time; later failures keep them,
				// so the refusal is dated from its start.
				if (accept) {
					accept = false;
					notAcceptReason = "DB flush failed: " + e.getMessage();
					notAcceptReasonSince = System.currentTimeMillis();
				}
				return;
			} finally {
				try {
					c.remove();
				} catch (Exception e) {
					log.addError("DBFlusher: closing the connection failed", e);
				}
				for (InstanceDto i : instances)
					if (i.getSopInstanceUID() != null)
						FlusherInstances.getActUsedFlusherInstances().remove(i.getSopInstanceUID());
				flushing = false;
			}
			// Files are finished only after every tree is written. A failed rename is logged for
			// that instance and does not undo the write.
			for (DtoHolder h : holders)
				for (String key : h.keySet())
					finishFiles(h.get(key), log);
			// Each forward group named by a written order is notified once, because the set holds
			// each name only once.
			for (String g : groups)
				ForwardManag.getInstance().notify(g);
			// Set last, so the run loop sees a non-zero count only after a good flush that wrote
			// something.
			lastFlushCount = roots;
			log.addFine("DBFlusher flushed " + roots + " DTO trees, " + instances.size() + " instances in "
					+ (System.currentTimeMillis() - stop) + " ms");
		}
	}

	public boolean isFlushing() {
		return flushing;
	}

	/**
	 * The tables from patient down to instance and header whose handles insertOrUpdate receives.
	 */
	private static Vector<DTOBaseHandle> archiveHandles(ArchiveLogMessage log) {
		Vector<DTOBaseHandle> v = new Vector<DTOBaseHandle>();
		DtoTableDef[] defs = { DtoCreatorFacArchive.PATIENT, DtoCreatorFacArchive.PATIENT_DMG, DtoCreatorFacArchive.LANGUAGE,
				DtoCreatorFacArchive.INSURANCE_PLAN, DtoCreatorFacArchive.SERVICE_EPISODE, DtoCreatorFacArchive.STUDY,
				DtoCreatorFacArchive.STUDY_MANDANT, DtoCreatorFacArchive.SERIES, DtoCreatorFacArchive.FILE_LOCATION,
				DtoCreatorFacArchive.INSTANCE, DtoCreatorFacArchive.DCM_HEADER };
		for (DtoTableDef d : defs) {
			DTOBaseHandle h = d.getDtoHandle();
			h.setOutPutListener(log);
			v.add(h);
		}
		return v;
	}

	/** types identified by a DICOM UID: a stored UID names its row, whichever patient the object names */
	private static final List<DtoTableDef> UID_IDENTIFIED = java.util.Arrays.asList(DtoCreatorFacArchive.STUDY,
			DtoCreatorFacArchive.SERIES, DtoCreatorFacArchive.INSTANCE);

	/**
	 * Gives each DTO of the tree without primary key the key of its row, if one with the same
	 * identifying values (and the same parent; a study, series or instance by its UID alone, so it moves below the
	 * parent the object names) is stored already. Below a parent that is not stored yet everything else is new.
	 * A DTO without its first identifying value (e.g. a patient of an
	 * object without Patient ID, whatever its issuer) is the stored row above its stored study (series, instance), as
	 * the store's series lookup by UID (AssocHandle.getFlFromDB) takes it; that row stays as stored. Without such a
	 * study it names no stored row and is new. A root DTO not found by its identifying values (a patient with a new
	 * Patient ID) whose study is stored below a row without first identifying value is that row and gives it its
	 * values, so the objects of a study, first without then with Patient ID, stay one patient and one study.
	 */
	static void resolvePks(DtoConnect c, DtoBase dto, DtoBase parent) throws Exception {
		DtoTableDef def = dto.getDtoTableDef();
		int[] ids = def.getIdFields();
		boolean uid = UID_IDENTIFIED.contains(def);
		// Only DTOs without a key are looked up, and only when their parent is stored, when they
		// are the root, or when they carry a UID; below a new parent the others stay new.
		if (dto.getPk() == null && ids.length > 0 && (parent == null || parent.getPk() != null || uid)) {
			// noId means the first identifying value, for example the Patient ID, is missing.
			boolean noId = dto.getDtoValue(ids[0]) == null;
			if (dto.getPk() == null && !noId) {
				// UID types are looked up without a parent, so a stored study moves below the
				// patient this object names.
				String pk = lookup(c, dto, 0, uid ? null : parent);
				if (pk != null)
					dto.initDtoValue(0, pk);
			}
			// A DTO still without a key that lacks its first value, or is the root, checks its
			// UID-identified children, since a stored child's parent key names its row. For
			// example, a patient with a new Patient ID X that is not found, whose study UID is
			// stored below a patient row with a null Patient ID, takes that row's key and, still
			// marked modified, writes X into it.
			for (int i = 0; (noId || parent == null) && dto.getPk() == null && i < dto.getChildEndIndex(); i++) {
				Object o = dto.getChildsParents()[i];
				if (o instanceof ArrayList)
					for (Object child : (ArrayList) o) {
						DtoTableDef cdef = ((DtoBase) child).getDtoTableDef();
						// Reads the stored child's foreign key to this DTO's table, finding the
						// child by its UID alone.
						String pk = UID_IDENTIFIED.contains(cdef) ? lookup(c, (DtoBase) child, cdef.getFkFieldFor(def.getDictIndex()), null) : null;
						// A DTO that has its first value takes the row only if that row's value is
						// null, so a stored patient with a different Patient ID is never merged.
						if (pk != null && (noId || isNull(c, def, ids[0], pk))) {
							dto.initDtoValue(0, pk);
							// Without a first value, the stored row is kept as it is, so the
							// missing values do not overwrite it.
							if (noId)
								dto.resetDtoModified();
							break;
						}
					}
			}
		}
		// Each child gets this DTO as its parent, so it sees whether this DTO now has a key.
		for (int i = 0; i < dto.getChildEndIndex(); i++) {
			Object o = dto.getChildsParents()[i];
			if (!(o instanceof ArrayList))
				continue;
			for (Object child : (ArrayList) o)
				resolvePks(c, (DtoBase) child, dto);
		}
	}

	/** the field of the stored row with the DTO's identifying values (below the parent, if given), or null */
	private static String lookup(DtoConnect c, DtoBase dto, int field, DtoBase parent) throws Exception {
		DtoTableDef def = dto.getDtoTableDef();
		int[] ids = def.getIdFields();
		// Builds one condition per identifying field. A null value becomes IS NULL, because = with
		// a null parameter never matches in SQL.
		StringBuilder sql = new StringBuilder("SELECT ").append(def.getColumn(field)).append(" FROM ").append(def.getTable())
				.append(" WHERE ");
		List<Object[]> params = new ArrayList<Object[]>();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0)
				sql.append(" AND ");
			Object v = dto.getDtoValue(ids[i]);
			if (v == null)
				sql.append(def.getColumn(ids[i])).append(" IS NULL");
			else {
				sql.append(def.getColumn(ids[i])).append(" = ?");
				params.add(new Object[] { Integer.valueOf(def.getType(ids[i])), def.convert(ids[i], v) });
			}
		}
		// The parent's key limits the match to rows below that parent, and is bound as a string
		// like every key.
		if (parent != null && parent.getPk() != null) {
			int fk = def.getFkFieldFor(parent.getDtoDictIndex());
			sql.append(" AND ").append(def.getColumn(fk)).append(" = ?");
			params.add(new Object[] { Integer.valueOf(DtoTableDef.T_STRING), parent.getPk() });
		}
		Connection con = c.getConnection(def.getGroupIndex());
		PreparedStatement st = con.prepareStatement(sql.toString());
		try {
			for (int i = 0; i < params.size(); i++)
				DBConnect.setParameter(st, i + 1, ((Integer) params.get(i)[0]).intValue(), params.get(i)[1]);
			ResultSet rs = st.executeQuery();
			// Only the first matching row is read; without ORDER BY, which row comes first when
			// several match is left to the database.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			st.close();
		}
	}

	/** true if the field of the stored row with the primary key is null */
	private static boolean isNull(DtoConnect c, DtoTableDef def, int field, String pk) throws Exception {
		// Returns false both when the field is set and when no row has that key.
		PreparedStatement st = c.getConnection(def.getGroupIndex()).prepareStatement("SELECT " + def.getColumn(0) + " FROM "
				+ def.getTable() + " WHERE " + def.getColumn(0) + " = ? AND " + def.getColumn(field) + " IS NULL");
		try {
			DBConnect.setParameter(st, 1, DtoTableDef.T_STRING, pk);
			return st.executeQuery().next();
		} finally {
			st.close();
		}
	}

	/**
	 * Walks the tree depth first, going into only the ArrayList entries of the child/parent array.
	 */
	private static void collectInstances(DtoBase dto, List<InstanceDto> list) {
		if (dto instanceof InstanceDto)
			list.add((InstanceDto) dto);
		for (int i = 0; i < dto.getChildEndIndex(); i++) {
			Object o = dto.getChildsParents()[i];
			if (o instanceof ArrayList)
				for (Object child : (ArrayList) o)
					collectInstances((DtoBase) child, list);
		}
	}

	/**
	 * Renames the ".flush" files of the stored instances of each series to their final names (and
	 * ends their work in the file location cache).
	 */
	private static void finishFiles(DtoBase dto, ArchiveLogMessage log) {
		// Recursion stops at a series, whose instances and file locations are handled here
		// together.
		if (dto instanceof SeriesDto) {
			SeriesDto ser = (SeriesDto) dto;
			for (Object f : ser.getFileLocations()) {
				FileLocationDto fl = (FileLocationDto) f;
				FLCacheInstanceWriter w = fl.getFileLocationTmpHolderID() == null ? null
						: FLCacheInstanceWriter.getFLCacheInstanceWriterFor(fl.getFileLocationTmpHolderID());
				for (Object i : ser.getInstances()) {
					InstanceDto inst = (InstanceDto) i;
					// An instance that names another file location is skipped; an instance with a
					// null list is finished at every location.
					if (inst.getFlList() != null && !inst.getFlList().equals(fl.getFlName()))
						continue;
					try {
						if (w != null && w.getFlCacheInstance(inst.getSopInstanceUID()) != null)
							w.removeOneInstance(log, inst.getSopInstanceUID(), fl.getFlName(), null, ".flush", "");
						File flush = new File(fl.toFile(inst.getSopInstanceUID()).getPath() + FLWriter.FLUSH_SUFFIX);
						if (flush.exists()) {
							File fin = fl.toFile(inst.getSopInstanceUID());
							// An existing final file is deleted first, so the rename replaces it.
							// A failed rename is logged, and the loop goes on with the next
							// instance.
							fin.delete();
							if (!flush.renameTo(fin))
								throw new Exception("unable to rename " + flush);
						}
					} catch (Exception e) {
						log.addError("DBFlusher: finishing file of " + inst.getSopInstanceUID() + " failed", e);
					}
				}
				if (w != null) {
					try {
						// A failure here is logged and does not stop the other file locations.
						FLCache.checkRemoveFLCache(w, fl, log);
					} catch (Exception e) {
						log.addError("DBFlusher: checkRemoveFLCache failed", e);
					}
				}
			}
			return;
		}
		for (int i = 0; i < dto.getChildEndIndex(); i++) {
			Object o = dto.getChildsParents()[i];
			if (o instanceof ArrayList)
				for (Object child : (ArrayList) o)
					finishFiles((DtoBase) child, log);
		}
	}
}
