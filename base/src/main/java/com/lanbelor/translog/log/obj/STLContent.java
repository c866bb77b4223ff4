/*
 * Base for everything recorded as content: it holds the object and a description, and subclasses
 * supply the serialization (write and read) and the content type name. The hooks add and
 * addSubTransactionMarker do nothing by default; subclasses override them to take IDs or link sub
 * transactions. STL reaches write only through the final toBytes.
 */
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

/**
 * A content (message, document, exception ...) recorded in an STL. The STL calls
 * {@link #add(STL, STLLevel)} when the content is added, then stores the bytes of
 * {@link #write(STL)} and at last calls {@link #addSubTransactionMarker(STL)}.
 *
 * @param <T> type of the content
 */
public abstract class STLContent<T> {

	private final T content;
	private final String description;

	public STLContent(T content, String description) {
		this.content = content;
		this.description = description;
	}

	public T getContent() {
		return content;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * called when the content is added to the STL, before it is written; may take IDs and
	 * context from the content
	 * @return a note to record with the content, or null
	 */
	public String add(STL l, STLLevel level) {
		return null;
	}

	/**
	 * called after the content is written; may add a sub transaction marker to the STL
	 */
	public void addSubTransactionMarker(STL l) {
	}

	/**
	 * @return the content as bytes
	 */
	protected abstract byte[] write(STL l);

	/**
	 * @return the content read back from bytes written by {@link #write(STL)}
	 */
	public abstract T read(byte[] out);

	/**
	 * @return the content type, a name of {@link STLContentTypes}
	 */
	public abstract String getType();

	/**
	 * @return the bytes of {@link #write(STL)} (for the STL)
	 */
	public final byte[] toBytes(STL l) {
		// Final, so STL always gets exactly what write returns; STL stores a null result as an
		// empty array.
		return write(l);
	}
}
