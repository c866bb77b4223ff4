/*
 * Names a kind of exchange a SUSI service handles, through transactionName.
 */
package com.lanbelor.susi.core.service.transaction;

/**
 * A transaction (kind of exchange) a SUSI service handles.
 */
public interface SusiTransaction
{
	String transactionName();
}
