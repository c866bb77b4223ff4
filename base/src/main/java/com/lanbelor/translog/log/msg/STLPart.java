/*
 * Tracks one timed step of a record: its place in the nesting through parent, ident path and
 * depth, its start at construction, and a stop time that is set once. STL creates parts, stops
 * them and reads their durations for its output.
 */
package com.lanbelor.translog.log.msg;

/**
 * A part (step) of an STL transaction; parts nest. The ident is the path of part names from
 * the outermost part.
 */
public class STLPart {

	private final STLPart parent;
	private final String name;
	private final String ident;
	private final int depth;
	private final long start = System.currentTimeMillis();
	/**
	 * -1 marks a running part; any value from 0 up is the stop time.
	 */
	private long stop = -1;
	private boolean communicationPart = false;

	STLPart(STLPart parent, String name) {
		this.parent = parent;
		this.name = name;
		// For example, a root "store" with the child "Parser.read" gives the ident
		// "store/Parser.read".
		this.ident = parent == null ? name : parent.ident + "/" + name;
		// The root has depth 0 and its children depth 1; STL's output indents by depth.
		this.depth = parent == null ? 0 : parent.depth + 1;
	}

	public STLPart getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public String getIdent() {
		return ident;
	}

	int getDepth() {
		return depth;
	}

	/**
	 * marks the part as one that talks to another system
	 */
	public void setIsCommunicationPart() {
		communicationPart = true;
	}

	public boolean isCommunicationPart() {
		return communicationPart;
	}

	synchronized void stop() {
		// Only the first stop counts, so stopping again, as commit does for open parts, keeps the
		// earlier time.
		if (stop < 0) stop = System.currentTimeMillis();
	}

	public synchronized boolean isStopped() {
		return stop >= 0;
	}

	/**
	 * @return the duration in ms (up to now if not stopped)
	 */
	public synchronized long getDuration() {
		// A running part reports the time up to now, so the value grows with each call.
		return (stop < 0 ? System.currentTimeMillis() : stop) - start;
	}

	public String toString() {
		return ident;
	}
}
