package com.lanbelor.xml.inspection.data;

/**
 * One attribute test of an SPath step, written as <code>[@name='value']</code>, or
 * <code>[@name]</code> without a value. A test without a value only asks for the attribute to be
 * there; it is also the attribute the expression selects (see {@link CNode#getSelectedAttribute()}).
 */
public class CAttribute {

	private final String name;
	private final String value;

	public CAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the attribute name as written, with its prefix if it has one (e.g. "xsi:type")
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value the attribute must have, or null when only its presence is tested
	 */
	public String getValue() {
		return value;
	}

	public String getPrefix() {
		int i = name.indexOf(':');
		return i < 0 ? null : name.substring(0, i);
	}

	public String getLocalName() {
		int i = name.indexOf(':');
		return i < 0 ? name : name.substring(i + 1);
	}

	@Override
	public String toString() {
		return value == null ? "[@" + name + "]" : "[@" + name + "='" + value + "']";
	}
}
