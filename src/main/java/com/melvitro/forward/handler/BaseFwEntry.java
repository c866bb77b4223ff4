/*
 * Carries one forward request: the payload given to a BaseFwHandle, the log listener it writes to,
 * and an optional suffix that addEntry appends to the queue entry's forward type.
 */
package com.melvitro.forward.handler;

import com.melvitro.dto.base.DtoOutputListner;

public class BaseFwEntry<A>
{
	private DtoOutputListner log;
	private A data;
	/** appended to the forward type of the queue entry ("HANDLER:name:ext"), e.g. a use case; null for none */
	private String fwTypeExt;

	/**
	 * fwTypeExt is not set here and stays null until setFwTypeExt is called, so by default no
	 * suffix is added.
	 */
	public BaseFwEntry(A data, DtoOutputListner log)
	{
		this.log = log;
		this.data = data;
	}

	public DtoOutputListner getLog()
	{
		return log;
	}


	public A getData()
	{
		return data;
	}

	public String getFwTypeExt()
	{
		return fwTypeExt;
	}

	public void setFwTypeExt(String fwTypeExt)
	{
		this.fwTypeExt = fwTypeExt;
	}
}
