/*
 * Describes where one copy of a Direct message goes. The destination may be given as to, as a mail
 * address or as an XDR endpoint. getTo and getToMail derive the effective values from these, so
 * callers need not check which one was set. isSoap decides between mail and XDR delivery.
 */
package com.lanbelor.direct.client;

import java.io.Serializable;

/**
 * The addressing of one destination of a Direct message: the sender's mail address, the
 * destination (to), its mail address and/or XDR endpoint, the relay flow and the IP address the
 * message came from. It is kept in the properties of forward queue orders, so it is Serializable.
 */
public class HispDirectAddressing implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String to;
	private String fromMail;
	private String toMail;
	private String toXdr;
	private HISPRelayFlow relayFlow;
	private String remoteIP;

	/** addressing of the sender only; the destination is set with setToMail / setToXdr */
	public HispDirectAddressing(String fromMail)
	{
		this.fromMail = fromMail;
	}

	public HispDirectAddressing(String to, String fromMail)
	{
		this.to = to;
		this.fromMail = fromMail;
	}

	/** @return the destination: the one given, else the XDR endpoint, else the mail address */
	public String getTo()
	{
		// Example: with to null, toXdr "E" and toMail "m", this gives "E"; with only toMail set it
		// gives "m".
		if (to != null)
			return to;
		return toXdr != null ? toXdr : toMail;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public String getFromMail()
	{
		return fromMail;
	}

	public void setFromMail(String fromMail)
	{
		this.fromMail = fromMail;
	}

	/** @return the mail address set, else for a mail destination (not {@link #isSoap()}) its Direct address to */
	public String getToMail()
	{
		// Example: with to "bob@x" and nothing else set, this gives "bob@x". Once toXdr is set it
		// gives null, and an explicit toMail always wins.
		return toMail != null || isSoap() ? toMail : to;
	}

	public void setToMail(String toMail)
	{
		this.toMail = toMail;
	}

	public String getToXdr()
	{
		return toXdr;
	}

	public void setToXdr(String toXdr)
	{
		this.toXdr = toXdr;
	}

	/** @return true if the destination is an XDR (SOAP) endpoint */
	public boolean isSoap()
	{
		// Blank endpoints count as unset, so a toXdr of only spaces is not SOAP.
		return toXdr != null && toXdr.trim().length() > 0;
	}

	public HISPRelayFlow getRelayFlow()
	{
		return relayFlow;
	}

	public void setRelayFlow(HISPRelayFlow relayFlow)
	{
		this.relayFlow = relayFlow;
	}

	public String getRemoteIP()
	{
		return remoteIP;
	}

	public void setRemoteIP(String remoteIP)
	{
		this.remoteIP = remoteIP;
	}

	public String toString()
	{
		// Shows getTo's derived value but the raw toMail field.
		return "HispDirectAddressing[to " + getTo() + ", from " + fromMail + ", toMail " + toMail + ", toXdr " + toXdr + ", relay " + relayFlow
				+ ", remoteIP " + remoteIP + "]";
	}
}
