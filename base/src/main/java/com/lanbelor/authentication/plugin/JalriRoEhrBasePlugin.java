/*
 * Authenticates a session user against the directory. loginUserOrgRole validates the request and
 * looks up exactly one entry by uid. It then binds as that entry, resolves the login organization
 * with _organisation, and stores a filled EhrUser as the session's user; logout swaps in a fresh
 * EhrUser. Every exception surfaces as an EhrException with code AUTHENTICATION.
 */
package com.lanbelor.authentication.plugin;

import com.lanbelor.authentication.plugin.access.JalriRoPluginAccess;
import com.lanbelor.authentication.plugin.request.SpiritSimpleLoginRequest;
import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.base.session.EhrUser;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.organisation.dataobject.ExtendedOrganisation;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.List;
import java.util.Locale;

/**
 * The authentication plug-in of a session. Users are directory entries with attribute uid (e.g.
 * object class inetOrgPerson) below the organization root, their password the entry's password
 * (checked by a bind as the user); the organization is an entry of object class organization (DN,
 * organizationOID or name o). The user's locale is the attribute preferredLanguage (e.g. "de-AT"),
 * the photo jpegPhoto.
 */
final class JalriRoEhrBasePlugin extends EhrBasePlugin<EhrConfigBase> implements JalriRoPluginAccess
{
	JalriRoEhrBasePlugin(EhrSessionBase session) throws Exception
	{
		super(null, session);
	}

	public String getPluginName()
	{
		return JalriRoPluginCreator.PLUGIN_NAME;
	}

	public String getPluginVendor()
	{
		return "Lanbelor";
	}

	public String getPluginVersion()
	{
		return "1.0";
	}

	public EhrBaseUser loginUserOrgRole(SpiritSimpleLoginRequest rq) throws EhrException
	{
		// The user name is also rejected when blank, but the password only when null or empty, so
		// a password of spaces goes on to the bind.
		if (rq == null || empty(rq.getUsr()) || rq.getPwd() == null || rq.getPwd().length() == 0)
			throw new EhrException(EhrExceptionCode.AUTHENTICATION, "user and password required");
		// The role is not checked against the directory; any non-blank role is stored as given.
		if (empty(rq.getRole()))
			throw new EhrException(EhrExceptionCode.AUTHENTICATION, "no role for user " + rq.getUsr());
		try
		{
			LdapConnection con = LdapConnectionClient.getInstance().getLdapConnection();
			List<SearchResultEntry> users = con.search(con.getOrganizationRoot(), SearchScope.SUB, Filter.createEqualityFilter("uid", rq.getUsr()));
			// Zero and several matches both fail, so an ambiguous uid never logs in as an
			// arbitrary entry.
			if (users.size() != 1)
				throw new EhrException(EhrExceptionCode.AUTHENTICATION, users.isEmpty() ? "unknown user " + rq.getUsr() : "user " + rq.getUsr() + " not unique");
			SearchResultEntry u = users.get(0);
			try
			{
				// Any LDAPException from this bind is reported as a wrong password, whatever its
				// actual cause.
				LdapConnectionClient.getInstance().getPool().bindAndRevertAuthentication(u.getDN(), rq.getPwd());
			}
			catch (LDAPException e)
			{
				throw new EhrException(EhrExceptionCode.AUTHENTICATION, "wrong password for user " + rq.getUsr());
			}
			// Runs only after the password check, so organization errors reach only authenticated
			// users.
			SearchResultEntry org = _organisation(con, rq.getOrg(), u);
			EhrUser usr = new EhrUser();
			usr.setUserID(rq.getUsr());
			usr.setUserDN(u.getDN());
			usr.setUserFullName(u.getAttributeValue("cn"));
			usr.setApplicationName(getSession().getSessionId());
			String lang = u.getAttributeValue("preferredLanguage");
			// A value such as "de_AT" becomes the tag "de-AT" before parsing. A missing or blank
			// attribute leaves the locale unset.
			if (!empty(lang))
				usr.setLocale(Locale.forLanguageTag(lang.replace('_', '-')));
			usr.setLoginOrganisationDN(org.getDN());
			usr.setLoginOrganisationName(org.getAttributeValue("o"));
			usr.setLoginOrganisationOID(org.getAttributeValue(ExtendedOrganisation.ATTR_OID));
			usr.setLoginRole(rq.getRole());
			byte[][] photo = u.getAttributeValueByteArrays("jpegPhoto");
			usr.setJpegPhotoBinary(photo);
			usr.setLoggedIn(true);
			// Set only at the very end, so any failure above leaves the previous session user in
			// place.
			getSession().setUsr(usr);
			return usr;
		}
		catch (EhrException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new EhrException(EhrExceptionCode.AUTHENTICATION, "login of " + rq.getUsr() + " failed: " + e, e);
		}
	}

	public void logout()
	{
		getSession().setUsr(new EhrUser());
	}

	/**
	 * The organization named by DN, OID or name; without one, the nearest organization above the
	 * user.
	 */
	private static SearchResultEntry _organisation(LdapConnection con, String org, SearchResultEntry user) throws Exception
	{
		Filter isOrg = Filter.createEqualityFilter("objectClass", "organization");
		if (empty(org))
		{
			// Walks up one parent at a time. For example, for uid=a,ou=staff,o=clinic it checks
			// ou=staff,o=clinic and then o=clinic, returning the first organization found.
			for (DN dn = user.getParsedDN().getParent(); dn != null; dn = dn.getParent())
			{
				SearchResultEntry e = con.getEntry(dn.toString());
				if (e != null && e.hasObjectClass("organization"))
					return e;
			}
			throw new EhrException(EhrExceptionCode.AUTHENTICATION, "no organization for user " + user.getDN());
		}
		// Only a string that parses as a DN and contains "=" is tried directly. If that entry is
		// missing or is not an organization, the search below still runs.
		if (DN.isValidDN(org) && org.contains("="))
		{
			SearchResultEntry e = con.getEntry(org);
			if (e != null && e.hasObjectClass("organization"))
				return e;
		}
		// Matches organizations whose OID attribute or name o equals the string. When several
		// match, the first one returned is used.
		List<SearchResultEntry> l = con.search(con.getOrganizationRoot(), SearchScope.SUB,
				Filter.createANDFilter(isOrg, Filter.createORFilter(Filter.createEqualityFilter(ExtendedOrganisation.ATTR_OID, org), Filter.createEqualityFilter("o", org))));
		if (l.isEmpty())
			throw new EhrException(EhrExceptionCode.AUTHENTICATION, "unknown organization " + org);
		return l.get(0);
	}

	private static boolean empty(String s)
	{
		return s == null || s.trim().length() == 0;
	}
}
