package com.lanbelor.authentication.plugin.access;

import com.lanbelor.authentication.plugin.request.SpiritSimpleLoginRequest;
import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.shared.exception.EhrException;

/**
 * Access to the authentication plug-in ("JalriRoPlugin"): the login of the session's user.
 */
public interface JalriRoPluginAccess extends EhrBasePluginAccess
{
	/**
	 * Checks user and password against the directory and makes the user, with organization and
	 * role, the user of the session.
	 *
	 * @return the logged in user
	 * @throws EhrException unknown user, wrong password, unknown organization or no role
	 */
	EhrBaseUser loginUserOrgRole(SpiritSimpleLoginRequest rq) throws EhrException;

	/**
	 * Makes the session's user an empty (not logged in) user again.
	 */
	void logout() throws EhrException;
}
