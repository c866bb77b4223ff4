/*
 * Holds the identifier, creation time and expiry time of a security-header timestamp as a value
 * fixed at construction; the Date objects passed in are stored and handed back as the same
 * references.
 */
package com.lanbelor.security.soap;

import java.util.Date;

/**
 * The wsu:Timestamp found in a verified security header.
 */
public class TimestampResult
{
	private final String id;
	private final Date created;
	private final Date expires;

	public TimestampResult(String id, Date created, Date expires)
	{
		this.id = id;
		this.created = created;
		this.expires = expires;
	}

	/**
	 * @return the wsu:Id of the timestamp (without "#"), null if it has none
	 */
	public String getId()
	{
		return id;
	}

	public Date getCreated()
	{
		return created;
	}

	public Date getExpires()
	{
		return expires;
	}
}
