/*
 * Adds to the transaction cache a settable reference to the handler being executed. The reference
 * stays null until setActHandlerExecuted is called.
 */
package com.lanbelor.susi.core.service.transaction;

/**
 * One running transaction: its data and the handler executing now.
 */
public class SusiTransactionInstance extends SusiTransactionData
{
	private Object actHandler;

	/** the handler (its configuration object) being executed */
	public Object actHandlerExecuted()
	{
		return actHandler;
	}

	public void setActHandlerExecuted(Object handler)
	{
		this.actHandler = handler;
	}
}
