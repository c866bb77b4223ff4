package com.melvitro.forward.handler;

import com.melvitro.dto.base.DtoOutputListner;

public class BaseFwEntry<A>
{
	private DtoOutputListner log;
	private A data;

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
}
