/*
 * Wraps a cluster message header so it can be sent as a JGroups message, copying any non-zero
 * action flags onto each message built.
 */
package com.lanbelor.groups.cluster.msg;

import org.jgroups.Address;
import org.jgroups.Message;

/**
 * A cluster message as it is sent: its header, turned into a JGroups message per destination.
 */
public class SMessage
{
	private final MessageHeader header;

	public SMessage(MessageHeader header)
	{
		this.header = header;
	}

	public MessageHeader getHeader()
	{
		return header;
	}

	/**
	 * @param dst the destination, null for all members
	 */
	public Message toMessage(Address dst)
	{
		Message msg = new Message(dst, header);
		// Flags are only set when an action exists and its flags are non-zero; the value is
		// narrowed to short because that is what the JGroups flag setter takes.
		if (header.getAction() != null && header.getAction().getFlags() != 0)
			msg.setFlag((short) header.getAction().getFlags());
		return msg;
	}

	@Override
	public String toString()
	{
		return "SMessage [" + header + "]";
	}
}
