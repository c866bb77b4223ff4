/*
 * Holds one coded value: the code in nodeRepresentation, a display value and an array of coding
 * schemes. Documents, folders and submission sets hold it either singly or in lists.
 */
package com.melvitro.cldtoehr.xds;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

/**
 * A coded XDS classification: code (node representation), display value and coding schemes.
 */
public class IHEClassificationClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 73030283353247956L;

	public static final int DTO_DICT_INDEX = 7;

	private String nodeRepresentation;
	private String value;
	/**
	 * Null until set. The array is stored by reference, and its length is not fixed here.
	 */
	private String[] schema;

	public int getDtoGroupIndex()
	{
		return DtoInfoFacEHR.DTO_GROUP_INDEX;
	}

	public int getDtoDictIndex()
	{
		return DTO_DICT_INDEX;
	}

	public String getNodeRepresentation()
	{
		return this.nodeRepresentation;
	}

	public void setNodeRepresentation(String nodeRepresentation)
	{
		this.nodeRepresentation = nodeRepresentation;
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String[] getSchema()
	{
		return this.schema;
	}

	public void setSchema(String[] schema)
	{
		this.schema = schema;
	}

}
