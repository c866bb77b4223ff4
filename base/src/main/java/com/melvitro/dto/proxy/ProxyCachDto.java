/*
 * Holds one proxy cache entry as a DtoBase record with each field at a fixed slot: ID 1, index
 * values 1 to 6 in slots 2 to 7, data type 8, standard 9, cached data 10 and last update time 11.
 * Every value except the update time is a string, including the cached data.
 */
package com.melvitro.dto.proxy;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacPROXY;

import java.util.Date;

/**
 * One entry of the proxy cache (table PCA): an ID, up to six index values the entry is found by,
 * data type and standard (the usage, e.g. "HispMdn", "FormManag", "XDS"), the cached data and the
 * time of the last update. Subclasses give the index values their meaning.
 */
public class ProxyCachDto extends DtoBase
{
	public ProxyCachDto()
	{
		super(DtoCreatorFacPROXY.PROXY_CACHE);
	}

	public String getId()
	{
		return str(1);
	}

	public void setId(String id)
	{
		set(1, id);
	}

	/**
	 * Index value n lives in slot n + 1, so index value 4 is slot 5; keep this offset when adding
	 * accessors.
	 */
	public String getIndexValue1()
	{
		return str(2);
	}

	public void setIndexValue1(String v)
	{
		set(2, v);
	}

	public String getIndexValue2()
	{
		return str(3);
	}

	public void setIndexValue2(String v)
	{
		set(3, v);
	}

	public String getIndexValue3()
	{
		return str(4);
	}

	public void setIndexValue3(String v)
	{
		set(4, v);
	}

	public String getIndexValue4()
	{
		return str(5);
	}

	public void setIndexValue4(String v)
	{
		set(5, v);
	}

	public String getIndexValue5()
	{
		return str(6);
	}

	public void setIndexValue5(String v)
	{
		set(6, v);
	}

	public String getIndexValue6()
	{
		return str(7);
	}

	public void setIndexValue6(String v)
	{
		set(7, v);
	}

	public String getDataType()
	{
		return str(8);
	}

	public void setDataType(String dataType)
	{
		set(8, dataType);
	}

	public String getStandard()
	{
		return str(9);
	}

	public void setStandard(String standard)
	{
		set(9, standard);
	}

	public String getDataBuffer()
	{
		return str(10);
	}

	public void setDataBuffer(String dataBuffer)
	{
		set(10, dataBuffer);
	}

	public Date getLastUpd()
	{
		return date(11);
	}

	public void setLastUpd(Date lastUpd)
	{
		set(11, lastUpd);
	}
}
