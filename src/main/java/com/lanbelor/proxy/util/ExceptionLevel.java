/*
 * Immutable pairing of a level label and number. toString renders it as the label, a slash and the
 * number.
 */
package com.lanbelor.proxy.util;

public class ExceptionLevel  {
	private String levelText = null;
	private int    level     = -1;
	
	/**
	 * Package-private, so levels are created only inside com.lanbelor.proxy.util.
	 */
	ExceptionLevel( String levelText, int level) {
		this.levelText = levelText;
		this.level     = level;
	}

	public String getLevelText() {
		return levelText;
	}

	public int getLevel() {
		return level;
	}
	
	public String toString() {
		return this.levelText + "/" + this.level;
	}
	
}
