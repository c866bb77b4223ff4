/*
 * Builds a plain-text report of a class loader chain, walking from the given loader through its
 * parents, and of the system class path.
 */
package com.lanbelor.generalpurpose.utils.java;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Diagnostics of the running JVM.
 */
public class JavaTool {

	/**
	 * @return one line per class loader of the chain (starting with the given one) and, for
	 *         URL class loaders, one line per URL; the system class path at the end
	 */
	public static String dumpClasspath(ClassLoader loader) {
		StringBuilder sb = new StringBuilder("classpath dump:\n");
		// Stops at the first null parent; a null loader argument yields only the class path
		// section.
		for (ClassLoader cl = loader; cl != null; cl = cl.getParent()) {
			sb.append("ClassLoader ").append(cl.getClass().getName()).append(" (").append(cl).append(")\n");
			if (cl instanceof URLClassLoader) {
				for (URL u : ((URLClassLoader) cl).getURLs())
					sb.append("   ").append(u).append("\n");
			}
		}
		sb.append("java.class.path:\n");
		// An unset property defaults to empty, which splits into one empty entry, so a single
		// indented blank line is printed.
		for (String s : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator))
			sb.append("   ").append(s).append("\n");
		return sb.toString();
	}
}
