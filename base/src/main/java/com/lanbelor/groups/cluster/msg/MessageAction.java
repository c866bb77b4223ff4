/*
 * Pairs an action name and message flags with the local handler and callback that process it, and
 * registers itself with the handler on construction.
 */
package com.lanbelor.groups.cluster.msg;

import com.lanbelor.groups.cluster.group.GroupServiceHandler;

import java.io.Serializable;

/**
 * A named kind of cluster message and its receiver. Creating an action registers it with the
 * handler of a service member, so the member answers messages of that name. The name and flags
 * travel with each message; handler and callback stay local.
 */
public class MessageAction implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String actionStr;
	private final int flags;
	/**
	 * Transient, so on a receiver the deserialized action has both as null, which is why
	 * Group.handle swaps in its own registered action.
	 */
	private final transient MessageCallBack callBack;
	private final transient GroupServiceHandler handler;

	/**
	 * @param flags org.jgroups.Message flag bits set on every message of this action (0: none)
	 */
	public MessageAction(GroupServiceHandler handler, String actionStr, int flags, MessageCallBack callBack)
	{
		this.handler = handler;
		this.actionStr = actionStr;
		this.flags = flags;
		this.callBack = callBack;
		// An action with a null handler is never registered, so Group.handle's lookup through the
		// members' handlers never finds it.
		if (handler != null)
			handler.addAction(this);
	}

	public String getActionStr()
	{
		return actionStr;
	}

	public int getFlags()
	{
		return flags;
	}

	/** @return the receiver; null on an action received from another member */
	public MessageCallBack getCallBack()
	{
		return callBack;
	}

	public GroupServiceHandler getHandler()
	{
		return handler;
	}

	@Override
	public String toString()
	{
		return actionStr;
	}
}
