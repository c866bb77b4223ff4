/*
 * Thrown by FLCacheInstanceWriter.startInstanceWrite when a different association holds the
 * instance in state "start"; it carries only a message.
 */
package com.melvitro.util.flreadwrite;

/**
 * An instance write could not be started in a file location cache (e.g. the instance is being
 * written by another association).
 */
public class StartWriteInstanceException extends Exception {

	private static final long serialVersionUID = 1L;

	public StartWriteInstanceException(String message) {
		super(message);
	}
}
