package com.lanbelor.translog.log.obj;

/**
 * Kinds of STL tags.
 */
public enum STLTagType {
	/** identity of the transaction (ID, action, actor instance) */
	HEADER,
	/** values describing the content (e.g. author organisation, class code) */
	METADATA,
	/** error information */
	ERROR
}
