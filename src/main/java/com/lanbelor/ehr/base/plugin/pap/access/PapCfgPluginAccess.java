package com.lanbelor.ehr.base.plugin.pap.access;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapCfgRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapCfgRsp;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * PapCfgPluginAccess<br>
 * Interface definition for the external access to the EhrBasePlugin PapPlugin<br>
 **/
public interface PapCfgPluginAccess extends EhrBasePluginAccess {

	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/
	// Interface methods
	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/

	/**
	 * Load the PAP Configuration
	 */
	public EhrPapCfgRsp loadPapConfiguration(EhrPapCfgRq eprq) 
		throws EhrException;
	
	/**
	 * Load the PAP Configuration
	 */
	public EhrPapCfgRsp loadPapConfiguration(EhrPapCfgRq rq, Transaction t)
		throws EhrException;

	/**
	 * Submit PolicyPresets.
	 *
	 * @param ppsrq a EhrPapCfgRq
	 *
	 * @return a EhrPapCfgRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPapCfgRsp submitPolicyPresets(EhrPapCfgRq ppsrq)
		throws EhrException;

	/**
	 * Submit PolicyPresets.
	 *
	 * @param ppsrq a EhrPapCfgRq
	 * @param t a Transaction
	 *
	 * @return a EhrPapCfgRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPapCfgRsp submitPolicyPresets( EhrPapCfgRq ppsrq, Transaction t )
		throws EhrException;

} // PapCfgPluginAccess
//======================================================================
