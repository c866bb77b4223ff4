package com.lanbelor.ehr.base.mapper.interfaces;

/**
 * Looks up values of code maps.
 */
public interface EhrCodeMapperToolI
{
	/**
	 * @param map the code map
	 * @param key the key of the item
	 * @param field which field of the item, a constant of
	 *            {@link com.lanbelor.ehr.base.common.codemap.EhrCodeItem}
	 * @return the field's value
	 * @throws Exception no such map or item
	 */
	String getMapValByKey(String map, String key, int field) throws Exception;
}
