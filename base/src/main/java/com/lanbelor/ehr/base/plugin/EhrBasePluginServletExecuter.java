/*
 * Callback the loader servlet runs for one action, with the request's data, the checked live
 * session and a transaction of the servlet's.
 */
package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.base.loader.LoaderData;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Serves the loader servlet's requests of one action ("Act" parameter). A plug-in registers it on
 * its session with {@link EhrSessionBase#addServletExecuter(String, EhrBasePluginServletExecuter)}.
 */
public interface EhrBasePluginServletExecuter
{
	void executeServletRequest(LoaderData ld, EhrSessionBase session, Transaction t) throws Exception;
}
