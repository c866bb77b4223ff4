/*
 * Per-member registry from action name to MessageAction, filled by MessageAction's constructor and
 * queried by Group.handle when it routes incoming messages.
 */
package com.lanbelor.groups.cluster.group;

import com.lanbelor.groups.cluster.msg.MessageAction;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The message actions a service member answers, by name.
 */
public class GroupServiceHandler
{
	private static final Logger log = Logger.getLogger(GroupServiceHandler.class);

	private final BaseServiceMember member;
	private final ConcurrentHashMap<String, MessageAction> actions = new ConcurrentHashMap<String, MessageAction>();

	public GroupServiceHandler(BaseServiceMember member)
	{
		this.member = member;
	}

	/**
	 * Registers the action; an action of the same name registered before is replaced.
	 */
	public void addAction(MessageAction action)
	{
		// put returns the previous mapping, so non-null means the name was taken; replacing is
		// allowed but logged. A null action name throws, as ConcurrentHashMap rejects null keys.
		if (actions.put(action.getActionStr(), action) != null)
			log.warn("message action " + action.getActionStr() + " of " + member + " registered again - the new one replaces the old one");
	}

	public MessageAction getAction(String actionStr)
	{
		return actions.get(actionStr);
	}

	public BaseServiceMember getMember()
	{
		return member;
	}
}
