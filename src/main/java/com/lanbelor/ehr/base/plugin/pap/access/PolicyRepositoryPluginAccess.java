package com.lanbelor.ehr.base.plugin.pap.access;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyDiscardRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyDiscardRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyRetrieveRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyRetrieveRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitOrUpdateRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitOrUpdateRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyUpdateRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyUpdateRsp;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * PolicyRepositoryPluginAccess<br>
 * Interface definition for the external access to the EhrBasePlugin PapPlugin<br>
 **/
public interface PolicyRepositoryPluginAccess extends EhrBasePluginAccess {

	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/
	// Interface methods
	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/

	/**
	 * Retrieve the Policies.
	 *
	 * @param prrq a EhrPolicyRetrieveRq
	 * @param t a Transaction
	 *
	 * @return a EhrPolicyRetrieveRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPolicyRetrieveRsp retrievePolicies(EhrPolicyRetrieveRq prrq, Transaction t)
		throws EhrException;

	/**
	 * Retrieve the Policies.
	 *
	 * @param prrq a EhrPolicyRetrieveRq
	 *
	 * @return a EhrPolicyRetrieveRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPolicyRetrieveRsp retrievePolicies(EhrPolicyRetrieveRq prrq)
		throws EhrException;

	/**
	 * Submit the Policies.
	 *
	 * @param prrq a EhrPolicySubmitRq
	 *
	 * @return a EhrPolicySubmitRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPolicySubmitRsp submitPolicies(EhrPolicySubmitRq prrq)
		throws EhrException;
	
	/**
	 * Submit the Policies.
	 *
	 * @param prrq a EhrPolicySubmitRq
	 * @param t a Transaction
	 *
	 * @return a EhrPolicySubmitRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPolicySubmitRsp submitPolicies(EhrPolicySubmitRq prrq, Transaction t)
		throws EhrException;

	/**
	 * Update the Policies.
	 *
	 * @param prrq a EhrPolicyUpdateRq
	 *
	 * @return a EhrPolicyUpdateRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPolicyUpdateRsp updatePolicies(EhrPolicyUpdateRq prrq)
		throws EhrException;
	
	/**
	 * Update the Policies.
	 *
	 * @param prrq a EhrPolicyUpdateRq
	 * @param t a Transaction
	 *
	 * @return a EhrPolicyUpdateRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPolicyUpdateRsp updatePolicies(EhrPolicyUpdateRq prrq, Transaction t)
		throws EhrException;

	/**
	 * (Submit or update) the Policies.
	 *
	 * @param prrq a EhrPolicySubmitOrUpdateRq
	 *
	 * @return a EhrPolicySubmitOrUpdateRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPolicySubmitOrUpdateRsp submitOrUpdatePolicies(EhrPolicySubmitOrUpdateRq prrq)
		throws EhrException;
	
	/**
	 * (Submit or update) the Policies.
	 *
	 * @param prrq a EhrPolicySubmitOrUpdateRq
	 * @param t a Transaction
	 *
	 * @return a EhrPolicySubmitOrUpdateRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPolicySubmitOrUpdateRsp submitOrUpdatePolicies(
		EhrPolicySubmitOrUpdateRq prrq, Transaction t)
		throws EhrException;

	/**
	 * Delete (discard) the Policies.
	 *
	 * @param prrq a EhrPolicyDiscardRq
	 *
	 * @return a EhrPolicyDiscardRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPolicyDiscardRsp discardPolicies(EhrPolicyDiscardRq prrq)
		throws EhrException;
	
	/**
	 * Delete (discard) the Policies.
	 *
	 * @param prrq a EhrPolicyDiscardRq
	 * @param t a Transaction
	 *
	 * @return a EhrPolicyDiscardRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPolicyDiscardRsp discardPolicies(EhrPolicyDiscardRq prrq, Transaction t)
		throws EhrException;

} // PolicyRepositoryPluginAccess
//======================================================================
