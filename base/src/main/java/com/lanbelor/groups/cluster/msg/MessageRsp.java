/*
 * Reply a callback returns to the sender: the request header, a result value and an error flag
 * that BaseServiceMember.processMessage logs when it is set.
 */
package com.lanbelor.groups.cluster.msg;

import java.io.Serializable;

/**
 * The answer of a member to a cluster message.
 */
public class MessageRsp implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final MessageHeader header;
	private final Serializable value;
	private final boolean error;

	public MessageRsp(MessageHeader header, Serializable value)
	{
		this(header, value, false);
	}

	/**
	 * The two-argument constructor passes error false, so only replies built explicitly as errors
	 * are logged as failed.
	 */
	public MessageRsp(MessageHeader header, Serializable value, boolean error)
	{
		this.header = header;
		this.value = value;
		this.error = error;
	}

	public MessageHeader getHeader()
	{
		return header;
	}

	public Serializable getValue()
	{
		return value;
	}

	public boolean isError()
	{
		return error;
	}

	@Override
	public String toString()
	{
		return "MessageRsp [" + (error ? "ERROR " : "") + header + ", value=" + value + "]";
	}
}
