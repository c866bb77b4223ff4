/*
 * Pairs a file location DTO with an MD5 string; both are fixed at construction and never changed
 * here.
 */
package com.melvitro.dto.base;

import com.melvitro.dto.filelocation.FileLocationDto;

/**
 * One file location of an instance, with the MD5 of the instance's file there.
 */
public class FLInstanceListItem
{
	private FileLocationDto dto;
	private String md5;

	public FLInstanceListItem(FileLocationDto dto, String md5)
	{
		this.dto = dto;
		this.md5 = md5;
	}

	public FileLocationDto getDto()
	{
		return dto;
	}

	public String getMd5()
	{
		return md5;
	}

	public String toString()
	{
		return dto.getFlName() + "(" + md5 + ")";
	}
}
