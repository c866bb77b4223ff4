/*
 * Pairs the source kind and destination kind of a relayed message. It is Serializable so it can
 * travel inside HispDirectAddressing.
 */
package com.lanbelor.direct.client;

import java.io.Serializable;

/**
 * Where a message handled by the HISP comes from and goes to, e.g. LOCAL to REMOTE (a local user
 * sends to another HISP) or REMOTE_HISP to LOCAL (another HISP delivers to a local user).
 */
public class HISPRelayFlow implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** the parties of a relay flow */
	public static enum HISPRelayItem
	{
		/** a user of this HISP */
		LOCAL,
		/** a remote mail or XDR address */
		REMOTE,
		/** another HISP relaying to this one */
		REMOTE_HISP
	}

	/**
	 * Both fields may be null; toString then prints "null" for that side.
	 */
	private HISPRelayItem from;
	private HISPRelayItem to;

	public HISPRelayFlow(HISPRelayItem from, HISPRelayItem to)
	{
		this.from = from;
		this.to = to;
	}

	public HISPRelayItem getFrom()
	{
		return from;
	}

	public void setFrom(HISPRelayItem from)
	{
		this.from = from;
	}

	public HISPRelayItem getTo()
	{
		return to;
	}

	public void setTo(HISPRelayItem to)
	{
		this.to = to;
	}

	public String toString()
	{
		// Example: LOCAL to REMOTE gives "LOCAL_REMOTE".
		return from + "_" + to;
	}
}
