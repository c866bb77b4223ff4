/*
 * Creates the XDS source plug-in for a session; it can call the package-private plug-in
 * constructor because it lives in the same package.
 */
package com.lanbelor.ehr.base.plugin.xdsSrc;

import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;

/**
 * XdsSrcPluginCreator<br>
 * Creator class for EhrBasePlugin "XdsSrcPlugin" (the XDS document source of a session)<br>
 **/
public class XdsSrcPluginCreator extends EhrBasePluginCreator {

	/** Name of this plugin */
	public static final String PLUGIN_NAME = XdsSrcPluginAccess.PLUGIN_NAME;

	/**
	 * create Plugin-Instance
	 */
	protected XdsSrcEhrBasePlugin createPlugin(EhrSessionBase oSession) throws EhrException, Exception {
		// Any exception from the plug-in constructor propagates to the caller.
		return new XdsSrcEhrBasePlugin(oSession);
	}
}
