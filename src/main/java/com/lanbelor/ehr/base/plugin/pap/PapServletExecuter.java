package com.lanbelor.ehr.base.plugin.pap;

import com.lanbelor.ehr.base.loader.LoaderData;
import com.lanbelor.ehr.base.plugin.EhrBasePluginServletExecuter;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * PapServletExecuter<br>
 * Class for processing Pap-Plugin Servlet-Requests<br>
 **/
public class PapServletExecuter implements EhrBasePluginServletExecuter {

	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/
	// Global members
	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/

	/**
	 * ACTION-name
	 */
	public static final String ACTION = "PapAction";

	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/
	// Global methods
	/*------------------------------------------------------------*/
	/*------------------------------------------------------------*/

	/**
	 * Executes a servlet-Action for this plugin, if request is for this plugin.
	 * 
	 * @param ld LoaderData, the servlet-parameters
	 * @param session EhrSessionBase
	 * @param t Transaction
	 * 
	 * @exception Exception if an error occurs
	 */
	public void executeServletRequest(LoaderData ld, EhrSessionBase session, Transaction t) 
		throws Exception {
		//--------------------------------------------------
		// Check Servlet-Request.
		//--------------------------------------------------
		String action = ld.getParameter("Act");
		// The "Act" parameter must equal "PapAction" exactly, and the comparison is
		// case-sensitive. On a mismatch the error goes into the transaction before the exception
		// is thrown, so the caller's transaction holds both the found and the expected action.
		if (!action.equals(PapServletExecuter.ACTION)) {
			t.addError(
				"PapServletExecuter.executeServletRequest: "+
				"found ACTION= "+action+
				"expected ACTION= "+PapServletExecuter.ACTION);
			// Thrown with code PLUGIN_SERVEXEC and message "ACTION_MISSMATCH", and nothing after
			// the check runs.
			throw new EhrException(EhrExceptionCode.PLUGIN_SERVEXEC, "ACTION_MISSMATCH");
		}
		//--------------------------------------------------
		// Now do something useful ...
		//--------------------------------------------------
		_doSomeThingWithSomething(ld, session, t);
		//--------------------------------------------------
	}

	/**
	 * Do something with something.
	 * 
	 * @param ld LoaderData, the servlet-parameters
	 * @param session EhrSessionBase
	 * @param t Transaction
	 * 
	 * @exception EhrException if an error occurs
	 */
	private void _doSomeThingWithSomething(LoaderData ld, EhrSessionBase session, Transaction t)
		throws EhrException {
		// Writes the same message to standard output and as transaction info. Neither ld nor
		// session is changed here.
		System.out.println(
			"PapServletExecuter._doSomeThingWithSomething: "+
			"have done something with something -> now having something else");
		t.addInfo(
			"PapServletExecuter._doSomeThingWithSomething: "+
			"have done something with something -> now having something else");
	}


} // PapServletExecuter
//======================================================================
