/*
 * Sorts by one element of a classification value instead of the whole value: getValue checks the
 * value's type code, then picks the array slot given by classificationTagIndex.
 */
package com.lanbelor.proxy.parser.xds.objs.sorter;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;

public class XdsObjSorterClassification extends XdsObjSorter
{
	/**
	 * Must be NODE_REPRESENTATION or VALUE; the slot is cast to String, so SCHEMAS or any other
	 * index throws, and compare then treats the value as missing.
	 */
	private int classificationTagIndex;

	public XdsObjSorterClassification(XdsTagBase tag, int classificationTagIndex)
	{
		super(tag);
		this.classificationTagIndex = classificationTagIndex;
	}

	public XdsObjSorterClassification(XdsTagBase tag, int classificationTagIndex, boolean descending)
	{
		super(tag, descending);
		this.classificationTagIndex = classificationTagIndex;
	}

    /**
     *
     * @param obj XdsObjBase
     * @return Object
     */
	@Override
	protected Object getValue(XdsObjBase obj) throws Exception
    {
		XdsValue<?> val = tag.getXValue(obj);
		if (val == null) return val;
		if (val.getValueType() != XdsValue.V_TYPE_CLASSIFICATION)
			throw new Exception("XdsObjSorterClassification ValueType IS NOT V_TYPE_CLASSIFICATION !!!!!");
		return ((XdsValueClassification)val).getClassificationValue(classificationTagIndex);
    }
}
