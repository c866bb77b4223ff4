/*
 * Generic holder pairing one value with an integer type code from the V_TYPE constants, plus an
 * optional reference to the XML it came from; getValueType lets callers check the kind before
 * casting to a subclass, as XdsObjSorterClassification does.
 */
package com.lanbelor.proxy.parser.xds.objs.values;

public class XdsValue<T>
{
	private int valueType = -1;

	public final static int V_TYPE_STRING 						= 0;
	public final static int V_TYPE_DATE 						= 1;
	public final static int V_TYPE_STRING_LIST						= 2;
	public final static int V_TYPE_CLASSIFICATION					= 3;
	public final static int V_TYPE_CLASSIFICATION_LIST	= 4;

	private T value = null;
	private Object xmlRef = null;

	public XdsValue(T value, int valueType)
	{
		this.value = value;
		this.valueType = valueType;
	}

	/**
	 *
	 * @return T
	 */
	public T value()
	{
		return value;
	}

	public Object getXmlRef()
	{
		return xmlRef;
	}

	public void setXmlRef(Object xmlRef)
	{
		this.xmlRef = xmlRef;
	}

	/**
	 *
	 * @param value T
	 */
	public void setValue(T value)
	{
		this.value = value;
	}

	@Override
    public String toString()
    {
		return value + "";
    }

	public int getValueType()
	{
		return valueType;
	}
}
