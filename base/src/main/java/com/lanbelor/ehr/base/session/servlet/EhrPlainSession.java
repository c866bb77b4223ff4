/*
 * A session whose id is passed unchanged to the EhrSessionBase constructor; it adds no state or
 * behaviour of its own.
 */
package com.lanbelor.ehr.base.session.servlet;

import com.lanbelor.ehr.base.session.EhrSessionBase;

/**
 * A session of its own, not bound to a portal's HTTP session: its id is chosen by its creator (e.g.
 * the proxy's configured base session id), it expires after the default inactive interval.
 */
public class EhrPlainSession extends EhrSessionBase
{
	public EhrPlainSession(String sessionId)
	{
		super(sessionId);
	}
}
