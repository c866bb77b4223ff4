/*
 * Formats values for log lines: arrays as comma-joined text and classes as their simple binary
 * name.
 */
package com.lanbelor.generalpurpose.utils;

/**
 * Small string helpers for log texts.
 */
public class SUtil {

	/**
	 * @return the items separated by ",", "null" for a null array
	 */
	public static String array2Str(Object[] array) {
		if (array == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				sb.append(",");
			// StringBuilder.append(Object) writes null elements as "null"; an empty array gives
			// "".
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the class name without its package
	 */
	public static String classNameFromClass(Class<?> clazz) {
		String n = clazz.getName();
		// lastIndexOf gives -1 for a class in the default package, so the whole name is kept. A
		// nested class keeps its outer part, as in Outer$Inner.
		return n.substring(n.lastIndexOf('.') + 1);
	}
}
