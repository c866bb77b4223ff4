/*
 * Wraps one string id, returned both by getID and by toString, so printing the object prints the
 * id.
 */
package com.melvitro.dto.base.holder;

/**
 * Set by DtoHolder as ext object of the DTOs it holds: the key identifying the DTO in the holder.
 */
public class ExtDtoObj
{
	private String id;

	public ExtDtoObj(String id)
	{
		this.id = id;
	}

	public String getID()
	{
		return id;
	}

	public String toString()
	{
		return id;
	}
}
