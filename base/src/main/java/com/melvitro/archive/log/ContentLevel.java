/*
 * Defines one extra java.util.logging level as a single instance that is created when the class
 * loads; the private constructor keeps it the only one.
 */
package com.melvitro.archive.log;

import java.util.logging.Level;

/**
 * The extra log level CONTENT (750, between INFO and CONFIG): at this level content logs (e.g.
 * of XDS and policy transactions) are written in addition to the INFO messages. Once this class
 * is loaded, {@link Level#parse(String)} knows the name "CONTENT".
 */
public class ContentLevel extends Level {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared instance, created during class initialization, which is the moment the name becomes
	 * known to Level.
	 */
	public static final Level level = new ContentLevel();

	private ContentLevel() {
		super("CONTENT", 750);
	}
}
