/*
 * An immutable pair of tag and value, which STL prints as the tag's key and the value; toString
 * gives only the value, with null shown as "null".
 */
package com.lanbelor.translog.log.obj;

/**
 * A tagged value of an STL.
 */
public class ObjectValue {

	private final STLTag<?> tag;
	private final Object value;

	public ObjectValue(STLTag<?> tag, Object value) {
		this.tag = tag;
		this.value = value;
	}

	public STLTag<?> getTag() {
		return tag;
	}

	public Object value() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
