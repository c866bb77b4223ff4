/*
 * Serializable envelope of action, value and optional bytes; only the action can change, so the
 * receiving Group can put its local action in place of the transmitted one.
 */
package com.lanbelor.groups.cluster.msg;

import java.io.Serializable;

/**
 * What a cluster message carries: its action, a value and optional data. It is sent as the
 * serialized payload of the JGroups message ({@link com.lanbelor.groups.util.GroupUtil#headerFromMsg}).
 */
public class MessageHeader implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Not final: Group.handle stores the receiver's own action here before calling the callback.
	 */
	private MessageAction action;
	private final Serializable value;
	private final byte[] data;

	public MessageHeader(MessageAction action)
	{
		this(action, null, null);
	}

	public MessageHeader(MessageAction action, Serializable value)
	{
		this(action, value, null);
	}

	/**
	 * Value and data are kept as given, without a copy, so changing the array afterwards changes
	 * the message.
	 */
	public MessageHeader(MessageAction action, Serializable value, byte[] data)
	{
		this.action = action;
		this.value = value;
		this.data = data;
	}

	/** @return the action; on a received message the receiver's own action of that name */
	public MessageAction getAction()
	{
		return action;
	}

	public void setAction(MessageAction action)
	{
		this.action = action;
	}

	public Serializable getValue()
	{
		return value;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public String toString()
	{
		// Prints only the byte count of data, not its contents.
		return "MessageHeader [action=" + action + ", value=" + value + (data != null ? ", data=" + data.length + " bytes" : "") + "]";
	}
}
