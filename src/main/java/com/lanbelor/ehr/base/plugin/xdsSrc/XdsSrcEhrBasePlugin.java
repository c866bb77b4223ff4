/*
 * Implements the XDS source plug-in access on top of the base plug-in: it gives the superclass a
 * fresh configuration and the session, reports fixed name, vendor and version values, and passes
 * each submission to the handler registered under XdsSrcHandler's name.
 */
package com.lanbelor.ehr.base.plugin.xdsSrc;

import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitReq;
import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitRsp;
import com.lanbelor.ehr.base.plugin.xdsSrc.handler.XdsSrcHandler;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * XDS source plugin, delegating its access interface to the handler "XdsSrcHandler".
 */
final class XdsSrcEhrBasePlugin extends EhrBasePlugin<XdsSrcPluginCfg> implements XdsSrcPluginAccess {

	/**
	 * Package-private, so only classes in this package can create the plugin (and its config).
	 */
	XdsSrcEhrBasePlugin( EhrSessionBase base ) throws Exception {
		super( new XdsSrcPluginCfg(), base );
	}

	public String getPluginName() {
		return PLUGIN_NAME;
	}

	public String getPluginVendor() {
		return "Tiani-Spirit";
	}

	public String getPluginVersion() {
		return "1.0";
	}

	public XdsSrcSubmitRsp submitDocuments( XdsSrcSubmitReq rq, Transaction t ) throws EhrException {
		// The casts assume the handler registered under that name is an XdsSrcHandler and that its
		// executor returns an XdsSrcSubmitRsp.
		return (XdsSrcSubmitRsp) ( (XdsSrcHandler) getHandler( XdsSrcHandler.HANDLER_NAME ) ).getSubmitDocumentsExec().execBase( rq, t );
	}
}
