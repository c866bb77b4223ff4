/*
 * A session whose id derives from its parent's id and which starts with the same user object as
 * the parent. Its plug-in map is its own, so destroying it leaves the parent's plug-ins untouched.
 */
package com.lanbelor.ehr.base.session;

import java.util.UUID;

/**
 * A session for work that goes on after the request that started it: it has the user of its
 * parent session, plug-ins of its own and a fresh id; whoever creates it destroys it when the
 * work is done ({@link EhrApplication#destroyEhrSession(String)}).
 */
public class EhrAsyncSession extends EhrSessionBase
{
	private final String parentSessionId;

	EhrAsyncSession(EhrSessionBase parent)
	{
		// With a parent id "abc", the id becomes "abc_async_" followed by a random UUID, so one
		// parent can have many async sessions and each id still names its parent.
		super(parent.getSessionId() + "_async_" + UUID.randomUUID());
		this.parentSessionId = parent.getSessionId();
		// Shares the parent's user object rather than copying it, so later changes to that user
		// are seen by both sessions.
		setUsr(parent.getUsr());
	}

	public String getParentSessionId()
	{
		return parentSessionId;
	}
}
