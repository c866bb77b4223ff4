/*
 * Defines the field numbers that EhrCodeMapper.getMapValByKey switches on; a number outside 0 to 6
 * gets the display name.
 */
package com.lanbelor.ehr.base.common.codemap;

/**
 * Selects a field of a code item when a value of a code map is looked up (see
 * {@link com.lanbelor.ehr.base.mapper.interfaces.EhrCodeMapperToolI#getMapValByKey}).
 */
public class EhrCodeItem
{
	/** the item's value (its display name) */
	public static final int DISPLAY = 0;
	/** the item's code (its key) */
	public static final int CODE = 1;
	/**
	 * Each number selects the CodeItem getter of the same name.
	 */
	public static final int CODING_SCHEME = 2;
	public static final int CODE_SYSTEM = 3;
	public static final int CODE_SYSTEM_NAME = 4;
	public static final int CLASSIFICATION = 5;
	public static final int CLASS_CODE = 6;
}
