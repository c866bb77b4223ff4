/*
 * Declares the single operation of the XDS source plug-in and the name under which it is known.
 */
package com.lanbelor.ehr.base.plugin.xdsSrc;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitReq;
import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitRsp;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Access to the XDS source plug-in ("XdsSrcPlugin"): provide and register a submission (submission
 * set, folder, documents) of a patient (configuration: XdsSrcPluginCfg).
 */
public interface XdsSrcPluginAccess extends EhrBasePluginAccess
{
	/**
	 * Also the key of the XDS source connection the handler looks up, and the source name in its
	 * audit record.
	 */
	String PLUGIN_NAME = "XdsSrcPlugin";

	XdsSrcSubmitRsp submitDocuments(XdsSrcSubmitReq rq, Transaction t) throws EhrException;
}
