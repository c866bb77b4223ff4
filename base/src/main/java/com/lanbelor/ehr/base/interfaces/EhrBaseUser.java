/*
 * Read-only view of the logged-in user's identity, login organization and role, display settings
 * and photo, with the locale as the one value a caller can change.
 */
package com.lanbelor.ehr.base.interfaces;

import java.util.Locale;

/**
 * The user of an EHR session: who is logged in, for which organization and role, and the user's
 * preferences.
 */
public interface EhrBaseUser
{
	String getUserID();

	String getUserDN();

	String getUserFullName();

	String getApplicationName();

	String getEhrPortalTheme();

	Locale getLocale();

	void setLocale(Locale locale);

	String getLoginOrganisationDN();

	String getLoginOrganisationName();

	String getLoginOrganisationOID();

	String getLoginRole();

	/**
	 * @return the values of the user's photo (JPEG), an empty array if there is none
	 */
	byte[][] getJpegPhotoBinary();

	/**
	 * @return true once a login has succeeded
	 */
	boolean isLoggedIn();
}
