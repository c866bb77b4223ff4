/*
 * Holds a login's user id, password, organization and role, filled either by the four-argument
 * constructor or by the setters. The no-argument constructor leaves all four null.
 */
package com.lanbelor.authentication.plugin.request;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Login of a user with password for an organization and a role.
 */
public class SpiritSimpleLoginRequest extends EhrRequestBase
{
	private static final long serialVersionUID = -4452018963315512447L;

	private String usr;
	/**
	 * Transient, so Java serialization skips the password and a deserialized request has pwd null.
	 */
	private transient String pwd;
	private String org;
	private String role;

	public SpiritSimpleLoginRequest()
	{
	}

	/**
	 * @param usr the user id (uid)
	 * @param pwd the password
	 * @param org the organization: its DN, its OID or its name (attribute o)
	 * @param role the role the user works in
	 */
	public SpiritSimpleLoginRequest(String usr, String pwd, String org, String role)
	{
		this.usr = usr;
		this.pwd = pwd;
		this.org = org;
		this.role = role;
	}

	public String getUsr() { return usr; }
	public void setUsr(String usr) { this.usr = usr; }
	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }
	public String getOrg() { return org; }
	public void setOrg(String org) { this.org = org; }
	public String getRole() { return role; }
	public void setRole(String role) { this.role = role; }

	@Override
	public String toString()
	{
		// The password is left out of the text, so logging the request does not show it.
		return toStringBaseRequest(getClass()).append("usr= " + usr + "\norg= " + org + "\nrole= " + role + "\n").toString();
	}
}
