/*
 * Checked exception for S/MIME failures. The form that takes a cause wraps a library error; the
 * message-only form reports a condition the calling code checked itself.
 */
package com.lanbelor.direct.client.rfc5751;

/**
 * An S/MIME (RFC 5751) operation on a Direct message failed: no certificate or key for an address,
 * a signature that does not verify or is not trusted, content that cannot be decrypted.
 */
public class DirectMailException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DirectMailException(String msg)
	{
		super(msg);
	}

	public DirectMailException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
