/*
 * Supplies the authentication plug-in for a session: the overridden factory method returns a new
 * JalriRoEhrBasePlugin bound to that session, and PLUGIN_NAME keeps the plug-in's name as a
 * constant.
 */
package com.lanbelor.authentication.plugin;

import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;

/**
 * Creator of the authentication plug-in ("JalriRoPlugin").
 */
public class JalriRoPluginCreator extends EhrBasePluginCreator
{
	public static final String PLUGIN_NAME = "JalriRoPlugin";

	@Override
	protected JalriRoEhrBasePlugin createPlugin(EhrSessionBase session) throws EhrException, Exception
	{
		return new JalriRoEhrBasePlugin(session);
	}
}
