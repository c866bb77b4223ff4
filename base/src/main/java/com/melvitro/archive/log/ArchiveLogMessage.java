/*
 * Collects the lines of one transaction into five level buffers and, once done, turns them into
 * one text entry: toString puts a header of action, subject, device, IDs and elapsed time before
 * the non-empty buffers and the timer tree. With an STL it built itself, the constructors create
 * it, setAction and setSubject keep it in step, and log() commits it; with one handed in, only add
 * copies lines into it. transactionTimer marks the step under which new timers go. The order of
 * use is construct, gather, then log(); clearLog empties the buffers and timers for another round.
 */
package com.melvitro.archive.log;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.QuareTec;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * The log of one transaction (a request, a DICOM association, a daemon run ...). It gathers
 * error, warning, info, fine and finest lines as far as the java.util.logging level of the
 * device's {@link AuditLogger} allows, keeps a tree of step timers, and {@link #log()} writes
 * all of it as one message through the log4j logger of the device ("AL.&lt;device&gt;").
 * <p>
 * Besides it may carry the structured transaction log ({@link #stl()}, a {@link QuareTec}), which
 * is null when STL is switched off. The switches are the system properties
 * "com.melvitro.archive.log.useSTL" and "com.melvitro.archive.log.useAL" (both on unless "false").
 * {@link #info(String)}, {@link #fine(String)}, {@link #finest(String)}, {@link #warn(String)} and
 * {@link #error(String)} write to both logs, the add... methods only to this one.
 */
public class ArchiveLogMessage implements DtoOutputListner {

	/** the log level CONTENT */
	public static final Level LEVEL_CONTENT = ContentLevel.level;

	/** device of the logs made without one */
	public static final String DEFAULT_DEVICE = "SpiritDcmServices";

	/**
	 * Read once when the class loads; changing the system property afterwards has no effect.
	 */
	private static final boolean USE_STL = !"false".equalsIgnoreCase(System.getProperty("com.melvitro.archive.log.useSTL"));
	private static final boolean USE_AL = !"false".equalsIgnoreCase(System.getProperty("com.melvitro.archive.log.useAL"));

	/**
	 * volatile so a value set on one thread is visible to another thread that writes the log.
	 */
	private volatile Action action;
	private volatile String subject;
	private final String device;
	private final AuditLogger logger;
	private final STL stl;
	/**
	 * True when this log built its STL. It decides whether the setters, the public level methods
	 * and log() touch the STL, while add copies lines into the STL only when it is false, so each
	 * line reaches the STL once either way.
	 */
	private final boolean ownSTL;
	/**
	 * Random per instance and printed in the header of every text entry.
	 */
	private final String transID = UUID.randomUUID().toString();
	/**
	 * Creation time; the header's elapsed milliseconds count from here.
	 */
	private final long start = System.currentTimeMillis();
	private volatile String patID;
	private volatile boolean writeDaemonLogs = true;

	private final StringBuffer msgError = new StringBuffer();
	private final StringBuffer msgWarn = new StringBuffer();
	private final StringBuffer msgInfo = new StringBuffer();
	private final StringBuffer msgFine = new StringBuffer();
	private final StringBuffer msgFinest = new StringBuffer();

	/**
	 * Replaced by clearLog and stopped by log() before writing.
	 */
	private TransactionTimer rootTimer;
	/**
	 * The timer new step timers go under; getTransactionTimer falls back to rootTimer when this is
	 * null.
	 */
	private volatile TransactionTimer transactionTimer;

	/**
	 * a log of the default device "SpiritDcmServices"
	 */
	public ArchiveLogMessage(Action action, String subject) {
		this(action, subject, DEFAULT_DEVICE);
	}

	/**
	 * a log of the device (its level is that of the audit logger of the same name)
	 */
	public ArchiveLogMessage(Action action, String subject, String device) {
		// The device name doubles as the actor, with no actor instance and the Backend transaction
		// type.
		this(STLType.Backend.name(), device, device, null, action, subject);
	}

	/**
	 * a log of the device of the given logger
	 */
	public ArchiveLogMessage(Action action, String subject, AuditLogger logger) {
		this(action, subject, logger.getDeviceName());
	}

	/**
	 * a log of the default device with the STL identity type, actor and actor instance
	 */
	public ArchiveLogMessage(Action action, String subject, String type, String actor, String instance) {
		this(type, DEFAULT_DEVICE, actor, instance, action, subject);
	}

	/**
	 * a log with its STL identity
	 * @param type transaction type (a name of {@link STLType})
	 * @param device the device
	 * @param actor the actor (service)
	 * @param instance the actor instance, may be null or empty
	 */
	public ArchiveLogMessage(String type, String device, String actor, String instance, Action action, String subject) {
		this.action = action;
		this.subject = subject;
		this.device = device;
		// The audit logger of the device decides which lines are kept at all.
		this.logger = LogFactory.getAuditLogger(device);
		// Built only when STL is on; an empty instance string counts as none, and a null action
		// gives an empty action name.
		this.stl = USE_STL ? new QuareTec(type, device, actor,
				instance == null || instance.length() == 0 ? null : new STLActorInstance(instance),
				new STLAction(action == null ? "" : action.getName()), subject) : null;
		this.ownSTL = true;
		// The root timer is named after the action, or "transaction" without one, and starts out
		// as the current timer.
		this.rootTimer = new TransactionTimer(action == null ? "transaction" : action.getName());
		this.transactionTimer = rootTimer;
	}

	/**
	 * a log over an existing STL (e.g. one for another thread): it takes device, action and
	 * subject of the STL and records its lines in it as well; {@link #log()} does not commit it
	 */
	public ArchiveLogMessage(STL stl) {
		this.stl = stl;
		this.ownSTL = false;
		this.device = stl.getDevice();
		this.logger = LogFactory.getAuditLogger(device);
		// The action name comes from the STL's action value, or is empty when the STL has none.
		this.action = new Action(stl.getAction() == null ? "" : String.valueOf(stl.getAction().value()));
		this.subject = stl.getSubject();
		this.rootTimer = new TransactionTimer(action.getName());
		this.transactionTimer = rootTimer;
	}

	// ____ switches ____

	/**
	 * @return true if the structured transaction log (STL) is used
	 */
	public static boolean useSTL() {
		return USE_STL;
	}

	/**
	 * @return true if the archive log (this log's text output) is used
	 */
	public static boolean useAL() {
		return USE_AL;
	}

	// ____ identity ____

	public Action getAction() {
		return action;
	}

	/**
	 * sets the action (also of the STL)
	 */
	public void setAction(Action action) {
		this.action = action;
		// Only an owned STL is updated; a wrapped one keeps its own action.
		if (stl != null && ownSTL) stl.reInit(null, null, null, null, new STLAction(action.getName()), null);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
		if (stl != null && ownSTL) stl.setSubject(subject);
	}

	public String getDevice() {
		return device;
	}

	public AuditLogger getLogger() {
		return logger;
	}

	/**
	 * @return the unique ID of this transaction log
	 */
	public String getTransID() {
		return transID;
	}

	public String getPatID() {
		return patID;
	}

	/**
	 * sets the patient the transaction is about (also as STL patient ID)
	 */
	public void setPatID(String patID) {
		this.patID = patID;
		// Unlike action and subject, the patient ID also goes into a wrapped STL.
		if (stl != null) stl.addPatID(patID);
	}

	/**
	 * @param writeDaemonLogs false: {@link #log()} writes nothing (for daemon runs without result)
	 */
	public void setWriteDaemonLogs(boolean writeDaemonLogs) {
		this.writeDaemonLogs = writeDaemonLogs;
	}

	/**
	 * @return the structured transaction log, null if STL is switched off
	 */
	public STL stl() {
		return stl;
	}

	/** adds an ID the log can be found by (into the STL index IDs, if STL is on) */
	public void addIndexID(String id) {
		if (stl != null) stl.addIndexIDs(id);
	}

	// ____ levels ____

	public boolean shouldLog(Level level) {
		return logger.isLoggable(level);
	}

	public boolean shouldLogFine() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean shouldLogFinest() {
		return logger.isLoggable(Level.FINEST);
	}

	// ____ gathering ____

	private void add(StringBuffer sb, Level level, String msg, Throwable t, CharSequence extra) {
		// Lines below the device logger's level are dropped before any formatting, so they reach
		// neither this log nor a wrapped STL.
		if (!logger.isLoggable(level)) return;
		StringBuilder line = new StringBuilder();
		// Each line starts with the time of day, e.g. "14:03:07.215 stored"; the formatter is
		// created per call rather than shared.
		line.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())).append(' ').append(msg);
		if (extra != null) line.append('\n').append(extra);
		// A throwable's full stack trace follows the message and any extra text.
		if (t != null) {
			StringWriter w = new StringWriter();
			t.printStackTrace(new PrintWriter(w));
			line.append('\n').append(w);
		}
		line.append('\n');
		// The whole line is built first and appended in one call, so lines from different threads
		// don't mix inside a buffer.
		sb.append(line);
		// Thresholds map the level onto the STL: SEVERE to error, WARNING to warn, INFO to info,
		// CONFIG and FINE to debug, anything lower to trace. CONFIG (700) is at least FINE (500),
		// so it goes to debug; only error and warn receive the throwable.
		if (stl != null && !ownSTL) {
			// a log over a foreign STL has no output of its own
			if (level.intValue() >= Level.SEVERE.intValue()) stl.error(msg, t);
			else if (level.intValue() >= Level.WARNING.intValue()) stl.warn(msg, t);
			else if (level.intValue() >= Level.INFO.intValue()) stl.info(msg);
			else if (level.intValue() >= Level.FINE.intValue()) stl.debug(msg);
			else stl.trace(msg);
		}
	}

	public void addError(String msg) {
		add(msgError, Level.SEVERE, msg, null, null);
	}

	public void addError(String msg, Throwable t) {
		add(msgError, Level.SEVERE, msg, t, null);
	}

	public void addError(String msg, Exception e) {
		addError(msg, (Throwable) e);
	}

	/**
	 * The extra text goes on its own line under the message.
	 */
	public void addError(String msg, StringBuffer extra) {
		add(msgError, Level.SEVERE, msg, null, extra);
	}

	public void addWarn(String msg) {
		add(msgWarn, Level.WARNING, msg, null, null);
	}

	public void addWarn(String msg, Throwable t) {
		add(msgWarn, Level.WARNING, msg, t, null);
	}

	public void addWarn(String msg, Exception e) {
		addWarn(msg, (Throwable) e);
	}

	public void addInfo(String msg) {
		add(msgInfo, Level.INFO, msg, null, null);
	}

	public void addFine(String msg) {
		add(msgFine, Level.FINE, msg, null, null);
	}

	public void addFine(String msg, StringBuffer extra) {
		add(msgFine, Level.FINE, msg, null, extra);
	}

	public void addFinest(String msg) {
		add(msgFinest, Level.FINEST, msg, null, null);
	}

	public void addFinest(String msg, StringBuffer extra) {
		add(msgFinest, Level.FINEST, msg, null, extra);
	}

	/** adds a (large) content at level FINE */
	public void bufferDebug(String content, String name) {
		// The level is checked first so the header and the large content aren't joined when FINE
		// is off.
		if (shouldLogFine()) addFine("---- " + name + " ----\n" + content);
	}

	/**
	 * adds a (large) content at level FINEST and, if traced, to the STL
	 * @param name name of the content
	 */
	public void bufferTrace(String content, String name) {
		if (shouldLogFinest()) addFinest("---- " + name + " ----\n" + content);
		// This does not depend on the text log's level: the content goes to an owned STL whenever
		// that STL traces, and never to a wrapped one.
		if (stl != null && ownSTL && stl.shouldLog().trace()) stl.trace(new STLContentString(content, name));
	}

	/**
	 * as {@link #bufferTrace(String, String)}
	 */
	public void bufferTraceMP(String content, String name) {
		bufferTrace(content, name);
	}

	public void error(String msg) {
		addError(msg);
		// addError already copied the line into a wrapped STL, so only an owned STL is written
		// here.
		if (stl != null && ownSTL) stl.error(msg);
	}

	public void error(String msg, Throwable t) {
		addError(msg, t);
		if (stl != null && ownSTL) stl.error(msg, t);
	}

	public void error(String msg, Exception e) {
		error(msg, (Throwable) e);
	}

	public void warn(String msg) {
		addWarn(msg);
		if (stl != null && ownSTL) stl.warn(msg);
	}

	public void warn(String msg, Throwable t) {
		addWarn(msg, t);
		if (stl != null && ownSTL) stl.warn(msg, t);
	}

	public void warn(String msg, Exception e) {
		warn(msg, (Throwable) e);
	}

	public void info(String msg) {
		addInfo(msg);
		if (stl != null && ownSTL) stl.info(msg);
	}

	public void fine(String msg) {
		addFine(msg);
		// FINE lines go to the STL's debug level.
		if (stl != null && ownSTL) stl.debug(msg);
	}

	public void finest(String msg) {
		addFinest(msg);
		// FINEST lines go to the STL's trace level.
		if (stl != null && ownSTL) stl.trace(msg);
	}

	/**
	 * Returns the live buffer, not a copy; its content is what toString prints.
	 */
	public StringBuffer getMsgInfo() {
		return msgInfo;
	}

	public StringBuffer getMsgFine() {
		return msgFine;
	}

	public StringBuffer getMsgFinest() {
		return msgFinest;
	}

	// ____ STL parts ____

	/**
	 * starts an STL part (if STL is on)
	 */
	public void startPart(Class<?> clazz, String name) {
		// Unlike the level methods, parts go to a wrapped STL as well.
		if (stl != null) stl.startPart(clazz, name);
	}

	/**
	 * stops the innermost STL part (if STL is on)
	 */
	public void stopActPart() {
		if (stl != null) stl.stopActPart();
	}

	// ____ timers ____

	/**
	 * @return the current timer (the root timer of the transaction if none is set)
	 */
	public TransactionTimer getTransactionTimer() {
		TransactionTimer t = transactionTimer;
		// The volatile field is read once so that the null check and the return see the same value
		// even if another thread sets the timer in between.
		return t != null ? t : rootTimer;
	}

	public void setTransactionTimer(TransactionTimer timer) {
		this.transactionTimer = timer;
	}

	/**
	 * starts a timer for a step under the current timer (a stopped timer of the same name is
	 * started again)
	 */
	public TransactionTimer addOrCreateTransactionTimer(String name) {
		// New timers nest under whatever setTransactionTimer last set, which need not be the root.
		return getTransactionTimer().addChild(name);
	}

	// ____ output ____

	/**
	 * empties the gathered lines and starts a new timer tree
	 */
	public void clearLog() {
		msgError.setLength(0);
		msgWarn.setLength(0);
		msgInfo.setLength(0);
		msgFine.setLength(0);
		msgFinest.setLength(0);
		// Uses the current action's name, so after setAction the new timer tree carries the new
		// name.
		rootTimer = new TransactionTimer(action.getName());
		transactionTimer = rootTimer;
	}

	/**
	 * writes the gathered lines and the timers through log4j (ERROR if errors were gathered,
	 * WARN if warnings, INFO otherwise) and commits the STL
	 */
	public void log() {
		// The root timer is stopped first so the timer section shows the final time.
		rootTimer.stopTimer();
		// With writeDaemonLogs false neither the text entry nor the STL commit happens; USE_AL
		// false suppresses only the text entry.
		if (writeDaemonLogs && USE_AL) {
			// The java.util.logging level becomes a log4j priority through AuditLogger.toPriority;
			// the buffers are not cleared, so a second call writes the same lines again.
			Level l = msgError.length() > 0 ? Level.SEVERE : msgWarn.length() > 0 ? Level.WARNING : Level.INFO;
			logger.getLog4jLogger().log(AuditLogger.toPriority(l), toString());
		}
		if (stl != null && ownSTL && writeDaemonLogs) stl.commitCatched();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The header comes first, then the sections in a fixed order ERROR, WARN, INFO, FINE,
		// FINEST, then the timer tree; the elapsed time is taken at the moment of the call.
		sb.append('[').append(action).append("] ").append(subject);
		sb.append(" (device=").append(device).append(", transID=").append(transID);
		if (patID != null) sb.append(", patID=").append(patID);
		if (stl != null) sb.append(", stl=").append(stl.getID());
		sb.append(", ").append(System.currentTimeMillis() - start).append("ms)");
		section(sb, "ERROR", msgError);
		section(sb, "WARN", msgWarn);
		section(sb, "INFO", msgInfo);
		section(sb, "FINE", msgFine);
		section(sb, "FINEST", msgFinest);
		sb.append("\n---- TIMER ----\n").append(rootTimer.toString(false));
		return sb.toString();
	}

	private static void section(StringBuilder sb, String name, StringBuffer lines) {
		// An empty buffer prints no heading at all.
		if (lines.length() == 0) return;
		sb.append("\n---- ").append(name).append(" ----\n").append(lines);
	}

	/**
	 * @return the document as XML text
	 */
	public static String xmlToString(Document doc) throws TransformerException {
		// Unlike XmlSerializer, this uses whatever TransformerFactory is configured, indents the
		// output and keeps the XML declaration.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}
}
