/*
 * Abstract base for configured filters, themselves configuration items, that decide for each
 * object of a transaction whether it is selected.
 */
package com.lanbelor.susi.core.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.susi.core.SusiObject;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

/**
 * A configured filter: decides whether an object of a transaction is selected.
 */
public abstract class SusiBaseInstanceFilter extends CI
{
	private static final long serialVersionUID = 1L;

	/**
	 * Gets the transaction data, the object and the transaction log; true selects the object, and
	 * failures surface as CodeSystemException.
	 */
	public abstract boolean filter(SusiTransactionData data, SusiObject obj, STL l) throws CodeSystemException;
}
