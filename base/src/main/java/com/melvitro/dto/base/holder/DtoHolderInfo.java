/*
 * Holds three values fixed at construction: a DTO group index, a dict index and an array of ids,
 * read back only through getters.
 */
package com.melvitro.dto.base.holder;

/**
 * How a DtoHolder identifies the DTOs of one type: the names of the identifying fields.
 */
public class DtoHolderInfo
{
	private int dtoGroupIndex;
	private int dictIndex;
	private String[] ids;

	public DtoHolderInfo(int dtoGroupIndex, int dictIndex, String[] ids)
	{
		this.dtoGroupIndex = dtoGroupIndex;
		this.dictIndex = dictIndex;
		// The array is stored as passed, not copied, so later changes to it by the caller show
		// through getIds.
		this.ids = ids;
	}

	public String[] getIds()
	{
		return ids;
	}

	public int getDtoGroupIndex()
	{
		return dtoGroupIndex;
	}

	public int getDictIndex()
	{
		return dictIndex;
	}
}
