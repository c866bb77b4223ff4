/*
 * Converts between JGroups messages and the cluster's MessageHeader payload, and builds error
 * answers.
 */
package com.lanbelor.groups.util;

import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;

import org.jgroups.Message;

/**
 * Helpers for the cluster messages.
 */
public class GroupUtil
{
	/**
	 * @return the header a cluster message carries as its (serialized) payload
	 */
	public static MessageHeader headerFromMsg(Message msg) throws Exception
	{
		// Deserializes with this class's loader so that the header classes are found; anything
		// other than a MessageHeader is refused with its class name, or null when empty.
		Object o = msg.getObject(GroupUtil.class.getClassLoader());
		if (!(o instanceof MessageHeader))
			throw new Exception("cluster message from " + msg.getSrc() + " carries no MessageHeader: " + (o == null ? null : o.getClass().getName()));
		return (MessageHeader) o;
	}

	/**
	 * @return an error answer to the action, carrying the class and message of the error
	 */
	public static MessageRsp errorRsp(MessageAction action, Throwable th)
	{
		// The answer text is "<class name>: <message>", e.g. "java.io.IOException: closed"; it is
		// built on a fresh header for the same action.
		return new MessageRsp(new MessageHeader(action), th.getClass().getName() + ": " + th.getMessage(), true);
	}
}
