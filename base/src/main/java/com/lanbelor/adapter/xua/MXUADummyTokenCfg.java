/*
 * Immutable settings for a locally issued dummy assertion, read by MXUADummyTokenHolder: key()
 * selects the cached token and getAudiences feeds the issuer.
 */
package com.lanbelor.adapter.xua;

/**
 * What a dummy token (an identity assertion issued here for a request that brought none) says:
 * user, organization, organization id, role, lifetime in minutes and the audiences (comma
 * separated).
 */
public class MXUADummyTokenCfg
{
	private final boolean createToken;
	private final String usr;
	private final String org;
	private final String orgID;
	private final String role;
	private final int liveTime;
	private final String audienceList;

	public MXUADummyTokenCfg(boolean createToken, String usr, String org, String orgID, String role, int liveTime, String audienceList)
	{
		this.createToken = createToken;
		this.usr = usr;
		this.org = org;
		this.orgID = orgID;
		this.role = role;
		this.liveTime = liveTime;
		this.audienceList = audienceList;
	}

	public boolean isCreateToken()
	{
		return createToken;
	}

	public String getUsr()
	{
		return usr;
	}

	public String getOrg()
	{
		return org;
	}

	public String getOrgID()
	{
		return orgID;
	}

	public String getRole()
	{
		return role;
	}

	public int getLiveTime()
	{
		return liveTime;
	}

	public String getAudienceList()
	{
		return audienceList;
	}

	public String[] getAudiences()
	{
		// Null or blank gives an empty array. Otherwise each comma-separated piece is trimmed, so
		// "a, b" gives ["a", "b"] and "a,,b" keeps an empty middle entry.
		if (audienceList == null || audienceList.trim().length() == 0)
			return new String[0];
		String[] a = audienceList.split(",");
		for (int i = 0; i < a.length; i++)
			a[i] = a[i].trim();
		return a;
	}

	/** one key per distinct configuration */
	public String key()
	{
		// createToken is not part of the key, so configurations that differ only in it share one
		// cached token.
		return usr + "|" + org + "|" + orgID + "|" + role + "|" + liveTime + "|" + audienceList;
	}

	@Override
	public String toString()
	{
		return "MXUADummyTokenCfg[" + (createToken ? "create " : "") + key() + "]";
	}
}
