/*
 * Holds the state of one instance for FLCacheInstanceWriter. The state changes only through the
 * package-private setValue, called under the writer's lock, while the association handle is fixed
 * and compared by identity.
 */
package com.melvitro.util.flreadwrite;

/**
 * One instance being written in a file location cache: its state ("start" while the file is
 * written, "md5:&lt;md5&gt;" once it is complete and waits for the database) and the association
 * handle writing it (null after a restart).
 */
public class FlCacheInstance {

	private String value;
	private final Object hashRefToAssoc;

	public FlCacheInstance(String value, Object hashRefToAssoc) {
		this.value = value;
		this.hashRefToAssoc = hashRefToAssoc;
	}

	public String getValue() {
		return value;
	}

	void setValue(String value) {
		this.value = value;
	}

	public Object getHashRefToAssoc() {
		return hashRefToAssoc;
	}

	public String toString() {
		// Gives just the state, the same text as the marker file.
		return value;
	}
}
