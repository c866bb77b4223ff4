/*
 * Holds the identity and login context of one session's user as plain fields with getters and
 * setters. Nothing here checks or links the values, so whoever performs the login must set each
 * field, including loggedIn, itself. Every field except the photo array and the flag stays null
 * until set.
 */
package com.lanbelor.ehr.base.session;

import com.lanbelor.ehr.base.interfaces.EhrBaseUser;

import java.io.Serializable;
import java.util.Locale;

/**
 * The user of a session, filled in by the login (see the authentication plug-in); before the
 * login it is empty.
 */
public class EhrUser implements EhrBaseUser, Serializable
{
	private static final long serialVersionUID = -2950466270412870178L;

	private String userID;
	private String userDN;
	private String userFullName;
	private String applicationName;
	private String ehrPortalTheme;
	private Locale locale;
	private String loginOrganisationDN;
	private String loginOrganisationName;
	private String loginOrganisationOID;
	private String loginRole;
	/**
	 * Photo data as several byte arrays. It starts as an empty outer array, and setJpegPhotoBinary
	 * turns null into a new empty one, so callers can loop over it without a null check.
	 */
	private byte[][] jpegPhotoBinary = new byte[0][];
	/**
	 * False until setLoggedIn(true) is called; nothing here derives it from the other fields, so a
	 * user with an id may still report not logged in.
	 */
	private boolean loggedIn = false;

	public String getUserID() { return userID; }
	public void setUserID(String userID) { this.userID = userID; }
	public String getUserDN() { return userDN; }
	public void setUserDN(String userDN) { this.userDN = userDN; }
	public String getUserFullName() { return userFullName; }
	public void setUserFullName(String userFullName) { this.userFullName = userFullName; }
	public String getApplicationName() { return applicationName; }
	public void setApplicationName(String applicationName) { this.applicationName = applicationName; }
	public String getEhrPortalTheme() { return ehrPortalTheme; }
	public void setEhrPortalTheme(String ehrPortalTheme) { this.ehrPortalTheme = ehrPortalTheme; }
	public Locale getLocale() { return locale; }
	public void setLocale(Locale locale) { this.locale = locale; }
	public String getLoginOrganisationDN() { return loginOrganisationDN; }
	public void setLoginOrganisationDN(String dn) { this.loginOrganisationDN = dn; }
	public String getLoginOrganisationName() { return loginOrganisationName; }
	public void setLoginOrganisationName(String name) { this.loginOrganisationName = name; }
	public String getLoginOrganisationOID() { return loginOrganisationOID; }
	public void setLoginOrganisationOID(String oid) { this.loginOrganisationOID = oid; }
	public String getLoginRole() { return loginRole; }
	public void setLoginRole(String loginRole) { this.loginRole = loginRole; }
	/**
	 * Returns the held array itself, so changes a caller makes to it show in this user.
	 */
	public byte[][] getJpegPhotoBinary() { return jpegPhotoBinary; }
	public void setJpegPhotoBinary(byte[][] photo) { this.jpegPhotoBinary = photo == null ? new byte[0][] : photo; }
	public boolean isLoggedIn() { return loggedIn; }
	public void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }

	@Override
	public String toString()
	{
		// Only the id, organisation OID, role and locale go into the text; names and photo bytes
		// stay out, and unset fields print as null.
		return "EhrUser[" + userID + ", org=" + loginOrganisationOID + ", role=" + loginRole + ", locale=" + locale + "]";
	}
}
