package com.lanbelor.ehr.base.plugin.pap.access;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapPrintRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapPrintRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapQRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapQRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapSubmitRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapSubmitRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapTemplateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapTemplateRsp;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * PapPluginAccess<br>
 * Interface definition for the external access to the EhrBasePlugin PapPlugin<br>
 */ 
public interface PapPluginAccess extends EhrBasePluginAccess {

	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/
	// Interface methods
	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/

	/**
	 * Query the Consent with the given ID.
	 *
	 * @param eprq a EhrPapQRq
	 * @param t a Transaction
	 *
	 * @return a EhrPapQRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPapQRsp queryConsent(EhrPapQRq eprq, Transaction t)
		throws EhrException;
	
	/**
	 * Query the Consent with the given ID.
	 *
	 * @param eprq a EhrPapQRq
	 *
	 * @return a EhrPapQRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPapQRsp queryConsent(EhrPapQRq eprq)
		throws EhrException;

	/**
	 * Submit a Consent.
	 *
	 * @param eprq a EhrPapSubmitRq
	 *
	 * @return a EhrPapSubmitRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPapSubmitRsp submitConsent(EhrPapSubmitRq eprq)
		throws EhrException;

	/**
	 * Submit a Consent.
	 *
	 * @param eprq a EhrPapSubmitRq
	 * @param t a Transaction
	 *
	 * @return a EhrPapSubmitRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPapSubmitRsp submitConsent(EhrPapSubmitRq eprq, Transaction t)
		throws EhrException;

	/**
	 * Get the print Consent.
	 *
	 * @param eprq a EhrPapPrintRq
	 * @param t a Transaction
	 *
	 * @return a EhrPapPrintRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPapPrintRsp printConsent( EhrPapPrintRq eprq, Transaction t )
		throws EhrException;

	/**
	 * Get the print Consent.
	 *
	 * @param eprq a EhrPapPrintRq
	 *
	 * @return a EhrPapPrintRsp
	 *
	 * @exception EhrException if an error occurs
	 */
	public EhrPapPrintRsp printConsent( EhrPapPrintRq eprq )
		throws EhrException;


	
	/** 
	 * Create an instance of the template specified by the EhrPapTemplateRq
	 */
	public EhrPapTemplateRsp createTemplateInstance(EhrPapTemplateRq request) 
		throws EhrException;

	/** 
	 * Create an instance of the template specified by the EhrPapTemplateRq
	 */
	public EhrPapTemplateRsp createTemplateInstance(EhrPapTemplateRq request, Transaction transaction) 
		throws EhrException;


} // PapPluginAccess
//======================================================================
