/*
 * Callback contract through which EhrApplication reports its teardown and each configuration
 * reload, all within the caller's transaction.
 */
package com.lanbelor.ehr.base.session;

import com.lanbelor.ehr.base.common.codemap.EhrCodeMapper;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Is told about the life of the {@link EhrApplication}: its end and the reloads of its
 * configurations.
 */
public interface EhrApplicationListener
{
	/**
	 * Called while all sessions still exist, before any is destroyed.
	 */
	void beforeDestroy(Transaction t);

	/**
	 * Called after every session has been destroyed, just before the listener list is cleared.
	 */
	void afterDestroy(Transaction t);

	/**
	 * @param cm the EHR code maps as read again by the reload
	 */
	void afterReloadApplCfgs(EhrCodeMapper cm, Transaction t);
}
