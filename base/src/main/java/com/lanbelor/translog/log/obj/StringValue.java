/*
 * Binds a text value to an STL tag by passing both to ObjectValue.
 */
package com.lanbelor.translog.log.obj;

/**
 * A tagged text value of an STL.
 */
public class StringValue extends ObjectValue {

	public StringValue(STLTag<?> tag, String value) {
		super(tag, value);
	}
}
