/*
 * Collects everything about one transaction in memory and writes it as a single text record on
 * commit. Callers set the identity and context, add IDs and tagged values, open and close nested
 * parts with startPart and stopActPart, and log messages or contents. Each entry is tagged with
 * the ident of the innermost open part and is kept only if the device's audit logger level admits
 * it. commit is guarded by a flag: it stops open parts, picks the log4j level from the worst kept
 * entry and writes the text of toString once. stlForThread spawns a linked child record that is
 * committed on its own.
 */
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.ObjectValue;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.log.obj.StringValue;
import com.melvitro.log.util.LogFactory;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The structured transaction log (STL) of one transaction: its identity (type, device, actor,
 * actor instance, action, ID), the context it belongs to (context ID of the overall workflow,
 * context reference of the calling transaction), index IDs, patient IDs, tagged values, nested
 * parts, and the log entries and contents of the transaction.
 * <p>
 * Entries are kept if their level is logged; the level follows the java.util.logging level of
 * the device's {@link com.melvitro.log.util.AuditLogger} (see {@link STLLevel#fromJulLevel}).
 * {@link #commit()} writes the whole record through the log4j logger "STL.&lt;device&gt;".
 */
public class STL {

	public static final String LOG4J_PREFIX = "STL.";

	/**
	 * Cap on the characters toString shows for one content; longer contents are cut and their full
	 * length is noted.
	 */
	private static final int MAX_CONTENT_CHARS = 1000000;

	private String type;
	private String device;
	private STLActor actor;
	private STLActorInstance actorInstance;
	private STLAction action;
	private String subject;
	/**
	 * Each record gets a fresh random ID at construction. It also serves as the context ID of
	 * thread children when no context ID has been set.
	 */
	private final StringValue id = new StringValue(STLTag.TAG_ID, UUID.randomUUID().toString());
	/**
	 * Creation time, which is both the printed start and the base of the duration.
	 */
	private final long start = System.currentTimeMillis();
	/**
	 * volatile because the context setters and getters run without the lock, possibly on other
	 * threads.
	 */
	private volatile String contextID;
	private volatile String contextRefID;
	/**
	 * Prepended to every line of toString; it stays empty except in children made by stlForThread.
	 */
	private String log4jPrefix = "";

	/**
	 * Insertion-ordered sets: duplicates are dropped, and output keeps the order of first
	 * addition.
	 */
	private final Set<String> indexIDs = new LinkedHashSet<String>();
	private final Set<String> patIDs = new LinkedHashSet<String>();
	private final Set<String> initHosts = new LinkedHashSet<String>();
	/**
	 * A list, so a marker added twice is printed twice.
	 */
	private final List<String> subTransactionMarkers = new ArrayList<String>();
	private final List<ObjectValue> values = new ArrayList<ObjectValue>();
	private final List<Entry> entries = new ArrayList<Entry>();
	/**
	 * allParts keeps every part ever started, in start order, for the output; parts is the stack
	 * of parts still open.
	 */
	private final List<STLPart> allParts = new ArrayList<STLPart>();
	private final Deque<STLPart> parts = new ArrayDeque<STLPart>();
	/**
	 * Never pushed on the stack. It stands in as the current part when none is open, so it becomes
	 * the parent of the outermost parts.
	 */
	private final STLPart rootPart;
	private boolean committed = false;

	/**
	 * One kept line: the time it was added, its level, the ident of the part it was logged in, and
	 * its message, plus the type and bytes for contents.
	 */
	private static class Entry {
		final long time = System.currentTimeMillis();
		STLLevel level;
		String part;
		String msg;
		String contentType;
		byte[] content;
	}

	/**
	 * @param type transaction type (a name of {@link com.lanbelor.translog.log.obj.STLType})
	 * @param device the device (a name of {@link com.lanbelor.translog.log.obj.STLDevice} or a device name)
	 * @param actor the actor (service)
	 * @param actorInstance the actor instance, may be null
	 * @param action the action
	 * @param subject subject of the transaction
	 */
	public STL(String type, String device, String actor, STLActorInstance actorInstance, STLAction action, String subject) {
		this.type = type;
		this.device = device;
		// Actors are interned by name, so a null name maps to the actor with the empty name.
		this.actor = STLActor.forName(actor);
		this.actorInstance = actorInstance;
		this.action = action;
		this.subject = subject;
		// The root part is named after the action's value, or "STL" when there is no action; that
		// name begins every part ident.
		this.rootPart = new STLPart(null, action == null ? "STL" : String.valueOf(action.value()));
	}

	// ____ identity ____

	public StringValue getID() {
		return id;
	}

	public STLActor getActor() {
		return actor;
	}

	public STLActorInstance getActorInstance() {
		return actorInstance;
	}

	public STLAction getAction() {
		return action;
	}

	public String getType() {
		return type;
	}

	public String getDevice() {
		return device;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * replaces the given parts of the identity; null keeps a part
	 */
	public synchronized void reInit(String type, String device, String actor, STLActorInstance actorInstance,
			STLAction action, String subject) {
		// Only non-null arguments replace fields. The root part keeps the name it got at
		// construction, so a new action does not rename part idents.
		if (type != null) this.type = type;
		if (device != null) this.device = device;
		if (actor != null) this.actor = STLActor.forName(actor);
		if (actorInstance != null) this.actorInstance = actorInstance;
		if (action != null) this.action = action;
		if (subject != null) this.subject = subject;
	}

	/**
	 * @return the settings of the device
	 */
	public STLCfg cfg() {
		// Looked up on every call, so after reInit changes the device, the new device's settings
		// apply.
		return STLCfg.forDevice(device);
	}

	// ____ context ____

	public String contextID() {
		return contextID;
	}

	public void contextID(String contextID) {
		this.contextID = contextID;
	}

	public String contextRefID() {
		return contextRefID;
	}

	public void contextRefID(String contextRefID) {
		this.contextRefID = contextRefID;
	}

	/**
	 * records that a sub transaction (e.g. a request sent on) carries the given context reference
	 */
	public synchronized void addSubTransactionMarker(String subContextRef) {
		if (subContextRef != null) subTransactionMarkers.add(subContextRef);
	}

	/**
	 * @return an STL for work done in another thread of this transaction: same identity and
	 *         context, the action extended by the name, linked by a sub transaction marker; it is
	 *         committed on its own
	 * @param log4jPrefix prefix of the lines it writes
	 */
	public STL stlForThread(String name, String log4jPrefix) {
		// Goes through newInstance so that subclasses get children of their own class. For
		// example, action "store" with name "worker" gives the child action "store.worker"; with
		// no action it is just "worker".
		STL child = newInstance(type, device, actor.name(), actorInstance,
				new STLAction((action == null ? "" : action.value() + ".") + name), subject);
		// A fresh reference links parent and child: the parent lists it as a sub transaction
		// marker and the child carries it as its context reference. The context ID is inherited,
		// or the parent's own ID is used when none is set, so all records of one workflow share
		// it.
		String ref = UUID.randomUUID().toString();
		addSubTransactionMarker(ref);
		child.contextID(contextID != null ? contextID : (String) id.value());
		child.contextRefID(ref);
		// A null prefix becomes empty so that toString never prints "null" at the start of each
		// line.
		child.log4jPrefix = log4jPrefix == null ? "" : log4jPrefix;
		return child;
	}

	/**
	 * makes an STL of the same class (for {@link #stlForThread(String, String)})
	 */
	protected STL newInstance(String type, String device, String actor, STLActorInstance actorInstance,
			STLAction action, String subject) {
		return new STL(type, device, actor, actorInstance, action, subject);
	}

	// ____ ids and values ____

	public synchronized void addIndexIDs(String... ids) {
		// A null array, and null or empty IDs, are ignored without error.
		if (ids == null) return;
		for (String s : ids) {
			if (s != null && s.length() > 0) indexIDs.add(s);
		}
	}

	public synchronized void addPatID(String patID) {
		if (patID != null && patID.length() > 0) patIDs.add(patID);
	}

	public synchronized void addInitHost(String host) {
		if (host != null && host.length() > 0) initHosts.add(host);
	}

	public synchronized void addValue(ObjectValue value) {
		if (value != null) values.add(value);
	}

	// ____ levels ____

	/**
	 * @return the level entries are kept at
	 */
	public STLLevel level() {
		// Read from the audit logger on every call, so a change to that logger's level applies to
		// the entries logged afterwards.
		return STLLevel.fromJulLevel(LogFactory.getAuditLogger(device).getLevel());
	}

	public STLShouldLog shouldLog() {
		return new STLShouldLog(level());
	}

	// ____ parts ____

	public void startPart(Class<?> clazz, String name) {
		// A null class gives an empty group, so the part name becomes ".name".
		startPart(clazz == null ? "" : clazz.getSimpleName(), name);
	}

	public synchronized void startPart(String group, String name) {
		// The parent is the innermost open part, or the root. For example, group "Parser" and name
		// "read" under a root named "store" give the ident "store/Parser.read".
		STLPart p = new STLPart(getActPart(), group + "." + name);
		parts.push(p);
		allParts.add(p);
		// The start itself is logged at DEBUG; the new part is already pushed, so the entry
		// carries its ident.
		log(STLLevel.DEBUG, "start part " + p.getName());
	}

	/**
	 * stops the innermost part; without a started part nothing happens
	 */
	public synchronized void stopActPart() {
		// push and poll on the deque make it a stack, so this always stops the most recently
		// started open part; there is no way to stop a part by name.
		STLPart p = parts.poll();
		if (p == null) return;
		p.stop();
		if (shouldLog().debug()) {
			// Tagged with the stopped part's own ident. The DEBUG check comes first so the message
			// is not built when it would be dropped.
			addEntry(STLLevel.DEBUG, p.getIdent(), "stop part " + p.getName() + " after " + p.getDuration() + "ms", null, null);
		}
	}

	/**
	 * @return the innermost started part, the root part if none is started
	 */
	public synchronized STLPart getActPart() {
		STLPart p = parts.peek();
		return p == null ? rootPart : p;
	}

	// ____ entries ____

	public void log(STLLevel level, String msg) {
		// The level check comes first, so filtered messages add no entry.
		if (shouldLog().shouldLog(level)) addEntry(level, getActPart().getIdent(), msg, null, null);
	}

	public void log(STLLevel level, Throwable t) {
		// Throwables are recorded as content, with their stack trace as the bytes, through
		// addContent with an empty kind.
		log(level, new STLException(t));
	}

	public void log(STLLevel level, STLContent<?> content) {
		addContent(level, "", content);
	}

	public void alert(String msg) {
		log(STLLevel.ALERT, msg);
	}

	public void error(String msg) {
		log(STLLevel.ERROR, msg);
	}

	public void error(String msg, Throwable t) {
		log(STLLevel.ERROR, msg);
		if (t != null) log(STLLevel.ERROR, new STLException(t));
	}

	public void error(STLContent<?> content) {
		log(STLLevel.ERROR, content);
	}

	public void warn(String msg) {
		log(STLLevel.WARN, msg);
	}

	public void warn(String msg, Throwable t) {
		log(STLLevel.WARN, msg);
		if (t != null) log(STLLevel.WARN, new STLException(t));
	}

	public void notice(String msg) {
		log(STLLevel.NOTICE, msg);
	}

	public void info(String msg) {
		log(STLLevel.INFO, msg);
	}

	public void debug(String msg) {
		log(STLLevel.DEBUG, msg);
	}

	public void trace(String msg) {
		log(STLLevel.TRACE, msg);
	}

	public void trace(STLContent<?> content) {
		log(STLLevel.TRACE, content);
	}

	/**
	 * adds the request content of the transaction (at level INFO)
	 */
	public void addRequestContent(STLContent<?> content) {
		addContent(STLLevel.INFO, "RQ ", content);
	}

	/**
	 * adds the response content of the transaction (at level INFO)
	 */
	public void addResponseContent(STLContent<?> content) {
		addContent(STLLevel.INFO, "RSP ", content);
	}

	/**
	 * lets the content take its IDs and context ({@link STLContent#add}), records its bytes if the
	 * level is logged, and lets it add its sub transaction marker
	 */
	protected void addContent(STLLevel level, String kind, STLContent<?> content) {
		if (content == null) return;
		// add runs even when the level is filtered out, so the content can still hand over IDs and
		// context; the note it returns is appended to the message.
		String note = content.add(this, level);
		if (shouldLog().shouldLog(level)) {
			byte[] b = content.toBytes(this);
			// For example, addRequestContent with a String content described as "body" gives the
			// message "RQ String 'body'". A null byte result is stored as an empty array.
			addEntry(level, getActPart().getIdent(),
					kind + content.getType() + " '" + content.getDescription() + "'" + (note != null ? " " + note : ""),
					content.getType(), b == null ? new byte[0] : b);
		}
		// The marker hook runs last, and it runs whatever the level.
		content.addSubTransactionMarker(this);
	}

	/**
	 * Every entry goes through here; it shares the lock with the other mutators, so entries logged
	 * from several threads are not lost.
	 */
	private synchronized void addEntry(STLLevel level, String part, String msg, String contentType, byte[] content) {
		Entry e = new Entry();
		e.level = level;
		e.part = part;
		e.msg = msg;
		e.contentType = contentType;
		e.content = content;
		entries.add(e);
	}

	// ____ commit ____

	/**
	 * writes the record through log4j (once); the log4j level is ERROR or WARN if such entries
	 * were kept, INFO otherwise
	 */
	public void commit() {
		String record;
		Level l4 = Level.INFO;
		synchronized (this) {
			// A second commit returns at once, so the record is written at most once. The flag is
			// set before the text is built, so a commit that fails is not retried.
			if (committed) return;
			committed = true;
			// Open parts are stopped, which fixes their durations, but they stay on the stack.
			for (STLPart p : parts) p.stop();
			for (Entry e : entries) {
				// An entry at least ERROR, by STLLevel.isAtLeast, sets ERROR, and a WARN raises
				// the level only to WARN and never lowers ERROR. For example, entries INFO, WARN,
				// ERROR give ERROR, and INFO, WARN give WARN.
				if (e.level.isAtLeast(STLLevel.ERROR)) l4 = Level.ERROR;
				else if (e.level == STLLevel.WARN && l4 != Level.ERROR) l4 = Level.WARN;
			}
			// The text is built under the lock so no entry is added midway; the log4j call runs
			// outside it.
			record = toString();
		}
		// The logger name is "STL." plus the device, so log4j configuration can route each
		// device's records separately.
		Logger.getLogger(LOG4J_PREFIX + device).log(l4, record);
	}

	/**
	 * {@link #commit()}, any error is written to the log4j logger instead of being thrown
	 */
	public void commitCatched() {
		// Catches Throwable, Errors included, so a failing commit is logged rather than propagated
		// to the caller.
		try {
			commit();
		} catch (Throwable t) {
			Logger.getLogger(LOG4J_PREFIX + device).error("unable to commit STL " + id, t);
		}
	}

	public synchronized boolean isCommitted() {
		return committed;
	}

	/**
	 * @return the record as text
	 */
	public synchronized String toString() {
		// A new formatter on every call, because SimpleDateFormat instances are not thread safe.
		SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS");
		String p = log4jPrefix;
		StringBuilder sb = new StringBuilder();
		sb.append(p).append("STL ").append(id).append(' ').append(type).append('/').append(device).append('/').append(actor);
		if (actorInstance != null) sb.append('/').append(actorInstance);
		sb.append(" action=").append(action).append(" ctx=").append(contextID).append(" ref=").append(contextRefID);
		sb.append(" start=").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(start)));
		// The duration runs up to the time of formatting, so a record printed twice shows two
		// different durations.
		sb.append(" duration=").append(System.currentTimeMillis() - start).append("ms");
		sb.append(" subject=").append(subject);
		if (!indexIDs.isEmpty()) sb.append('\n').append(p).append("  index: ").append(String.join(", ", indexIDs));
		if (!patIDs.isEmpty()) sb.append('\n').append(p).append("  patIDs: ").append(String.join(", ", patIDs));
		if (!initHosts.isEmpty()) sb.append('\n').append(p).append("  initHosts: ").append(String.join(", ", initHosts));
		if (!subTransactionMarkers.isEmpty())
			sb.append('\n').append(p).append("  subTransactions: ").append(String.join(", ", subTransactionMarkers));
		if (!values.isEmpty()) {
			sb.append('\n').append(p).append("  values:");
			for (ObjectValue v : values) sb.append(' ').append(v.getTag().getKey()).append('=').append(v.value());
		}
		if (!allParts.isEmpty()) {
			sb.append('\n').append(p).append("  parts:");
			for (STLPart part : allParts) {
				sb.append('\n').append(p).append("    ");
				// Parts directly under the root have depth 1 and get no extra indent; each deeper
				// level adds two spaces.
				for (int i = 1; i < part.getDepth(); i++) sb.append("  ");
				sb.append(part.getName()).append(" : ").append(part.getDuration()).append("ms");
				if (part.isCommunicationPart()) sb.append(" (communication)");
			}
		}
		if (!entries.isEmpty()) {
			sb.append('\n').append(p).append("  entries:");
			for (Entry e : entries) {
				sb.append('\n').append(p).append("    ").append(tf.format(new Date(e.time))).append(' ');
				// Level names are padded to six characters so that the columns line up.
				sb.append(String.format("%-6s", e.level.name())).append(" [").append(e.part).append("] ").append(e.msg);
				if (e.content != null) {
					String c = new String(e.content, StandardCharsets.UTF_8);
					// Contents are decoded as UTF-8 whatever their type. For example, 1,200,000
					// characters print the first 1,000,000 followed by " ...(1200000 chars)",
					// while the byte count still shows the full size.
					if (c.length() > MAX_CONTENT_CHARS) c = c.substring(0, MAX_CONTENT_CHARS) + " ...(" + c.length() + " chars)";
					sb.append(" (").append(e.content.length).append(" bytes):\n").append(c);
				}
			}
		}
		return sb.toString();
	}
}
