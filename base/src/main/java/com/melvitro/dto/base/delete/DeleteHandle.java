/*
 * Carries the two optional settings of a tree delete; both start null.
 */
package com.melvitro.dto.base.delete;

import com.melvitro.dto.base.DtoOutputListner;

/**
 * Settings of a DtoConnect.deleteTree: the log for the delete statements and the listener asked
 * before each delete.
 */
public class DeleteHandle
{
	/**
	 * Null means deleteTree logs no SQL; a null delete listener lets every delete happen without
	 * asking.
	 */
	private DtoOutputListner outputListener = null;
	private DeleteListener deleteListener = null;

	public DtoOutputListner getOutputListener()
	{
		return outputListener;
	}

	public void setOutputListener(DtoOutputListner outputListener)
	{
		this.outputListener = outputListener;
	}

	public DeleteListener getDeleteListener()
	{
		return deleteListener;
	}

	public void setDeleteListener(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}
}
